/*
 * Draws 2D images with OpenGL ES 2.0 in one of two ways: a full-viewport plane textured from this
 * filter's own bitmap texture, or a frame rect that draws a bitmap passed in by the caller. The
 * programs, frame rect and texture are all created in init, so init must run before either
 * onDrawFrame. destroy releases both programs and the texture.
 */
package com.jalravex.ads.vrlib.filters.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalravex.ads.vrlib.object.Plane;
import com.jalravex.ads.vrlib.textures.Bitmap2DTexture;
import com.jalravex.ads.vrlib.utils.MatrixUtils;
import com.jalravex.ads.vrlib.utils.TextureUtils;
import com.yang.camera.objects.BitmapFrameRect;
import com.yang.camera.program.BitmapProgram;

public class Image2DFilter extends AbsFilter {

    private BitmapFrameRect mBitmapFrameRect;
    private float[] mSTMatrix = new float[16];
    private Plane plane;
    private Bitmap2DTexture gl2DTexture;
    private BitmapProgram glBitmapProgram;
    private BitmapProgram mFrameRectProgram;

    public Image2DFilter(Context context) {
        plane = new Plane(true);
        gl2DTexture = new Bitmap2DTexture();
        Matrix.setIdentityM(mSTMatrix, 0);
    }

    @Override
    public void init() {
        glBitmapProgram = new BitmapProgram();
        gl2DTexture.loadTexture();
        mBitmapFrameRect = new BitmapFrameRect(false);
        mFrameRectProgram = new BitmapProgram();
        mBitmapFrameRect.setShaderProgram(mFrameRectProgram);

    }

    @Override
    public void onPreDrawElements() {
        super.onPreDrawElements();
        plane.uploadTexCoordinateBuffer(glBitmapProgram.getTextureCoordinateHandle());
        plane.uploadVerticesBuffer(glBitmapProgram.getPositionHandle());
        // An identity MVP passes the plane's vertices straight to clip space, so the plane covers
        // the whole viewport.
        GLES20.glUniformMatrix4fv(glBitmapProgram.getMVPMatrixHandle(), 1, false, MatrixUtils.IDENTITY_MATRIX, 0);
    }

    @Override
    public void destroy() {
        glBitmapProgram.onDestroy();
        mFrameRectProgram.onDestroy();
        gl2DTexture.deleteTexture();
    }

    @Override
    public void onDrawFrame(int textureId) {
        // The attributes and MVP must be uploaded before drawing. The quad samples the filter's
        // own texture on unit 0 rather than the texture id passed in.
        onPreDrawElements();
        TextureUtils.bindTexture2D(gl2DTexture.getTextureId(), GLES20.GL_TEXTURE0, glBitmapProgram.getUTextureSamplerHandle(), 0);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        plane.draw();
    }

    public void onDrawFrame(int textureId, Bitmap bitmap) {
        // Clearing to opaque black first means any area the bitmap does not cover shows black
        // instead of the previous frame.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        mBitmapFrameRect.drawFrame(textureId, bitmap);
    }

    public Bitmap2DTexture getGl2DTexture() {
        return gl2DTexture;
    }

    public float[] getSTMatrix() {
        return mSTMatrix;
    }
}
