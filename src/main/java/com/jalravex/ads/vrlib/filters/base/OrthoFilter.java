/*
 * Plane-mode filter whose updateMatrix, run each frame, builds an orthographic projection that
 * stretches, fits or crops the video into the output, then applies rotation, touch pan, zoom and
 * optional mirroring. updateProjection must supply the video size and onFilterChanged the output
 * size before aspect correction takes effect; until both are set the picture stretches.
 */
package com.jalravex.ads.vrlib.filters.base;

import android.opengl.Matrix;

import com.jalravex.ads.vrlib.utils.MatrixUtils;
import com.jalravex.ads.vrlib.utils.StatusHelper;

/**
 * 平面模式：正交投影把视频按适配方式放进输出区域，再加旋转与手势缩放/平移。
 */
public class OrthoFilter extends PassThroughFilter {
    public static final int ADJUSTING_MODE_STRETCH = 0;
    public static final int ADJUSTING_MODE_FIT_TO_SCREEN = 1;
    public static final int ADJUSTING_MODE_CROP = 2;

    private int adjustingMode;
    private final boolean flipX;
    private final boolean flipY;
    private int rotation;
    private int videoWidth;
    private int videoHeight;
    private final float[] projectionMatrix = new float[16];
    private final float[] modelMatrix = new float[16];

    public OrthoFilter(StatusHelper statusHelper, int adjustingMode) {
        this(statusHelper, adjustingMode, false, false);
    }

    public OrthoFilter(StatusHelper statusHelper, int adjustingMode, boolean flipX, boolean flipY) {
        super(statusHelper.getContext(), MatrixUtils.IDENTITY_MATRIX);
        this.adjustingMode = adjustingMode;
        this.flipX = flipX;
        this.flipY = flipY;
    }

    public void setAdjustingMode(int adjustingMode) {
        this.adjustingMode = adjustingMode;
    }

    /**
     * @param rotation 画面旋转角（度）
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void updateProjection(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    protected void updateMatrix() {
        float sx = 1f;
        float sy = 1f;
        if (adjustingMode != ADJUSTING_MODE_STRETCH && videoWidth > 0 && videoHeight > 0
                && surfaceWidth > 0 && surfaceHeight > 0) {
            // Rotations of 90 or 270 degrees give an odd quotient and swap the video's width and
            // height for the aspect comparison.
            boolean sideways = (rotation / 90) % 2 != 0;
            float video = sideways ? videoHeight / (float) videoWidth : videoWidth / (float) videoHeight;
            float surface = surfaceWidth / (float) surfaceHeight;
            boolean wider = video > surface;
            // A larger projection range shrinks the picture on that axis. For example, fitting a
            // 16:9 video (1.78) into a 4:3 surface (1.33), the video is wider, so sy = 1.33 and
            // the picture fills the width with bars above and below. Crop takes the other branch,
            // sx = 0.75, which cuts off the sides.
            if (adjustingMode == ADJUSTING_MODE_FIT_TO_SCREEN ? wider : !wider) {
                sy = video / surface;
            } else {
                sx = surface / video;
            }
        }
        Matrix.orthoM(projectionMatrix, 0, -sx, sx, -sy, sy, -1f, 1f);
        Matrix.setIdentityM(modelMatrix, 0);
        // The matrix is built as translate, then rotate, then scale, so vertices are scaled and
        // mirrored first, then rotated, then panned.
        Matrix.translateM(modelMatrix, 0, touchTransX, touchTransY, 0f);
        Matrix.rotateM(modelMatrix, 0, rotation + touchAngle, 0f, 0f, 1f);
        Matrix.scaleM(modelMatrix, 0, touchScale * (flipX ? -1f : 1f), touchScale * (flipY ? -1f : 1f), 1f);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
    }
}
