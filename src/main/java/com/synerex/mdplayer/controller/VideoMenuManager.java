package com.synerex.mdplayer.controller;

import android.app.Activity;
import android.view.View;

public class VideoMenuManager {
    private static VideoMenuManager instant;

    public static VideoMenuManager getInstant() {
        if (instant == null) {
            instant = new VideoMenuManager();
        }
        return instant;
    }

    public void showVideoMenu(Activity activity, View anchor) {
    }
}
