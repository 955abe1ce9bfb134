package com.synerex.mdplayer.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A growing counter, and the index last given to each key (an item's url or a folder's path).
 * A higher index means more recently used.
 */
public class History {
    private static History instant;

    public static History getInstant() {
        if (instant == null) {
            instant = new History();
        }
        return instant;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    public synchronized long getNewHistoryIndex(Context context) {
        long index = prefs(context).getLong("counter", 0) + 1;
        prefs(context).edit().putLong("counter", index).commit();
        return index;
    }

    public void saveHistoryIndexOfItem(Context context, String key, long index) {
        prefs(context).edit().putLong(key, index).commit();
    }

    public long getHistoryIndexOfItem(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }
}
