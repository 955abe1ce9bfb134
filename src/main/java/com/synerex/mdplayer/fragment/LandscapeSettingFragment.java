/*
 * Inflates the landscape settings layout and adds no behaviour of its own; everything it shows
 * comes from that layout.
 */
package com.synerex.mdplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.msp.mplayer.gp.R;

public class LandscapeSettingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landscape_setting, container, false);
    }
}
