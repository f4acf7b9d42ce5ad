/*
 * UI tests for the Audio555788 player screen. Each test opens the activity through open and lets
 * the Host settle so the AudioService binding and playlist load finish. It then drives views,
 * menus or the lifecycle and checks both the screen and the player service. player() returns the
 * running service the screen binds to, so its state can be asserted directly.
 */
package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio555788Test {
	private Host host;
	private ActivityController<Audio555788> controller;
	private Audio555788 screen;

	@Before
	public void setUp() {
		host = new Host();
	}

	/**
	 * Keeps the controller so tests can recreate the activity or step its lifecycle.
	 */
	private Audio555788 open(Intent launch) {
		controller = Robolectric.buildActivity(Audio555788.class, launch).setup().visible();
		screen = controller.get();
		host.settle();
		return screen;
	}

	private Audio555788 open() {
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private View row(int position) {
		final RecyclerView list = screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private Menu optionsMenu() {
		// The menu the action bar would build.
		final Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		// Create runs before prepare, as in the framework, so items checked in
		// onPrepareOptionsMenu reflect the player's current modes.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void opensWithItsTitleControlsAndTracks() {
		open();
		assertEquals("Tones", screen.getActionBar().getTitle());
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// Three tone rows; nothing plays until a row is tapped, so the title reads "No track" and
		// only play shows.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertTrue(!shown(R.id.pause));
		// The screen hands its playlist to the service on bind.
		assertEquals("Audio555788/playlist_1", player().getPlaylist().id);
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		open();
		row(1).performClick();
		host.settle();
		assertTrue(player().isPlaying());
		assertEquals("Tone B", text(R.id.track_title));
		// Tone B lasts one second, and 1000 ms formats as "0:01".
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
		assertTrue(row(1).isActivated());
	}

	@Test
	public void controlsDriveThePlayerAndFollowItsBroadcasts() {
		open();
		row(0).performClick();
		host.settle();
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertTrue(shown(R.id.play));
		// While paused the elapsed time blinks: hidden after 500 ms and shown again after another
		// 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));

		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals("Tone A", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Tone B", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));

		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A user seek to 600 ms; after settling the player's position is at least 600.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		host.settle();
		assertTrue(player().getCurrentPosition() >= 600);
	}

	@Test
	public void modeButtonsAndMenusChangeShowAndStoreTheModes() {
		open();
		// Each indicator click moves to the next mode and toasts it. The options menu then sets
		// repeat-all, which is stored under REPEAT_MODE in the AudioActivity preferences file.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev804224.app910817.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void optionsMenuSharesGoesToCurrentAndStops() {
		open();
		// This screen's playlist has no refresh item.
		assertNull(optionsMenu().findItem(R.id.refresh));
		row(2).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone C", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(player().isStopped());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void rotationKeepsTheStateAndAutoPlayTrackPlaysItsTrack() {
		// The AutoPlayTrack extra gives the row index to start, so 2 plays Tone C.
		open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
		assertEquals("Tone C", player().getNowPlayingText());
		controller.recreate();
		screen = controller.get();
		host.settle();
		assertEquals("Tone C", text(R.id.track_title));
		assertTrue(row(2).isActivated());
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void aDroppedPlayerConnectionIsUnboundOnStopAndBoundAgainOnStart() {
		open();
		// onStart binds the player first; the system then drops it, as when its process dies.
		final ServiceConnection player = shadowOf(host.app).getBoundServiceConnections().get(0);
		player.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
		// After the drop, the connection must still be unbound on stop, and the same object bound
		// again on restart.
		controller.pause().stop();
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(player));
		controller.restart().resume();
		host.settle();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(player));
	}

	@Test
	public void withoutAPlaylistTheControlsSayThereIsNone() {
		// Stores LOADING as the playlist manager's status before launch, so the screen starts
		// without a playlist and prev only toasts.
		host.app.getSharedPreferences("com.mivorio.dev804224.app910817.Audio555788.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "LOADING").commit();
		open();
		click(R.id.prev);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackErrorShowsInTheStatusLine() {
		open();
		// With no media info for any source, Robolectric's player cannot load the track, and the
		// failure shows in the title line.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		row(0).performClick();
		host.settle();
		assertEquals("Unable to play Tone A", text(R.id.track_title));
	}
}
