/*
 * Manages Pro status through a singleton whose bPro and sError hold the latest check result.
 * checkKey sends the key and this device's UUID to ServerPath.CHECK_KEY, then sets both fields
 * from the JSON reply. checkProVersionInAsyncTask checks the key saved under preference "2" and
 * then notifies the delegate. showUpgradeKeyDialog checks a typed key and saves it only if it is
 * accepted. getUUID creates the device id once and keeps it under "3", so checks and purchases use
 * the same id.
 */
package com.synerex.mdplayer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.synerex.mdplayer.core.ServerPath;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.ConnectionManager;
import com.synerex.mdplayer.utils.Toast;
import com.synerex.mdplayer.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * The Pro version: a key bought for this device, checked on the maker's licence route.
 */
public class ProVersionManager {
    public interface IProVersionDelegate {
        void onCheckKeyComplete(ProVersionManager instant);
    }

    private static ProVersionManager instant;
    /**
     * Valid only after a check finishes; each checkKey call resets it to false first.
     */
    public boolean bPro;
    /**
     * The reason to show the user when bPro is false; null after an accepted key.
     */
    public String sError;
    private IProVersionDelegate delegate;

    public static ProVersionManager getInstant() {
        if (instant == null) {
            instant = new ProVersionManager();
        }
        return instant;
    }

    public void setDelegate(IProVersionDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Checks the saved key in the background, then tells the delegate.
     */
    public void checkProVersionInAsyncTask(final Context context, boolean showProgress) {
        AsyncTask task = new AsyncTask(context);
        task.setRunImmediately(true);
        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity activity, Object result) {
                // The delegate gets this manager rather than the result, so it reads bPro and
                // sError itself; onComplete runs after executeTask, so the check has finished by
                // then.
                if (delegate != null) {
                    delegate.onCheckKeyComplete(ProVersionManager.this);
                }
            }
        });
        task.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                // A missing key under "2" is passed as null, and checkKey then reports "No key"
                // without contacting the server.
                checkKey(context, PreferenceManager.getDefaultSharedPreferences(context).getString("2", null));
                return null;
            }
        });
    }

    /**
     * Asks the licence route about the key for this device; bPro is true only when it accepts.
     */
    void checkKey(Context context, String key) {
        // Reset first so that any early return or failure leaves the device marked as not Pro,
        // never stuck on an earlier success.
        bPro = false;
        if (key == null || key.length() == 0) {
            sError = "No key";
            return;
        }
        try {
            // The key is URL-encoded because users type it; the UUID is not, since a generated
            // UUID holds only hex digits and hyphens.
            Object result = ConnectionManager.connectToServer(ServerPath.CHECK_KEY + "?key=" + URLEncoder.encode(key, "UTF-8")
                    + "&uuid=" + getUUID(context), 30, 30);
            // Only a String counts as a server reply; any other value is put into the message, so
            // the user sees what came back.
            if (result instanceof String) {
                JSONObject json = new JSONObject((String) result);
                // Only a Result of exactly 1 means accepted; a reply without Result throws
                // JSONException and gives the generic message.
                bPro = json.getInt("Result") == 1;
                // Uses the server's Reason when one is present, otherwise a default text.
                sError = bPro ? null : json.optString("Reason", "The key is invalid");
            } else {
                sError = "Could not check the key (" + result + ")";
            }
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            sError = "Could not check the key";
        }
    }

    /**
     * One stable id for this device, kept in the preferences.
     */
    public String getUUID(Context context) {
        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("3", null);
        // Generated on first use and committed right away, so later calls and server checks all
        // see the same id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("3", uuid).commit();
        }
        return uuid;
    }

    /**
     * Opens the purchase page of a key for this device.
     */
    public void upgradeProVersionByPaypal(Activity activity) {
        // The purchase page gets the same UUID, which ties the bought key to this device.
        Utils.openBrowser(activity, ServerPath.BUY_KEY + "?uuid=" + getUUID(activity));
    }

    /**
     * Asks for a key and checks it on the licence route; an accepted key is saved.
     */
    public void showUpgradeKeyDialog(final Activity activity) {
        final EditText etKey = new EditText(activity);
        etKey.setHint("Key");
        new AlertDialog.Builder(activity).setTitle("Enter code").setView(etKey)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed key is trimmed, and an empty key is refused before any network
                        // call.
                        final String key = etKey.getText().toString().trim();
                        if (key.length() == 0) {
                            Toast.show(activity, "Please enter a key", 0);
                            return;
                        }
                        AsyncTask task = new AsyncTask(activity);
                        task.setRunImmediately(true);
                        task.configProcessDialog(0, false, true, false, "Checking key");
                        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
                            @Override
                            public void onComplete(int id, Activity controller, Object result) {
                                // Reads the bPro that checkKey set in executeTask, so only a key
                                // the server accepted is stored under "2".
                                if (bPro) {
                                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("2", key).commit();
                                    Toast.show(activity, "Your device has been upgraded to the Pro version", 1);
                                } else {
                                    // sError is always set when bPro is false, so this message is
                                    // never empty.
                                    Toast.show(activity, sError, 1);
                                }
                            }
                        });
                        task.start(null, new AsyncTask.ITask() {
                            @Override
                            public Object executeTask(Object param) {
                                checkKey(activity, key);
                                return null;
                            }
                        });
                    }
                }).setNegativeButton("Cancel", null).show();
    }
}
