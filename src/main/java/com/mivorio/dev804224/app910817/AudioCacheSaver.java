/*
 * Saves the cache map that AudioCacheService holds for the requested filename into the app-private
 * file of the same name, replacing its contents. It then broadcasts BROADCAST plus SAVED or ERROR
 * with the filename. onStartCommand calls startForeground with a minimal notification each time a
 * request arrives, before the request is handed to the IntentService queue that runs
 * onHandleIntent.
 */
package com.mivorio.dev804224.app910817;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under a filename to that app file, as a
 * foreground service, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.mivorio.dev804224.app910817.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		// ERROR is also the reply when no map is registered for the filename, and in that case the
		// file is not opened at all.
		String result = "ERROR";
		if (map != null) {
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.save(out);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				// replied as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}
}
