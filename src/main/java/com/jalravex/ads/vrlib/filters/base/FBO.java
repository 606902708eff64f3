/*
 * Wraps an offscreen GL framebuffer that writes colour into an RGBA texture and depth into a
 * 16-bit renderbuffer, so one filter can render into it and the next can sample its texture.
 * create must run on the GL thread with a current context before the ids are read, and destroy
 * deletes all three objects.
 */
package com.jalravex.ads.vrlib.filters.base;

import android.opengl.GLES20;

/**
 * 帧缓冲：颜色纹理 + 深度缓冲
 */
public class FBO {
    private int frameBufferId;
    private int frameBufferTextureId;
    private int renderBufferId;

    public static FBO newInstance() {
        return new FBO();
    }

    public FBO create(int width, int height) {
        // One scratch array serves all three gen calls; each id is copied into its field before
        // the array is reused.
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        frameBufferTextureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextureId);
        // Null data allocates width x height storage without uploading any pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering with edge clamping and no mipmaps keeps the texture usable at any size,
        // since GLES 2.0 only samples non-power-of-two textures under those settings.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGenRenderbuffers(1, ids, 0);
        renderBufferId = ids[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBufferId);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTextureId, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, renderBufferId);
        // Restores the default framebuffer and unbinds the texture so that later draws do not land
        // in this FBO by accident.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return this;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getFrameBufferTextureId() {
        return frameBufferTextureId;
    }

    public void destroy() {
        GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
        GLES20.glDeleteRenderbuffers(1, new int[]{renderBufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{frameBufferTextureId}, 0);
    }
}
