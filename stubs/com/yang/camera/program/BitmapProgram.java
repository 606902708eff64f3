// Stand-in for the com.yang.camera GL recorder library's BitmapProgram: a GLES20 program that
// draws a 2D texture through an MVP matrix.
package com.yang.camera.program;

import android.opengl.GLES20;

public class BitmapProgram {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord.xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
            "}\n";

    private final int programId;
    private final int mvpMatrixHandle;
    private final int positionHandle;
    private final int textureCoordinateHandle;
    private final int uTextureSamplerHandle;

    /**
     * Needs a current GL context.
     */
    public BitmapProgram() {
        programId = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
        positionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
        textureCoordinateHandle = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        uTextureSamplerHandle = GLES20.glGetUniformLocation(programId, "uTexture");
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void useProgram() {
        GLES20.glUseProgram(programId);
    }

    public int getMVPMatrixHandle() {
        return mvpMatrixHandle;
    }

    public int getPositionHandle() {
        return positionHandle;
    }

    public int getTextureCoordinateHandle() {
        return textureCoordinateHandle;
    }

    public int getUTextureSamplerHandle() {
        return uTextureSamplerHandle;
    }

    public void onDestroy() {
        GLES20.glDeleteProgram(programId);
    }
}
