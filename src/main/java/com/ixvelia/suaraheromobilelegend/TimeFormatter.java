/*
 * Turns a playback position in milliseconds into a clock string for display.
 */
package com.ixvelia.suaraheromobilelegend;

import java.util.Locale;

final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss" below one hour, "h:mm:ss" from one hour; a negative time gives "0:00".
	 */
	static String format(int millis) {
		if (millis < 0) {
			millis = 0;
		}
		// Whole seconds truncate, so 999 ms shows "0:00"; 3725000 ms is 3725 s, giving 1 hour, 62
		// % 60 = 2 minutes and 5 seconds, "1:02:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
