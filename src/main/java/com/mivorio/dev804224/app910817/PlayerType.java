package com.mivorio.dev804224.app910817;

/**
 * How the screens play audio.
 */
enum PlayerType {
	/**
	 * The only value, so the screens always stream.
	 */
	STREAM
}
