/*
 * Checks the list screens reached from the browser: the all-videos list, per-folder lists, folder
 * order, search and the popup menu on each row. Each test copies and scans the bundled videos
 * before building a new browser, so every test starts from the same scanned library. Navigation
 * follows the intent each screen starts, built into the next screen by open. Playback is checked
 * through the VideoPath of the intent sent to PlayerActivity.
 */
package com.synerex.mdplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.core.FolderItem;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoListsTest {
    BrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        // Copying and scanning come before the browser is built so that it shows the scanned
        // videos.
        AppDriver.copyVideos("src/test/resources/videos");
        AppDriver.scan();
        browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    /** Starts the screen that a click on the browser starts. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        // Consumes the next started intent; a second open for the same click would get null.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started).setup().get();
        AppDriver.await(() -> true);
        return activity;
    }

    private ListView list(Activity activity) {
        return activity.findViewById(R.id.lv_list);
    }

    private String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void click(ListView list, int row) {
        // Position and id are both the row index.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private String played(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // Returns the played path so callers can compare it with a VideoItem's url.
        return started.getStringExtra("VideoPath");
    }

    private SearchActivity search(String query) {
        shadowOf(browser).clickMenuItem(R.id.menu_browser_search);
        SearchActivity activity = open(browser, SearchActivity.class);
        EditText et = activity.findViewById(R.id.et_search);
        et.setText(query);
        // Sends the keyboard search action, as pressing search would; setting the text alone is
        // not enough.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.await(() -> true);
        return activity;
    }

    @Test
    public void moreShowsEveryVideoByHistoryPlaysAndOpensMenu() {
        ArrayList<VideoItem> all = VideoManager.getInstant().getListVideo();
        VideoItem last = all.get(all.size() - 1);
        // With history index 99, the last scanned video is expected at the top of the list.
        last.setHistoryIndex(99);
        browser.findViewById(R.id.tv_more).performClick();
        VideosActivity activity = open(browser, VideosActivity.class);
        ListView list = list(activity);
        // The bundled videos give two rows.
        assertEquals(2, list.getChildCount());
        assertEquals(last.getPath().getName(), text(list, 0, R.id.tv_title));
        assertEquals(last.getDuration(), text(list, 0, R.id.tv_duration));
        assertEquals(last.getSize(), text(list, 0, R.id.tv_size));
        click(list, 0);
        assertEquals(last.getUrl(), played(activity));
        // The second row's more button opens its own popup, so the menu works on a row other than
        // the first.
        list.getChildAt(1).findViewById(R.id.iv_more).performClick();
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
    }

    @Test
    public void folderListShowsOnlyItsVideos() {
        browser.findViewById(R.id.tv_more_folder).performClick();
        FolderActivity folders = open(browser, FolderActivity.class);
        click(list(folders), 0);
        VideosActivity activity = open(folders, VideosActivity.class);
        // The listed folder comes from the FolderItem extra; the listed video's parent directory
        // must equal that folder's path.
        FolderItem folder = (FolderItem) activity.getIntent().getSerializableExtra("FolderItem");
        assertEquals(folder.getFolderName(), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(1, list(activity).getChildCount());
        assertEquals(folder.getPath(), ((VideoItem) list(activity).getItemAtPosition(0)).getPath().getParentFile());
    }

    @Test
    public void foldersShowCountAndLastOpenedFirst() {
        org.robolectric.android.controller.ActivityController<FolderActivity> controller = Robolectric.buildActivity(FolderActivity.class).setup();
        FolderActivity activity = controller.get();
        ListView list = list(activity);
        assertEquals(2, list.getChildCount());
        // The second folder row shows its count as "1 Videos".
        assertEquals("1 Videos", text(list, 1, android.R.id.text2));
        String second = text(list, 1, android.R.id.text1);
        click(list, 1);
        assertEquals(VideosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After pause and resume, the folder just opened is expected at the top.
        controller.pause().resume();
        AppDriver.await(() -> true);
        assertEquals(second, text(list, 0, android.R.id.text1));
    }

    @Test
    public void searchFindsByFileNameAndPlays() {
        // Matches the file name silent.mp4 under Clips.
        SearchActivity activity = search("silent");
        assertEquals(1, list(activity).getChildCount());
        assertEquals("silent.mp4", text(list(activity), 0, R.id.tv_title));
        click(list(activity), 0);
        assertTrue(played(activity).endsWith("Clips/silent.mp4"));
    }

    @Test
    public void searchMatchesTitleIgnoringCaseAndSaysWhenNothingMatches() {
        // The query differs in case. Since "test pat" is not part of pattern.mp4, it matches the
        // stored title rather than the file name.
        SearchActivity activity = search("TEST pat");
        assertEquals("pattern.mp4", text(list(activity), 0, R.id.tv_title));
        assertFalse(activity.findViewById(R.id.tv_empty).isShown());
        // A query with no match empties the list and shows the empty notice. An empty query also
        // gives no rows but keeps the notice hidden.
        activity = search("nothing like it");
        assertEquals(0, list(activity).getChildCount());
        assertTrue(activity.findViewById(R.id.tv_empty).isShown());
        activity = search("");
        assertEquals(0, list(activity).getChildCount());
        assertFalse(activity.findViewById(R.id.tv_empty).isShown());
    }

    @Test
    public void rowMenuPlaysAndDeletes() {
        browser.findViewById(R.id.tv_more).performClick();
        VideosActivity activity = open(browser, VideosActivity.class);
        View more = list(activity).getChildAt(0).findViewById(R.id.iv_more);
        // Each more button carries its row's VideoItem as its tag.
        VideoItem item = (VideoItem) more.getTag();
        more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly through the shadow, picking play and then delete from
        // the same popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_video_play));
        assertEquals(item.getUrl(), played(activity));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_video_delete));
        AppDriver.await(() -> true);
        // Delete removes the file from disk, the item from the manager and the row from this list.
        // With one video left, the browser hides its second video slot.
        assertFalse(item.getPath().exists());
        assertFalse(VideoManager.getInstant().getListVideo().contains(item));
        assertEquals(1, list(activity).getChildCount());
        assertFalse(browser.findViewById(R.id.video_2).isShown());
    }
}
