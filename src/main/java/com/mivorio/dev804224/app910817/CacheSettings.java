package com.mivorio.dev804224.app910817;

import android.content.Context;

import java.io.File;

/**
 * The cache switches the screens read, and the cache directory, which AudioCacheService sets in
 * its onCreate because AudioCacheMap has no Context.
 */
public class CacheSettings {

	/**
	 * Volatile so threads other than the one running onCreate see the set path; it keeps its
	 * initial value until setDirectory runs.
	 */
	private static volatile String directory = "";

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isDownloadAllowed() {
		return false;
	}

	/** Sets the cache directory to getCacheDir()/audio. */
	static void setDirectory(Context context) {
		// Only builds the path; the directory is not created here.
		directory = new File(context.getCacheDir(), "audio").getPath();
	}

	static String getDirectory() {
		return directory;
	}
}
