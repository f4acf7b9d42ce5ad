package com.mivorio.dev804224.app910817;

/**
 * Receives an audio file's tags on the main thread, or null when it has none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
