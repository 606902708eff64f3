/*
 * Runs media scans and file copies requested through the "cmd" int extra. Each job is started on
 * its own thread, so onHandleIntent returns at once. The jobs replace lists held in
 * MainApplication: getData rebuilds the picture and video lists and then sends the scan message,
 * getMusicData and getLocalMusic rebuild the music lists sorted by size, and initMp3 copies the
 * bundled raw tracks to the SD music folder before rescanning. MUSIC_LOCK keeps initMp3 and
 * getMusicData from rebuilding music_list at the same time, and getDataRunning keeps two getData
 * runs from overlapping.
 */
package com.daldanex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.Util.FileUtil;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.valtetor.util.PreferencesHelper;
import com.daldanex.bean.Song;
import com.daldanex.utils.MediaScannerUtils;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.ObjectUtils;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class ScanLocationService extends IntentService implements IConstant {

    public final String TAG = "ScanLocationService";
    private MainApplication mApplication;
    /**
     * Values sent in the "cmd" extra; each one selects a branch in onHandleIntent.
     */
    public static final int APP_GETDATA = 2000;
    public static final int APP_COPYDATA = 2001;
    public static final int APP_COPYDATA_AND_GETDATA = 2002;

    // 扫描音乐
    public static final int APP_GETMUSICDATA = 2003;

    //获取本地媒体音频列表
    public static final int APP_GETLOCALMUSIC = 2004;

    public static final String EXTRA_CMD = "cmd";
    /**
     * Guarded by a lock on the service instance; true while a getData thread is running.
     */
    private boolean getDataRunning = false;
    /**
     * Loaded from the "APPADD" preference each time initMp3 runs.
     */
    boolean AppAdd = true;//应用内数据只复制一次

    /**
     * Static, so every service instance shares it when rebuilding music_list.
     */
    private static final Object MUSIC_LOCK = new Object();

    public ScanLocationService() {
        super("ScanLocationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = MainApplication.getApplication();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A missing or unknown command (-1 by default) reaches the default branch and stops the
        // service.
        int cmd = intent.getIntExtra(EXTRA_CMD, -1);
        switch (cmd) {
            case APP_GETDATA:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Check and set happen under one lock, so a second request made while
                            // a scan runs returns at once instead of queuing.
                            synchronized (ScanLocationService.this) {
                                if (getDataRunning) {
                                    return;
                                }
                                getDataRunning = true;
                            }
                            try {
                                getData();
                            } finally {
                                synchronized (ScanLocationService.this) {
                                    getDataRunning = false;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();
                break;
            case APP_GETMUSICDATA:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getMusicData();
                        } catch (Exception e) {
                        }
                    }
                }).start();
                break;
            case APP_GETLOCALMUSIC:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Local music is loaded only while the list is empty, so repeated
                            // requests reuse the first result.
                            if (mApplication.music_LocalList.isEmpty()) {
                                getLocalMusic();
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();
                break;
            case APP_COPYDATA:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initMp3();
                    }
                }).start();
                break;
            case APP_COPYDATA_AND_GETDATA:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initMp3();
                    }
                }).start();
                break;
            default:
                stopSelf();
                break;
        }
    }

    public void initMp3() {
        // "APPADD" defaults to true. On a first run an existing music folder is deleted before
        // copying; once saveToSDCard has written a file, later runs keep the folder.
        AppAdd = PreferencesHelper.getSharedPreferences(getApplicationContext()).getBoolean("APPADD", true);
        File musicFile = new File(PathUtil.SD_MUSIC_PATH);
        if (AppAdd && musicFile.exists()) {//第一次安装APP时删除已有复制过的音乐
            FileUtil.deleteFile(musicFile);
            AppAdd = false;
        }
        // Files from the crash path are listed and, if the result is not null, sorted newest
        // first.
        mApplication.debug_list = AppUtils.queryLocalFileMusicList(PathUtil.CRASH_PATH);
        if (mApplication.debug_list != null) {
            //对拿到的文件按时间顺序进行排序
            Collections.sort(mApplication.debug_list, new FileComparator());
        }
        // Maps a display title to a raw resource; each entry is saved as "<title>.mp3".
        mApplication.mMp3Map.put("Despacito", R.raw.s15_despacito);
        mApplication.mMp3Map.put("海草舞", R.raw.s15_haicaowu);
        mApplication.mMp3Map.put("Handclap", R.raw.s15_handclap);
        mApplication.mMp3Map.put("爱的故事上集", R.raw.s20_aidegushishangji);
        mApplication.mMp3Map.put("Faded", R.raw.s20_faded);
        mApplication.mMp3Map.put("远走高飞", R.raw.s20_yuanzougaofei);
        mApplication.mMp3Map.put("最美的期待", R.raw.s20_zuimeideqidai);
        mApplication.mMp3Map.put("带你去旅行", R.raw.s30_dainiqulvxing);
        mApplication.mMp3Map.put("Deve", R.raw.s30_deve);
        mApplication.mMp3Map.put("Friendships", R.raw.s30_friendships);
        mApplication.mMp3Map.put("空空如也", R.raw.s30_kongkongriye);
        mApplication.mMp3Map.put("Time", R.raw.s30_time);
        mApplication.mMp3Map.put("追光者", R.raw.s30_zhuiguangzhe);
        // Existing files are skipped by saveToSDCard, so only missing tracks are copied.
        for (Map.Entry<String,Integer> data : mApplication.mMp3Map.entrySet()) {
            saveToSDCard(this, data.getValue(), data.getKey() + ".mp3"); //将mp3文件全部复制到sd卡中
        }
        synchronized (MUSIC_LOCK) {
            // The old list object is emptied, then the field is pointed at a new list; code
            // holding the old reference sees an empty list.
            mApplication.music_list.clear();
            mApplication.music_list = MediaScannerUtils.getInstance(getApplicationContext()).getSystemMusicData();
            Collections.sort(mApplication.music_list, new FileComparatorOnSize());
        }
        // The map is emptied after copying, so the next initMp3 fills it again from the entries
        // above.
        mApplication.mMp3Map.clear();
    }

    /**
     * 获取本地存储的音乐列表数据
     */
    private void getLocalMusic() {
        mApplication.music_LocalList.clear();
        mApplication.music_LocalList = MediaScannerUtils.getInstance(getApplicationContext()).getMusicData(mApplication.getApplicationContext());
        Collections.sort(mApplication.music_LocalList, new FileComparatorOnSize());
        // Runs after the sort so that the refresh sees the ordered list.
        MusicControlUtils.getInstance().refreshMusicList(mApplication.getApplicationContext());
    }

    /**
     * Creates the folder if it is missing. Existing files are never overwritten. Writing a file
     * sets APPADD to false, so the next initMp3 keeps the folder. Errors are printed and
     * swallowed, so one failing track does not stop the others.
     */
    public void saveToSDCard(Context context, int rawId, String filename) {
        InputStream is = null;
        FileOutputStream fos = null;
        File partFile = null;
        try {
            is = context.getResources().openRawResource(rawId);
            File file = new File(PathUtil.SD_MUSIC_PATH);
            // Nothing is written if the folder neither exists nor can be created.
            if (file.exists() || file.mkdirs()) {
                //启动app后一次性把raw的音乐复制到sd卡中去
                if (!new File(PathUtil.SD_MUSIC_PATH + File.separator + filename).exists()) {
                    // The flag is written before the copy starts, so it is set even if the copy
                    // fails.
                    PreferencesHelper.putBooleanValue(getApplicationContext(), "APPADD", false);
                    // partFile stays non-null until the write succeeds, so the finally block
                    // deletes a partly written file.
                    partFile = new File(file + File.separator + filename);
                    fos = new FileOutputStream(partFile);
                    // The whole resource is collected in memory 10 bytes per read, then written in
                    // one call; a 3,000,000-byte track takes 300,000 reads.
                    byte[] buffer = new byte[10];
                    int count = 0;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    while ((count = is.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, count);
                    }
                    byte[] music_buffer = byteArrayOutputStream.toByteArray();
                    fos.write(music_buffer);
                    byteArrayOutputStream.close();


                    fos.flush();
                    fos.close();
                    // Clearing partFile marks success, so the finally block keeps the file.
                    partFile = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignored) {
            }
            if (partFile != null) {
                partFile.delete();
            }
        }
    }

    /**
     * 获取音乐列表数据
     */
    public void getMusicData() {
        // Shares MUSIC_LOCK with initMp3, so only one of the two rebuilds music_list at a time.
        synchronized (MUSIC_LOCK) {
            mApplication.music_list.clear();
            mApplication.music_list = MediaScannerUtils.getInstance(this).getSystemMusicData();
            Collections.sort(mApplication.music_list, new FileComparatorOnSize());
        }
        MusicControlUtils.getInstance().refreshMusicList(mApplication.getApplicationContext());
    }

    public void getData() {
        // As with the music lists, the old object is cleared and then replaced by a newly scanned
        // list.
        mApplication.snapshot_list.clear();
        mApplication.snapshot_list = MediaScannerUtils.getInstance(getApplicationContext()).getLocalPictureList(mApplication.getApplicationContext());

        mApplication.record_list.clear();
        mApplication.record_list = MediaScannerUtils.getInstance(getApplicationContext()).getLocalVideoList(mApplication.getApplicationContext());
        try {
            // Waits 500 ms before sending the scan message. An interrupt is rethrown unchecked;
            // the APP_GETDATA thread swallows it after its finally block resets the flag.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        MusicControlUtils.getInstance().sedScanMsg(this);
    }

    /**
     * Sorts newest first by creation time converted to a long, with ties broken by a
     * case-insensitive name compare, the same order LocationVideoFragment uses.
     */
    class FileComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo o1, FileInfo o2) {
            long name1 = ObjectUtils.convertTolong(o1.getCreateTime(), 0);
            long name2 = ObjectUtils.convertTolong(o2.getCreateTime(), 0);
            int result = Long.signum(name2 - name1);
            if (result == 0) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            return result;
        }
    }

    /**
     * Sorts ascending by size: sizes 5 and 3 give result 2, which returns 1, so the size 3 song
     * comes first.
     */
    class FileComparatorOnSize implements Comparator<Song> {
        @Override
        public int compare(Song o1, Song o2) {
            long result = (o1.getSize() - o2.getSize());
            if (result > 0) {
                return 1;
            } else if (result == 0) {
                return 0;
            } else {
                return -1;
            }
        }
        @Override
        public boolean equals(Object o) {
            return true;
        }
    }
}
