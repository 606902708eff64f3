// Stand-in for the com.yang.camera GL recorder library's BitmapFrameRect: uploads a frame (Bitmap,
// JPEG bytes or RGBA pixels) into a texture and draws it over the viewport.
package com.yang.camera.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.yang.camera.program.BitmapProgram;

import java.nio.IntBuffer;

public class BitmapFrameRect extends FBOFrameRect {

    /**
     * @param flip draw the texture upside down
     */
    public BitmapFrameRect(boolean flip) {
        super(flip);
    }

    public void setShaderProgram(BitmapProgram program) {
        this.program = program;
    }

    public void drawFrame(int textureId, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bindParams(textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        drawFrame(textureId);
    }

    /**
     * @param jpeg one JPEG frame
     */
    public void drawFrame(int textureId, byte[] jpeg) {
        Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        drawFrame(textureId, bitmap);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public void drawFrame(int textureId, int width, int height, IntBuffer rgba) {
        bindParams(textureId);
        rgba.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        drawFrame(textureId);
    }

    private static void bindParams(int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
