package com.synerex.mdplayer.activity;

public class HostActivity extends BaseActivity {
}
