package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.mivorio.dev804224.app910817.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts = new Broadcasts(app, PREFIX + "broadcast.STATE_CHANGED",
			PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", PREFIX + "broadcast.TRACK_CHANGED", PREFIX + "broadcast.ERROR");
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The device's part: each source is a one-second track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// This builds the same playlist, with the same id, that the Audio555788 screen loads from
		// its resource arrays.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audio555788/playlist_1";
		playlist = expander.fromResources(app, R.array.Audio555788_track_files, R.array.Audio555788_track_titles,
				R.array.Audio555788_track_descriptions, R.array.Audio555788_track_types).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		service.onStartCommand(new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
		// Broadcasts are posted to the main looper, so it is idled before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String state() {
		return broadcasts.last(PREFIX + "broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE");
	}

	private void finishTrack() {
		// 1100 ms runs 100 ms past the end of the one-second track, so completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playOfAnAssetBroadcastsPlayingAndItsTitle() {
		send("PLAY", 1);
		assertEquals("Playing", state());
		assertEquals("Tone B", broadcasts.last(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
		assertEquals(1000, service.getDuration());
		// Tapping the notification must open Audio555788, marked as coming from the notification.
		final Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(PREFIX + "Audio555788", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseThenPlayResumesTheSameTrack() {
		send("PLAY", 0);
		send("PAUSE", 0);
		assertEquals("Paused", state());
		// Clearing first means only the resume's broadcasts are checked. No TRACK_CHANGED shows
		// the same track went on.
		broadcasts.received.clear();
		send("PLAY", 0);
		assertEquals("Playing", state());
		assertNull(broadcasts.last(PREFIX + "broadcast.TRACK_CHANGED"));
	}

	@Test
	public void nextPreviousAndCompletionFollowRepeatMode() {
		send("PLAY", 2);
		finishTrack();
		// With the default repeat mode, finishing the last track (index 2) stops playback and
		// clears the text.
		assertEquals("Stopped", state());
		assertEquals("", service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		// ALL_TRACKS wraps from the last track, Tone C, to the first, Tone A.
		finishTrack();
		assertEquals("Tone A", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK plays Tone A again instead of moving on.
		finishTrack();
		assertEquals("Tone A", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		send("NEXT", 0);
		assertEquals("Tone B", service.getNowPlayingText());
		send("PREVIOUS", 0);
		// The first PREVIOUS goes from B to A. The second stays on A because, outside ALL_TRACKS,
		// previous does not wrap.
		send("PREVIOUS", 0);
		assertEquals("Tone A", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS, previous from the first track wraps to the last.
		send("PREVIOUS", 0);
		assertEquals("Tone C", service.getNowPlayingText());
	}

	@Test
	public void anUnplayableSourceBroadcastsError() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		send("PLAY", 0);
		assertEquals("Unable to play Tone A", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	private Intent setRingtone(AudioItem item) {
		// The receiver is registered before the service runs, so its single reply is caught.
		final Broadcasts replies = new Broadcasts(app, PREFIX + "SetRingtoneService.RINGTONE_SET", PREFIX + "SetRingtoneService.ERROR");
		// handleIntent runs the service's work on this thread, so the reply is queued when this
		// returns.
		Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
				.putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", "Audio555788")
				.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE)).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return replies.received.get(0);
	}

	@Test
	public void setRingtoneSetsAnAssetOrARemoteFileAndRefusesALiveStreamOrAnUnreadableUrl() throws Exception {
		final AudioItem remote = new AudioItem("http://localhost:8000/tone-2.ogg", "Server Tone 2", "", TrackType.FILE);
		// No server is running yet, so the remote file cannot be read and the request fails.
		assertEquals(PREFIX + "SetRingtoneService.ERROR", setRingtone(remote).getAction());
		try (MediaServer server = new MediaServer()) {
			assertEquals(PREFIX + "SetRingtoneService.ERROR",
					setRingtone(new AudioItem("http://localhost:8000/tone-1.ogg", "Live", "", TrackType.STREAM)).getAction());
			// The refusals have left no default ringtone set.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
			assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET", setRingtone(remote).getAction());
		}
		try (InputStream copy = app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
			// The ringtone's content is exactly the file the server sent.
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/tone-2.ogg")), copy.readAllBytes());
		}

		// Item 2 is an asset; its bytes are checked against the asset file.
		assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET", setRingtone(playlist.getItem(2)).getAction());
		final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
				InputStream asset = app.getAssets().open("Audio555788/tone_c.ogg")) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}
}
