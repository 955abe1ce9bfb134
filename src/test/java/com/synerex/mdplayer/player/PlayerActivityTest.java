/*
 * Checks PlayerActivity on the bundled videos: playback and the facts it records, the control
 * dialog, moving between videos, decoder choice, subtitles, view intents, settings, and pausing on
 * a call or on leaving. Each test copies the videos again. play builds the player from an intent
 * and waits until it is either playing or finishing, so failed starts also return. Controls are
 * opened through AppDriver.openControls and read from the player's control dialog; messages are
 * read from the tv_info view, from toasts or from the window's text.
 */
package com.synerex.mdplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.activity.AppDriver;
import com.synerex.mdplayer.activity.MainApplication;
import com.synerex.mdplayer.controller.History;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.fragment.VideoInfoWhenPlayFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * One cue shown from 0.5 s to 1.5 s, within the two-second fixture.
     */
    static final String SRT = "1\n00:00:00,500 --> 00:00:01,500\nHello\n";
    MainApplication app;
    File storage;
    File pattern;

    @Before
    public void setUp() throws Exception {
        app = MainApplication.getInstant();
        // copyVideos returns the storage root that the fixture paths are resolved against.
        storage = AppDriver.copyVideos("src/test/resources/videos");
        pattern = new File(storage, "Movies/pattern.mp4");
    }

    private PlayerActivity play(Intent intent) {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Stops waiting on either outcome, so tests of bad files get the finishing activity back.
        AppDriver.await(() -> activity.liveStreamPlayer.isPlaying() || activity.isFinishing());
        return activity;
    }

    private PlayerActivity play(File file) {
        // Type 0 marks a local file path.
        return play(new Intent(app, PlayerActivity.class).putExtra("VideoPath", file.getPath()).putExtra("Type", 0));
    }

    private View control(PlayerActivity activity, int id) {
        // Valid only after openControls has shown the control dialog.
        return activity.dialogPlayerControl.findViewById(id);
    }

    private String notice(PlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_info)).getText().toString();
    }

    @Test
    public void playsLocalFileAndKeepsItsInfo() throws Exception {
        PlayerActivity activity = play(pattern);
        VideoItem item = VideoManager.getInstant().getVideoItem(pattern.getPath());
        assertTrue(activity.liveStreamPlayer.isPlaying());
        // Playback stores the file's width, height, channels, sample rate and duration on its
        // VideoItem: 160x90, one channel, 8000 Hz and two seconds.
        assertEquals(160, item.getWidth());
        assertEquals(90, item.getHeight());
        assertEquals(1, item.getChannels());
        assertEquals(8000, item.getSampleRate());
        assertEquals("00:02", item.getDuration());
        // Playing adds the path to the history with a positive index.
        assertTrue(History.getInstant().getHistoryIndexOfItem(app, pattern.getPath()) > 0);
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(activity).getResultCode());

        // A damaged file and a missing one both end with the same toast and a finishing player.
        for (String bad : new String[]{"Clips/broken.mp4", "Clips/none.mp4"}) {
            assertTrue(play(new File(storage, bad)).isFinishing());
            assertEquals("Failed to play this media", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void controlsPauseSeekLockScreenAndInfo() {
        PlayerActivity activity = play(pattern);
        AppDriver.openControls(activity);
        // The title shown is Test Pattern, not the file name. By default the decoder label is the
        // first entry of the decoders array.
        assertEquals("Test Pattern", ((TextView) control(activity, R.id.tv_title)).getText().toString());
        assertEquals(activity.getResources().getStringArray(R.array.decoders)[0], ((TextView) control(activity, R.id.tv_decoder)).getText().toString());
        assertEquals("00:02", ((TextView) control(activity, R.id.tv_total_time)).getText().toString());
        SeekBar seekBar = (SeekBar) control(activity, R.id.seekbar);
        // The bar counts whole seconds: a max of 2 for the 00:02 video, so progress 1 seeks to 1.0
        // s.
        assertEquals(2, seekBar.getMax());

        seekBar.setProgress(1);
        // The seek happens when the bar is released, so onStopTrackingTouch is called after the
        // progress is set.
        activity.onStopTrackingTouch(seekBar);
        assertEquals(1.0f, activity.liveStreamPlayer.getEngine().getCurrentTime(), 0.01f);
        control(activity, R.id.iv_play).performClick();
        assertFalse(activity.liveStreamPlayer.getEngine().isPausing());
        control(activity, R.id.iv_pause).performClick();
        assertTrue(activity.liveStreamPlayer.getEngine().isPausing());
        // While paused, the switcher shows its child 0.
        assertEquals(0, ((ViewSwitcher) control(activity, R.id.vs_play_pause)).getDisplayedChild());

        // Each press moves to the next scaling mode and names it in the notice: Crop, then Best
        // Fit.
        control(activity, R.id.iv_adjust_screen).performClick();
        assertEquals("Crop", notice(activity));
        control(activity, R.id.iv_adjust_screen).performClick();
        assertEquals("Best Fit", notice(activity));

        control(activity, R.id.iv_lock).performClick();
        assertEquals("Locked", notice(activity));
        // While the screen is locked, a tap on the player brings up the unlock dialog.
        activity.findViewById(R.id.livestreamplayerid).performClick();
        activity.dialogUnlock.findViewById(R.id.iv_unlock).performClick();
        assertEquals("Unlocked", notice(activity));

        AppDriver.openControls(activity);
        control(activity, R.id.iv_more).performClick();
        AppDriver.await(() -> true);
        // The info fragment is found by its class name, which serves as its tag.
        VideoInfoWhenPlayFragment info = (VideoInfoWhenPlayFragment) activity.getSupportFragmentManager().findFragmentByTag(VideoInfoWhenPlayFragment.class.getName());
        assertTrue(((TextView) info.getView().findViewById(R.id.tv_info)).getText().toString().contains("Resolution: 160x90"));
    }

    @Test
    public void previousNextAndBack() {
        AppDriver.scan();
        VideoItem first = VideoManager.getInstant().getListVideo().get(0);
        PlayerActivity activity = play(first.getPath());
        AppDriver.openControls(activity);
        control(activity, R.id.iv_previous).performClick();
        // At the first video, previous stays on it and a No more message appears in the window.
        AppDriver.await(() -> AppDriver.findText(activity.getWindow().getDecorView(), "No more") != null);
        AppDriver.openControls(activity);
        control(activity, R.id.iv_forward).performClick();
        // Forward switches mediaItem to the next video in the manager's list at once, before the
        // new playback is awaited.
        assertEquals(VideoManager.getInstant().getListVideo().get(1), activity.mediaItem);
        AppDriver.await(() -> activity.liveStreamPlayer.isPlaying());

        AppDriver.openControls(activity);
        control(activity, R.id.iv_back).performClick();
        // Back finishes the player.
        AppDriver.await(activity::isFinishing);
    }

    @Test
    public void decoderChoiceIsSavedAndUsedByNextPlayer() {
        PlayerActivity activity = play(pattern);
        AppDriver.openControls(activity);
        control(activity, R.id.tv_decoder).performClick();
        // Picks the second decoder. It is applied to the running player, stored under preference
        // key "6" as the string "1", shown on the label and used by the next player.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, activity.liveStreamPlayer.getDecoder());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("6", null));
        String name = activity.getResources().getStringArray(R.array.decoders)[1];
        assertEquals(name, ((TextView) control(activity, R.id.tv_decoder)).getText().toString());
        assertEquals(1, play(pattern).liveStreamPlayer.getDecoder());
    }

    @Test
    public void subtitlesBesideVideoPickedAndDisabled() throws Exception {
        // The subtitle is named after the title Test Pattern, not the file name, and is found
        // beside the video when playback starts.
        Files.write(new File(storage, "Movies/Test Pattern.srt").toPath(), SRT.getBytes(StandardCharsets.UTF_8));
        PlayerActivity activity = play(pattern);
        AppDriver.await(() -> "Subtitle added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.liveStreamPlayer.isSubtitleAvailable());

        AppDriver.openControls(activity);
        control(activity, R.id.iv_subtitle).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second dialog entry turns subtitles off.
        shadowOf(dialog).clickOnItem(1);
        assertFalse(activity.liveStreamPlayer.isSubtitleAvailable());

        AppDriver.openControls(activity);
        control(activity, R.id.iv_subtitle).performClick();
        // The negative button starts a picker. Its result is fed back below with RESULT_OK (-1)
        // and a different file each time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.await(() -> true);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        File utf16 = new File(storage, "other.srt");
        // UTF-16 text must be read as well, and the picked file is stored on the video's subtitle
        // item.
        Files.write(utf16.toPath(), SRT.getBytes(StandardCharsets.UTF_16));
        ShadowToast.reset();
        shadowOf(activity).receiveResult(picker, -1, new Intent().setData(Uri.fromFile(utf16)));
        AppDriver.await(() -> "Subtitle added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(utf16, VideoManager.getInstant().getVideoItem(pattern.getPath()).getSubtitleItem().sLocalFile);

        File text = new File(storage, "notes.srt");
        // An .srt file with no cues fails with a toast. The a.txt that follows is never created
        // and is reported as unsupported in the window.
        Files.write(text.toPath(), "no cues".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(picker, -1, new Intent().setData(Uri.fromFile(text)));
        AppDriver.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to add the subtitle"));
        shadowOf(activity).receiveResult(picker, -1, new Intent().setData(Uri.fromFile(new File(storage, "a.txt"))));
        AppDriver.await(() -> AppDriver.findText(activity.getWindow().getDecorView(), "This subtitle file is unsupported") != null);
        // A content URI has no file path, so its stream is registered with the shadow resolver.
        // The subtitle title is the last segment of the decoded document id, picked.srt.
        Uri content = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fpicked.srt");
        shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(SRT.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(picker, -1, new Intent().setData(content));
        AppDriver.await(() -> "Subtitle added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("picked.srt", activity.mediaItem.getSubtitleItem().sTitle);
    }

    @Test
    public void viewIntentsPlayFilesAsLocalAndLinksAsStreams() {
        // A file URI from a view intent plays as type 0, with the plain path as its url.
        PlayerActivity activity = play(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pattern)));
        assertEquals(0, activity.mediaItem.getType());
        assertEquals(pattern.getPath(), activity.mediaItem.getUrl());

        // A browsable http link passed to onNewIntent replaces the item with a type 2 stream, and
        // the url keeps its percent-encoding.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.example/a%20b.mp4")).addCategory(Intent.CATEGORY_BROWSABLE);
        activity.onNewIntent(link);
        assertEquals(2, activity.mediaItem.getType());
        assertEquals("http://media.example/a%20b.mp4", activity.mediaItem.getUrl());
    }

    @Test
    public void settingsScreenKeysAreReadByPlayer() {
        // Values set through the settings screen are read by the player: key "6" set to "1" gives
        // decoder 1, and with key "4" checked and key "5" unchecked, passthrough is on.
        com.synerex.mdplayer.activity.SettingActivity settings = Robolectric.buildActivity(com.synerex.mdplayer.activity.SettingActivity.class).setup().get();
        ((android.preference.ListPreference) settings.findPreference("6")).setValue("1");
        ((android.preference.CheckBoxPreference) settings.findPreference("4")).setChecked(true);
        ((android.preference.CheckBoxPreference) settings.findPreference("5")).setChecked(false);
        PlayerActivity activity = play(pattern);
        assertEquals(1, activity.liveStreamPlayer.getDecoder());
        assertTrue(activity.liveStreamPlayer.isPassthrough());
    }

    @Test
    public void phoneCallAndLeavingPause() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("VideoPath", pattern.getPath())).setup();
        PlayerActivity activity = controller.get();
        AppDriver.await(() -> activity.liveStreamPlayer.isPlaying());
        // Setting the shadow telephony state to ringing pauses the engine.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(activity.liveStreamPlayer.getEngine().isPausing());
        // Unpaused by hand, so the pause seen after controller.pause comes from leaving the
        // screen.
        activity.liveStreamPlayer.getEngine().setPauseEngine(false);
        controller.pause();
        assertTrue(activity.liveStreamPlayer.getEngine().isPausing());
    }
}
