// Stand-in for the JieLi DV control SDK's Dlog: its log helper, here android.util.Log.
package com.jieli.lib.dv.control.utils;

import android.util.Log;

public class Dlog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
