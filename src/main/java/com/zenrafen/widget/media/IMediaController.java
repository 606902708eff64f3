package com.zenrafen.widget.media;

import android.view.View;
import android.widget.MediaController;

/**
 * Playback controls that a video view can show over itself.
 */
public interface IMediaController {
    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show(int timeout);

    void show();

    void showOnce(View view);
}
