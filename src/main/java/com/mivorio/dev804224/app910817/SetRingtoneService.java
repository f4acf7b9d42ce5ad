/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the item, the asset folder and the ringtone type from PREFIX-keyed extras, and openSource
 * decides where the bytes come from. copy then streams them into a new MediaStore entry or into a
 * file in the public folder, and the resulting content URI becomes the default for that type. The
 * outcome goes back only as a local broadcast, so callers learn of success or failure by listening
 * for the RINGTONE_SET or ERROR action.
 */
package com.mivorio.dev804224.app910817;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies the asset, the cached
 * file or the remote file into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and sets it with RingtoneManager, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and reply action is this prefix plus a suffix, so senders and receivers must
	 * build the same full strings.
	 */
	private static final String PREFIX = "com.mivorio.dev804224.app910817.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing extra means ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Any type other than ringtone or notification, alarm included, lands in the Alarms
		// folder.
		final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
		// Starts as success and is switched to ERROR only in the catch, so a reply is sent on both
		// paths.
		String result = PREFIX + "RINGTONE_SET";
		// The try-with-resources closes the source even when the insert, the copy or the settings
		// write fails.
		try (InputStream in = openSource(item, folder)) {
			// The stored file keeps the last path segment of the item's URI, e.g. ".../tone_a.ogg"
			// gives tone_a.ogg, and that name also drives the MIME guess below.
			final String name = Uri.parse(item.uri).getLastPathSegment();
			final ContentResolver resolver = getContentResolver();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Each flag mirrors the requested type, so the entry appears in the matching system
			// picker.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			final Uri uri;
			// From Android 10, shared storage is written through the MediaStore: the row is
			// inserted first and its output stream is then filled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store writes the file into the public folder itself.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(uri));
			} else {
				// Before Android 10 the file is written straight into the public directory and
				// only then registered, with its absolute path in DATA.
				final File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				target.getParentFile().mkdirs();
				copy(in, new FileOutputStream(target));
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			}
			// Writing a system default needs the write-settings permission; without it the
			// platform throws a SecurityException, a RuntimeException that the catch turns into
			// ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", e);
			result = PREFIX + "ERROR";
		}
		final Intent reply = new Intent(result);
		// LocalBroadcastManager matches categories against the receiver's filter, so a receiver
		// only gets this reply if its filter lists CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Closes out when done but leaves in open; the caller owns and closes it.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (OutputStream target = out) {
			final byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
				target.write(buffer, 0, count);
			}
		}
	}

	/**
	 * Bundled assets are checked first. Live streams are refused because they have no file to
	 * copy. After that, the file comes from the AudioService cache if that cache holds the URI,
	 * and otherwise from the network.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(item.assetPath(folder));
		}
		if (item.trackType.isLiveStream()) {
			throw new IOException("No file for " + item.uri);
		}
		final String cachedPath = AudioService.findCachedPath(item.uri);
		return cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
	}
}
