/*
 * Shows the about screen by placing an AboutFragment in the activity's content area, only on first
 * creation, since a restored activity gets its fragment back from saved state.
 */
package com.synerex.mdplayer.activity;

import android.os.Bundle;

import com.synerex.mdplayer.fragment.AboutFragment;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AboutFragment()).commit();
        }
    }
}
