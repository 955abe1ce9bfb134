/*
 * Robolectric tests of the subtitle search, run against the stub MakerServer with an empty config
 * and a silent clip copied into test storage under a film-like name. searchFromPlayer opens
 * PlayerActivity on that file, pauses it, then opens the controls, the subtitle popup and its
 * find-sub item; pick waits for a list row and clicks it. The tests cover the upgrade prompt, the
 * prefilled and typed queries, closing before the first search answers, a failed then a working
 * download, and saving a subtitle from SubsceneMovieActivity. tearDown restores the server config
 * file and the static ServerConfig.item that the tests change.
 */
package com.synerex.mdplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.activity.AppDriver;
import com.synerex.mdplayer.controller.AppFolder;
import com.synerex.mdplayer.controller.ServerConfig;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.fragment.SubsceneMovieSearchFragment;
import com.synerex.mdplayer.fragment.SubsceneSubtitleFragment;
import com.synerex.mdplayer.subtitle.subscene.SubsceneMovieActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchTest {
    /**
     * The test video: a copy of silent.mp4 saved under a film-style file name, so its name, not
     * its content, drives the search.
     */
    File bunny;

    @Before
    public void setUp() throws Exception {
        // A config without showUpgradeItem, so the search isn't behind the upgrade prompt.
        MakerServer.config = File.createTempFile("config", ".json");
        MakerServer.config.deleteOnExit();
        Files.write(MakerServer.config.toPath(), "{}".getBytes());
        MakerServer.start();
        File storage = AppDriver.copyVideos("src/test/resources/videos");
        bunny = new File(storage, "Movies/Big_Buck.Bunny.2008.720p.mp4");
        // The first test expects the name Big_Buck.Bunny.2008.720p to give the query "Big Buck
        // Bunny", with separators turned into spaces and the year and quality dropped.
        Files.copy(new File(storage, "Clips/silent.mp4").toPath(), bunny.toPath());
    }

    @After
    public void tearDown() {
        MakerServer.stop();
        // setUp pointed the server at a temp file, so the data folder's config.json is put back
        // for later tests.
        MakerServer.config = new File(MakerServer.data, "config.json");
        // ServerConfig.item is static and the first test sets bShowUpgradeItem on it, so a fresh
        // item keeps one test's flags out of the next.
        ServerConfig.item = new ServerConfig.ServerConfigItem();
    }

    /** Search Sub from the subtitle button of a playing video without a subtitle. */
    private PlayerActivity searchFromPlayer() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("VideoPath", bunny.getPath()).putExtra("Type", 0)).setup().get();
        AppDriver.await(() -> activity.liveStreamPlayer.isPlaying());
        // In the stub engine a paused clock never reaches the duration, so the short clip can't
        // end and report "eof file" while the test works through the dialogs.
        activity.liveStreamPlayer.getEngine().setPauseEngine(true);
        activity.findViewById(R.id.livestreamplayerid).performClick();
        AppDriver.await(() -> true);
        activity.dialogPlayerControl.findViewById(R.id.iv_subtitle).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not clicked on screen; its listener is called directly with the find_sub
        // item, as a tap on that entry would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.find_sub));
        AppDriver.await(() -> true);
        return activity;
    }

    private void pick(ListView list, int row) {
        // Waits until the adapter exists and has more than row entries, so getView(row) gets a
        // valid index; for row 1 at least two entries are needed.
        AppDriver.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        // The position and the id passed are both row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppDriver.await(() -> true);
    }

    @Test
    public void searchUsesSmartFindThenTypedQueryAndCloses() {
        // With the flag at 1 the search is blocked by the upgrade dialog; it is set back to 0
        // before the second attempt reaches the search.
        ServerConfig.item.bShowUpgradeItem = 1;
        searchFromPlayer();
        assertEquals("Upgrade", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ServerConfig.item.bShowUpgradeItem = 0;
        PlayerActivity activity = searchFromPlayer();
        ListView movies = activity.findViewById(R.id.lv_media);
        // A single match is expected from the query derived from the file name.
        AppDriver.await(() -> movies.getAdapter().getCount() == 1);
        EditText query = activity.findViewById(R.id.et_search);
        assertEquals("Big Buck Bunny", query.getText().toString());
        query.setText("no such film");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.await(() -> "Not found".equals(((TextView) activity.findViewById(R.id.tv_empty)).getText().toString()));
        assertEquals(0, movies.getAdapter().getCount());
        // v_subscence_movie is the view whose click closes the search, and the check below expects
        // the fragment to be removed.
        activity.findViewById(R.id.v_subscence_movie).performClick();
        AppDriver.await(() -> true);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName()));
    }

    @Test
    public void closingBeforeSmartFindAnswersKeepsThePlayer() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are queued in held instead of running, so the search is closed before its
        // first answer arrives; running them afterwards must not finish the player.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PlayerActivity activity = searchFromPlayer();
        activity.findViewById(R.id.v_subscence_movie).performClick();
        AppDriver.await(() -> true);
        held.forEach(Runnable::run);
        AppDriver.await(() -> true);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void chosenSubtitleIsDownloadedAndLoaded() throws Exception {
        PlayerActivity activity = searchFromPlayer();
        pick(activity.findViewById(R.id.lv_media), 0);
        ListView subs = activity.findViewById(R.id.lv_subtitle);
        AppDriver.await(() -> subs.getAdapter() != null);
        // Row 1 is the French subtitle; it is picked later to load it.
        assertEquals("Big Buck Bunny (French)", subs.getAdapter().getItem(1));
        activity.findViewById(R.id.tv_back).performClick();
        AppDriver.await(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName()).isVisible());
        pick(activity.findViewById(R.id.lv_media), 0);
        ListView again = activity.findViewById(R.id.lv_subtitle);
        AppDriver.await(() -> again.getAdapter() != null);

        // With the server stopped, picking row 0 makes the download fail; the toast appears and
        // the subtitle list stays open so another row can be tried.
        MakerServer.stop();
        pick(again, 0);
        AppDriver.await(() -> "Failed to download the subtitle".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SubsceneSubtitleFragment.class.getName()) != null);
        MakerServer.start();
        pick(activity.findViewById(R.id.lv_subtitle), 1);
        AppDriver.await(() -> "Subtitle added".equals(ShadowToast.getTextOfLatestToast()));
        // A downloaded subtitle is saved in the subtitle cache as title, language and .srt, here
        // "Big Buck Bunny.French.srt".
        assertEquals(new File(AppFolder.PATH_SUBTITLE_CACHE, "Big Buck Bunny.French.srt"), activity.mediaItem.getSubtitleItem().sLocalFile);
        assertTrue(activity.liveStreamPlayer.isSubtitleAvailable());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SubsceneSubtitleFragment.class.getName()));
    }

    @Test
    public void movieActivitySavesChosenSubtitleWithTheVideo() {
        // The final check reads the subtitle from VideoManager's item for the video path, so the
        // library is scanned first.
        AppDriver.scan();
        SubsceneMovieActivity activity = Robolectric.buildActivity(SubsceneMovieActivity.class,
                new Intent().putExtra("VideoPath", bunny.getPath())).setup().get();
        pick(activity.findViewById(R.id.lv_media), 0);
        pick(activity.findViewById(R.id.lv_subtitle), 0);
        // Picking a subtitle from this activity finishes it; the English file from row 0 is then
        // expected on the video's item.
        AppDriver.await(activity::isFinishing);
        assertEquals("Big Buck Bunny.English.srt", VideoManager.getInstant().getVideoItem(bunny.getPath()).getSubtitleItem().sTitle);
    }
}
