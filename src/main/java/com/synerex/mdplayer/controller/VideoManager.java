/*
 * Holds the shared list of known videos in one lazily made instance, stores it as a serialized
 * list in a cache file, and finds videos on storage. fetchAllVideoInDisk walks every storage root.
 * getNewVideoInOldFolder checks only the folders of videos already in the list. Both return the
 * items they find without changing the list, so callers add them with addListVideo and then call
 * saveVideoInfoToCache. Lookups, next and previous, and the folder summaries all read that same
 * list, so its order decides both playback order and folder order.
 */
package com.synerex.mdplayer.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.synerex.mdplayer.core.FolderItem;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.utils.SdcardUtils;
import com.synerex.mdplayer.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Keeps the videos found on the device and caches them in the app folder.
 */
public class VideoManager {
    /**
     * Created on the first getInstant call; after that every caller shares this instance and its
     * list.
     */
    private static VideoManager instant;
    /**
     * Entries are lower case; isVideo lower-cases the extension before looking it up, so
     * upper-case endings match too.
     */
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "mkv", "avi", "3gp", "mov", "flv", "wmv", "mpg", "mpeg", "ts", "webm");

    /**
     * Kept in insertion order, which changeVideo and getAllOfVideoFolder follow.
     */
    private ArrayList<VideoItem> listVideo = new ArrayList<>();

    public static VideoManager getInstant() {
        if (instant == null) {
            instant = new VideoManager();
        }
        return instant;
    }

    private File cacheFile() {
        return new File(AppFolder.PATH_APP_FOLDER, "videos.cache");
    }

    @SuppressWarnings("unchecked")
    public void getVideoInfoFromCache(Context context) throws Exception {
        // Throws when the cache file is missing or can't be read, and the list then stays as it
        // was; the whole list is replaced only when reading succeeds, and the stream is closed in
        // finally either way.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile()));
        try {
            listVideo = (ArrayList<VideoItem>) in.readObject();
        } finally {
            in.close();
        }
    }

    public void saveVideoInfoToCache(Context context) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile()));
        try {
            // Writes a snapshot copy as an ArrayList and overwrites any earlier cache;
            // getVideoInfoFromCache casts it back to that type.
            out.writeObject(new ArrayList<>(listVideo));
        } finally {
            out.close();
        }
    }

    public ArrayList<VideoItem> getListVideo() {
        // Returns the live list, not a copy: a caller's changes show up here and are written by
        // the next save.
        return listVideo;
    }

    public void setListVideo(ArrayList<VideoItem> listVideo) {
        // Replaces the list exactly as given, with no duplicate check and no save.
        this.listVideo = listVideo;
    }

    public void addListVideo(ArrayList<VideoItem> list) {
        for (VideoItem item : list) {
            addVideo(item);
        }
    }

    public void addVideo(VideoItem item) {
        // Duplicates are judged by VideoItem.equals, with one linear scan on each add.
        if (!listVideo.contains(item)) {
            listVideo.add(item);
        }
    }

    public VideoItem getVideoItem(String path) {
        for (VideoItem item : listVideo) {
            // Exact string match on the url. The scan's known-file check passes a file path here,
            // so it finds only items whose url equals that path.
            if (item.getUrl().equals(path)) {
                return item;
            }
        }
        return null;
    }

    public void deleteVideo(Activity activity, VideoItem item) {
        // The list changes first; if writing the cache fails, the error is printed and the removal
        // still holds in memory.
        listVideo.remove(item);
        try {
            saveVideoInfoToCache(activity);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The video after (or before) current in the list; null at an end or for an unknown video.
     */
    public VideoItem changeVideo(Activity activity, VideoItem current, boolean isNext) {
        // Example: in the list [A, B, C], B with isNext gives C; C with isNext reaches index 3 and
        // gives null; A going back reaches -1 and gives null.
        int index = listVideo.indexOf(current);
        if (index < 0) {
            return null;
        }
        index += isNext ? 1 : -1;
        return index >= 0 && index < listVideo.size() ? listVideo.get(index) : null;
    }

    /**
     * Scans the storage root and the mounted storage, every folder below.
     */
    public ArrayList<VideoItem> fetchAllVideoInDisk(Context context) {
        ArrayList<VideoItem> result = new ArrayList<>();
        // The set drops a root given twice by the same path string, so it isn't walked twice.
        Set<String> roots = new HashSet<>(SdcardUtils.getExternalMounts());
        roots.add(Environment.getExternalStorageDirectory().getPath());
        for (String root : roots) {
            // Every root adds to one result list; listVideo itself is not changed here.
            scanFolder(context, new File(root), true, result);
        }
        return result;
    }

    /**
     * The videos added since the last scan to the folders that already hold videos.
     */
    public ArrayList<VideoItem> getNewVideoInOldFolder(Context context) {
        ArrayList<VideoItem> result = new ArrayList<>();
        for (FolderItem folder : getAllOfVideoFolder(context)) {
            // Not recursive: only files directly inside each folder, and only those whose path
            // matches no listed url.
            scanFolder(context, folder.getPath(), false, result);
        }
        return result;
    }

    /**
     * A full (recursive) scan reads every video; otherwise only those not in the list yet.
     */
    private void scanFolder(Context context, File folder, boolean recursive, ArrayList<VideoItem> result) {
        File[] files = folder.listFiles();
        // listFiles gives null for a path that isn't a readable directory, which ends this branch.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Hidden entries, including dot folders, are skipped together with everything inside
            // them.
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                if (recursive) {
                    scanFolder(context, file, true, result);
                }
            } else if (isVideo(file.getName()) && (recursive || getVideoItem(file.getPath()) == null)) {
                // Each file gets its own retriever, released right after its info is loaded.
                FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                VideoItem item = VideoItem.loadInfoFromFile(context, file, mmr);
                mmr.release();
                // A null item means its info couldn't be loaded, so the file is left out.
                if (item != null && !result.contains(item)) {
                    result.add(item);
                }
            }
        }
    }

    /**
     * Whether a file name has one of the video extensions (the file screens use the same rule).
     */
    public static boolean isVideo(String name) {
        String ext = StringUtils.extension(name);
        return ext != null && VIDEO_EXTENSIONS.contains(ext.toLowerCase());
    }

    /**
     * The folders holding the listed videos, in the list's order.
     */
    public ArrayList<FolderItem> getAllOfVideoFolder(Context context) {
        LinkedHashMap<File, Integer> counts = new LinkedHashMap<>();
        // Iterates over a copy, and the LinkedHashMap keeps folders in first-seen order. Example:
        // /a/x.mp4, /b/y.mp4 and /a/z.mp4 give /a with 2 videos, then /b with 1.
        for (VideoItem item : new ArrayList<>(listVideo)) {
            File parent = item.getPath().getParentFile();
            Integer count = counts.get(parent);
            counts.put(parent, count == null ? 1 : count + 1);
        }
        ArrayList<FolderItem> result = new ArrayList<>();
        for (File folder : counts.keySet()) {
            // Each folder's history index comes from History, looked up by the folder's path.
            result.add(new FolderItem(folder, counts.get(folder), History.getInstant().getHistoryIndexOfItem(context, folder.getPath())));
        }
        return result;
    }

    public List<VideoItem> getVideosInFolder(FolderItem folder) {
        List<VideoItem> result = new ArrayList<>();
        for (VideoItem item : listVideo) {
            // File equality compares path names, so only items whose parent has the same path as
            // the folder match; videos in subfolders don't count.
            if (folder.getPath().equals(item.getPath().getParentFile())) {
                result.add(item);
            }
        }
        return result;
    }
}
