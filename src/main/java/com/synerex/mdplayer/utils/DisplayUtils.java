/*
 * Small helpers for the window and input method: showing or hiding the soft keyboard for a view,
 * putting an activity into sticky immersive full screen, and turning dp into pixels with the
 * screen density.
 */
package com.synerex.mdplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DisplayUtils {

    public static void showSoftKeyboard(Context context, EditText editText) {
        // Focus comes first so that the keyboard opens for this field; SHOW_IMPLICIT makes it a
        // request the system may decline.
        editText.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        // Without a view there is no window token to hide from, so the call does nothing.
        if (view != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideNavigationBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static float dpToPixels(Context context, int dp) {
        // For example, 16 dp at density 2.0 gives 32.0 pixels; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
