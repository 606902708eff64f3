package com.daldanex.utils;

import java.util.Locale;

public class DateUtil {

    /**
     * A length in milliseconds as minutes and seconds, e.g. 75000 gives "01:15".
     */
    public static String getTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
