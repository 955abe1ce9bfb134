/*
 * Holds a video's file path, formatted size, descriptive tags and cached thumbnail location on top
 * of the shared MediaItem fields. Items are built from disk by loadInfoFromFile: it opens the file
 * in a caller-supplied FFmpeg retriever and copies its metadata through the setters. It then finds
 * or creates a PNG thumbnail in the thumbnail cache and finally looks up the item's history index.
 * The url held by MediaItem and the path field name the same file, and the constructor and setPath
 * keep them in step.
 */
package com.synerex.mdplayer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.synerex.mdplayer.controller.AppFolder;
import com.synerex.mdplayer.controller.History;
import com.synerex.mdplayer.utils.CLog;
import com.synerex.mdplayer.utils.DisplayUtils;
import com.synerex.mdplayer.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoItem extends MediaItem implements Serializable {
    static final String tag = VideoItem.class.getSimpleName();

    /**
     * File form of the url; it is replaced together with the url through setPath.
     */
    private File path;
    /**
     * Cache location of the PNG thumbnail; stays null when no thumbnail could be found or made.
     */
    private String thumbPath;

    /**
     * Human-readable size text, not a byte count; see setSize.
     */
    private String size;

    private String genre;
    private String artist;
    private String composer;
    private String album;
    private String copyright;
    private String CreationTime;

    public VideoItem(String url, int type) {
        super(url, type);
        path = new File(url);
    }

    public File getPath() {
        return path;
    }

    public void setPath(File path) {
        this.path = path;
        // Keeps the MediaItem url in step with the file, so equals, which compares urls, sees the
        // new path.
        setUrl(path.getPath());
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getSize() {
        return size;
    }

    /**
     * Takes the raw byte count as text and stores the formatted text instead. Null or non-numeric
     * input makes parseLong throw, so the size falls back to 0 bytes before formatting.
     */
    public void setSize(String size) {
        long lByte = 0;
        try {
            lByte = Long.parseLong(size);
        } catch (NumberFormatException e) {
        }
        this.size = StringUtils.byteToSizeStr(lByte);
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getCreationTime() {
        return CreationTime;
    }

    public void setCreationTime(String creationTime) {
        CreationTime = creationTime;
    }

    /**
     * Returns null when the retriever rejects the path. The retriever belongs to the caller and is
     * not released here; after this call it still points at this file.
     */
    public static VideoItem loadInfoFromFile(Context context, File file, FFmpegMediaMetadataRetriever mmr) {
        CLog.i(tag, "Discover Video at Path: " + file.getPath());
        try {
            // This must come first, because every extractMetadata call below reads from this data
            // source.
            mmr.setDataSource(file.getPath());
        } catch (IllegalArgumentException e) {
            CLog.w(tag, "File at path:" + file.getPath() + " is invalid");
            return null;
        }

        // Type 0 is passed for every item built here.
        VideoItem item = new VideoItem(file.getPath(), 0);
        item.setAlbum(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM));
        item.setArtist(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST));
        item.setDuration(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
        item.setAudioCodec(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_AUDIO_CODEC));
        item.setComposer(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_COMPOSER));
        item.setCopyright(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_COPYRIGHT));
        item.setCreationTime(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_CREATION_TIME));
        item.setFileName(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FILENAME));
        item.setFrameRate(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FRAMERATE));
        item.setGenre(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_GENRE));
        item.setSize(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FILESIZE));
        item.setTitle(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE));
        item.setVideoCodec(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_CODEC));

        // The cache name is the MD5 of the full path, so the same file always maps to the same PNG
        // and a later scan reuses it without decoding a frame.
        String _sThumbPath = AppFolder.PATH_THUMB_CACHE + StringUtils.md5(file.getPath()) + ".png";
        if (!new File(_sThumbPath).exists()) {
            String ext = StringUtils.extension(file.getPath());
            Bitmap bThumb = null;
            // Only files with the extension mp4, in any letter case, try the platform thumbnailer
            // first.
            if (ext != null && ext.toLowerCase().equals("mp4")) {
                bThumb = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            }

            // Fall back to a frame from the middle of the video
            if (bThumb == null) {
                long lTimeMS = 0;
                try {
                    // Duration is in milliseconds; a missing or unparseable value leaves 0, so the
                    // frame is then taken from the very start.
                    lTimeMS = Long.parseLong(mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (NumberFormatException e) {
                }

                // Half the duration is converted to microseconds: a 90000 ms video gives 45000 ms,
                // sent as 45,000,000. The frame is scaled to 160 by 90 dp, converted to pixels.
                bThumb = mmr.getScaledFrameAtTime(lTimeMS / 2 * 1000, (int) DisplayUtils.dpToPixels(context, 160), (int) DisplayUtils.dpToPixels(context, 90));
            }

            // If neither method produced a bitmap, thumbPath stays null and nothing is written, so
            // the next scan tries again.
            if (bThumb != null) {
                item.setThumbPath(_sThumbPath);
                saveThumb(bThumb, _sThumbPath);
            }

        } else {
            item.setThumbPath(_sThumbPath);
        }

        // The history lookup uses the same path string that became the url.
        item.setHistoryIndex(History.getInstant().getHistoryIndexOfItem(context, file.getPath()));
        return item;
    }

    /**
     * Writes the bitmap as PNG after creating the cache folder; write errors are only printed.
     */
    private static void saveThumb(Bitmap bitmap, String filePath) {
        if (bitmap != null) {
            File file = new File(filePath);
            // The refresh removes the whole thumbnail folder before it scans again.
            file.getParentFile().mkdirs();
            try {
                OutputStream fOut = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                } finally {
                    // Closed in finally so the file handle is released even when compress or flush
                    // throws.
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Items match when their urls are equal; an item whose url is null equals nothing, not
        // even itself.
        return getUrl() != null && getUrl().equals(((VideoItem) o).getUrl());
    }
}
