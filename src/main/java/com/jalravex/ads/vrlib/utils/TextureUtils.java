/*
 * Binds a 2D texture to a texture unit and points a sampler uniform at that unit.
 */
package com.jalravex.ads.vrlib.utils;

import android.opengl.GLES20;

public class TextureUtils {

    /**
     * 把纹理绑定到纹理单元 textureUnit，并让采样器 samplerHandle 使用该单元(index)
     */
    public static void bindTexture2D(int textureId, int textureUnit, int samplerHandle, int index) {
        // textureUnit is a GL_TEXTUREn constant while index is the plain n, and the two must
        // match, e.g. GL_TEXTURE1 with 1.
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(samplerHandle, index);
    }
}
