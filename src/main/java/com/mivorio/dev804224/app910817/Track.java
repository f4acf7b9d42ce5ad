package com.mivorio.dev804224.app910817;

/**
 * A live stream's SHOUTcast status: server status (0 = offline), listener counts, bitrate and the
 * song now playing.
 */
public class Track {
	private static final Track EMPTY = new Track();

	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * The shared "no status" track, compared by identity.
	 */
	static Track empty() {
		return EMPTY;
	}

	String getSongTitle() {
		// songTitle is package-visible and can be set to null; readers get "" instead.
		return songTitle != null ? songTitle : "";
	}
}
