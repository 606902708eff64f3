/*
 * Resolves the app's storage directories once into static string fields that other code reads.
 * initPath(Context) must run before those fields are used; until then every path except DCIM_PATH
 * is null, and DCIM_PATH is empty. Most paths are app-specific external folders, while DCIM_PATH
 * points at the shared DCIM/Camera folder.
 */
package com.fh.hdutil;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtil {
    public static String VERSION_PATH;
    public static String SD_MUSIC_PATH;
    public static String CACHE_IMAGE_PATH;
    public static String CRASH_PATH;
    public static String LOG_PATH;
    public static String DETE_PATH;
    public static String CACHE_PATH;
    public static String DCIM_PATH = "";
    public static final String CAMERA_PATH = "Camera";
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void initPath(Context context) {
        // Any failure, such as getExternalFilesDir returning null, is caught here and stops the
        // later assignments, so those fields keep their previous values.
        try {
            SD_MUSIC_PATH = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
            CACHE_IMAGE_PATH = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
            CRASH_PATH = context.getExternalFilesDir("Crash").getPath();
            LOG_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
            DETE_PATH = context.getExternalFilesDir("Dete").getPath();
            VERSION_PATH = context.getExternalFilesDir("RxDrone").getPath();
            // Falls back to a "CACHE" folder under the external files directory when no external
            // cache directory is available.
            if (context.getExternalCacheDir() != null) {
                CACHE_PATH = context.getExternalCacheDir().getPath();
            } else {
                CACHE_PATH = context.getExternalFilesDir("CACHE").getPath();
            }
            DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + CAMERA_PATH;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
