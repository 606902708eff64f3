/*
 * Returns a per-installation identifier: an 8-character alphanumeric string drawn with
 * SecureRandom, saved in private SharedPreferences and cached in a static field. The first call in
 * a process reads the stored value, or creates and saves one if none exists. Every later call in
 * that process returns the cached copy without touching preferences.
 */
package com.Util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class InstallationUUID {

    private static final String PREFS_NAME = "app_install_prefs";
    private static final String KEY_UUID = "installation_uuid";
    private static final String ALLOWED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Volatile so the double-checked locking below hands other threads the fully assigned string.
     */
    private static volatile String cachedUUID = null;

    public static String getInstallationUUID(Context context) {
        if (cachedUUID == null) {
            synchronized (InstallationUUID.class) {
                // The second check inside the lock stops two racing first calls from each
                // generating and storing a different identifier.
                if (cachedUUID == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    String uuid = prefs.getString(KEY_UUID, null);
                    if (uuid == null) {
                        SecureRandom random = new SecureRandom();
                        uuid = generateRandomString(8, random);
                        prefs.edit().putString(KEY_UUID, uuid).apply();
                    }
                    cachedUUID = uuid;
                }
            }
        }
        return cachedUUID;
    }

    private static String generateRandomString(int length, SecureRandom random) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives an index from 0 to 61 into ALLOWED_CHARS, so eight draws give 62^8
            // possible identifiers.
            int index = random.nextInt(ALLOWED_CHARS.length());
            sb.append(ALLOWED_CHARS.charAt(index));
        }
        return sb.toString();
    }
}
