/*
 * Tests the Audio555794 screen's remote-file row against a MediaServer that serves tone files and
 * a 7.html page on localhost:8000. Track info reads that page through the remote lookup and shows
 * it with the title. Tapping the row streams the file from its URL. A MediaServer is started
 * before each test and closed after it.
 */
package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * The screen's own paths for its remote file, row 2 (http://localhost:8000/tone-2.ogg, "Server
 * Tone 2"); the server stand-in also has a 7.html status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio555794Test {
	private static final int SERVER_ROW = 2;

	/**
	 * JUnit makes a new instance for each test, so each test gets its own Host.
	 */
	private final Host host = new Host();
	private MediaServer server;
	private Audio555794 screen;

	@Before
	public void setUp() throws IOException {
		server = new MediaServer();
		screen = Robolectric.buildActivity(Audio555794.class).setup().visible().get();
		host.settle();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void remoteFileTrackInfoShowsTheStatusPageOfItsHost() {
		// Context menu "Track info" (group 6) on the server row: neither a stream nor an asset, so
		// the remote lookup reads the host's 7.html.
		final RoboMenuItem trackInfo = new RoboMenuItem(SERVER_ROW);
		trackInfo.setGroupId(6);
		assertTrue(screen.onContextItemSelected(trackInfo));
		// A longer settle so the HTTP request to the status page completes.
		host.settle(1500);

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(screen.showingTrackInfo);
		// The title is the track title and the page's song, separated by a blank line.
		assertEquals("Server Tone 2\n\nServer Tone 1", text(dialog, R.id.title_text));
		// Built from the page's fields: 3 listeners, 2 unique, peak 5, maximum 32, bitrate 128.
		assertEquals("Server online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 128 kbit/s",
				text(dialog, R.id.shoutcast_text));
		assertEquals("A one-second tone at 392 Hz, downloaded from the server.", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void tappingTheRemoteFileStreamsItFromItsUrl() {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(list.findViewHolderForAdapterPosition(SERVER_ROW).itemView.performClick());
		host.settle();

		final AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		// The file is played from its URL rather than from a cached copy.
		assertTrue(service.isStreaming());
		assertEquals("http://localhost:8000/tone-2.ogg", service.getCurrentItem().uri);
		assertEquals("Server Tone 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
