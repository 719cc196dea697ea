/*
 * Creates the public Downloads directory at start-up when it is missing.
 */
package com.evdenex.anti_lost.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The update package's start-up step.
 */
public class AppInitializer {

	/**
	 * Makes sure the public Downloads folder, which UpdateDownloader saves the APK into and
	 * deletes it from, exists.
	 */
	public static void init(Context context) {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloads != null && !downloads.exists()) {
			// mkdirs also creates any missing parent directories.
			downloads.mkdirs();
		}
	}
}
