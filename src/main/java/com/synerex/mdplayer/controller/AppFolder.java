/*
 * Builds cache paths under external storage, and creates the subtitle and thumbnail folders in a
 * static initializer that runs when the class is first used; mkdirs results are ignored.
 */
package com.synerex.mdplayer.controller;

import android.os.Environment;

import java.io.File;

public class AppFolder {
	public static String PATH_INTERNAL_SDCARD = Environment
			.getExternalStorageDirectory().getPath();
	public static String PATH_APP_FOLDER = PATH_INTERNAL_SDCARD
			+ "/data/com.msp.mplayer.gp";
	public static String PATH_SUBTITLE_CACHE = PATH_APP_FOLDER + "/subtitle/";
	public static String PATH_THUMB_CACHE = PATH_APP_FOLDER + "/thumb/";
	static {
		File subtitleFile = new File(PATH_SUBTITLE_CACHE);
		if (!subtitleFile.isDirectory()) {
			subtitleFile.mkdirs();
		}
		File thumbFile = new File(PATH_THUMB_CACHE);
		if (!thumbFile.isDirectory()) {
			thumbFile.mkdirs();
		}
	}
}
