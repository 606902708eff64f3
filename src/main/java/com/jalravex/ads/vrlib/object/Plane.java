/*
 * Holds a full-screen quad as native-order direct FloatBuffers and binds them to shader
 * attributes. Callers upload the vertex and texture-coordinate buffers, then call draw. The static
 * toBuffer helper is also used by other classes to turn any float array into a buffer GL can read.
 */
package com.jalravex.ads.vrlib.object;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 铺满 [-1,1] 的矩形网格
 */
public class Plane {
    /**
     * Four corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = {
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f
    };
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * The same corners with v inverted, which flips the image vertically.
     */
    private static final float[] TEX_COORDS_FLIP = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final FloatBuffer verticesBuffer;
    private final FloatBuffer texCoordinateBuffer;

    /**
     * @param flip 纹理上下翻转
     */
    public Plane(boolean flip) {
        verticesBuffer = toBuffer(VERTICES);
        texCoordinateBuffer = toBuffer(flip ? TEX_COORDS_FLIP : TEX_COORDS);
    }

    public static FloatBuffer toBuffer(float[] data) {
        // Four bytes per float; glVertexAttribPointer needs direct, native-order storage to read a
        // Java buffer.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The buffer is rewound after put so that readers start at the first float.
        buffer.put(data).position(0);
        return buffer;
    }

    public void uploadVerticesBuffer(int positionHandle) {
        verticesBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, verticesBuffer);
    }

    public void uploadTexCoordinateBuffer(int textureCoordinateHandle) {
        texCoordinateBuffer.position(0);
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordinateBuffer);
    }

    public void draw() {
        // Four vertices drawn as a strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
