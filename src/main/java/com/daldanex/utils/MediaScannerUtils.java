package com.daldanex.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.daldanex.bean.Song;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;
import com.fh.util.TimeFormate;
import com.zenrafen.bean.FileInfo;

import io.microshow.rxffmpeg.VideoUitls;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the photos and videos of the camera folder, the songs copied to the app's music folder
 * ("system" music) and the music the media store knows ("local" music).
 */
public class MediaScannerUtils {
    private static MediaScannerUtils instance;

    public static synchronized MediaScannerUtils getInstance(Context context) {
        if (instance == null) {
            instance = new MediaScannerUtils();
        }
        return instance;
    }

    public List<FileInfo> getLocalPictureList(Context context) {
        List<FileInfo> list = new ArrayList<>();
        for (File file : cameraFiles(".jpg", ".jpeg", ".png")) {
            list.add(new FileInfo(file.getName(), file.getPath(), false, file.length(),
                    TimeFormate.formatYMD_HMS(file.lastModified()), 1, false, 1));
        }
        return list;
    }

    public List<FileInfo> getLocalVideoList(Context context) {
        List<FileInfo> list = new ArrayList<>();
        for (File file : cameraFiles(".mp4", ".avi")) {
            FileInfo fileInfo = new FileInfo(file.getName(), file.getPath(), true, file.length(),
                    TimeFormate.formatYMD_HMS(file.lastModified()), 1, false, 1);
            fileInfo.setDuration(VideoUitls.getDuration(file.getPath()));
            list.add(fileInfo);
        }
        return list;
    }

    /**
     * The mp3 files in PathUtil.SD_MUSIC_PATH, where ScanLocationService copies the bundled songs.
     */
    public List<Song> getSystemMusicData() {
        List<Song> list = new ArrayList<>();
        File[] files = PathUtil.SD_MUSIC_PATH == null ? null : new File(PathUtil.SD_MUSIC_PATH).listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.toLowerCase(Locale.US).endsWith(".mp3")) continue;
            Song song = new Song();
            song.songName = name.substring(0, name.length() - 4);
            song.path = file.getPath();
            song.size = file.length();
            song.duration = VideoUitls.getDuration(file.getPath());
            list.add(song);
        }
        return list;
    }

    /**
     * The music of the media store (needs the storage permission).
     */
    public List<Song> getMusicData(Context context) {
        List<Song> list = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM_ID};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.songName = cursor.getString(0);
                song.path = cursor.getString(1);
                song.duration = cursor.getInt(2);
                song.size = cursor.getLong(3);
                song.album_id = albumArt(context, cursor.getLong(4));
                list.add(song);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Path of the album's cover image, or null. */
    private String albumArt(Context context, long albumId) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?",
                new String[]{String.valueOf(albumId)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Files with one of the extensions in the camera folder (and in DCIM_PATH, where videos are
     * recorded, when it is another folder), newest first.
     */
    private List<File> cameraFiles(String... extensions) {
        Set<File> dirs = new LinkedHashSet<>();
        for (String dir : new String[]{AppUtils.getCameraPath(), PathUtil.DCIM_PATH}) {
            if (dir != null && !dir.isEmpty()) dirs.add(new File(dir).getAbsoluteFile());
        }
        List<File> result = new ArrayList<>();
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.US);
                for (String extension : extensions) {
                    if (file.isFile() && name.endsWith(extension)) {
                        result.add(file);
                        break;
                    }
                }
            }
        }
        result.sort(new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });
        return result;
    }
}
