/*
 * Checks the storage, local folder and SMB browsing screens end to end, using temp folders and one
 * SambaServer that every test in the class shares. The server starts once, with its share laid out
 * like a local folder and one user added. Tests move between screens by taking the intent one
 * activity starts and building the next activity with it. Rows are compared as name|detail strings
 * read from the shared list view, and SMB videos are checked by streaming a byte range over HTTP
 * and by opening the player.
 */
package com.synerex.mdplayer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.livestream.view.LiveStreamPlayer;
import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.player.PlayerActivity;
import com.synerex.mdplayer.utils.SdcardUtils;
import com.synerex.mdplayer.utils.StringUtils;
import com.test.smbstreamer.nanohttp.Streamer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbFile;

@RunWith(RobolectricTestRunner.class)
public class StorageAndSmbTest {
    /**
     * Shared by all tests: started in startSamba and stopped in stopSamba.
     */
    static SambaServer samba;
    static byte[] video;
    /**
     * Expected row for the fixture video, in the name|detail form that rows builds, with the size
     * formatted the same way the screens format it.
     */
    static String videoRow;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startSamba() throws Exception {
        samba = new SambaServer();
        video = Files.readAllBytes(Paths.get("src/test/resources/videos/Movies/pattern.mp4"));
        videoRow = "pattern.mp4|" + StringUtils.byteToSizeStr(video.length);
        // The share gets the same Movies, Clips and notes.txt layout as the local temp folders, so
        // both listings are checked against the same expected rows.
        fill(samba.share);
        // Credentials used by the host tests; the login test uses the same user with a different
        // password.
        samba.addUser("daemon", "secret");
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.stop();
    }

    @After
    public void resetMountTable() {
        // mountTable is static, so the table that the storage test points it at is set back to the
        // system one for whatever runs next.
        SdcardUtils.mountTable = "/proc/mounts";
    }

    private static File fill(File dir) throws Exception {
        new File(dir, "Movies").mkdirs();
        new File(dir, "Clips").mkdir();
        // Movies must exist before the video is written into it. notes.txt is present to show that
        // the listings leave out non-video files.
        Files.write(new File(dir, "Movies/pattern.mp4").toPath(), video);
        Files.writeString(new File(dir, "notes.txt").toPath(), "text");
        return dir;
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // Fails early if the previous screen started some other activity, so a wrong navigation is
        // reported at the intent.
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static Intent fromBrowser(int id) {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.findViewById(id).performClick();
        // Returns null when the click starts nothing.
        return shadowOf(browser).getNextStartedActivity();
    }

    /** "name|detail" of each row. */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.lv_sdcard);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the rows laid out on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_sdcard_name)).getText() + "|"
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tv_size)).getText());
        }
        return rows;
    }

    /** Clicks a row; the activity it started (null after a toast). */
    private static Intent click(Activity activity, String row) {
        ListView list = activity.findViewById(R.id.lv_sdcard);
        // The row must be on screen; indexOf gives its position among the laid-out rows.
        int i = rows(activity).indexOf(row);
        // Cleared first so the wait below reacts only to a toast caused by this click.
        ShadowToast.reset();
        // The index is passed as both position and id.
        list.performItemClick(list.getChildAt(i), i, i);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it. When
        // only a toast appeared, the call returns null.
        AppDriver.await(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sdcardListsMountedAndFallbackStoragesAndOpensOne() throws Exception {
        File sd = tmp.newFolder("sd");
        String mount = "/mnt/.." + sd; // a mount point under /mnt that leads to the temp folder
        File table = tmp.newFile("mounts");
        // One mount line whose second field is the mount path. The listed row name is that path as
        // written, with the temp folder's total space as its detail.
        Files.writeString(table.toPath(), "/dev/block/vold/179:65 " + mount + " vfat rw 0 0\n");
        SdcardUtils.mountTable = table.getPath();
        // Creates the first fallback storage path so it is listed too, after the mounted one, with
        // an unknown size.
        new File(SdcardUtils.arrayStorage[0]).mkdirs();
        SdcardActivity activity = start(SdcardActivity.class, fromBrowser(R.id.ll_sdcard));
        assertEquals(Arrays.asList(mount + "|" + StringUtils.byteToSizeStr(sd.getTotalSpace()),
                SdcardUtils.arrayStorage[0] + "|Unknow"), rows(activity));
        // The opened folder is passed as the File extra and holds the mount path as written, not
        // its resolved form.
        assertEquals(new File(mount), click(activity, rows(activity).get(0)).getSerializableExtra("File"));

        // With the table emptied, a fresh screen is expected to show a toast and finish at once.
        Files.writeString(table.toPath(), "");
        activity = Robolectric.buildActivity(SdcardActivity.class).setup().get();
        assertEquals("No Sdcard", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderListsSubfoldersAndVideosThatOpenAndPlay() throws Exception {
        File dir = fill(tmp.newFolder("files"));
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, new Intent().putExtra("File", dir)).setup().get();
        assertEquals(dir.getName(), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Subfolders are listed in name order and show no detail.
        assertEquals(Arrays.asList("Clips|", "Movies|"), rows(activity));

        // Clicking a subfolder starts another FileActivity on it, titled with the folder's name.
        activity = start(FileActivity.class, click(activity, "Movies|"));
        assertEquals("Movies", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        Intent play = click(activity, videoRow);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(dir, "Movies/pattern.mp4").getPath(), play.getStringExtra("VideoPath"));
        // Type 0 marks a local file; the tests below use 1 for SMB streams and 2 for web links.
        assertEquals(0, play.getIntExtra("Type", -1));
    }

    /**
     * Fills the add-host dialog's three fields in the order host, user, password, then confirms.
     */
    private static void addHost(HostActivity activity, String host, String user, String password) {
        shadowOf(activity).clickMenuItem(R.id.menu_host_add);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.et_host, R.id.et_user, R.id.et_password};
        String[] texts = {host, user, password};
        for (int i = 0; i < 3; i++) ((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> true);
    }

    @Test
    public void hostIsAddedKeptAndOpensItsShares() {
        HostActivity activity = start(HostActivity.class, fromBrowser(R.id.ll_smb));
        addHost(activity, samba.host(), "", "");
        addHost(activity, samba.host(), "daemon", "secret");
        // A fresh screen lists both entries, so the hosts were stored and are not just held by the
        // first screen. The detail is the user name, which is empty for the guest entry.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertEquals(Arrays.asList(samba.host() + "|", samba.host() + "|daemon"), rows(activity));
        start(SmbFileActivity.class, click(activity, samba.host() + "|daemon"));
        // Opening a host sets the static root to the server's top level, not to a share.
        assertEquals("smb://" + samba.host() + "/", SmbFileActivity.rootSmbFile.getPath());
    }

    @Test
    public void hostLoginIsCheckedAndUnreachableHostSaysSo() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // A local address on a port from freePort, which the test expects to refuse connections.
        String closed = "127.0.0.1:" + SambaServer.freePort();
        addHost(activity, samba.host(), "daemon", "wrong");
        addHost(activity, closed, "", "");
        // A wrong password starts nothing and names the host in a toast; the unreachable address
        // gets a different toast.
        assertNull(click(activity, samba.host() + "|daemon"));
        assertEquals("Login refused by " + samba.host(), ShadowToast.getTextOfLatestToast());
        assertNull(click(activity, closed + "|"));
        assertEquals("Can't connect to " + closed, ShadowToast.getTextOfLatestToast());
    }

    private static SmbFileActivity smbActivity(Intent intent) {
        SmbFileActivity activity = Robolectric.buildActivity(SmbFileActivity.class, intent).setup().get();
        // Waits until at least one row is laid out before the caller reads the list.
        AppDriver.await(() -> ((ListView) activity.findViewById(R.id.lv_sdcard)).getChildCount() > 0);
        return activity;
    }

    @Test
    public void smbFolderOpensAndItsVideoStreamsWithRange() throws Exception {
        // The root is static and is set before the screen is built. With a null intent, the screen
        // lists that root.
        SmbFileActivity.rootSmbFile = new SmbFile("smb://" + samba.host() + "/share/");
        SmbFileActivity activity = smbActivity(null);
        assertEquals(Arrays.asList("Clips|", "Movies|"), rows(activity));
        // Written after the first listing, with a space and an accented letter in its name. The
        // Movies listing opened next must carry such a name through to the stream URL.
        Files.write(new File(samba.share, "Movies/summer trip é.mp4").toPath(), video);
        activity = smbActivity(click(activity, "Movies|"));
        Intent play = click(activity, videoRow.replace("pattern", "summer trip é"));
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Type 1 marks an SMB video, whose VideoPath is an HTTP URL that serves the file.
        assertEquals(1, play.getIntExtra("Type", -1));
        HttpURLConnection c = (HttpURLConnection) new URL(play.getStringExtra("VideoPath")).openConnection();
        // Range ends are inclusive: 100-199 asks for 100 bytes. The answer must be 206 with a
        // Content-Range naming the full file length, and must carry the same bytes as
        // copyOfRange(100, 200), whose end is exclusive.
        c.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-199/" + video.length, c.getHeaderField("Content-Range"));
        assertEquals(100, c.getContentLengthLong());
        assertArrayEquals(Arrays.copyOfRange(video, 100, 200), c.getInputStream().readAllBytes());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        AppDriver.await(() -> ((LiveStreamPlayer) player.findViewById(R.id.livestreamplayerid)).isPlaying());
        AppDriver.openControls(player);
        // The player title is the file name without its extension.
        assertEquals("summer trip é", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test(expected = ConnectException.class)
    public void leavingTheAppStopsStreamer() throws Exception {
        // setStreamFile returns the URL at which the singleton streamer serves the SMB file;
        // reading it whole must give the fixture bytes.
        URL url = new URL(Streamer.getInstance().setStreamFile(new SmbFile("smb://" + samba.host() + "/share/Movies/pattern.mp4")));
        assertArrayEquals(video, url.openStream().readAllBytes());
        org.robolectric.android.controller.ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        browser.get().onBackPressed();
        // A back press followed by pause, stop and destroy. After that nothing answers on the
        // stream's port, so openStream throws the expected ConnectException.
        browser.pause().stop().destroy();
        url.openStream();
    }
}
