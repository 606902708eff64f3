package com.fh.util;

import java.util.Locale;

public class Common {
	/** Manual (stick only) mode; nothing in the app switches it on, so tilt control stays active. */
	private static boolean manualMode = false;

	/** Seconds as "HH:mm:ss". */
	public static String intToTime(int seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/** Seconds as "mm:ss" (minutes go past 59 when needed). */
	public static String intToTime2(int seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public static boolean isManualmode() {
		return manualMode;
	}
}
