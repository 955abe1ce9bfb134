package com.synerex.mdplayer.activity;

public class FolderActivity extends BaseActivity {
}
