package com.fh.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormate {

	/** "yyyyMMddHHmmss": digits only, so the album sorts it as a number and file names can hold it. */
	public static String formatYMD_HMS(long time) {
		return formatYMD_HMS(new Date(time));
	}

	public static String formatYMD_HMS(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
	}
}
