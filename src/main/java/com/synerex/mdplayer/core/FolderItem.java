/*
 * Holds one folder, how many listed videos sit directly in it and its history index, as
 * VideoManager.getAllOfVideoFolder builds it; the values are fixed once constructed.
 */
package com.synerex.mdplayer.core;

import java.io.File;
import java.io.Serializable;

/**
 * A folder that holds videos.
 */
public class FolderItem implements Serializable {
    private File path;
    /**
     * Counts entries in VideoManager's list, not the files on disk.
     */
    private int totalVideo;
    private long historyIndex;

    public FolderItem(File path, int totalVideo, long historyIndex) {
        this.path = path;
        this.totalVideo = totalVideo;
        this.historyIndex = historyIndex;
    }

    public File getPath() {
        return path;
    }

    public String getFolderName() {
        return path.getName();
    }

    public int getTotalVideo() {
        return totalVideo;
    }

    public long getHistoryIndex() {
        return historyIndex;
    }
}
