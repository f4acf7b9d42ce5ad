/*
 * Tests the audio cache service by calling its onStartCommand directly and then starting by hand
 * whichever worker service it asked for, since Robolectric only records such requests. Completion
 * is observed through local broadcasts, which worker threads send while the test polls. A local
 * HTTP server on port 8000 supplies the audio and HTML files for as long as a download runs. Each
 * test gets a newly created service from setUp, which tearDown destroys, and a receiver that is
 * registered when the test object is built.
 */
package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Cache key and download source for most tests; the server answers it from
	 * stubs/media/tone-1.ogg.
	 */
	private static final String TONE = "http://localhost:8000/tone-1.ogg";
	/**
	 * The loader's and downloader's broadcast actions are written out from this prefix because the
	 * tests take them as plain strings, not constants.
	 */
	private static final String PREFIX = "com.mivorio.dev804224.app910817.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered during field initialization, before setUp, so it also catches broadcasts sent in
	 * answer to a test's first command.
	 */
	private final Broadcasts broadcasts = new Broadcasts(app, AudioCacheService.BROADCAST_DOWNLOADED,
			AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
			PREFIX + "AudioCacheLoader.broadcast.LOADED", PREFIX + "FileDownloader.broadcast.CANCELLED");
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() {
		// Only create() is run here; every command reaches the service through send.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void send(String action, String extra, String value) {
		// Each command uses flags 0 and start id 1.
		service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
	}

	/** Starts the service that was asked for next, as the system would. */
	private <T extends Service> T startNext(Class<T> type) {
		// Takes the next intent the service passed to startService; the assertion fails the test
		// if the service asked for a different worker.
		final Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds a new worker instance around that intent and runs its create and start steps,
		// returning the running instance.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** Waits for the worker threads to send the broadcast. */
	private Intent await(String action) throws InterruptedException {
		// Polls every 10 ms for up to 10 seconds, and each poll runs the main looper so that
		// queued local broadcasts are delivered.
		final long end = System.currentTimeMillis() + 10000;
		Intent found = broadcasts.last(action);
		while (found == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			found = broadcasts.last(action);
		}
		// On timeout the test fails with the action name as its message.
		assertNotNull(action, found);
		return found;
	}

	private File download(String url) throws Exception {
		// The server is closed once the downloaded broadcast arrives, so later steps in the caller
		// cannot reach it.
		try (MediaServer server = new MediaServer()) {
			send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
			startNext(FileDownloader.class);
			return new File(await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		}
	}

	@Test
	public void downloadPutsTheFileInTheCache() throws Exception {
		final File file = download(TONE);
		// The cached copy must be as long as the file the server sent.
		assertEquals(new File("stubs/media/tone-1.ogg").length(), file.length());
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertTrue(service.isCached(TONE));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(TONE).status);

		// Asked again, the cached file is answered at once and its download notification goes.
		send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, TONE);
		assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(TONE).status);
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void htmlAnswerIsAnError() throws Exception {
		// The server answers .html paths with a text/html content type, which the service must
		// reject as audio.
		final String page = "http://localhost:8000/7.html";
		try (MediaServer server = new MediaServer()) {
			send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, page);
			startNext(FileDownloader.class);
			assertTrue(await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
		}
		// The failed item keeps an ERROR entry, but it is not counted as cached and no partial
		// file remains at its path.
		assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(page).status);
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		final File file = download(TONE);
		// Deletion is reported asynchronously through BROADCAST_DELETED, which carries the path
		// that was removed.
		send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, TONE);
		assertEquals(file.getPath(), await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(file.exists());
		assertFalse(service.isCached(TONE));
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		final File file = download(TONE);
		send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
		startNext(AudioCacheSaver.class);
		await(AudioCacheService.BROADCAST_SAVED);
		// The service keeps the saved map under the file name passed in EXTRA_FILENAME.
		final AudioCacheMap saved = AudioCacheService.findCacheMap("audio_cache.dat");

		send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
		startNext(AudioCacheLoader.class);
		await(PREFIX + "AudioCacheLoader.broadcast.LOADED");
		final AudioCacheMap loaded = AudioCacheService.findCacheMap("audio_cache.dat");
		// The loader replaces that map with a different instance read back from the file, so the
		// checks below test the file contents and not the map held in memory.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isCached(TONE));
		assertEquals(file.getPath(), loaded.getPath(TONE));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, loaded.getStatus(TONE));
	}

	@Test
	public void cancelStopsADownload() throws Exception {
		// With a count of 1 the server holds its answer until countDown, so the cancel arrives
		// while the request is still open.
		final CountDownLatch hold = new CountDownLatch(1);
		try (MediaServer server = new MediaServer(hold)) {
			send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, TONE);
			final FileDownloader downloader = startNext(FileDownloader.class);
			// Becomes true once the downloader's request reaches the server.
			assertTrue(server.requested.await(10, TimeUnit.SECONDS));
			service.cancelDownload(TONE);
			// The cancel intent that cancelDownload requested is delivered to the same downloader
			// instance that is running the download, with start id 2.
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			// Releasing the answer lets the worker thread continue and send CANCELLED.
			hold.countDown();
			await(PREFIX + "FileDownloader.broadcast.CANCELLED");
		}
		assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(TONE).status);
		assertFalse(new File(service.getItemPath(TONE)).exists());
	}
}
