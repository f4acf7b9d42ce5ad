package com.mivorio.dev804224.app910817;

/**
 * The tags read from an audio file.
 */
public class TrackInfo {
	/**
	 * Each field stays null until set, so treat null as a missing tag.
	 */
	String artist;
	String album;
	String year;
}
