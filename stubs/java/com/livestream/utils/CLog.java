// Stand-in for the LiveStream library's log helper (outside code that can't be had here): it
// writes to the Android log.
package com.livestream.utils;

import android.util.Log;

public class CLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
