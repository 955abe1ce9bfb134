package com.synerex.mdplayer.controller;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.synerex.mdplayer.core.ServerPath;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.ConnectionManager;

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
    public boolean bPro;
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
        if (showProgress) {
            task.configProcessDialog(0, false, true, false, "Checking key");
        }
        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity activity, Object result) {
                if (delegate != null) {
                    delegate.onCheckKeyComplete(ProVersionManager.this);
                }
            }
        });
        task.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object param) {
                checkKey(context, PreferenceManager.getDefaultSharedPreferences(context).getString("2", null));
                return null;
            }
        });
    }

    /**
     * Asks the licence route about the key for this device; bPro is true only when it accepts.
     */
    void checkKey(Context context, String key) {
        bPro = false;
        if (key == null || key.length() == 0) {
            sError = "No key";
            return;
        }
        try {
            Object result = ConnectionManager.connectToServer(ServerPath.CHECK_KEY + "?key=" + URLEncoder.encode(key, "UTF-8")
                    + "&uuid=" + getUUID(context), 30, 30);
            if (result instanceof String) {
                JSONObject json = new JSONObject((String) result);
                bPro = json.getInt("Result") == 1;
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
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("3", uuid).commit();
        }
        return uuid;
    }

    public void upgradeProVersionByPaypal(Activity activity) {
    }

    public void showUpgradeKeyDialog(Activity activity) {
    }
}
