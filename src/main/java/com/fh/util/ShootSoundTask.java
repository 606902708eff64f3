/*
 * Plays the system camera-click sound off the UI thread when the notification stream volume is not
 * zero, releasing the player once playback finishes.
 */
package com.fh.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class ShootSoundTask extends AsyncTask<Integer, Integer, Boolean> {
    private Context mContext;
    private MediaPlayer shootMP;

    public ShootSoundTask(Context context) {
        mContext = context;
    }
    public ShootSoundTask(Activity activity) {
        mContext = activity;
    }

    @Override
    protected Boolean doInBackground(Integer... integers) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (shootMP == null) {
                // MediaPlayer.create returns null when the sound cannot be loaded, which the next
                // check handles by skipping playback.
                shootMP = MediaPlayer.create(mContext, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            if (shootMP != null) {
                shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Releases the native player once the click has played, freeing it without
                        // any call from the caller.
                        mp.release();
                    }
                });
                shootMP.start();
            }
        }

        Dbug.i("52gggg","doInBackground: ");
        // The result is always null; onPostExecute only calls the superclass.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
