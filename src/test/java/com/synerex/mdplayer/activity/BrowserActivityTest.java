/*
 * Robolectric tests of the main browser screen, run on a copy of the test videos in emulated
 * storage: start-up scan and cache load, the recent-video rows and folder strip, the refresh menu,
 * clicks on rows and folders, and exit. Each test copies the videos in setUp and drives
 * MainApplication and its background tasks through AppDriver. It builds a fresh activity only
 * after the data it must show is ready, then checks views, started intents and saved state.
 */
package com.synerex.mdplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.controller.AppFolder;
import com.synerex.mdplayer.controller.History;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.core.FolderItem;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import wseemann.media.FFmpegMediaMetadataRetriever;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    MainApplication app;
    /**
     * Emulated storage root returned by copyVideos, holding the Movies and Clips folders.
     */
    File storage;

    @Before
    public void setUp() throws Exception {
        app = MainApplication.getInstant();
        // copyVideos first waits out any running start scan, so each test begins from the freshly
        // copied files.
        storage = AppDriver.copyVideos("src/test/resources/videos");
    }

    private BrowserActivity browser() {
        // setup runs create, start and resume; the one-pass await then drains posted main-thread
        // work so the views are filled.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        AppDriver.await(() -> true);
        return activity;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartScansStorageAndShowsRowsFoldersAndMore() throws Exception {
        // Two extra copies give Movies three videos, which the folder strip later reports as "3
        // Videos".
        Files.copy(new File(storage, "Movies/pattern.mp4").toPath(), new File(storage, "Movies/a.mp4").toPath());
        Files.copy(new File(storage, "Movies/pattern.mp4").toPath(), new File(storage, "Movies/b.mp4").toPath());
        // With the flag under key "8" removed, onCreate runs the full start scan; the assert below
        // shows that the scan sets the flag again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("8").commit();
        app.onCreate();
        AppDriver.await(() -> app.taskRefreshAllVideo.isComplete());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("8", false));
        // The history index is saved to storage and also set on the in-memory item, so that
        // silent.mp4 fills the first row, video_1.
        History.getInstant().saveHistoryIndexOfItem(app, new File(storage, "Clips/silent.mp4").getPath(), 5);
        VideoManager.getInstant().getVideoItem(new File(storage, "Clips/silent.mp4").getPath()).setHistoryIndex(5);

        BrowserActivity activity = browser();
        View row = activity.findViewById(R.id.video_1);
        assertEquals("silent.mp4", text(row, R.id.tv_title));
        assertEquals("00:03", text(row, R.id.tv_duration));
        // "11.5 KB" is what byteToSizeStr prints for any size from 11725 to 11827 bytes, since
        // 11.45 * 1024 rounds up from 11724.8.
        assertEquals("11.5 KB", text(row, R.id.tv_size));
        Bitmap thumb = BitmapFactory.decodeFile(((VideoItem) row.getTag()).getThumbPath());
        FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
        mmr.setDataSource(new File(storage, "Clips/silent.mp4").getPath());
        // The thumbnail must equal the frame at 1,500,000 microseconds, half of the 3 s shown as
        // duration, scaled to the thumbnail's own width and height.
        assertTrue(thumb.sameAs(mmr.getScaledFrameAtTime(1500000, thumb.getWidth(), thumb.getHeight())));  // half-way
        assertTrue(activity.findViewById(R.id.tv_more).isShown());
        assertFalse(activity.findViewById(R.id.tv_more_folder).isShown());
        assertFalse(activity.findViewById(R.id.tv_no_video).isShown());

        RecyclerView folders = activity.findViewById(R.id.rv_folder);
        // The two copied folders appear as two children; Movies is the second one.
        assertEquals(2, folders.getChildCount());
        assertEquals("Movies", text(folders.getChildAt(1), R.id.tv_name));
        assertEquals("3 Videos", text(folders.getChildAt(1), R.id.tv_total_video));
        // The strip height is the shorter screen side divided by 2.5 and truncated: a 320 px side
        // gives 128.
        int side = Math.min(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
        assertEquals((int) (side / 2.5f), activity.findViewById(R.id.ll_folder).getLayoutParams().height);
    }

    @Test
    public void emptyStorageShowsNoVideoAndNoFolder() {
        // Only the files go; the empty folders stay, and the asserts show they count as no folder.
        for (File f : new File(storage, "Movies").listFiles()) f.delete();
        for (File f : new File(storage, "Clips").listFiles()) f.delete();
        // Rescans so that the video list reflects the emptied storage before the activity reads
        // it.
        AppDriver.scan();
        BrowserActivity activity = browser();
        assertTrue(activity.findViewById(R.id.tv_no_video).isShown());
        assertTrue(activity.findViewById(R.id.tv_no_folder).isShown());
        assertFalse(activity.findViewById(R.id.video_1).isShown());
    }

    @Test
    public void laterStartLoadsCacheAndFindsNewVideosInOldFolders() throws Exception {
        // Scanning first leaves a cache, so the later onCreate takes the path that looks for new
        // files in known folders, whose task is awaited below.
        AppDriver.scan();
        // Copied after the scan, so new.mp4 is the only file the cache doesn't know.
        Files.copy(new File(storage, "Movies/pattern.mp4").toPath(), new File(storage, "Movies/new.mp4").toPath());
        BrowserActivity activity = browser();
        app.onCreate();
        AppDriver.await(() -> app.taskGetNewVideoInOldFolder.isComplete());
        // The copied set holds two videos, so the one new file makes three.
        assertEquals(3, VideoManager.getInstant().getListVideo().size());
        assertNotNull(AppDriver.findText(activity.getWindow().getDecorView(), "1 new videos was found"));
    }

    @Test
    public void refreshShowsSpinnerScansAndUpdates() {
        // An empty list starts the screen in the no-video state, which makes the refresh's result
        // visible.
        VideoManager.getInstant().setListVideo(new java.util.ArrayList<VideoItem>());
        BrowserActivity activity = browser();
        assertTrue(activity.findViewById(R.id.tv_no_video).isShown());
        shadowOf(activity).clickMenuItem(R.id.menu_browser_refresh);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // While the scan runs, the refresh item carries an action view (the spinner), and
        // completion takes it away again.
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_browser_refresh).getActionView());
        AppDriver.await(() -> app.taskRefreshAllVideo.isComplete());
        assertNull(toolbar.getMenu().findItem(R.id.menu_browser_refresh).getActionView());
        // A visible second row means the scan found at least two videos.
        assertTrue(activity.findViewById(R.id.video_2).isShown());
    }

    @Test
    public void rowPlaysVideoOrRemovesMissingOne() throws Exception {
        AppDriver.scan();
        BrowserActivity activity = browser();
        VideoItem first = (VideoItem) activity.findViewById(R.id.video_1).getTag();
        // Kept to show that playing a row raises its history index.
        long before = first.getHistoryIndex();
        activity.findViewById(R.id.video_1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(first.getUrl(), started.getStringExtra("VideoPath"));
        // Type 0 marks a video from storage; the stream tests use 2.
        assertEquals(0, started.getIntExtra("Type", -1));
        assertTrue(first.getHistoryIndex() > before);

        VideoItem second = (VideoItem) activity.findViewById(R.id.video_2).getTag();
        // With the file gone, the click takes the invalid-video path instead of starting the
        // player.
        second.getPath().delete();
        activity.findViewById(R.id.video_2).performClick();
        AppDriver.await(() -> true);
        assertNotNull(AppDriver.findText(activity.getWindow().getDecorView(), "This video is invalid. Delete it"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.findViewById(R.id.video_2).isShown());
        // Reloading from the cache checks that the removal was saved, not only dropped from the
        // screen.
        VideoManager.getInstant().getVideoInfoFromCache(app);
        assertEquals(1, VideoManager.getInstant().getListVideo().size());
    }

    @Test
    public void folderInStripOpensItsVideos() {
        AppDriver.scan();
        BrowserActivity activity = browser();
        // The first folder in the strip; its shown name must match the FolderItem handed to
        // VideosActivity.
        View row = ((RecyclerView) activity.findViewById(R.id.rv_folder)).getChildAt(0);
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideosActivity.class.getName(), started.getComponent().getClassName());
        FolderItem folder = (FolderItem) started.getSerializableExtra("FolderItem");
        assertEquals(text(row, R.id.tv_name), folder.getFolderName());
        // Opening a folder also records a history index for its path.
        assertTrue(History.getInstant().getHistoryIndexOfItem(app, folder.getPath().getPath()) > 0);
    }

    @Test
    public void backWithDrawerClosedExitsAndSavesCache() {
        AppDriver.scan();
        File cache = new File(AppFolder.PATH_APP_FOLDER, "videos.cache");
        // Deleted first, so its existence after destroy shows that the exit wrote it.
        cache.delete();
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(cache.exists());
        // Exit also kills the process, which ShadowProcess records instead of carrying out.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
