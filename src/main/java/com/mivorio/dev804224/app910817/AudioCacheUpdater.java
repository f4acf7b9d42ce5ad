/*
 * Records a finished download in a named cache map and writes that map back to its app file. The
 * map is the one AudioCacheService holds for the filename, or else a fresh map loaded from the
 * file, or an empty map if no file exists. The key gets its file, its cached flag and DOWNLOADED
 * status, and the map is saved. The reply starts as ERROR with the key, and becomes SAVED with the
 * path and autoplay extras only when every step succeeds.
 */
package com.mivorio.dev804224.app910817;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a finished download in a cache other than the active one: finds or loads that cache,
 * records the file as downloaded and saves it, as a foreground service. Replies SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.mivorio.dev804224.app910817.";
	private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PATH = PREFIX + "extra.PATH";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped and get no reply.
		if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		final String path = intent.getStringExtra(EXTRA_PATH);
		final Intent reply = new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_KEY, key);
		try {
			// A registered map is changed in place, so its status listener, if one is set, also
			// sees the DOWNLOADED status.
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			if (map == null) {
				// A map built here is not registered with AudioCacheService and lives only for
				// this save.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				final File file = getFileStreamPath(filename);
				if (file.exists()) {
					try (InputStream in = new FileInputStream(file)) {
						map.load(in);
					}
				}
			}
			// setPath keeps only the file's name, so path must lie in the map's directory for
			// getPath to rebuild it.
			map.setPath(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.save(out);
			}
			final Parcelable autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			reply.setAction(BROADCAST + "SAVED").putExtra(EXTRA_PATH, path)
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		} catch (IOException | JSONException e) {
			// replied as ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
