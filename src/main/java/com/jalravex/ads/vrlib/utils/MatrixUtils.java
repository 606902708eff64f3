/*
 * Holds the 4x4 identity matrix in the column-major float layout used by android.opengl.Matrix.
 */
package com.jalravex.ads.vrlib.utils;

public class MatrixUtils {
    public static final float[] IDENTITY_MATRIX = {
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
    };
}
