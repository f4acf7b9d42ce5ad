package com.mivorio.dev804224.app910817;

/**
 * The kind of source a track comes from, as named in the track-types arrays: "asset" (bundled
 * under the playlist's asset folder), "file" (a remote downloadable file), "stream" (a live
 * stream) and "playlist" (a remote .m3u or .pls list that expands into files).
 */
public enum TrackType {
	ASSET, FILE, STREAM, PLAYLIST;

	boolean isLiveStream() {
		return this == STREAM;
	}

	static TrackType parse(String name) {
		// Case and outer spaces are ignored, so " stream " gives STREAM. An unknown name throws
		// IllegalArgumentException, and null throws NullPointerException.
		return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
	}
}
