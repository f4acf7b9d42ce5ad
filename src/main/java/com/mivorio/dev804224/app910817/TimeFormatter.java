package com.mivorio.dev804224.app910817;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 75000 as "1:15".
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int millis) {
		// Negative times show as "0:00". Minutes do not wrap: 3600000 gives "60:00".
		final int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
