/*
 * Owns one GL texture name. loadTexture generates it with linear filtering and edge clamping and
 * leaves nothing bound, and deleteTexture releases it and resets the id to 0.
 */
package com.jalravex.ads.vrlib.textures;

import android.opengl.GLES20;

/**
 * 一个 GL_TEXTURE_2D 纹理名（需在 GL 线程调用）
 */
public class Bitmap2DTexture {
    private int textureId;

    public void loadTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Linear minification without mipmaps means no mipmap levels need uploading, and together
        // with clamp-to-edge this allows non-power-of-two sizes in GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinding means later 2D texture calls cannot change this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    public void deleteTexture() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        textureId = 0;
    }
}
