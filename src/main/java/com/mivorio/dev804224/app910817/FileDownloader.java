/*
 * Runs downloads for AudioCacheService as a started service. Each request other than a cancel gets
 * its own thread, and a count of running downloads lets the service stop itself when the last one
 * ends. A cancel stores a time for its url; a running download compares that time with its own
 * start time between buffer reads, and if it is cancelled it deletes the partial file. Every
 * outcome goes out as a local broadcast, such as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR, echoing the request's url and cache filename.
 */
package com.mivorio.dev804224.app910817;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a url into a file on a worker thread for AudioCacheService, and reports its progress
 * and result through local broadcasts. A CANCEL stops downloads of the url started before it.
 */
public class FileDownloader extends Service {

	private static final String PREFIX = "com.mivorio.dev804224.app910817.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

	/** The time of the latest cancel of each url. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Downloads whose thread is still running; the service stops itself when this drops to zero.
	 */
	private final AtomicInteger runningDownloads = new AtomicInteger();

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A later cancel of the same url replaces the earlier time; a cancel without a
			// timestamp stores 0.
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
			// While downloads run the service stays up, and the last thread to finish stops it.
			if (runningDownloads.get() == 0) {
				stopSelf();
			}
		} else {
			// Counted on the calling thread before the worker starts, so a cancel handled
			// meanwhile sees a nonzero count and does not stop the service.
			runningDownloads.incrementAndGet();
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(intent);
					if (runningDownloads.decrementAndGet() == 0) {
						stopSelf();
					}
				}
			}).start();
		}
		// If the process is killed the service is not recreated, so interrupted requests are not
		// redelivered.
		return START_NOT_STICKY;
	}

	private void download(Intent request) {
		final String url = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// Example: a cancel stamped 1000 stops a download stamped 900 or 1000 but not one stamped
		// 1100; a request without a stamp counts as 0, so any cancel of its url stops it.
		final long started = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		final File file = new File(path);
		send(reply(request, "DOWNLOADING").putExtra(AudioCacheService.EXTRA_TO_PATH, path));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			// Any 2xx status passes, such as 200 or 206; a 304 or 404 ends in ERROR.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code);
			}
			final String type = connection.getContentType();
			final List<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is matched, trimmed and lowercased: a type of Audio/MPEG;
			// charset=x is checked as audio/mpeg, so the refused list has to hold lowercase
			// entries.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			// An unknown length of -1 becomes 0 in the TOTAL_BYTES extra.
			final long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			// Starting at 0 lets the first chunk report, since elapsedRealtime counts from boot;
			// after that a report goes at most every 500 ms.
			long reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				// The loop ends at end of stream or once a cancel is seen; the cancel check runs
				// before each write.
				for (int n = in.read(buffer); n > 0 && !isCancelled(url, started); n = in.read(buffer)) {
					out.write(buffer, 0, n);
					done += n;
					if (SystemClock.elapsedRealtime() - reported >= 500) {
						reported = SystemClock.elapsedRealtime();
						send(reply(request, "PROGRESS").putExtra(AudioCacheService.EXTRA_TO_PATH, path)
								.putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			}
			// Checked again after both streams are closed, so the partial file is deleted only
			// once nothing writes to it.
			if (isCancelled(url, started)) {
				file.delete();
				send(reply(request, "CANCELLED"));
				return;
			}
			final Parcelable autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			send(reply(request, "DOWNLOADED").putExtra(AudioCacheService.EXTRA_TO_PATH, path)
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent));
		} catch (IOException e) {
			// Any failure, including a refused status or content type before anything was written,
			// removes the file at path.
			file.delete();
			send(reply(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * True when a cancel of this url was stamped at or after this download's start time.
	 */
	private boolean isCancelled(String url, long started) {
		final Long cancelled = cancelTimes.get(url);
		return cancelled != null && cancelled >= started;
	}

	/** Starts a reply that echoes the url and the cache filename. */
	private static Intent reply(Intent request, String broadcast) {
		// The action is the BROADCAST prefix plus the event name, so receivers filter on, for
		// example, the prefix plus PROGRESS.
		return new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
				.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
	}

	private void send(Intent reply) {
		// Local broadcasts reach only receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
