package com.synerex.mdplayer.activity;

public class SettingActivity extends BaseActivity {
}
