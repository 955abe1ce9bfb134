// Stand-in for the Crashlytics crash-report kit (outside code that can't be had here): a Kit
// that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
