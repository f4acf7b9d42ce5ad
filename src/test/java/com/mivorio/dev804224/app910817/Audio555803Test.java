/*
 * Tests the Audio555803 screen, whose playlist is a remote list expanded into tracks at launch.
 * open keeps a MediaServer up only while the screen starts, and later steps open a new server
 * around each request they expect. spinnerShown searches the window for a visible ProgressBar, and
 * askTrackInfo asks for track info through a context item in group 6. The tests cover expansion
 * and its saved JSON, refresh with its broadcast, and stream status lookups whose failure is
 * remembered and not repeated.
 */
package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio555803Test {
	private static final String EXPANDED = "com.mivorio.dev804224.app910817.Audio555803.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String STREAM = "http://localhost:8000/tone-1.ogg";
	private Host host;
	private Audio555803 screen;

	@Before
	public void setUp() {
		host = new Host();
	}

	private void open() throws Exception {
		// The server closes once launch has settled, so later lookups reach it only inside their
		// own try block.
		try (MediaServer server = new MediaServer()) {
			screen = Robolectric.buildActivity(Audio555803.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
			host.settle(1500);
		}
	}

	private String rowTitle(int position) {
		final RecyclerView list = screen.findViewById(R.id.recycler);
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
	}

	/** The refresh item's action view, a ProgressBar, shows in the action bar only while it is expanded. */
	private boolean spinnerShown() {
		return shown(screen.getWindow().getDecorView());
	}

	private static boolean shown(View view) {
		// SeekBar is a ProgressBar subclass and is excluded, or the player's seek bar would count
		// as the spinner.
		if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
			return view.isShown();
		}
		// Depth-first over the children, stopping at the first shown spinner.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shown(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private AlertDialog askTrackInfo(int position) {
		final Menu menu = new RoboMenu(screen);
		// The item's id carries the row position, as in the screen's own menu.
		screen.onContextItemSelected(menu.add(6, position, Menu.NONE, "Track info"));
		host.settle(2000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static TextView field(AlertDialog dialog, int id) {
		return (TextView) dialog.findViewById(id);
	}

	@Test
	public void openingExpandsTheRemotePlaylistIntoItsTracks() throws Exception {
		open();
		// Four rows: three server files, with the live stream at index 3.
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Server Tone 1", rowTitle(0));
		assertEquals("Server Tone 2", rowTitle(1));
		assertEquals("Server Tone 3", rowTitle(2));
		final Playlist list = Audio555803_PlaylistManager.getCurrentPlaylist();
		assertEquals("http://localhost:8000/tone-2.ogg", list.getItem(1).uri);
		assertTrue(list.getItem(1).isDownloadable());
		assertTrue(list.getItem(3).trackType.isLiveStream());
		// The expanded list is saved in the app's files.
		assertTrue(host.app.getFileStreamPath("Audio555803_playlist.json").exists());
	}

	@Test
	public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() throws Exception {
		open();
		assertFalse(spinnerShown());
		final Broadcasts broadcasts = new Broadcasts(screen, EXPANDED);

		try (MediaServer server = new MediaServer()) {
			// The spinner shows at once, before any expand broadcast arrives.
			assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
			assertTrue(spinnerShown());
			assertNull(broadcasts.last(EXPANDED));
			host.settle(1500);
			// await with 0 does not wait, so it is true only if the server has already been asked.
			assertTrue(server.requested.await(0, TimeUnit.SECONDS));
		}
		assertNotNull(broadcasts.last(EXPANDED));
		assertFalse(spinnerShown());
		assertEquals("Server Tone 2", rowTitle(1));
	}

	@Test
	public void streamInfoShowsItsServerStatusAndAFailedLookupIsNotRepeated() throws Exception {
		open();
		AlertDialog info;
		try (MediaServer server = new MediaServer()) {
			info = askTrackInfo(3);
			assertTrue(server.requested.await(0, TimeUnit.SECONDS));
		}
		assertTrue(info.isShowing());
		assertEquals("Live Tone\n\nServer Tone 1", field(info, R.id.title_text).getText().toString());
		assertEquals("Server online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 128 kbit/s",
				field(info, R.id.shoutcast_text).getText().toString());
		// A successful lookup records no failed URL.
		assertNull(screen.lastFailedUrl);

		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(info.isShowing());

		// Robolectric prepares a managed dialog only when creating it, so later asks are checked
		// through the fields that onPrepareDialog puts into it.
		askTrackInfo(3);
		// With the server closed this lookup fails, so its URL is remembered and the dialog gets
		// only the plain title and an empty status.
		assertEquals(STREAM, screen.lastFailedUrl);
		assertEquals("Live Tone", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);

		// The title is cleared so the next asserts prove it was set again. A count of 1 shows the
		// server was never asked, because the remembered failed URL is skipped.
		screen.trackInfoTitle = null;
		try (MediaServer server = new MediaServer()) {
			assertTrue(askTrackInfo(3).isShowing());
			assertEquals(1, server.requested.getCount());
		}
		assertEquals("Live Tone", screen.trackInfoTitle);
		assertEquals("", screen.trackInfoShoutcast);
	}
}
