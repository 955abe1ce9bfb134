package com.synerex.mdplayer.utils;

import android.app.Activity;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

/**
 * Helper class to launch a snack bar
 */
public class SnackBarUtils {

    /**
     * Show a snack bar with the given message
     */
    public static void show(Activity currentActivity, String mess) {
        // The snack bar shows for 2000 ms, two seconds.
        SnackbarManager.show(
                Snackbar.with(currentActivity)
                        .duration(2000L)
                        .text(mess)
                        .animation(true),
                currentActivity);
    }
}
