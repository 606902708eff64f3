/*
 * Plays background music in a Service that is driven only by start commands, since onBind returns
 * null. onStartCommand reads a PlayCmd.Type from "CMD" and, for the two start commands, a raw
 * resource id or a file path from "DATA". One MediaPlayer field is shared by every command. Each
 * start releases the current player and builds a new looping one. Raw tracks start at once; file
 * tracks start when asynchronous preparation finishes.
 */
package com.daldanex.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.fh.hdutil.IConstant;
import com.daldanex.bean.PlayCmd;

/**
 * 后台服务来实现音乐播放功能
 */
public class MusicPlayerService extends Service implements IConstant {

    /**
     * Null before onCreate and after any release, including one triggered by an error. Both start
     * methods return early while it is null, so after a release an init command is needed before
     * playback can resume.
     */
    public MediaPlayer mediaPlayer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        initPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any foreground notification before the player is freed.
        stopForeground(true);
        playerRelease();
    }

    private void playerRelease() {
        if (mediaPlayer != null) {
            // Stop, release, then null, so every later call sees that no player exists.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    public void start(int rawId) {
        // Non-positive ids are rejected; 0 is what getIntExtra returns when "DATA" is missing.
        if (mediaPlayer == null || rawId <= 0) return;
        try {
            playerRelease();
            // MediaPlayer.create returns an already prepared player (or null on failure), so start
            // can be called right away; a null result throws in initPlayerEvent and the catch
            // releases.
            mediaPlayer = MediaPlayer.create(MusicPlayerService.this, rawId);
            initPlayerEvent();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            playerRelease();
        }
    }

    private void initPlayerEvent() {
        // Looping replays the track until a stop, pause or release command arrives.
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts a player prepared with prepareAsync. The raw-resource player has already
                // been started directly.
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Frees the player and clears the field. Returning false makes MediaPlayer also
                // invoke the completion listener.
                playerRelease();
                return false;
            }
        });
    }

    public void start(String path) {
        if (mediaPlayer == null || path == null) return;
        try {
            playerRelease();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            // Playback does not begin here; it begins in the onPrepared listener once preparation
            // completes.
            mediaPlayer.prepareAsync();
            initPlayerEvent();
        } catch (Exception e) {
            e.printStackTrace();
            playerRelease();
        }
    }

    protected void replay(String path) {
        // Starts fresh when nothing is playing; this is a no-op if the field is null. If a track
        // is playing, it is rewound to zero instead.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            start(path);
        } else {
            mediaPlayer.seekTo(0);
        }
    }

    protected void pause() {
        // The isPlaying guard makes pause and stop no-ops when a player exists but is idle or
        // already paused.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    protected void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // "CMD" carries the command. "DATA" is an int for start_raw and a String for start.
            PlayCmd.Type type = (PlayCmd.Type) intent.getSerializableExtra("CMD");
            switch (type) {
                case init:
                    initPlayer();
                    break;
                case start_raw:
                    int rawId = intent.getIntExtra("DATA", 0);
                    start(rawId);
                    break;
                case start:
                    String path = intent.getStringExtra("DATA");
                    start(path);
                    break;
                case pause:
                    pause();
                    break;
                case release:
                    playerRelease();
                    break;
                case stop:
                    stop();
                    break;
            }
        }
        // Returns the default restart mode from the base class.
        return super.onStartCommand(intent, flags, startId);
    }
}
