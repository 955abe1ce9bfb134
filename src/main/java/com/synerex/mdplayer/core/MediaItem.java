/*
 * Holds a playable item's address and type, the stream details read from it and the subtitle
 * picked for it. Being Serializable, it goes into VideoManager's cache along with its subtitle.
 * Titles fall back to the file or url name, and the duration is stored as formatted text.
 */
package com.synerex.mdplayer.core;

import android.net.Uri;

import com.synerex.mdplayer.subtitle.SubtitleItem;
import com.synerex.mdplayer.utils.StringUtils;

import java.io.Serializable;

/**
 * A media to play: type 0 local file, 1 and 2 network (2 a stream).
 */
public class MediaItem implements Serializable {
    private String url;
    private int type;
    private String title;
    private String fileName;
    /**
     * Stored already formatted by StringUtils.convertMS, not as milliseconds.
     */
    private String duration;
    private String audioCodec;
    private String videoCodec;
    private String frameRate;
    private int width;
    private int height;
    private int channels;
    private int bitRate;
    private int sampleRate;
    private long historyIndex;
    /**
     * Travels with the item into the video cache, so a chosen subtitle survives a restart.
     */
    private SubtitleItem subtitleItem;

    public MediaItem(String url, int type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    /**
     * Without a title, the file name (or the decoded last part of the url) without its extension.
     */
    public String getTitle() {
        // An empty title counts as no title.
        if (title != null && title.length() > 0) {
            return title;
        }
        // Uses fileName if set; otherwise the url's last part from StringUtils.getLastBitFromUrl,
        // percent-decoded by Uri.decode, so "%20" becomes a space.
        String name = fileName != null ? fileName : Uri.decode(StringUtils.getLastBitFromUrl(url));
        String ext = StringUtils.extension(name);
        // Cuts the extension and its dot. Example: "clip.final.mkv" with extension "mkv" has
        // length 14, and 14 - 3 - 1 = 10, which gives "clip.final".
        return ext == null ? name : name.substring(0, name.length() - ext.length() - 1);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Milliseconds as text; text that is not a number leaves the duration as it was.
     */
    public void setDuration(String ms) {
        try {
            // Null, empty or out-of-range text also raises NumberFormatException, and the empty
            // catch keeps the earlier value.
            setDuration(Integer.parseInt(ms));
        } catch (NumberFormatException e) {
        }
    }

    public void setDuration(int ms) {
        this.duration = StringUtils.convertMS(ms);
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public long getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(long historyIndex) {
        this.historyIndex = historyIndex;
    }

    public SubtitleItem getSubtitleItem() {
        return subtitleItem;
    }

    public void setSubtitleItem(SubtitleItem subtitleItem) {
        this.subtitleItem = subtitleItem;
    }
}
