package com.synerex.mdplayer.activity;

public class SearchActivity extends BaseActivity {
}
