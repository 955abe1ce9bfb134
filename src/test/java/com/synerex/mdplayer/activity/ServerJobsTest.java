/*
 * Robolectric tests of the app's network jobs against the stub MakerServer: opening a URL, channel
 * codes and live links in PlayerActivity, the ad overlay, the start-up server config with its
 * greeting and update download, and the key check. setUp copies the videos and starts MakerServer.
 * tearDown stops it, points it back at its default config.json and resets ServerConfig.item, so
 * tests that swap the config through config() leave nothing behind for later tests.
 */
package com.synerex.mdplayer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.livestream.view.LiveStreamPlayer;
import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.controller.AppFolder;
import com.synerex.mdplayer.controller.ProVersionManager;
import com.synerex.mdplayer.controller.ServerConfig;
import com.synerex.mdplayer.player.PlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.server.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * A stream on the stub server; channel code 123456 also resolves to it, as
     * channelCodePlaysItsUrlOrFails checks.
     */
    static final String SAMPLE = "http://media.example/files/sample.mp4";
    MainApplication app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = MainApplication.getInstant();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppDriver.copyVideos("src/test/resources/videos");
        MakerServer.start();
    }

    @After
    public void tearDown() {
        MakerServer.stop();
        MakerServer.config = new File(MakerServer.data, "config.json");
        ServerConfig.item = new ServerConfig.ServerConfigItem();
    }

    private BrowserActivity browser() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // One drain of the main looper lets the screen's posted work finish before the test
        // clicks.
        AppDriver.await(() -> true);
        return activity;
    }

    private ActivityController<PlayerActivity> player(String path) {
        // as ActivityController.playVideo builds it
        Intent intent = new Intent().putExtra("VideoPath", path).putExtra("Type", 2);
        // setup runs create, start and resume, so the player begins opening the path at once.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static LiveStreamPlayer engine(PlayerActivity p) {
        return p.findViewById(R.id.livestreamplayerid);
    }

    private static void config(JSONObject json) throws Exception {
        // A temp file deleted when the JVM exits; MakerServer serves it until tearDown restores
        // the default.
        File f = File.createTempFile("config", ".json");
        f.deleteOnExit();
        Files.writeString(f.toPath(), json.toString());
        MakerServer.config = f;
    }

    @Test
    public void openUrlShowsLastUrlPlaysStreamAndSavesIt() {
        // Seeds key "7" so that the dialog opens with this URL filled in.
        prefs.edit().putString("7", "http://media.example/files/old.mp4").commit();
        BrowserActivity browser = browser();
        browser.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText url = dialog.findViewById(R.id.et_url);
        assertEquals("http://media.example/files/old.mp4", url.getText().toString());
        url.setText(SAMPLE);
        // Confirming saves the URL under "7" and starts the player with Type 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> true);
        assertEquals(SAMPLE, prefs.getString("7", null));
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("Type", 0));
        // Built from the started intent, so the player sees exactly the extras the browser sent.
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        // Playing means the engine opened the stream from the stub server and didn't finish the
        // player.
        AppDriver.await(() -> engine(p).isPlaying());
        assertFalse(p.isFinishing());
    }

    @Test
    public void emptyUrlIsInvalidAndUnreachableStreamEndsPlayer() {
        BrowserActivity browser = browser();
        // The second entry opens the same URL dialog, here empty because nothing is stored under
        // "7".
        browser.findViewById(R.id.tv_open_magnet).performClick();
        EditText url = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_url);
        assertEquals("", url.getText().toString());
        // The IME GO action confirms like the positive button.
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppDriver.await(() -> true);
        assertNotNull(AppDriver.findText(browser.getWindow().getDecorView(), "URL is invalid"));
        // An invalid URL is neither saved nor played.
        assertNull(prefs.getString("7", null));
        assertNull(shadowOf(browser).getNextStartedActivity());

        PlayerActivity p = player("http://media.example/files/missing.mp4").get();
        // An unreachable stream finishes the player and the toast carries the HTTP status from the
        // stub.
        AppDriver.await(p::isFinishing);
        assertEquals("Failed to open: HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelCodePlaysItsUrlOrFails() {
        // The code is resolved through the server, and the resolved URL replaces VideoPath in the
        // player's intent, as the assert shows.
        PlayerActivity p = player("123456").get();
        AppDriver.await(() -> engine(p).isPlaying());
        assertEquals(SAMPLE, p.getIntent().getStringExtra("VideoPath"));

        // An unknown code finishes the player and toasts "Failed to get URL".
        PlayerActivity unknown = player("999999").get();
        AppDriver.await(unknown::isFinishing);
        assertEquals("Failed to get URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveLinkPlaysWithChannelNameAsTitle() {
        PlayerActivity p = player("live://media.example/livemedia/channel_v2/live.php?Code=123456").get();
        // The Name extra is filled later from the channel lookup, so playing and the name are
        // awaited together.
        AppDriver.await(() -> engine(p).isPlaying() && p.getIntent().getStringExtra("Name") != null);
        // Clicking the engine opens the control dialog, whose title is the channel name.
        engine(p).performClick();
        AppDriver.await(() -> true);
        Dialog control = ShadowDialog.getLatestDialog();
        assertEquals("Test Pattern TV", ((TextView) control.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void streamCarriesAdUntilASiteVisit() {
        browser();
        ActivityController<PlayerActivity> c = player(SAMPLE);
        PlayerActivity p = c.get();
        // The ad overlay is already inside rl_player once setup returns, before playback starts.
        assertNotNull(p.findViewById(R.id.rl_player).findViewById(R.id.fl_ads_id));
        assertEquals(3, shadowOf(p).getResultCode());
        AppDriver.await(() -> engine(p).isPlaying());
        // Clicking the ad removes the overlay.
        p.findViewById(R.id.fl_ads_id).performClick();
        assertNull(p.findViewById(R.id.fl_ads_id));
        // A new view intent for the same stream plays it again, and the overlay does not come
        // back.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SAMPLE)));
        AppDriver.await(() -> engine(p).isPlaying());
        assertNull(p.findViewById(R.id.fl_ads_id));
    }

    @Test
    public void configAtStartGreetsOnceAndUpdateInstallsDownloadedPackage() throws Exception {
        String greeting = new JSONObject().put("title", "Hello").put("text", "Welcome to 1.23").toString();
        // The config carries a greeting, a newer version and a download URL for the update.
        config(new JSONObject().put("message_json", greeting).put("version", "1.23")
                .put("UpdateUrl", "http://media.example/files/mplayer.apk"));
        BrowserActivity browser = browser();
        app.onCreate();
        // Two dialogs: the greeting first and then the update prompt.
        AppDriver.await(() -> ShadowDialog.getShownDialogs().size() == 2);
        // The loaded config is cached under "1", and the greeting under "9".
        assertTrue(prefs.getString("1", "").contains("1.23"));
        assertEquals(greeting, prefs.getString("9", null));
        assertNotNull(AppDriver.findText(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView(), "Hello"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(update).getTitle().toString().endsWith("Version 1.23"));

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs in the background, so the test waits until the install intent has been
        // started.
        AppDriver.await(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent install = shadowOf(browser).getNextStartedActivity();
        // The package is saved as V plus the version plus .APK in the app folder.
        File apk = new File(AppFolder.PATH_APP_FOLDER, "V1.23.APK");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Byte-for-byte the same as the file MakerServer served.
        assertArrayEquals(Files.readAllBytes(new File(MakerServer.data, "files/mplayer.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

        app.onCreate();  // same message again: only the update dialog
        // Greeting, update and the download's progress dialog make three; the repeated greeting is
        // skipped, so only a new update prompt brings the count to four.
        AppDriver.await(() -> ShadowDialog.getShownDialogs().size() == 4);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Resumed and then destroyed, so the last screen the app saw resumed no longer exists.
        Robolectric.buildActivity(AboutActivity.class).setup().pause().stop().destroy();
        ShadowLog.clear();
        app.onCreate();  // the last resumed screen is gone: no dialog
        // With no dialog to wait for, the log line marks when the config load is done; the count
        // must stay at four.
        AppDriver.await(() -> ShadowLog.getLogsForTag("MainApplication").stream().anyMatch(l -> l.msg.equals("loadServerConfig = true")));
        assertEquals(4, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updateWithoutUrlOpensMarketAndUnreachableServerKeepsCache() throws Exception {
        // An empty UpdateUrl makes the update button open the market link instead of downloading.
        config(new JSONObject().put("version", "1.24").put("UpdateUrl", "").put("market", "market://details?id=com.msp.mplayer.gp"));
        BrowserActivity browser = browser();
        app.onCreate();
        AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> true);
        assertEquals("market://details?id=com.msp.mplayer.gp", shadowOf(browser).getNextStartedActivity().getDataString());

        // The cached config under "1" is read while the server still runs.
        String cached = prefs.getString("1", null);
        MakerServer.stop();
        // A failed load returns false and leaves the cache untouched.
        assertFalse(ServerConfig.loadConfigFromServer(app));
        assertEquals(cached, prefs.getString("1", null));
        ServerConfig.item = new ServerConfig.ServerConfigItem();
        // With the item reset, onCreate refills it from the cache; the assert follows with no
        // wait, so this happens inside onCreate.
        app.onCreate();
        assertEquals("1.24", ServerConfig.item.sNewVersion);
    }

    @Test
    public void licenceRouteRefusesAnyKey() {
        // A stored key under "2"; the licence route refuses it, and the error names the key.
        prefs.edit().putString("2", "ABCD-1234").commit();
        ProVersionManager pro = ProVersionManager.getInstant();
        pro.checkProVersionInAsyncTask(app, false);
        AppDriver.await(() -> "The key ABCD-1234 is not valid for this device".equals(pro.sError));
        assertFalse(pro.bPro);
    }
}
