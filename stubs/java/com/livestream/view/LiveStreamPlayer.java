// Stand-in for the native LiveStream player view (a renderer), which can't be had here. It opens
// sources for real (local MP4/MOV/3GP files through the metadata reader, http(s) and live:// URLs
// with an HTTP request) and keeps a play clock in its PlayEngine, but renders no picture or sound.
package com.livestream.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.livestream.engine.PlayEngine;
import com.livestream.engine.StreamInfo;
import com.livestream.utils.CLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class LiveStreamPlayer extends FrameLayout {

    public interface LiveStreamPlayerDelegate {
        void onFailed(LiveStreamPlayer p, int errorCode, String msg);

        void onStateChange(LiveStreamPlayer p, int code, String msg);

        void onVideoInfoUpdate(LiveStreamPlayer p);
    }

    private static final String TAG = "LiveStreamPlayer";
    private static final Pattern SRT_TIMING = Pattern.compile(
            "\\d+:\\d{2}:\\d{2}[,.]\\d{3}\\s*-->\\s*\\d+:\\d{2}:\\d{2}[,.]\\d{3}");

    public boolean bFirstToShowLoading = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Engine engine = new Engine();
    private final TextView loadingView;
    private TextView subtitleView;
    private LiveStreamPlayerDelegate delegate;
    private int decoder;
    private boolean passthrough;
    private int viewType;
    private int session;            // changes on play/stop/destroy; stale open results are dropped
    private boolean opening;
    private String nextCommand;     // the url being switched to while the old source stops
    private volatile List<String> cues;
    private volatile boolean subtitleOn;

    public LiveStreamPlayer(Context ctx, int width, int height, boolean b) {
        super(ctx);
        // width, height and b set up the native video surface, which this stand-in doesn't have.
        setBackgroundColor(Color.BLACK);
        loadingView = new TextView(ctx);
        loadingView.setTextColor(Color.WHITE);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setDelegate(LiveStreamPlayerDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDecoder(int decoder) {
        this.decoder = decoder;
    }

    public int getDecoder() {
        return decoder;
    }

    public void changeDecoder(int decoder) {
        // Nothing is decoded here, so a switch while playing only changes the index.
        this.decoder = decoder;
    }

    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    public void showLoading(boolean show, String msg) {
        loadingView.setText(msg);
        loadingView.setVisibility(show ? VISIBLE : GONE);
    }

    /** type 0 is a local file, 1 and 2 are network addresses. */
    public void play(final String url, final int type) {
        if (closeSource()) {
            nextCommand = url;
            notifyState(0, "eof file");
        }
        clearSubtitle();
        final int token = session;
        opening = true;
        if (bFirstToShowLoading) {
            bFirstToShowLoading = false;
            showLoading(true, "Loading");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                StreamInfo info = null;
                String error = null;
                try {
                    info = openSource(url, type);
                } catch (Exception e) {
                    error = reason(e);
                }
                final StreamInfo openedInfo = info;
                final String openError = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(token, openedInfo, openError);
                    }
                });
            }
        }, "LiveStreamPlayer-open").start();
    }

    public boolean isPlaying() {
        return engine.getEngineState() == 2;
    }

    public boolean isPausing() {
        return engine.isPausing();
    }

    public PlayEngine getEngine() {
        return engine;
    }

    public int getEngineState() {
        return engine.getEngineState();
    }

    public void restoreEngineState(int state) {
        // Nothing to restore: the state comes back when play() opens the source again.
    }

    public StreamInfo getStreamInfo() {
        return engine.getStreamInfo();
    }

    public void setStreamInfo(StreamInfo info) {
        engine.info(info);
    }

    public Object getNextCommand() {
        return nextCommand;
    }

    public void changeViewType() {
        viewType = (viewType + 1) % 3;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean canStop() {
        return engine.getEngineState() == 2;
    }

    public void stop() {
        nextCommand = null;
        if (closeSource()) {
            notifyState(0, "eof file");
        }
    }

    public void onDestroy() {
        closeSource();
        nextCommand = null;
        showLoading(false, null);
    }

    public boolean isSubtitleAvailable() {
        List<String> c = cues;
        return subtitleOn && c != null && !c.isEmpty();
    }

    public void initSubtitleView() {
        if (subtitleView == null) {
            subtitleView = new TextView(getContext());
            subtitleView.setTextColor(Color.WHITE);
            subtitleView.setGravity(Gravity.CENTER);
            addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        subtitleView.setVisibility(isSubtitleAvailable() ? VISIBLE : GONE);
    }

    /** Reads an SRT file in the given encoding (null is UTF-8); true if it holds cues. */
    public boolean setSubtitleFile(String path, String encoding) {
        String text;
        try {
            text = new String(readFile(path), encoding != null ? encoding : "UTF-8");
        } catch (IOException e) {
            return false;
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // A cue is a numeric index line, a timing line, then text up to a blank line.
        List<String> found = new ArrayList<String>();
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].trim().matches("\\d+") && SRT_TIMING.matcher(lines[i + 1].trim()).lookingAt()) {
                StringBuilder cue = new StringBuilder();
                int j = i + 2;
                for (; j < lines.length && lines[j].trim().length() > 0; j++) {
                    if (cue.length() > 0) {
                        cue.append('\n');
                    }
                    cue.append(lines[j]);
                }
                found.add(cue.toString());
                i = j;
            }
        }
        if (found.isEmpty()) {
            return false;
        }
        cues = found;
        subtitleOn = true;
        return true;
    }

    public void clearSubtitle() {
        subtitleOn = false;
        cues = null;
        if (subtitleView != null) {
            subtitleView.setVisibility(GONE);
        }
    }

    // True if a source was open or being opened; pending open results are dropped.
    private boolean closeSource() {
        boolean active = engine.end() | opening;
        opening = false;
        session++;
        return active;
    }

    private void onOpened(int token, StreamInfo info, String error) {
        if (token != session) {
            return;
        }
        opening = false;
        nextCommand = null;
        showLoading(false, null);
        if (info == null) {
            if (delegate != null) {
                delegate.onFailed(this, -1, "Failed to open: " + error);
            }
            return;
        }
        engine.begin(info);
        notifyState(2, "playing");
        if (delegate != null) {
            delegate.onVideoInfoUpdate(this);
        }
    }

    private void notifyState(int code, String msg) {
        if (delegate != null) {
            delegate.onStateChange(this, code, msg);
        }
    }

    // Runs on the opening thread.
    private static StreamInfo openSource(String url, int type) throws IOException {
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("live://")) {
            return openHttp(lower.startsWith("live://") ? "http://" + url.substring(7) : url);
        }
        if (type == 0) {
            return openFile(url);
        }
        throw new IOException("unsupported address " + url);
    }

    private static StreamInfo openFile(String path) {
        FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            StreamInfo info = new StreamInfo();
            info.duration = toInt(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
            info.widthVideo = toInt(mmr.extractMetadata("video_width"));
            info.heightVideo = toInt(mmr.extractMetadata("video_height"));
            info.channels = toInt(mmr.extractMetadata("audio_channels"));
            info.samplerate = toInt(mmr.extractMetadata("audio_sample_rate"));
            info.videoCodec = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC);
            info.audioCodec = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC);
            long size = Long.parseLong(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FILESIZE));
            if (info.duration > 0) {
                info.bit_rate = (int) (size * 8 * 1000 / info.duration);
            }
            return info;
        } finally {
            mmr.release();
        }
    }

    private static StreamInfo openHttp(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            long length = connection.getContentLength();
            CLog.i(TAG, "opened " + address + (length >= 0 ? " (" + length + " bytes)" : ""));
            // A stream's length in time isn't known without decoding it, so duration stays 0.
            return new StreamInfo();
        } finally {
            connection.disconnect();
        }
    }

    private static int toInt(String s) {
        return s != null ? Integer.parseInt(s) : 0;
    }

    private static String reason(Exception e) {
        String msg = e.getMessage();
        if (e instanceof IllegalArgumentException || e.getClass() == IOException.class) {
            return msg;
        }
        return msg != null ? e.getClass().getSimpleName() + ": " + msg : e.getClass().getSimpleName();
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // Gives this view the engine's open/close steps and its state reports.
    private class Engine extends PlayEngine {

        @Override
        protected void onStateChange(int code, String msg) {
            notifyState(code, msg);
        }

        void begin(StreamInfo info) {
            openStream(info);
        }

        boolean end() {
            return closeStream();
        }

        void info(StreamInfo info) {
            putStreamInfo(info);
        }
    }
}
