package com.synerex.mdplayer.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

public class SdcardUtils {

    /**
     * Storage folders listed, where they exist, beside the mounted storages.
     */
    public static String[] arrayStorage = {Environment.getExternalStorageDirectory().getPath(),
            "/storage/sdcard1", "/storage/extSdCard", "/mnt/extSdCard", "/mnt/external_sd", "/storage/usbdisk"};

    /**
     * The mount table read by getExternalMounts (tests point it at a file of their own).
     */
    public static String mountTable = "/proc/mounts";

    public static void removeFolder(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFolder(child);
            }
        }
        folder.delete();
    }

    /**
     * Removable storage mounted under /storage or /mnt, read from the mount table.
     */
    public static HashSet<String> getExternalMounts() {
        HashSet<String> mounts = new HashSet<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(mountTable));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(" ");
                    if (parts.length > 2 && parts[2].matches("vfat|exfat|sdcardfs|fuse")
                            && parts[1].matches("/(storage|mnt)/.+") && !parts[1].matches(".*(asec|obb|secure|emulated|self).*")) {
                        mounts.add(parts[1]);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mounts;
    }

    public static double getEntireCapabilitySdcard(String path) {
        return new File(path).getTotalSpace();
    }
}
