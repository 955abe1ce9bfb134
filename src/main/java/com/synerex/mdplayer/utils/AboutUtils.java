/*
 * Starts outside screens from a calling Activity: the app's store page, a web store page, a share
 * chooser and an email chooser. shareApp builds its message from ServerConfig.item.sMarketUrl, or
 * a fixed store link when that is null, and passes it to shareText. contactUs appends a device
 * footer (hashed UUID, SDK level, model) and passes it to sendEmail. The store, web page and email
 * launches catch ActivityNotFoundException, so a device with no matching app just stays on the
 * current screen.
 */
package com.synerex.mdplayer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.synerex.mdplayer.controller.ProVersionManager;
import com.synerex.mdplayer.controller.ServerConfig;
import com.msp.mplayer.gp.R;

/**
 * Helper class to launch about this app too
 */
public class AboutUtils {

    /**
     * Open the app page in google play store
     */
    public static void openAppOnGooglePlay(Activity currentActivity){
        Uri uri = Uri.parse("market://details?id=" + "com.msp.mplayer.gp");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK puts the store app in its own task instead of stacking it on this app's back
        // stack.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app able to open a market: link, the exception is swallowed and nothing happens.
        try {
            currentActivity.startActivity(goToMarket);
        } catch (ActivityNotFoundException exception) {
        }
    }

    /**
     * Share app to friends
     */
    public static void shareApp(Activity currentActivity){
        String contentText = "";

        // A configured market link wins, and a null link falls back to the built-in store URL;
        // only the link differs between the two branches, while the app name and slogan are the
        // same.
        if(ServerConfig.item.sMarketUrl == null) {
            contentText = currentActivity.getString(R.string.app_name) +
                    " - The best media player for watching video. Download at:\n" +
                    "https://play.google.com/store/apps/details?id=com.msp.mplayer.gp";
        }

        else {
            contentText = currentActivity.getString(R.string.app_name) +
                    " - The best media player for watching video. Download at:\n" +
                    ServerConfig.item.sMarketUrl;
        }
        // The app name serves as the chooser title and the subject, so apps that use EXTRA_SUBJECT
        // (such as email) get it as the message subject.
        shareText(currentActivity, currentActivity.getString(R.string.app_name), currentActivity.getString(R.string.app_name), contentText);
    }

    /**
     * Contact us via Email
     */
    public static void contactUs(Activity currentActivity){
        // Only the md5 of the UUID goes into the mail, so support can match reports from one
        // install without receiving the raw identifier.
        String uuid = StringUtils.md5(ProVersionManager.getInstant().getUUID(currentActivity));

        // The leading blank lines leave room above the separator for the user to type feedback,
        // with the diagnostics kept below it.
        String content = "\n\n\n-----------------------------\nUUID: " + uuid
                + "\nAndroid Version: " + Build.VERSION.SDK_INT
                + "\nMODEL: " + Build.MODEL;

        // The subject puts the app name and platform in brackets, so support can tell feedback
        // from different apps apart.
        String subject = "[" +
                currentActivity.getString(R.string.app_name) +
                " for Android] Feedback of version 1.22";

        sendEmail(new String[]{"support@mediaplayer.example"}, subject, content, currentActivity);
    }

    public static void openMDCMarket(Activity currentActivity){
        // No NEW_TASK flag is added here, so the browser opens on top of the calling activity's
        // task.
        final String MDC_MARKET_RAW_URL = "http://store.mediaplayer.example";

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MDC_MARKET_RAW_URL));
            currentActivity.startActivity(browserIntent);
        } catch (ActivityNotFoundException exception) {
        }
    }

    /**
     * Send email without any attachment
     */
    private static void sendEmail(String[] emailReceiver, String subject, String content, Activity currentActivity){
        Intent intentMail = new Intent(Intent.ACTION_SEND);
        // The MIME type controls which apps the chooser lists for this send intent.
        intentMail.setType("plain/text");
        intentMail.putExtra(Intent.EXTRA_EMAIL, emailReceiver);
        intentMail.putExtra(Intent.EXTRA_SUBJECT, subject);
        intentMail.putExtra(Intent.EXTRA_TEXT, content);
        try {
            // Wrapping in a chooser makes the user pick an app each time instead of using a saved
            // default.
            currentActivity.startActivity(Intent.createChooser(intentMail, "Send ..."));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Share text to others
     */
    private static void shareText(Activity currentActivity, String title, String subject, String content){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        // Unlike the other launches, this call has no catch for ActivityNotFoundException.
        currentActivity.startActivity(Intent.createChooser(shareIntent, title));
    }

}
