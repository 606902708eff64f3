package com.Util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Files of the album and the logs, and their MediaStore entries.
 */
public class FileUtil {

    /** Tells the media store about a new or changed file so the gallery shows it. */
    public static void notifyUpdate(Context context, File file, String mimeType) {
        if (context == null || file == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    /** Scans the photos (isVideo false) or the videos (true) of a folder through a connected scanner. */
    public static void scanFile(MediaScannerConnection connection, String dirPath, boolean isVideo) {
        if (connection == null || dirPath == null || !connection.isConnected()) {
            return;
        }
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase();
            boolean video = name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".mov");
            boolean photo = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            if (f.isFile() && (isVideo ? video : photo)) {
                connection.scanFile(f.getAbsolutePath(), isVideo ? "video/*" : "image/*");
            }
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /** True when the file was deleted. */
    public static boolean deleteFileWithPath(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /** Removes the media store entry of a path (a photo, or a video when isVideo). */
    public static void deleteVideoInAlbum(Context context, String path, boolean isVideo) {
        if (context == null || path == null) {
            return;
        }
        Uri table = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            context.getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Deletes media store items by their content Uris; returns how many went. */
    public static int deleteVideoInAlbumUri(Context context, ArrayList<Uri> uris, boolean isVideo) {
        if (context == null || uris == null) {
            return 0;
        }
        ContentResolver resolver = context.getContentResolver();
        int count = 0;
        for (Uri uri : uris) {
            try {
                count += resolver.delete(uri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * The media store Uri of a file when the media store knows it (other apps can open it without
     * grants), else the given FileProvider Uri.
     */
    public static Uri getMediaStoreUri(Context context, Uri contentUri, File file) {
        if (context == null || file == null) {
            return contentUri;
        }
        Uri table = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(table, String.valueOf(cursor.getLong(0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentUri;
    }

    /** Opens the share chooser for a file. */
    public static void ShareFile(File file, String type, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(type);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    /** Writes text to dir/fileName (appending when append), creating the folder. */
    public static void writeStringToSD(String dirPath, String fileName, String content, boolean append) {
        if (dirPath == null || fileName == null || content == null) {
            return;
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), append), StandardCharsets.UTF_8);
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
