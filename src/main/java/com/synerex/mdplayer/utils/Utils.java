package com.synerex.mdplayer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    public static void openBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A link that was URL-decoded gets its spaces back as %20 so that it stays a valid URL.
     */
    public static String remakeUrl(String url) {
        return url.trim().replace(" ", "%20");
    }
}
