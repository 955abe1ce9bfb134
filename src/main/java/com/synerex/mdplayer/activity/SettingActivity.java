package com.synerex.mdplayer.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.msp.mplayer.gp.R;

/**
 * The player's settings, kept under the keys the player reads: "4" passthrough, "5" load subtitles,
 * "6" decoder index.
 */
public class SettingActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }
}
