/*
 * Robolectric tests of the navigation drawer of BrowserActivity: the header and upgrade entry
 * driven by server config, the key check and key dialog against the stub MakerServer, and the
 * intents started by buy, contact, share, rate, more apps and about. Each test builds the activity
 * on freshly copied videos. click performs a view click, drains the main looper and returns the
 * next started intent, or null when none was started. tearDown replaces ServerConfig.item, because
 * tests write its fields and it is static state that later tests would inherit.
 */
package com.synerex.mdplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.controller.ProVersionManager;
import com.synerex.mdplayer.controller.ServerConfig;
import com.synerex.mdplayer.core.ServerPath;
import com.synerex.mdplayer.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    BrowserActivity activity;

    @Before
    public void setUp() throws Exception {
        AppDriver.copyVideos("src/test/resources/videos");
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // A supplier that is always true makes await return after one drain of the main looper.
        AppDriver.await(() -> true);
    }

    @After
    public void tearDown() {
        ServerConfig.item = new ServerConfig.ServerConfigItem();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        AppDriver.await(() -> true);
        // Taking the intent consumes it, so the next click's intent is the one read next time.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void headerShowsNameAndUpgradeEntriesByConfig() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Set before opening because the header reads the flag on open, as the second opening with
        // 0 shows.
        ServerConfig.item.bShowUpgradeItem = 1;
        drawer.openDrawer(Gravity.START, false);
        AppDriver.await(() -> true);
        assertEquals("Media Player", ((TextView) activity.findViewById(R.id.tv_app_name)).getText().toString());
        assertTrue(activity.findViewById(R.id.ll_upgrade).isShown());
        // Closed and reopened without animation so that the header is built again with the new
        // flag.
        drawer.closeDrawer(Gravity.START, false);
        ServerConfig.item.bShowUpgradeItem = 0;
        drawer.openDrawer(Gravity.START, false);
        AppDriver.await(() -> true);
        assertFalse(activity.findViewById(R.id.ll_upgrade).isShown());
    }

    @Test
    public void startCheckFailsWithoutKeyAndShowsNoCongratulation() {
        // Calls the completion hook directly with no key stored, then waits for the manager to
        // record an error.
        MainApplication.getInstant().onCheckKeyComplete(ProVersionManager.getInstant());
        AppDriver.await(() -> ProVersionManager.getInstant().sError != null);
        assertFalse(ProVersionManager.getInstant().bPro);
        // Waits for the callback's log line so that the no-dialog check isn't made before the
        // callback has run.
        AppDriver.await(() -> ShadowLog.getLogsForTag("MainApplication").stream().anyMatch(l -> l.msg.startsWith("OnCheckKeyComplete:")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keyDialogRefusesEmptyKeyThenAsksTheLicenceRoute() throws Exception {
        click(R.id.tv_enter_code);
        // -1 is DialogInterface.BUTTON_POSITIVE; it is pressed here with the key field left empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        AppDriver.await(() -> true);
        assertEquals("Please enter a key", ShadowToast.getTextOfLatestToast());
        // The server starts only for the second attempt, so the empty-key refusal above needs no
        // server.
        MakerServer.start();
        try {
            click(R.id.tv_enter_code);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("ABC-123");
            dialog.getButton(-1).performClick();
            // The check finishes on a background task, so the test waits for the exact toast text.
            AppDriver.await(() -> "The key ABC-123 is not valid for this device".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopped in finally so that a failed wait doesn't leave the server running into later
            // tests.
            MakerServer.stop();
        }
        assertFalse(ProVersionManager.getInstant().bPro);
        // A refused key is not stored under "2".
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("2", null));
    }

    @Test
    public void buyCodeOpensPurchasePageForThisDevice() {
        Intent intent = click(R.id.tv_buy_code);
        // The purchase link is BUY_KEY with this device's uuid as its query.
        assertEquals(ServerPath.BUY_KEY + "?uuid=" + ProVersionManager.getInstant().getUUID(activity), intent.getDataString());
    }

    @Test
    public void contactShareRateAndMoreApps() {
        // Contact and share start a chooser, so the real intent is the EXTRA_INTENT inside it.
        Intent mail = click(R.id.tv_contact_us).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[Media Player for Android] Feedback of version 1.22", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body carries the MD5 of the device uuid rather than the uuid itself.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(StringUtils.md5(ProVersionManager.getInstant().getUUID(activity))));
        Intent share = click(R.id.tv_share_app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.msp.mplayer.gp"));
        // Without a market URL in the config, rate opens the app's store page; once sMarketUrl is
        // set, it opens that URL instead.
        assertEquals("market://details?id=com.msp.mplayer.gp", click(R.id.tv_rate_us).getDataString());
        ServerConfig.item.sMarketUrl = "http://media.example/market";
        assertEquals("http://media.example/market", click(R.id.tv_rate_us).getDataString());
        // More apps starts nothing here and only shows "No More".
        assertNull(click(R.id.tv_more_app));
        assertEquals("No More", ShadowToast.getTextOfLatestToast());
        ServerConfig.item.sMarketUrl = null;
        // With checks on, a start for which no activity resolves fails, so rate ends up starting
        // nothing.
        shadowOf(activity.getApplication()).checkActivities(true);  // no store app
        assertNull(click(R.id.tv_rate_us));
    }

    @Test
    public void aboutShowsVersionEditionAndLinks() {
        Intent intent = click(R.id.tv_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The about intent is reused so that the built activity gets the same extras.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Media Player v1.22", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("GP Edition", ((TextView) about.findViewById(R.id.tv_edition)).getText().toString());
        about.findViewById(R.id.iv_twitter).performClick();
        assertEquals("https://microblog.example/player-account", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
