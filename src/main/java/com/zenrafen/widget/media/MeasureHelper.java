package com.zenrafen.widget.media;

import android.view.View;

/**
 * Works out a render view's measured size from the video size and the aspect-ratio mode.
 */
public class MeasureHelper {
    /** Fit the video inside the view, keeping its ratio. */
    public static final int AR_ASPECT_FIT_PARENT = 0;
    /** Fill the view, keeping the ratio; the video may be cut. */
    public static final int AR_ASPECT_FILL_PARENT = 1;
    /** The video's own size, at most the view's. */
    public static final int AR_ASPECT_WRAP_CONTENT = 2;
    /** The whole view, stretching the video. */
    public static final int AR_MATCH_PARENT = 3;

    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mVideoRotationDegree;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    private int mCurrentAspectRatio = AR_ASPECT_FIT_PARENT;

    public MeasureHelper(View view) {
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        mVideoSarNum = videoSarNum;
        mVideoSarDen = videoSarDen;
    }

    public void setVideoRotation(int videoRotationDegree) {
        mVideoRotationDegree = videoRotationDegree;
    }

    public void setAspectRatio(int aspectRatio) {
        mCurrentAspectRatio = aspectRatio;
    }

    public int getAspectRatio() {
        return mCurrentAspectRatio;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specW = View.MeasureSpec.getSize(widthMeasureSpec);
        int specH = View.MeasureSpec.getSize(heightMeasureSpec);
        int videoW = mVideoWidth;
        int videoH = mVideoHeight;
        if (mVideoRotationDegree == 90 || mVideoRotationDegree == 270) {
            videoW = mVideoHeight;
            videoH = mVideoWidth;
        }
        if (mVideoSarNum > 0 && mVideoSarDen > 0) {
            videoW = videoW * mVideoSarNum / mVideoSarDen;
        }
        int width, height;
        if (mCurrentAspectRatio == AR_MATCH_PARENT || videoW <= 0 || videoH <= 0) {
            width = specW;
            height = specH;
        } else if (mCurrentAspectRatio == AR_ASPECT_WRAP_CONTENT) {
            width = Math.min(videoW, specW);
            height = Math.min(videoH, specH);
        } else {
            float videoRatio = videoW / (float) videoH;
            float viewRatio = specW / (float) specH;
            boolean wider = videoRatio > viewRatio;
            // Fit keeps the whole video inside; fill covers the whole view.
            if (wider == (mCurrentAspectRatio == AR_ASPECT_FIT_PARENT)) {
                width = specW;
                height = (int) (specW / videoRatio);
            } else {
                height = specH;
                width = (int) (specH * videoRatio);
            }
        }
        mMeasuredWidth = width;
        mMeasuredHeight = height;
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }
}
