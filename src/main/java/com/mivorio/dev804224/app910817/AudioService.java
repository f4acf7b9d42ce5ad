package com.mivorio.dev804224.app910817;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist in the background.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static volatile AudioService instance;

	private Playlist playlist;

	/**
	 * Called on a playlist manager's thread when a saved playlist was loaded.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		copyPlaybackState(loaded);
	}

	/**
	 * Called on a playlist manager's thread when a playlist was expanded.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		copyPlaybackState(expanded);
	}

	/**
	 * Gives a new copy of the playlist the running service plays its current track and state.
	 */
	private static void copyPlaybackState(Playlist newPlaylist) {
		final AudioService service = instance;
		final Playlist playing = service != null ? service.playlist : null;
		if (newPlaylist != null && playing != null && playing != newPlaylist && playing.isSamePlaylist(newPlaylist)) {
			final AudioItem current = playing.getCurrentItem();
			if (current != null) {
				newPlaylist.setCurrentIndex(newPlaylist.indexOf(current.uri));
			}
			newPlaylist.playbackState = playing.playbackState;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
