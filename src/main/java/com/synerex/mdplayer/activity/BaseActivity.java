/*
 * Shared AppCompat base for every activity here except SettingActivity, which extends
 * PreferenceActivity.
 */
package com.synerex.mdplayer.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
