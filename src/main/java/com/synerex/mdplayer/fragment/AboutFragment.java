/*
 * Shows the About screen: the app name with a version suffix, an edition label, and two icons that
 * open external pages in a browser. The pro app name is used when ProVersionManager reports pro.
 * The views are wired in onActivityCreated, once the layout from onCreateView exists, and the
 * fragment itself is the click listener for both icons.
 */
package com.synerex.mdplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synerex.mdplayer.controller.ProVersionManager;
import com.synerex.mdplayer.utils.Utils;
import com.msp.mplayer.gp.R;

public class AboutFragment extends Fragment implements View.OnClickListener {
    /**
     * Page opened by the first icon; the field below is opened by the second.
     */
    String sTwitter = "https://microblog.example/player-account";
    String sMdcPage = "https://social.example/pages/company-page";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().findViewById(R.id.iv_twitter).setOnClickListener(this);
        getView().findViewById(R.id.iv_facebook).setOnClickListener(this);

        TextView tvVersion = (TextView)getView().findViewById(R.id.tv_version);
        if (ProVersionManager.getInstant().bPro) {
            tvVersion.setText(getString(R.string.app_name_pro) + " v1.22");
        } else {
            tvVersion.setText(getString(R.string.app_name) + " v1.22");
        }

        // Edition label is derived from the application package name
        TextView tvEdition = (TextView)getView().findViewById(R.id.tv_edition);
        // The package string is a constant that, as written, contains "gp" but not "mdc", so the
        // GP label is set. The check order gives "mdc" priority if both ever appear.
        if ("com.msp.mplayer.gp".toLowerCase().contains("mdc")) {
            tvEdition.setText("MDC Edition");
        } else if ("com.msp.mplayer.gp".toLowerCase().contains("gp")) {
            tvEdition.setText("GP Edition");
        } else {
            // INVISIBLE rather than GONE keeps the label's space in the layout.
            tvEdition.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.iv_twitter:
                Utils.openBrowser(getActivity(), sTwitter);
                break;
            case R.id.iv_facebook:
                Utils.openBrowser(getActivity(), sMdcPage);
                break;
        }
    }
}
