/*
 * init, on the GL thread, creates the program and texture, uploads the subclass's bitmap and
 * records its aspect ratio. draw then places a plane by the hotspot's height and angles and
 * multiplies it by the caller's view-projection matrix.
 */
package com.jalravex.ads.vrlib.filters.vr;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.jalravex.ads.vrlib.math.PositionOrientation;
import com.jalravex.ads.vrlib.object.Plane;
import com.jalravex.ads.vrlib.textures.Bitmap2DTexture;
import com.jalravex.ads.vrlib.utils.TextureUtils;
import com.yang.camera.program.BitmapProgram;

/**
 * 全景场景里的贴图热点：一张按 PositionOrientation 摆放的矩形贴图
 */
public abstract class AbsHotspot {
    /**
     * 热点的高度（场景单位），宽度按贴图宽高比
     */
    private static final float SIZE = 4f;

    protected final Context context;
    protected PositionOrientation positionOrientation = PositionOrientation.newInstance();
    private final Plane plane = new Plane(true);
    private final Bitmap2DTexture texture = new Bitmap2DTexture();
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private BitmapProgram program;
    private float aspect;

    protected AbsHotspot(Context context) {
        this.context = context;
    }

    /**
     * 贴图；null 时不绘制
     */
    protected abstract Bitmap loadBitmap();

    public void init() {
        program = new BitmapProgram();
        texture.loadTexture();
        Bitmap bitmap = loadBitmap();
        if (bitmap != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // aspect stays 0 when loadBitmap returns null, and draw treats that as its signal to
            // skip.
            aspect = bitmap.getWidth() / (float) bitmap.getHeight();
        }
    }

    public void draw(float[] viewProjectionMatrix) {
        if (aspect == 0f) {
            return;
        }
        Matrix.setIdentityM(modelMatrix, 0);
        // Lifts along y, tilts about x, turns about y, then sizes the plane, so vertices are
        // scaled first. A 2:1 bitmap scales x by 4 and y by 2, giving the height of 4 that SIZE
        // sets.
        Matrix.translateM(modelMatrix, 0, 0f, positionOrientation.getY(), 0f);
        Matrix.rotateM(modelMatrix, 0, positionOrientation.getAngleX(), 1f, 0f, 0f);
        Matrix.rotateM(modelMatrix, 0, positionOrientation.getAngleY(), 0f, 1f, 0f);
        Matrix.scaleM(modelMatrix, 0, SIZE * aspect / 2f, SIZE / 2f, 1f);
        Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
        program.useProgram();
        TextureUtils.bindTexture2D(texture.getTextureId(), GLES20.GL_TEXTURE0, program.getUTextureSamplerHandle(), 0);
        GLES20.glUniformMatrix4fv(program.getMVPMatrixHandle(), 1, false, mvpMatrix, 0);
        plane.uploadVerticesBuffer(program.getPositionHandle());
        plane.uploadTexCoordinateBuffer(program.getTextureCoordinateHandle());
        plane.draw();
    }

    public void destroy() {
        // Skips releasing the program when init never ran or destroy already ran.
        if (program != null) {
            program.onDestroy();
            program = null;
        }
        texture.deleteTexture();
    }
}
