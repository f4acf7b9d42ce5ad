/*
 * Tests Playlist's navigation, shuffle and JSON round trip on in-memory lists built by
 * playlist(size). Item i has uri ti.ogg, title Ti, description Di and type ASSET. A list is saved
 * through PlaylistFile, loaded again, and compared field by field.
 */
package com.mivorio.dev804224.app910817;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(int size) {
		final List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("t" + i + ".ogg", "T" + i, "D" + i, TrackType.ASSET));
		}
		// Every list shares this id, which places it in the Audio555788 asset folder.
		return new Playlist("Audio555788/playlist_1", items, 1L);
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowRepeatMode() {
		// From the last of three items: with the default repeat mode an automatic next fails and
		// stays on 2, ONE_TRACK repeats 2, and a manual next wraps to 0.
		final Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		assertFalse(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(Playlist.AdvanceType.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		// A previous from index 0 stays at 0 until ALL_TRACKS is set, then wraps to 2; an
		// automatic next from 2 then wraps back to 0.
		playlist.moveToPrevious();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.moveToPrevious();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentItemAndPlaysEachOnce() {
		final Playlist playlist = playlist(10);
		playlist.setCurrentIndex(4);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling must keep item t4.ogg as the current item.
		playlist.shuffle();
		assertEquals("t4.ogg", playlist.getCurrentItem().uri);
		final Set<Integer> played = new HashSet<Integer>();
		// Nine automatic advances visit the other nine items once each, and a tenth fails because
		// the shuffled order is used up.
		for (int i = 0; i < 9; i++) {
			assertTrue(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(9, played.size());
		assertFalse(played.contains(4));
		assertFalse(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
	}

	@Test
	public void saveThenLoadGivesTheSameList() throws Exception {
		final Playlist playlist = playlist(4);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// The index is set after shuffling, so the loaded list must bring back both the order and
		// the position.
		playlist.setCurrentIndex(3);
		playlist.getItem(1).artist = "Artist";
		new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), "p.json");

		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(RuntimeEnvironment.getApplication(), "p.json");
		final Playlist loaded = file.createPlaylist(RuntimeEnvironment.getApplication());
		assertTrue(loaded.isSamePlaylist(playlist));
		assertTrue(loaded.isSameOrder(playlist));
		assertEquals(4, loaded.size());
		assertEquals(3, loaded.getCurrentIndex());
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals("T2", loaded.getItem(2).title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The asset folder is the part of the id before the slash: Audio555788/playlist_1 gives
		// Audio555788.
		assertEquals("Audio555788", loaded.assetFolder);
		// The file's timestamp is set at save time, so here it must be less than a minute old.
		assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
	}
}
