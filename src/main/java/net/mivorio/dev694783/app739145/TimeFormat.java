/*
 * Clamps negative input to zero and drops the milliseconds: 65000 ms gives 1:05, 3725000 ms gives
 * 1:02:05 and 999 ms gives 0:00.
 */
package net.mivorio.dev694783.app739145;

import java.util.Locale;

/**
 * Formats a play time as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
