/*
 * String helpers for file names, byte sizes, MD5 digests, digit checks and playback times.
 * extension builds on getLastBitFromUrl, which supplies the name after the last slash.
 */
package com.synerex.mdplayer.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class StringUtils {

    public static String getLastBitFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // One trailing slash is dropped first, so "a/b/" gives "b" and not an empty string.
        String s = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /**
     * 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String byteToSizeStr(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int i = 0;
        // Division stops at TB, so larger sizes print as a large TB number.
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[i]);
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Signum 1 keeps the number positive, and %032x pads leading zero bytes back to all 32
            // hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The ending after the last dot of the file name, without the dot; null when there is none.
     */
    public static String extension(String path) {
        String name = getLastBitFromUrl(path);
        // A name without a dot gives -1 and so null; ".srt" gives "srt".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public static boolean isNumeric(String s) {
        return s != null && s.matches("[0-9]+");
    }

    /**
     * 65000 gives "01:05", 3725000 gives "1:02:05".
     */
    public static String convertMS(int ms) {
        int seconds = ms / 1000;
        int h = seconds / 3600;
        // For 3725000 ms this gives 3725 s, h = 1, m = 62 % 60 = 2, s = 5.
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
