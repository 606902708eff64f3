package com.fh.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TimeFormate (formatYMD_HMS) plus the player's and the HTTP server's formats.
 */
public class TimeFormater extends TimeFormate {

	/** Current date and time in the zone GMT+timeZoneOffset hours, "yyyy-MM-dd HH:mm:ss". */
	public static String getFormatedDateString(int timeZoneOffset) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", timeZoneOffset)));
		return format.format(new Date());
	}

	/** Seconds as "mm:ss", or "HH:mm:ss" from one hour on. */
	public static String getTimeFormatValue(int seconds) {
		if (seconds >= 3600) {
			return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
