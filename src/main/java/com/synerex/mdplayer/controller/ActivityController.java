/*
 * Routes navigation from any Activity to the app's screens: a folder's video list, the local file
 * browser, the SMB browser and the player. Playing a MediaItem first takes a fresh index from
 * History and saves it for the item's URL. PlayerActivity is then started for a result. A local
 * item whose file has vanished is instead deleted through VideoManager, and an "UPDATE_VIDEO"
 * local broadcast tells listeners to refresh.
 */
package com.synerex.mdplayer.controller;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.synerex.mdplayer.activity.FileActivity;
import com.synerex.mdplayer.activity.SmbFileActivity;
import com.synerex.mdplayer.activity.VideosActivity;
import com.synerex.mdplayer.core.FolderItem;
import com.synerex.mdplayer.core.MediaItem;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.player.PlayerActivity;
import com.synerex.mdplayer.utils.SnackBarUtils;

import java.io.File;

import jcifs.smb.SmbFile;

public class ActivityController {

	/**
	 * Created on the first getInstant call and reused after that.
	 */
	private static ActivityController instant;

	public static ActivityController getInstant() {
		if (instant == null) {
			instant = new ActivityController();
		}
		return instant;
	}

	public void showVideoOfFolder(Activity activity, FolderItem folderItem) {
		// The folder's path string is keyed to a new history index before its video list opens.
		History.getInstant().saveHistoryIndexOfItem(activity,
				folderItem.getPath().getPath(),
				History.getInstant().getNewHistoryIndex(activity));
		Intent intent = new Intent(activity, VideosActivity.class);
		intent.putExtra("FolderItem", folderItem);
		activity.startActivity(intent);
	}

	public void openFileActivity(Activity activity, File file) {
		Intent intent = new Intent(activity, FileActivity.class);
		intent.putExtra("File", file);
		activity.startActivity(intent);
	}

	public void playVideo(Activity activity, File file) {
		// Type 0 is the value the MediaItem overload treats as a local file.
		playVideo(activity, file.getPath(), 0);
	}

	public void playVideo(Activity activity, MediaItem mItem) {
		// A local video whose file no longer exists is removed instead of played
		if ((mItem.getType() == 0)
				&& (mItem instanceof VideoItem)
				&& !((VideoItem) mItem).getPath().exists()) {
			VideoManager.getInstant().deleteVideo(activity, (VideoItem) mItem);
			SnackBarUtils.show(activity, "This video is invalid. Delete it");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(
					new Intent("UPDATE_VIDEO"));
		} else {
			// The same index is set on the item and persisted under its URL, so both agree on this
			// play's position in history.
			long idx = History.getInstant().getNewHistoryIndex(activity);
			mItem.setHistoryIndex(idx);
			History.getInstant().saveHistoryIndexOfItem(activity,
					mItem.getUrl(), idx);
			playVideo(activity, mItem.getUrl(), mItem.getType());
		}
	}

	public void playVideo(Activity activity, String url, int type) {
		Intent intent = new Intent(activity, PlayerActivity.class);
		intent.putExtra("VideoPath", url);
		intent.putExtra("Type", type);
		// Request code 2 lets the caller's onActivityResult recognise the return from the player.
		activity.startActivityForResult(intent, 2);
	}

	public void openSmbFileActivity(Activity activity, SmbFile smbFile) {
		Intent intent = new Intent(activity, SmbFileActivity.class);
		// The root is handed over through a static field, not an intent extra, so it must be set
		// before the activity is created; a second call before that replaces it.
		SmbFileActivity.rootSmbFile = smbFile;
		activity.startActivity(intent);
	}
}
