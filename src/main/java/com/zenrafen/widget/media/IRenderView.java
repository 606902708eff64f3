/*
 * Declares how a player and a video view work together. The view takes the video size, sample
 * aspect ratio, rotation and aspect mode so it can size itself. It reports its surface's creation,
 * changes and destruction to every IRenderCallback added to it. Each callback gets an
 * ISurfaceHolder that can attach that surface to an IMediaPlayer.
 */
package com.zenrafen.widget.media;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view that a media player renders into, and that tells its callbacks when its surface comes
 * and goes.
 */
public interface IRenderView {
    View getView();

    /**
     * Lets the player ask whether the view needs a resize to finish before drawing at the new
     * size.
     */
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    /** MeasureHelper's AR_* values. */
    void setAspectRatio(int aspectRatio);

    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);

    /**
     * Stands for the surface of one IRenderView; it exposes that surface as a SurfaceHolder, a
     * SurfaceTexture or a new Surface.
     */
    interface ISurfaceHolder {
        void bindToMediaPlayer(IMediaPlayer mp);

        IRenderView getRenderView();

        SurfaceHolder getSurfaceHolder();

        Surface openSurface();

        SurfaceTexture getSurfaceTexture();
    }

    /**
     * Receives the surface's lifecycle; the width and height are the surface size in pixels.
     */
    interface IRenderCallback {
        void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(ISurfaceHolder holder);
    }
}
