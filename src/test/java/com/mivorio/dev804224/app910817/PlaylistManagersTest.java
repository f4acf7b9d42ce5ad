/*
 * Tests each screen's PlaylistManager IntentService by building intents whose action names contain
 * the screen name and running them synchronously through Robolectric's handleIntent. Results come
 * back as local broadcasts whose action names carry the same screen prefix, and playlists are
 * shared through each manager class's static getters and setters. EXPAND reads track data from the
 * string arrays named in resource-id extras. SAVE writes a JSON file named after the screen, and
 * LOAD reads it back subject to a maximum age. Remote lists and cancellation go through the local
 * MediaServer.
 */
package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Unlike the action and broadcast names, the extras' prefix carries no screen name and is the
	 * same for every manager.
	 */
	private static final String EXTRA = "com.mivorio.dev804224.app910817.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent intent(Class<?> manager, String screen, String action) {
		// For screen Audio555774 and action SAVE this gives an action ending in
		// Audio555774.PlaylistManager.action.SAVE and the file Audio555774_playlist.json.
		return new Intent("com.mivorio.dev804224.app910817." + screen + ".PlaylistManager.action." + action, null, app, manager)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	private Intent withArrays(Intent intent, String screen) {
		final android.content.res.Resources res = app.getResources();
		// Each id is looked up by array name, so a screen that lacks one of the four arrays passes
		// 0 for it.
		return intent.putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(screen + "_track_files", "array", app.getPackageName()))
				.putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(screen + "_track_titles", "array", app.getPackageName()))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(screen + "_track_types", "array", app.getPackageName()));
	}

	private Intent run(Class<? extends IntentService> manager, Intent intent, String screen, String broadcast) {
		final String prefix = "com.mivorio.dev804224.app910817." + screen + ".PlaylistManager.broadcast.";
		// The receiver is registered before the service runs, so every broadcast it sends is
		// recorded.
		final Broadcasts broadcasts = new Broadcasts(app, prefix + broadcast, prefix + "ERROR");
		// handleIntent runs onHandleIntent on the test thread, so its broadcasts are queued by the
		// time last() runs the looper.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		// Returns null if the manager sent only ERROR or some other broadcast.
		return broadcasts.last(prefix + broadcast);
	}

	private static Playlist template(String id) {
		// Builds a playlist from the expander with only its id set.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.id = id;
		return expander.build();
	}

	private void saveLoadExpand(Class<? extends IntentService> manager, String screen, Consumer<Playlist> setPlaylist,
			Supplier<Playlist> getPlaylist) {
		// The service pauses this playlist; its expanded copy takes over that state. The id is
		// one that no screen left open by another test shows, so none syncs it with its own service.
		final Playlist paused = template("Audio555788/playlist_2");
		paused.playbackState = AudioService.PlaybackState.Paused;
		setPlaylist.accept(paused);
		final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
		// The audio service is also given the paused playlist, so expansion meets the same
		// playlist in the service as well as in the manager.
		service.get().setPlaylist(paused);
		// Audio555788's arrays are used for every manager, whatever screen name the intent
		// carries.
		final Intent expanded = withArrays(intent(manager, screen, "EXPAND"), "Audio555788");
		assertEquals(screen, "Audio555788/playlist_2", run(manager, expanded, screen, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The expanded copy that replaced the template must still be Paused.
		assertEquals(screen, AudioService.PlaybackState.Paused, getPlaylist.get().playbackState);
		// The service is destroyed before SAVE and LOAD, so those two steps run without it.
		service.destroy();
		assertNotNull(screen, run(manager, intent(manager, screen, "SAVE"), screen, "PLAYLIST_SAVED"));
		// A maximum age of 60000 ms accepts the file that was saved just before.
		final Intent loaded = run(manager, intent(manager, screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), screen, "PLAYLIST_LOADED");
		assertEquals(screen, "Audio555788/playlist_2", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void eachManagerExpandsSavesAndLoads() {
		saveLoadExpand(Audio555774_PlaylistManager.class, "Audio555774", Audio555774_PlaylistManager::setPlaylist,
				Audio555774_PlaylistManager::getPlaylist);
		assertEquals(3, Audio555774_PlaylistManager.getPlaylist().size());
		saveLoadExpand(Audio555788_PlaylistManager.class, "Audio555788", Audio555788_PlaylistManager::setCurrentPlaylist,
				Audio555788_PlaylistManager::getCurrentPlaylist);
		assertEquals("tone_c.ogg", Audio555788_PlaylistManager.getCurrentPlaylist().getEntry(2));
		saveLoadExpand(Audio555793_PlaylistManager.class, "Audio555793", Audio555793_PlaylistManager::setCurrentPlaylist,
				Audio555793_PlaylistManager::getCurrentPlaylist);
		saveLoadExpand(Audio555794_PlaylistManager.class, "Audio555794", Audio555794_PlaylistManager::setLoadedPlaylist,
				Audio555794_PlaylistManager::getLoadedPlaylist);
		saveLoadExpand(Audio555803_PlaylistManager.class, "Audio555803", Audio555803_PlaylistManager::setCurrentPlaylist,
				Audio555803_PlaylistManager::getCurrentPlaylist);
		assertEquals(PlaylistStatus.FRESH, Audio555803_PlaylistManager.readStatus(app));
	}

	@Test
	public void missingOrStaleFileIsNotLoaded() throws Exception {
		final Class<Audio555788_PlaylistManager> manager = Audio555788_PlaylistManager.class;
		// No file has been saved in this test yet, so LOAD reports NOT_FOUND.
		Intent notLoaded = run(manager, intent(manager, "Audio555788", "LOAD"), "Audio555788", "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

		Audio555788_PlaylistManager.setCurrentPlaylist(template("Audio555788/playlist_1"));
		run(manager, intent(manager, "Audio555788", "SAVE"), "Audio555788", "PLAYLIST_SAVED");
		// Sleeping 20 ms makes the saved file older than the 10 ms maximum age passed below.
		Thread.sleep(20);
		notLoaded = run(manager, intent(manager, "Audio555788", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L),
				"Audio555788", "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void remoteListExpandsIntoItsFiles() throws Exception {
		// Audio555803's arrays name a remote list, which EXPAND fetches from the server and turns
		// into its entries.
		Audio555803_PlaylistManager.setCurrentPlaylist(template("Audio555803/playlist_1"));
		try (MediaServer server = new MediaServer()) {
			run(Audio555803_PlaylistManager.class, withArrays(intent(Audio555803_PlaylistManager.class, "Audio555803", "EXPAND"), "Audio555803"),
					"Audio555803", "PLAYLIST_EXPANDED");
		}
		final Playlist expanded = Audio555803_PlaylistManager.getCurrentPlaylist();
		// The remote list expands to four entries; entries 1 and 2 point at the same file, and the
		// second differs only by its query.
		assertEquals(4, expanded.size());
		assertEquals("http://localhost:8000/tone-2.ogg", expanded.getEntry(1));
		assertEquals("Server Tone 2", expanded.getItem(1).title);
		assertEquals(TrackType.FILE, expanded.getItem(1).trackType);
		assertEquals("http://localhost:8000/tone-2.ogg?token=a1", expanded.getEntry(2));
		assertEquals("Server Tone 3", expanded.getItem(2).title);
		assertEquals(TrackType.STREAM, expanded.getItem(3).trackType);
	}

	@Test
	public void unreachableRemoteListGivesError() {
		// No server is started here, so fetching the remote list fails.
		Audio555803_PlaylistManager.setCurrentPlaylist(template("Audio555803/playlist_1"));
		final Intent error = run(Audio555803_PlaylistManager.class,
				withArrays(intent(Audio555803_PlaylistManager.class, "Audio555803", "EXPAND"), "Audio555803"), "Audio555803", "ERROR");
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception {
		Audio555803_PlaylistManager.setCurrentPlaylist(template("Audio555803/playlist_1"));
		final String prefix = "com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.";
		// Listens for both outcomes so the test can show that cancellation produced an error and
		// no expanded playlist.
		final Broadcasts broadcasts = new Broadcasts(app, prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_EXPANDED");
		// The held latch keeps the server's answer back until close, so the expansion stays
		// blocked mid-request.
		try (MediaServer server = new MediaServer(new CountDownLatch(1))) {
			final Intent expand = withArrays(intent(Audio555803_PlaylistManager.class, "Audio555803", "EXPAND"), "Audio555803");
			// Only created, not handled, so the test can run onHandleIntent on its own thread and
			// keep the test thread free to send CANCEL.
			final Audio555803_PlaylistManager manager = Robolectric.buildIntentService(Audio555803_PlaylistManager.class, expand).create().get();
			final Thread worker = new Thread(() -> manager.onHandleIntent(expand));
			worker.start();
			assertTrue(server.requested.await(10, TimeUnit.SECONDS));
			// The cancel arrives through onStartCommand with start id 2 while the worker thread is
			// still inside onHandleIntent.
			manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio555803_PlaylistManager.class), 0, 2);
			// Waits up to 10 seconds; the held answer is released only by close at the end of the
			// try block.
			worker.join(10000);
		}
		// last() runs the main looper, so the broadcasts the worker posted are delivered before
		// they are read.
		assertEquals("CANCELLED_EXPANDING", broadcasts.last(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(null, broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED"));
	}
}
