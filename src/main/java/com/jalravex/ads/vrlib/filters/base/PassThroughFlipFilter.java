/*
 * Built on a flipped Plane. updateMatrix rebuilds mvpMatrix from identity on every draw, so
 * settings from setSrcSize, setDegrees and setScale take effect on the next frame.
 */
package com.jalravex.ads.vrlib.filters.base;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalravex.ads.vrlib.utils.MatrixUtils;
import com.jalravex.ads.vrlib.utils.StatusHelper;

/**
 * 上屏绘制：纹理上下翻转，画在屏幕中央 surfaceWidth x surfaceHeight 的区域，
 * 可再旋转、缩放；设了源大小时保持其宽高比。
 */
public class PassThroughFlipFilter extends PassThroughFilter {
    private float degrees;
    private final float[] axis = {0f, 0f, 1f};
    private float scale = 1f;
    private int srcWidth;
    private int srcHeight;

    public PassThroughFlipFilter(Context context) {
        super(true, MatrixUtils.IDENTITY_MATRIX);
    }

    public PassThroughFlipFilter(StatusHelper statusHelper) {
        this(statusHelper.getContext());
    }

    public void setDegrees(float degrees, int x, int y, int z) {
        this.degrees = degrees;
        axis[0] = x;
        axis[1] = y;
        axis[2] = z;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setSrcSize(int width, int height) {
        srcWidth = width;
        srcHeight = height;
    }

    @Override
    protected void setViewport() {
        // Centres the output on the screen: a screen 1920 wide with a 1080-wide surface gives x =
        // 420. Without a screen size the viewport starts at 0.
        int x = screenWidth > 0 ? (screenWidth - surfaceWidth) / 2 : 0;
        int y = screenHeight > 0 ? (screenHeight - surfaceHeight) / 2 : 0;
        GLES20.glViewport(x, y, surfaceWidth, surfaceHeight);
    }

    @Override
    protected void updateMatrix() {
        Matrix.setIdentityM(mvpMatrix, 0);
        if (srcWidth > 0 && srcHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
            float src = srcWidth / (float) srcHeight;
            float dst = surfaceWidth / (float) surfaceHeight;
            // Letterboxes the source. For example, a 2.0 source in a 1.5 surface scales y by 0.75;
            // a narrower source scales x instead.
            if (src > dst) {
                Matrix.scaleM(mvpMatrix, 0, 1f, dst / src, 1f);
            } else {
                Matrix.scaleM(mvpMatrix, 0, src / dst, 1f, 1f);
            }
        }
        if (degrees != 0f) {
            Matrix.rotateM(mvpMatrix, 0, degrees, axis[0], axis[1], axis[2]);
        }
        // Because scale is applied last in the matrix, it acts on the vertices before rotation and
        // aspect correction.
        Matrix.scaleM(mvpMatrix, 0, scale, scale, 1f);
    }
}
