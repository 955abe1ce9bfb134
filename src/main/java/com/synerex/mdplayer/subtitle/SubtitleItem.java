/*
 * Pairs a subtitle file with a title taken from the file's name; fromFile does the same as the
 * constructor.
 */
package com.synerex.mdplayer.subtitle;

import java.io.File;
import java.io.Serializable;

/**
 * A subtitle file on the device.
 */
public class SubtitleItem implements Serializable {
    public String sTitle;
    public File sLocalFile;

    public SubtitleItem(File file) {
        sLocalFile = file;
        sTitle = file.getName();
    }

    public static SubtitleItem fromFile(File file) {
        return new SubtitleItem(file);
    }
}
