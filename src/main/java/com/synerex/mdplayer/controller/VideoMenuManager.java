/*
 * Shows a popup menu for a video row. The caller must have set the anchor view's tag to the
 * VideoItem. Play hands the item to ActivityController. Delete removes the file from storage,
 * removes the entry from VideoManager (which rewrites the cache), then sends a local broadcast.
 */
package com.synerex.mdplayer.controller;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.synerex.mdplayer.core.VideoItem;
import com.msp.mplayer.gp.R;

/**
 * The menu of a video row: play or delete the VideoItem held in the anchor's tag.
 */
public class VideoMenuManager {
    /**
     * Holds no state beyond itself; it is made on the first getInstant call.
     */
    private static VideoMenuManager instant;

    public static VideoMenuManager getInstant() {
        if (instant == null) {
            instant = new VideoMenuManager();
        }
        return instant;
    }

    public void showVideoMenu(final Activity activity, View anchor) {
        // A tag that is not a VideoItem fails this cast before any menu is shown.
        final VideoItem item = (VideoItem) anchor.getTag();
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenuInflater().inflate(R.menu.menu_video, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_video_play) {
                    ActivityController.getInstant().playVideo(activity, item);
                } else if (menuItem.getItemId() == R.id.menu_video_delete) {
                    // The file is deleted before the list entry, and deleteVideo then rewrites the
                    // cache.
                    item.getPath().delete();
                    VideoManager.getInstant().deleteVideo(activity, item);
                    // The browser and any open video list update on this broadcast.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UPDATE_VIDEO"));
                }
                // Reports the click as handled for every menu id, including ids that match neither
                // branch.
                return true;
            }
        });
        menu.show();
    }
}
