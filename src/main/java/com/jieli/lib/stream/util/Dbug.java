/*
 * Forwards to android.util.Log at the matching level, but only while the static debug flag is on.
 * The flag starts true and is shared across the whole process.
 */
package com.jieli.lib.stream.util;

import android.util.Log;

/**
 * Log wrapper. openOrCloseDebug(false) silences it.
 */
public class Dbug {
    /**
     * Each call checks this flag at the moment of logging, so turning it off silences all later
     * calls for every tag.
     */
    private static boolean isDebug = true;

    public static void openOrCloseDebug(boolean open) {
        isDebug = open;
    }

    public static void v(String tag, String msg) {
        if (isDebug) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, msg);
    }
}
