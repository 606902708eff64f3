// Stand-in for the com.yang.camera GL recorder library's FBOFrameRect: draws a 2D texture (such as
// an FBO's color texture) over the whole viewport.
package com.yang.camera.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yang.camera.program.BitmapProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FBOFrameRect {

    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS_FLIP = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final float[] mvpMatrix = new float[16];
    protected BitmapProgram program;

    public FBOFrameRect() {
        this(false);
    }

    protected FBOFrameRect(boolean flip) {
        vertexBuffer = toBuffer(VERTICES);
        texCoordBuffer = toBuffer(flip ? TEX_COORDS_FLIP : TEX_COORDS);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    static FloatBuffer toBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    public void drawFrame(int textureId) {
        if (program == null) {
            program = new BitmapProgram();
        }
        program.useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(program.getUTextureSamplerHandle(), 0);
        GLES20.glUniformMatrix4fv(program.getMVPMatrixHandle(), 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(program.getPositionHandle());
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.getTextureCoordinateHandle());
        GLES20.glVertexAttribPointer(program.getTextureCoordinateHandle(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.getPositionHandle());
        GLES20.glDisableVertexAttribArray(program.getTextureCoordinateHandle());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
