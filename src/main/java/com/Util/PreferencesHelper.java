package com.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrafen.rxdrone.MainApplication;

/**
 * The app's preferences: one common file for settings and device state (agreement, language,
 * current Wi-Fi, ...), and named files (front_view_info, rear_view_info) for stream parameters.
 * com.valtetor.util.PreferencesHelper hands on to this class.
 */
public class PreferencesHelper {
    private static final String PREFS_NAME = "rxdrone_prefs";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The named preferences file of the application. */
    public static SharedPreferences getSharedPreferences(String name) {
        return MainApplication.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    /** Writes key into the named preferences file. */
    public static void putIntValue(String name, String key, int value) {
        getSharedPreferences(name).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }
}
