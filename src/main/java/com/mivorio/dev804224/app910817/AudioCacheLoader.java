/*
 * Loads a cache map saved as JSON in the app-private file named by EXTRA_FILENAME and registers it
 * under that filename through AudioCacheService.registerCacheMap. It then broadcasts the outcome
 * locally as BROADCAST plus LOADED, FILE_NOT_FOUND or ERROR. The reply carries the filename and
 * the request's merge-and-delete flag back unchanged, so the receiver knows which map arrived and
 * what to do with it.
 */
package com.mivorio.dev804224.app910817;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache map from an app file, registers it with AudioCacheService under the
 * filename, and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.mivorio.dev804224.app910817.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev804224.app910817.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final File file = getFileStreamPath(filename);
		// FILE_NOT_FOUND stands unless the file exists; an existing file ends as LOADED or ERROR.
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				map.load(in);
				// Registration happens only after load has fully succeeded, so a read or parse
				// error registers nothing.
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
