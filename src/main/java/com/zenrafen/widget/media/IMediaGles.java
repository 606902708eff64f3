package com.zenrafen.widget.media;

/**
 * A GL renderer that draws the video into a view's surface: BitmapSurfaceTexture (decoded frames),
 * VideoTextureRenderer (a player's video texture), ShareGLSurfaceTexture (recording copy).
 */
public interface IMediaGles {
    int getWidth();

    int getHeight();

    void setDstSize(int width, int height);

    void setFilterNumb(int number);

    /** 0 plane, 1 sphere, 2 cylinder. */
    void setMode(int mode);

    void setRecordState(boolean recordState);

    void setRecordingCallback(RecordingCallback callback, boolean override);

    void setRenderSizeType(int type);

    void setRoSc(float angle, float scaleX, float scaleY, float scaleZ);

    void setRotationMode(int mode);

    void setScreenMode(int mode);

    void setScreenRenderType(int type);

    /** The size of the surface drawn into. */
    void setSize(int width, int height);

    void setSizeChanged();

    /** The size of the source video. */
    void setVideoSize(int width, int height);

    void takePhoto();
}
