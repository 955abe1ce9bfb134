package com.synerex.mdplayer.activity;

public class FileActivity extends BaseActivity {
}
