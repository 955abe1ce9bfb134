/*
 * Starts app-wide services when the process starts, keeps the video library in step with storage,
 * and shows server-driven dialogs on whatever activity is in front. At start, the library is built
 * either by a full disk scan or from the saved cache followed by a scan of known folders for new
 * files. Both paths go through onGetVideoDone, which saves the cache and broadcasts
 * FETCH_VIDEO_DONE. A background server-config load and a pro-version check then decide which
 * dialogs appear. Dialogs and snackbars use the static activity field, which the lifecycle
 * callbacks keep pointed at the last resumed activity.
 */
package com.synerex.mdplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.livestream.engine.PlayEngine;
import com.synerex.mdplayer.controller.AdsManager;
import com.synerex.mdplayer.controller.AppFolder;
import com.synerex.mdplayer.controller.ProVersionManager;
import com.synerex.mdplayer.controller.ServerConfig;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.CLog;
import com.synerex.mdplayer.utils.ConnectionManager;
import com.synerex.mdplayer.utils.ImageUtil;
import com.synerex.mdplayer.utils.SdcardUtils;
import com.synerex.mdplayer.utils.SnackBarUtils;
import com.synerex.mdplayer.utils.Utils;
import com.msp.mplayer.gp.R;
import com.test.smbstreamer.nanohttp.Streamer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Application object and as the receiver of every activity lifecycle event and of the
 * pro-version check result.
 */
public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks,
        ProVersionManager.IProVersionDelegate {
    /**
     * Set in onCreate, so getInstant returns null until the Application has been created.
     */
    private static MainApplication instant;
    /**
     * Last resumed activity, cleared when that same activity is destroyed; when it is null,
     * dialogs and snackbars are skipped.
     */
    private static Activity activity;
    String tag = MainApplication.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so that classes in secondary dex files can be loaded by
        // everything that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instant = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Without this registration the activity field is never set, and no server, greeting
            // or pro dialogs can appear.
            registerActivityLifecycleCallbacks(this);
        }

        Fabric.with(this, new Crashlytics());
        PlayEngine.loadLib();
        AdsManager.getInstant();

        // Preference "8" stays false until a full scan has finished and been cached, so a fresh
        // install rescans the whole disk.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("8", false)) {
            getAllVideoInDiskTask();
        } else {
            try {
                VideoManager.getInstant().getVideoInfoFromCache(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent right after the cache loads, so listeners can show the cached list while the
            // incremental scan is still running.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("FETCH_VIDEO_DONE"));
            getNewVideoInOldFolderTask();
        }

        // The stored config is loaded synchronously first; loadServerConfig then refreshes it from
        // the server in the background.
        ServerConfig.loadConfig(this);
        loadServerConfig();
        ProVersionManager.getInstant().setDelegate(this);
        ProVersionManager.getInstant().checkProVersionInAsyncTask(this, false);
    }

    public void exitApp(Activity from) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("0", false).commit();
        try {
            // Saves the current list so that the next start's cache path sees it; a failed write
            // is only logged.
            VideoManager.getInstant().saveVideoInfoToCache(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Streamer.getInstance().stop();
        AdsManager.getInstant().destroyInterstitial();

        // The process is killed only when leaving from a BrowserActivity whose bKillApp is set;
        // otherwise it keeps running.
        if (from instanceof BrowserActivity) {
            if (((BrowserActivity) from).bKillApp) {
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
            }
        }
    }

    public static MainApplication getInstant() {
        return instant;
    }

    // ---------- Get list video ------------ //
    AsyncTask taskGetNewVideoInOldFolder;

    /**
     * Any earlier task is cancelled before the field is replaced, so the field always refers to
     * the newest scan.
     */
    public void getNewVideoInOldFolderTask() {
        if (MainApplication.this.taskGetNewVideoInOldFolder != null) {
            MainApplication.this.taskGetNewVideoInOldFolder.cancel(true);
        }
        MainApplication.this.taskGetNewVideoInOldFolder = new AsyncTask(MainApplication.this);
        MainApplication.this.taskGetNewVideoInOldFolder.setRunImmediately(true);
        MainApplication.this.taskGetNewVideoInOldFolder.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity activity, Object _data) {
                if (_data instanceof ArrayList) {
                    ArrayList<VideoItem> _listVideo = (ArrayList<VideoItem>) _data;

                    // Found items are passed to addListVideo here, while the full scan hands its
                    // result to setListVideo.
                    VideoManager.getInstant().addListVideo(_listVideo);
                    onGetVideoDone(_listVideo);
                }
            }
        });
        MainApplication.this.taskGetNewVideoInOldFolder.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object _data) {
                return VideoManager.getInstant().getNewVideoInOldFolder(MainApplication.this);
            }
        });
    }

    /**
     * Shared finishing step for both scans: cache, then broadcast, then a snackbar with the count
     * (for example, 3 items gives a message starting with "3") only if something was found and an
     * activity is showing.
     */
    private void onGetVideoDone(ArrayList<VideoItem> _listVideo) {
        try {
            VideoManager.getInstant().saveVideoInfoToCache(MainApplication.this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(new Intent("FETCH_VIDEO_DONE"));

        if (!_listVideo.isEmpty() && MainApplication.activity != null) {
            SnackBarUtils.show(MainApplication.activity, _listVideo.size() + " new videos was found");
        }
    }

    // ---------- Get list video ------------ //
    AsyncTask taskRefreshAllVideo;

    /**
     * Full rescan of the disk; it cancels any earlier full scan just as getNewVideoInOldFolderTask
     * does.
     */
    public void getAllVideoInDiskTask() {
        if (MainApplication.this.taskRefreshAllVideo != null) {
            MainApplication.this.taskRefreshAllVideo.cancel(true);
        }
        MainApplication.this.taskRefreshAllVideo = new AsyncTask(MainApplication.this);
        MainApplication.this.taskRefreshAllVideo.setRunImmediately(true);
        MainApplication.this.taskRefreshAllVideo.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity activity, Object _data) {
                if (_data instanceof ArrayList) {
                    ArrayList<VideoItem> _listVideo = (ArrayList<VideoItem>) _data;

                    VideoManager.getInstant().setListVideo(_listVideo);
                    onGetVideoDone(_listVideo);
                    // The first full scan counts as done only once its list is cached.
                    PreferenceManager.getDefaultSharedPreferences(MainApplication.this).edit().putBoolean("8", true).commit();
                }
            }
        });
        MainApplication.this.taskRefreshAllVideo.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object _data) {
                // Runs on the background side, so the thumbnail cache folder is emptied off the UI
                // thread before the disk is walked.
                SdcardUtils.removeFolder(new File(AppFolder.PATH_THUMB_CACHE));
                return VideoManager.getInstant().fetchAllVideoInDisk(MainApplication.this);
            }
        });
    }

    /**
     * Fetches server config in the background; the result is a Boolean that is cast directly in
     * onComplete.
     */
    private void loadServerConfig() {
        AsyncTask taskGetServerConfig = new AsyncTask(this);
        taskGetServerConfig.setRunImmediately(true);
        taskGetServerConfig.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity activity, Object _data) {
                CLog.i(tag, "loadServerConfig = " + _data);
                // Ads, greeting and update prompts run only when the server load returned true and
                // some activity is resumed; otherwise the result is only logged.
                if ((boolean) _data && MainApplication.activity != null) {
                    AdsManager.getInstant().initInterstitial(MainApplication.activity);

                    if (ServerConfig.item.sMessage != null) {
                        showGreeting(MainApplication.activity, ServerConfig.item.sMessage);
                    }

                    // The installed version is compared as the fixed string "1.22" against the
                    // server's sNewVersion.
                    if (isNewAppVersionAvailable("1.22", ServerConfig.item.sNewVersion)) {
                        showUpdateDialog(MainApplication.activity, ServerConfig.item.sRecentChange);
                    }
                }
            }
        });
        taskGetServerConfig.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object _data) {
                return ServerConfig.loadConfigFromServer(MainApplication.instant);
            }
        });
    }

    /**
     * Parses both strings as floats and reports true only when the new value is strictly larger;
     * for example, "1.22" and "1.3" give 1.3 > 1.22, so true. A null argument or an unparsable
     * string such as "1.3.0" gives false.
     */
    private static boolean isNewAppVersionAvailable(String oldVersion, String newVersion) {
        boolean bNewVersion = false;

        if (oldVersion != null && newVersion != null) {
            float fOld = 0;
            try {
                fOld = Float.parseFloat(oldVersion);
            } catch (NumberFormatException e) {
                return false;
            }

            float fNew = 0;
            try {
                fNew = Float.parseFloat(newVersion);
                if (fNew > fOld) {
                    bNewVersion = true;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return bNewVersion;
    }

    /**
     * Shows the server's change notes as HTML, or a default line when they are null or empty; the
     * dialog has only an Update button.
     */
    private void showUpdateDialog(final Activity activity, String changes) {
        String sMessage = "A new version is available. Upgrade now";
        if (changes != null && changes.length() != 0) {
            sMessage = changes;
        }

        // Wraps the activity in the light device-default theme so the dialog uses it whatever the
        // activity's own theme is.
        Context theme = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(theme);
        builder.setTitle(getString(R.string.app_name) + " Version " + ServerConfig.item.sNewVersion);

        WebView layout = new WebView(activity);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.getSettings().setDefaultTextEncodingName("utf-8");
        layout.loadData(sMessage, "text/html", "UTF-8");
        builder.setView(layout);

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A non-empty sUpdateUrl triggers an in-app download; otherwise sMarketUrl, if
                // present, is opened in a browser.
                if (ServerConfig.item.sUpdateUrl != null && ServerConfig.item.sUpdateUrl.length() != 0) {
                    upgradeApp(activity, ServerConfig.item.sUpdateUrl);
                } else if (ServerConfig.item.sMarketUrl != null) {
                    Utils.openBrowser(activity, ServerConfig.item.sMarketUrl);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Downloads the APK while a progress dialog is shown, then hands the file to the package
     * installer through ACTION_VIEW.
     */
    private void upgradeApp(final Activity activity, final String _link) {
        final AsyncTask task = new AsyncTask(activity);
        task.setRunImmediately(true);
        task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int id, Activity controller, Object _data) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File((String) _data)), "application/vnd.android.package-archive");
                activity.startActivityForResult(intent, 0);
            }
        });
        task.configProcessDialog(1, false, true, false, "Downloading...");
        task.start(_link, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object _data) {
                // For example, sNewVersion "1.30" gives the path PATH_APP_FOLDER + "/V1.30.APK".
                String pathLocal = AppFolder.PATH_APP_FOLDER + "/V" + ServerConfig.item.sNewVersion + ".APK";
                ConnectionManager.downloadFile((String) _data, pathLocal, task);
                // onComplete receives this path and builds the install intent from it.
                return pathLocal;
            }
        });
    }

    /**
     * Shows a JSON-described notice once per distinct message, comparing it with the copy stored
     * under preference "9".
     */
    private void showGreeting(final Activity activity, String newMessage) {
        String oldMsg = PreferenceManager.getDefaultSharedPreferences(activity).getString("9", null);
        // Carriage returns are stripped before comparing and storing, so the same text with
        // different line endings still counts as seen.
        final String s = newMessage.replaceAll("\r", "");
        if (!s.equals(oldMsg)) {
            try {
                JSONObject obj = new JSONObject(s);

                String title = null;
                if (obj.has("title")) {
                    title = obj.getString("title");
                }

                String text = null;
                if (obj.has("text")) {
                    text = obj.getString("text");
                }

                String titleImgUrl = null;
                if (obj.has("TitleImageUrl")) {
                    titleImgUrl = obj.getString("TitleImageUrl");
                }

                String bTitle = null;
                String bLink = null;
                if (obj.has("button")) {
                    // obj is replaced by the button object, so the top-level fields must all be
                    // read before this point.
                    obj = obj.getJSONObject("button");
                    if (obj.has("title")) {
                        bTitle = obj.getString("title");
                    }
                    if (obj.has("link")) {
                        bLink = obj.getString("link");
                    }
                }

                // Without "text" no dialog is built; the title falls back to "Notice" and the
                // image to the launcher icon.
                if (text != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout lTitle = (LinearLayout) inflater.inflate(R.layout.title_message, null);
                    ImageView ivTitle = (ImageView) lTitle.findViewById(R.id.iv_title);
                    TextView tvTitle = (TextView) lTitle.findViewById(R.id.tv_title);
                    builder.setCustomTitle(lTitle);

                    if (title != null) {
                        tvTitle.setText(title);
                    } else {
                        tvTitle.setText("Notice");
                    }

                    if (titleImgUrl != null) {
                        ImageUtil.getInstant().loadImage(titleImgUrl, ivTitle, ImageUtil.TYPE_NETWORK);
                    } else {
                        ivTitle.setImageResource(R.mipmap.ic_launcher);
                    }

                    WebView infoLayout = new WebView(activity);
                    infoLayout.setBackgroundColor(Color.TRANSPARENT);
                    infoLayout.getSettings().setDefaultTextEncodingName("utf-8");
                    infoLayout.loadData(text, "text/html", "UTF-8");
                    builder.setView(infoLayout);

                    // The action button is added only when both its title and its link are
                    // present.
                    if (bTitle != null && bLink != null) {
                        final String _link = bLink;
                        builder.setPositiveButton(bTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.openBrowser(activity, _link);
                            }
                        });
                    }

                    builder.setNegativeButton("Close", null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Stored even when parsing failed or there was no text, so the same message is not
            // processed again.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("9", s).commit();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity _activity) {
        CLog.i(tag, "onActivityResumed");
        MainApplication.activity = _activity;
        // The resumed activity is also handed to AdsManager, so ads use the activity that is in
        // front.
        AdsManager.setActivity(_activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the field only if it still points at this activity, because another activity may
        // already have resumed and replaced it.
        if (MainApplication.activity == activity) {
            MainApplication.activity = null;
        }
    }

    @Override
    public void onCheckKeyComplete(final ProVersionManager instant) {
        // The instanceof test also fails when no activity is tracked, so the result is dropped
        // entirely in that case.
        if (activity instanceof Activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Preference "10" defaults to true and is set false once the congratulation
                    // has been shown, so it appears only the first time pro status is confirmed.
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("10", true) && instant.bPro) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Congratulation");
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage("Your device has been upgraded to the Pro version. Thank you!");
                        builder.setPositiveButton("Close", null);
                        builder.create().show();
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("10", false).commit();
                    }
                    if (instant.sError != null) {
                        CLog.e(tag, "OnCheckKeyComplete:" + instant.sError);
                    }
                }
            });
        }
    }
}
