package com.synerex.mdplayer.controller;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * The kind of device; its ordinal is sent to the config server.
 */
public enum DeviceManager {
    PHONE, TABLET, TV;

    static DeviceManager getDevice() {
        Configuration config = Resources.getSystem().getConfiguration();
        if ((config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return TV;
        }
        return config.smallestScreenWidthDp >= 600 ? TABLET : PHONE;
    }
}
