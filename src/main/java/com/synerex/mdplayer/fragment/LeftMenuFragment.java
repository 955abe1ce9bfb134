/*
 * Drives the side menu: it inflates the drawer layout, routes its item clicks to the host
 * activity, and paints the header and upgrade row from shared state. onActivityCreated wires the
 * clicks first and then calls updateStateView. That method is public so the menu can be refreshed
 * again later. Each time it runs it reads the pro flag from ProVersionManager and the upgrade
 * switch from ServerConfig.item.
 */
package com.synerex.mdplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synerex.mdplayer.activity.BrowserActivity;
import com.synerex.mdplayer.controller.ProVersionManager;
import com.synerex.mdplayer.controller.ServerConfig;
import com.msp.mplayer.gp.R;

public class LeftMenuFragment extends Fragment {

    /**
     * Does nothing unless the fragment is visible, since it needs getView() to be present; a call
     * while hidden leaves the old header until the next call.
     */
    public void updateStateView() {
        if (isVisible()) {
            if (ProVersionManager.getInstant().bPro) {
                getView().findViewById(R.id.ll_header).setBackgroundResource(R.drawable.top_leftmenu_pro);
                ((TextView)getView().findViewById(R.id.tv_app_name)).setText(getString(R.string.app_name) + " Pro");
            } else {
                getView().findViewById(R.id.ll_header).setBackgroundResource(R.drawable.top_left_menu);
                ((TextView)getView().findViewById(R.id.tv_app_name)).setText(getString(R.string.app_name));
            }

            // Only the value 1 shows the upgrade row; any other value hides it and frees its
            // space.
            if (ServerConfig.item.bShowUpgradeItem == 1) {
                getView().findViewById(R.id.ll_upgrade).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.ll_upgrade).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_left_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initUI();
        updateStateView();
    }

    private void initUI() {
        // Click handling lives in the activity, and the cast assumes BrowserActivity implements
        // View.OnClickListener. Under any other host the items get no listener and clicks do
        // nothing.
        if (getActivity() instanceof BrowserActivity) {
            View.OnClickListener listener = (View.OnClickListener) getActivity();
            getView().findViewById(R.id.tv_open_magnet).setOnClickListener(listener);
            getView().findViewById(R.id.tv_settings).setOnClickListener(listener);
            getView().findViewById(R.id.tv_enter_code).setOnClickListener(listener);
            getView().findViewById(R.id.tv_buy_code).setOnClickListener(listener);
            getView().findViewById(R.id.tv_contact_us).setOnClickListener(listener);
            getView().findViewById(R.id.tv_more_app).setOnClickListener(listener);
            getView().findViewById(R.id.tv_about).setOnClickListener(listener);
            getView().findViewById(R.id.tv_share_app).setOnClickListener(listener);
            getView().findViewById(R.id.tv_rate_us).setOnClickListener(listener);
        }
    }
}
