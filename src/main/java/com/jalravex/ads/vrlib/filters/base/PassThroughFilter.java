/*
 * Draws its input texture onto a Plane through a colour matrix, with the output clamped to 0 to 1.
 * onDrawFrame clears the bound framebuffer, sets the viewport, lets subclasses rebuild mvpMatrix
 * in updateMatrix, then binds the program, texture and colour matrix before drawMesh uploads the
 * plane and draws it. init must run on the GL thread before any draw, and destroy releases the
 * program.
 */
package com.jalravex.ads.vrlib.filters.base;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalravex.ads.vrlib.object.Plane;
import com.jalravex.ads.vrlib.utils.MatrixUtils;
import com.jalravex.ads.vrlib.utils.TextureUtils;
import com.yang.camera.program.BitmapProgram;

/**
 * 把输入纹理原样（或经颜色矩阵）画到输出；子类改变网格与变换矩阵。
 */
public class PassThroughFilter extends AbsFilter {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord.xy;\n" +
            "}\n";

    /**
     * The colour matrix multiplies the sampled RGBA vector, and clamp keeps results such as
     * BRIGHT's in range: a channel of 0.9 times 1.2 gives 1.08, which is cut to 1.0.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform mat4 uColorMatrix;\n" +
            "void main() {\n" +
            "    gl_FragColor = clamp(uColorMatrix * texture2D(uTexture, vTextureCoord), 0.0, 1.0);\n" +
            "}\n";

    protected final Plane plane;
    protected final float[] mvpMatrix = new float[16];
    private final float[] colorMatrix;
    protected int program;
    protected int mvpMatrixHandle;
    protected int positionHandle;
    protected int textureCoordinateHandle;
    private int textureSamplerHandle;
    private int colorMatrixHandle;

    /**
     * 手势变换：缩放、平移、旋转角（度）
     */
    protected float touchScale = 1f;
    protected float touchTransX;
    protected float touchTransY;
    protected float touchAngle;

    public PassThroughFilter(Context context) {
        this(context, MatrixUtils.IDENTITY_MATRIX);
    }

    /**
     * @param colorMatrix 作用于 RGBA 的 4x4 颜色矩阵（列主序）
     */
    public PassThroughFilter(Context context, float[] colorMatrix) {
        this(false, colorMatrix);
    }

    /**
     * flip is passed to Plane; PassThroughFlipFilter passes true here.
     */
    protected PassThroughFilter(boolean flip, float[] colorMatrix) {
        plane = new Plane(flip);
        this.colorMatrix = colorMatrix;
        // Stays identity until a subclass's updateMatrix changes it, so this base filter draws the
        // plane untransformed.
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    @Override
    public void init() {
        program = BitmapProgram.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordinateHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        textureSamplerHandle = GLES20.glGetUniformLocation(program, "uTexture");
        colorMatrixHandle = GLES20.glGetUniformLocation(program, "uColorMatrix");
    }

    /**
     * Only stores the gesture state; it affects the picture only in subclasses whose matrix code
     * reads these fields.
     */
    public void setTouchTransform(float scale, float transX, float transY, float angle) {
        touchScale = scale;
        touchTransX = transX;
        touchTransY = transY;
        touchAngle = angle;
    }

    /**
     * 每帧绘制前更新 mvpMatrix
     */
    protected void updateMatrix() {
    }

    protected void setViewport() {
        // Covers the whole output size set by onFilterChanged, starting at the framebuffer origin.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    @Override
    public void onDrawFrame(int textureId) {
        onPreDrawElements();
        setViewport();
        updateMatrix();
        drawTexture(textureId);
    }

    protected void drawTexture(int textureId) {
        GLES20.glUseProgram(program);
        TextureUtils.bindTexture2D(textureId, GLES20.GL_TEXTURE0, textureSamplerHandle, 0);
        // With transpose false the matrix is read column-major, which is how FilterType stores it.
        GLES20.glUniformMatrix4fv(colorMatrixHandle, 1, false, colorMatrix, 0);
        drawMesh();
    }

    protected void drawMesh() {
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        plane.uploadVerticesBuffer(positionHandle);
        plane.uploadTexCoordinateBuffer(textureCoordinateHandle);
        plane.draw();
    }

    @Override
    public void destroy() {
        GLES20.glDeleteProgram(program);
        // Reset to 0 after deletion; init must run again before this filter can draw.
        program = 0;
    }
}
