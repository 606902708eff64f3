package com.valtetor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Same preferences as com.Util.PreferencesHelper, which does the work.
 */
public class PreferencesHelper {

    public static SharedPreferences getSharedPreferences(Context context) {
        return com.Util.PreferencesHelper.getSharedPreferences(context);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        com.Util.PreferencesHelper.putBooleanValue(context, key, value);
    }

    public static void remove(Context context, String key) {
        com.Util.PreferencesHelper.remove(context, key);
    }
}
