package com.synerex.mdplayer.activity;

public class AboutActivity extends BaseActivity {
}
