/*
 * Thin wrapper that passes the message and duration code to the platform toast and shows it.
 */
package com.synerex.mdplayer.utils;

import android.content.Context;

public class Toast {
    /**
     * duration: 0 short, 1 long.
     */
    public static void show(Context context, String msg, int duration) {
        android.widget.Toast.makeText(context, msg, duration).show();
    }
}
