package com.synerex.mdplayer.activity;

public class VideosActivity extends BaseActivity {
}
