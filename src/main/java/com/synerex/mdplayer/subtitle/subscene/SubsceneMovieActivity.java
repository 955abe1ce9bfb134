package com.synerex.mdplayer.subtitle.subscene;

import com.synerex.mdplayer.activity.BaseActivity;

public class SubsceneMovieActivity extends BaseActivity {
}
