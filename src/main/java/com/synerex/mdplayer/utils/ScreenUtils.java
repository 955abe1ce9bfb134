/*
 * Reads the activity's display metrics for the screen's current width and height in pixels.
 */
package com.synerex.mdplayer.utils;

import android.app.Activity;

public class ScreenUtils {
    public static int widthScreen(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int heightScreen(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
