package com.synerex.mdplayer.subtitle;

public class SubtitleFormat {
    /**
     * Lower-case file endings that the player can load.
     */
    public static String[] supported = {".srt"};
}
