// Stand-in for the native LiveStream player engine (a renderer), which can't be had here. It holds
// the state, a play clock that runs in real time, and what was learned when the source was opened;
// it decodes and renders no picture or sound. LiveStreamPlayer opens the sources and drives it.
package com.livestream.engine;

import android.os.Handler;
import android.os.Looper;

public class PlayEngine {

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int state;          // 0 idle, 2 a source is open (playing or paused)
    private volatile boolean pausing;
    private volatile StreamInfo streamInfo;
    private volatile int generation;     // changes on every open/close; stale reports are dropped
    private long positionMs;             // clock position at sinceMs
    private long sinceMs;                // wall time the clock last (re)started

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnd();
            // Still playing if this ran early (the handler's clock isn't the wall clock).
            scheduleEnd();
        }
    };

    protected PlayEngine() {
    }

    /** Nothing native to load: this stand-in is plain Java. */
    public static void loadLib() {
    }

    public boolean isPausing() {
        return pausing;
    }

    public void setPauseEngine(boolean pause) {
        int gen;
        synchronized (this) {
            if (state != 2 || pausing == pause) {
                return;
            }
            positionMs = position();
            sinceMs = System.currentTimeMillis();
            pausing = pause;
            gen = generation;
        }
        scheduleEnd();
        report(gen, pause ? 3 : 2, pause ? "paused" : "playing");
    }

    /** Play position in seconds. */
    public float getCurrentTime() {
        checkEnd();
        synchronized (this) {
            return position() / 1000f;
        }
    }

    /** Duration in seconds; 0 when unknown. */
    public float getCurrentDuration() {
        StreamInfo info = streamInfo;
        return info != null ? info.duration / 1000f : 0f;
    }

    public int getEngineState() {
        checkEnd();
        return state;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public void seekTo(float fraction) {
        synchronized (this) {
            StreamInfo info = streamInfo;
            if (state != 2 || info == null || info.duration <= 0) {
                return;
            }
            positionMs = (long) (Math.max(0f, Math.min(1f, fraction)) * info.duration);
            sinceMs = System.currentTimeMillis();
        }
        scheduleEnd();
    }

    /** Called on the main thread with 0 (stopped), 2 (playing) or 3 (paused). */
    protected void onStateChange(int code, String msg) {
    }

    /** A source was opened: the clock starts at 0. */
    protected void openStream(StreamInfo info) {
        synchronized (this) {
            streamInfo = info;
            positionMs = 0;
            sinceMs = System.currentTimeMillis();
            pausing = false;
            state = 2;
            generation++;
        }
        scheduleEnd();
    }

    /** Closes the source without reporting; true if one was open. */
    protected boolean closeStream() {
        main.removeCallbacks(endCheck);
        synchronized (this) {
            if (state != 2) {
                return false;
            }
            positionMs = position();
            state = 0;
            pausing = false;
            generation++;
            return true;
        }
    }

    protected void putStreamInfo(StreamInfo info) {
        streamInfo = info;
    }

    // Caller holds the lock.
    private long position() {
        long pos = positionMs;
        if (state == 2 && !pausing) {
            pos += System.currentTimeMillis() - sinceMs;
        }
        StreamInfo info = streamInfo;
        if (info != null && info.duration > 0 && pos > info.duration) {
            pos = info.duration;
        }
        return pos;
    }

    // Stops at the end of the duration; runs when the state or time is asked for and when the
    // delayed end check fires.
    private void checkEnd() {
        int gen;
        synchronized (this) {
            StreamInfo info = streamInfo;
            if (state != 2 || pausing || info == null || info.duration <= 0 || position() < info.duration) {
                return;
            }
            positionMs = info.duration;
            state = 0;
            gen = ++generation;
        }
        main.removeCallbacks(endCheck);
        report(gen, 0, "eof file");
    }

    private void scheduleEnd() {
        main.removeCallbacks(endCheck);
        long left;
        synchronized (this) {
            StreamInfo info = streamInfo;
            if (state != 2 || pausing || info == null || info.duration <= 0) {
                return;
            }
            left = info.duration - position();
        }
        main.postDelayed(endCheck, Math.max(0, left));
    }

    private void report(final int gen, final int code, final String msg) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (gen == generation) {
                    onStateChange(code, msg);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }
}
