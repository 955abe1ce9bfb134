/*
 * Prints what the app's launcher screen shows for a given set of videos; it is a manual run and
 * asserts nothing. It copies the videos, scans them, finds the launcher activity through the
 * package's launch intent and drives it through setup. It then prints each shown video slot, each
 * laid-out folder row and any shown empty-state message.
 */
package com.synerex.mdplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.msp.mplayer.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: mvn -q test -Dtest=StartApp -Dvideos=folder. Robolectric creates MainApplication
 * from the manifest; the videos go into the emulated storage, the app scans them as its refresh
 * does, the launcher activity starts and what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Without -Dvideos the bundled test videos are used. The scan runs after the copy so the
        // launcher reads the copied files.
        AppDriver.copyVideos(System.getProperty("videos", "src/test/resources/videos"));
        AppDriver.scan();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the run follows whichever activity
        // the manifest marks as launcher.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppDriver.await(() -> true);

        System.out.println("== " + launcher.getSimpleName());
        for (int id : new int[]{R.id.video_1, R.id.video_2, R.id.video_3}) {
            View row = activity.findViewById(id);
            if (row.isShown()) {
                System.out.println("Video: " + text(row, R.id.tv_title) + " | " + text(row, R.id.tv_duration) + " | " + text(row, R.id.tv_size));
            }
        }
        RecyclerView folders = (RecyclerView) activity.findViewById(R.id.rv_folder);
        // Only rows laid out on screen are printed, and none at all while the list itself is
        // hidden.
        for (int i = 0; folders.isShown() && i < folders.getChildCount(); i++) {
            View row = folders.getChildAt(i);
            System.out.println("Folder: " + text(row, R.id.tv_name) + " | " + text(row, R.id.tv_total_video));
        }
        for (int id : new int[]{R.id.tv_no_video, R.id.tv_no_folder}) {
            if (activity.findViewById(id).isShown()) {
                System.out.println(text(activity.getWindow().getDecorView(), id));
            }
        }
    }

    /**
     * The id must name a TextView inside parent; any other view type throws ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
