/*
 * Singleton hook for ads; it stays inert until setActivity supplies an Activity. getAdsView then
 * builds a new placeholder view each time, keeps it as adsView, and reports clicks to the delegate
 * set with setDelegate. destroyAdsView only drops that reference. The Activity is static, so it is
 * shared by every caller.
 */
package com.synerex.mdplayer.controller;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ads as a service. Its ad view is a plain placeholder: no ad network is contacted.
 */
public class AdsManager {
    public interface AdsDelegate {
        void onAdsClick(AdsManager adsManager, boolean isVisitWebsite);

        void onNextAds(AdsManager adsManager);
    }

    /**
     * Created on first use by getInstant and kept for the life of the process.
     */
    private static AdsManager instant;
    private static Activity activity;
    private AdsDelegate delegate;
    private View adsView;

    public static AdsManager getInstant() {
        if (instant == null) {
            instant = new AdsManager();
        }
        return instant;
    }

    public static void setActivity(Activity activity) {
        AdsManager.activity = activity;
    }

    public static void loadConfig(JSONObject config) throws JSONException {
    }

    public void setDelegate(AdsDelegate delegate) {
        this.delegate = delegate;
    }

    public void initInterstitial(Activity activity) {
    }

    public void destroyInterstitial() {
    }

    /**
     * The placeholder ad; a click on it reports a visit to the advertiser's site.
     */
    public View getAdsView() {
        // Before setActivity has been called there is no Context to build a view with, so callers
        // get null.
        if (activity == null) {
            return null;
        }
        TextView view = new TextView(activity);
        // The view takes the fl_ads_id id, so layouts can find it by that id once it is added.
        view.setId(com.msp.mplayer.gp.R.id.fl_ads_id);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.YELLOW);
        // Padding is in pixels, 24 at the sides and 12 at the top and bottom.
        view.setPadding(24, 12, 24, 12);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    // The second argument is always true here: every click on this view is
                    // reported as a site visit.
                    delegate.onAdsClick(AdsManager.this, true);
                }
            }
        });
        adsView = view;
        return view;
    }

    public void destroyAdsView() {
        adsView = null;
    }
}
