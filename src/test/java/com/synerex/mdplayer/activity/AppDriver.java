package com.synerex.mdplayer.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.livestream.view.LiveStreamPlayer;
import com.msp.mplayer.gp.R;
import com.synerex.mdplayer.controller.AppFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Shared test steps: videos into the emulated storage, waiting for background tasks, opening the player's controls,
 * finding text.
 */
public class AppDriver {

    public static File copyVideos(String from) throws IOException {
        // The app's start scan must not replace the list after a test's own steps.
        MainApplication app = MainApplication.getInstant();
        await(() -> app.taskRefreshAllVideo == null || app.taskRefreshAllVideo.getStatus() == android.os.AsyncTask.Status.FINISHED);
        Path src = new File(from).toPath();
        Path dest = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        // AppFolder's paths were computed once, maybe under an earlier test's storage.
        new File(AppFolder.PATH_THUMB_CACHE).mkdirs();
        new File(AppFolder.PATH_SUBTITLE_CACHE).mkdirs();
        return dest.toFile();
    }

    /** Scans the storage as the refresh does and waits for it. */
    public static void scan() {
        MainApplication.getInstant().getAllVideoInDiskTask();
        await(() -> MainApplication.getInstant().taskRefreshAllVideo.isComplete());
    }

    /** Runs the main looper until done holds (background tasks run on real threads). */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Pauses the 2-3 s test videos so that their real-time clock doesn't end them, and opens the controls. */
    public static void openControls(Activity player) {
        LiveStreamPlayer engine = player.findViewById(R.id.livestreamplayerid);
        engine.getEngine().setPauseEngine(true);
        await(() -> true);
        engine.performClick();
        await(() -> true);
    }

    /** A shown TextView under root whose text contains s, else null. */
    public static TextView findText(View root, String s) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(s)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), s);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
