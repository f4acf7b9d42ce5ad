/*
 * Gives the player type the screens use; every context gets STREAM.
 */
package com.mivorio.dev804224.app910817;

import android.content.Context;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
