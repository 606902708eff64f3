/*
 * Changes the music stream volume by a step and shows the new level on a vertical seek bar inside
 * a centered toast. The toast and bar are created on the first show and reused afterwards, and the
 * bar's maximum is taken from the stream maximum at that moment.
 */
package com.fh.lib;

import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.fh.lib.verticalseekbar.VerticalSeekBar;
import com.zenrafen.rxdrone.R;

public class VolumeToast {
    private Toast toast;
    private Context context;
    private AudioManager audioManager;
    private VerticalSeekBar sbVolume;

    public VolumeToast(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Maximum index of the music stream, also used as the seek bar's maximum so progress and
     * volume share one scale.
     */
    public int getMaxVol() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Shifts the music volume by change, kept between 0 and the maximum, and shows it.
     */
    public void show(int change) {
        int maxVol = getMaxVol();
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.view_volume, null);
            sbVolume = view.findViewById(R.id.view_volume_seek_progress);
            sbVolume.setMax(maxVol);
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        // Clamps to 0..maxVol. For example, with maxVol 15 and volume 14, change +3 gives 15 and
        // change -20 gives 0.
        int newVolume = Math.max(0, Math.min(volume + change, maxVol));
        // Flags 0 sets the level without the system volume panel or sound, leaving this toast as
        // the only feedback.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        sbVolume.setProgress(newVolume);
        toast.show();
    }
}
