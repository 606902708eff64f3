/*
 * Runs all of its GL work on one thread, which the constructor starts. run() prepares a Looper,
 * makes an EGL context current on a window surface over the view's texture, and builds the shaders
 * and the OES texture. It then publishes the player's SurfaceTexture and loops. Frame callbacks
 * are delivered on that Looper, so each draw runs where the context is current. onPause quits the
 * Looper, and run() then releases the GL objects on the same thread. The setters run on other
 * threads and only store values that the next drawFrame reads.
 */
package com.zenrafen.widget.media;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.fh.util.Dbug;
import com.jalravex.ads.vrlib.filters.base.FBO;
import com.jalravex.ads.vrlib.filters.base.OrthoFilter;
import com.jalravex.ads.vrlib.filters.vr.Cylinder2DPlugin;
import com.jalravex.ads.vrlib.filters.vr.Sphere2DPlugin;
import com.jalravex.ads.vrlib.utils.StatusHelper;
import com.yang.camera.TouchRenderHelper;
import com.yang.camera.gles.EglCore;
import com.yang.camera.gles.WindowSurface;
import com.zenrafen.rxdrone.MainApplication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Renders a player's video onto a view's SurfaceTexture on its own EGL thread. The player draws
 * into getVideoTexture() (an external OES texture); each new frame is copied into a 2D frame
 * buffer texture (handed to RecordingCallback.onTextureID for the recorder) and drawn to the
 * view, turned by the rotation mode and scaled by the touch helper. takePhoto() and recording
 * read the drawn pixels back to RecordingCallback.onBuffer.
 */
public class VideoTextureRenderer implements IMediaGles, Runnable, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Used both as the render thread's name and as the log tag.
     */
    private static final String TAG = "VideoTextureRenderer";

    /**
     * Shared by both programs. uMVPMatrix places the quad, holding the rotation and scale in the
     * second pass. uSTMatrix transforms the texture coordinates: it is the SurfaceTexture's matrix
     * for the OES pass and the identity for the 2D pass.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * An external OES texture can only be sampled through samplerExternalOES, and that needs the
     * extension directive on the first line.
     */
    private static final String FRAGMENT_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    private static final String FRAGMENT_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    /**
     * Four interleaved vertices of 4 floats each, giving a 16-byte stride. As a triangle strip
     * they cover the whole clip space, with texture coordinate (0,0) at the bottom left.
     */
    private static final float[] QUAD = {
            // x, y, u, v
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final EGLContext mSharedContext;
    private final SurfaceTexture mViewTexture;
    /**
     * volatile fields: mVideoTexture, mRunning and mHandler are written on the render thread and
     * read from others; mPaused is written by onPause from the caller's thread.
     */
    private volatile SurfaceTexture mVideoTexture;
    private volatile boolean mRunning;
    private volatile Handler mHandler;
    private volatile boolean mPaused;
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;

    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * The default source size until setVideoSize receives a positive size; ensureFbo sizes the
     * frame buffer from these two fields.
     */
    private int srcVideoWidth = 1280;
    private int srcVideoHeight = 720;
    private int mRotation;
    private int mScreenMode;

    private RecordingCallback recordingCallback;
    private boolean mRecording;
    /**
     * A one-shot photo request: set by takePhoto and cleared in readPixels.
     */
    private boolean shouldTake;
    private final TouchRenderHelper touchHelper;

    private FloatBuffer mQuad;
    private int mOesProgram;
    private int m2dProgram;
    private int mOesTextureId;
    private FBO mFbo;
    private int mFboWidth;
    private int mFboHeight;
    private final float[] mSTMatrix = new float[16];
    /**
     * Used as the MVP in the first pass and as the texture matrix in the second.
     */
    private final float[] mIdentity = new float[16];
    private final float[] mMVPMatrix = new float[16];

    /**
     * @param sharedContext EGL context to share textures with, or null
     * @param surface the view's texture drawn into
     */
    public VideoTextureRenderer(EGLContext sharedContext, SurfaceTexture surface, int width, int height) {
        mSharedContext = sharedContext;
        mViewTexture = surface;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        StatusHelper statusHelper = new StatusHelper(MainApplication.getApplication().getApplicationContext());
        touchHelper = new TouchRenderHelper(statusHelper, new OrthoFilter(statusHelper, 1),
                new Sphere2DPlugin(statusHelper), new Cylinder2DPlugin(statusHelper));
        // Must be set before the thread starts, because drawFrame reads it on that thread.
        Matrix.setIdentityM(mIdentity, 0);
        // Because the thread starts here, getVideoTexture() returns null until run() has published
        // the texture, and getEglContext() returns null until EglCore exists.
        new Thread(this, TAG).start();
    }

    @Override
    public void run() {
        // Looper.prepare must come before new Handler(), which binds to this thread's Looper;
        // onPause later posts its quit through this handler.
        Looper.prepare();
        mHandler = new Handler();
        mEglCore = new EglCore(mSharedContext, 1);
        mWindowSurface = new WindowSurface(mEglCore, new Surface(mViewTexture), true);
        // The context has to be current before initGl, since every GLES20 call acts on the current
        // context.
        mWindowSurface.makeCurrent();
        initGl();
        // The player's SurfaceTexture is built on the OES texture id, so it can only be made after
        // initGl has generated that id.
        SurfaceTexture videoTexture = new SurfaceTexture(mOesTextureId);
        // Passing mHandler delivers onFrameAvailable on this thread, the only one where the EGL
        // context is current.
        videoTexture.setOnFrameAvailableListener(this, mHandler);
        mRunning = true;
        // Published last: GLTextureRenderView waits for it before handing the player a Surface.
        mVideoTexture = videoTexture;
        // If onPause ran before mHandler was set, its quit was never posted. Quitting here makes
        // loop() return at once, so the thread still tears down.
        if (mPaused) {
            Looper.myLooper().quit();
        }
        Looper.loop();
        // The teardown runs on the thread that owns the context. It goes in reverse order of
        // creation: the video texture, the OES texture, the frame buffer, the window surface, then
        // EglCore.
        mRunning = false;
        videoTexture.release();
        GLES20.glDeleteTextures(1, new int[]{mOesTextureId}, 0);
        if (mFbo != null) {
            mFbo.destroy();
        }
        mWindowSurface.release();
        mEglCore.release();
        if (recordingCallback != null) {
            // Tells a recorder that rendering has ended, with the message "stop".
            recordingCallback.onError("stop");
        }
    }

    public SurfaceTexture getVideoTexture() {
        return mVideoTexture;
    }

    public boolean getRunning() {
        return mRunning;
    }

    /**
     * Stops the render thread; the renderer cannot be restarted.
     */
    public void onPause() {
        mPaused = true;
        // Clearing mRunning first makes onFrameAvailable drop any frames still queued ahead of the
        // quit message.
        mRunning = false;
        final Handler handler = mHandler;
        if (handler != null) {
            // The quit is posted, not called here, so that Looper.myLooper() inside the Runnable
            // is the render thread's Looper and not the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
    }

    public EGLContext getEglContext() {
        return mEglCore != null ? mEglCore.getEglContext() : null;
    }

    public TouchRenderHelper getTouchRenderHelper() {
        return touchHelper;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames that arrive after onPause are ignored, so nothing draws into a context that is
        // being released.
        if (!mRunning) {
            return;
        }
        mWindowSurface.makeCurrent();
        // updateTexImage latches the newest frame into the OES texture. The transform matrix must
        // be read after it, because the matrix belongs to the latched frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(mSTMatrix);
        drawFrame(surfaceTexture.getTimestamp());
    }

    private void initGl() {
        // 16 floats × 4 bytes make a 64-byte direct buffer in native order, which
        // glVertexAttribPointer requires for client-side arrays.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
        mOesProgram = createProgram(VERTEX_SHADER, FRAGMENT_OES);
        m2dProgram = createProgram(VERTEX_SHADER, FRAGMENT_2D);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        mOesTextureId = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External OES textures accept only GL_CLAMP_TO_EDGE wrapping, and sampling uses linear
        // filtering.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * (Re)creates the frame buffer at the source video size.
     */
    private void ensureFbo() {
        // Example: with a 1280×720 frame buffer, setVideoSize(1920, 1080) makes the next frame
        // destroy it and create a 1920×1080 one. An unchanged size returns here on every frame.
        if (mFbo != null && mFboWidth == srcVideoWidth && mFboHeight == srcVideoHeight) {
            return;
        }
        if (mFbo != null) {
            mFbo.destroy();
        }
        mFboWidth = srcVideoWidth;
        mFboHeight = srcVideoHeight;
        mFbo = FBO.newInstance().create(mFboWidth, mFboHeight);
    }

    private void drawFrame(long timestamp) {
        ensureFbo();
        // Pass 1: the video frame into the frame buffer texture, upright.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo.getFrameBufferId());
        // The viewport must match the frame buffer size; otherwise the frame would fill only part
        // of the texture.
        GLES20.glViewport(0, 0, mFboWidth, mFboHeight);
        drawQuad(mOesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTextureId, mIdentity, mSTMatrix);
        // Binding 0 sends the following draws to the window surface again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Pass 2: the frame buffer onto the view, rotated and scaled; screen mode 1 (VR) draws it
        // twice side by side.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float scale = (float) touchHelper.getScale();
        Matrix.setIdentityM(mMVPMatrix, 0);
        // The rotation mode is used directly as degrees. The angle is negated, so a mode of 90
        // turns the picture 90° clockwise around the view's centre.
        Matrix.rotateM(mMVPMatrix, 0, -mRotation, 0f, 0f, 1f);
        // The scale comes from the touch helper: at scale 2 the quad spans twice the viewport, so
        // only the middle half of the frame shows in each direction.
        Matrix.scaleM(mMVPMatrix, 0, scale, scale, 1f);
        if (mScreenMode == 1) {
            // Example: a width of 1920 gives half 960. The left copy is drawn at x 0..959 here,
            // and the shared draw below puts the right copy at 960..1919.
            int half = mSurfaceWidth / 2;
            GLES20.glViewport(0, 0, half, mSurfaceHeight);
            drawQuad(m2dProgram, GLES20.GL_TEXTURE_2D, mFbo.getFrameBufferTextureId(), mMVPMatrix, mIdentity);
            GLES20.glViewport(half, 0, half, mSurfaceHeight);
        } else {
            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        }
        drawQuad(m2dProgram, GLES20.GL_TEXTURE_2D, mFbo.getFrameBufferTextureId(), mMVPMatrix, mIdentity);

        if (recordingCallback != null) {
            // onTextureID receives the frame buffer texture on every frame, whether or not
            // recording is on. That texture holds the upright source frame, without the rotation,
            // scale or side-by-side layout.
            recordingCallback.onTextureID(mFbo.getFrameBufferTextureId());
        }
        // Pixels are read before swapBuffers, while the back buffer still holds this frame.
        if (shouldTake || mRecording) {
            // readPixels reads from the window surface, so photos and recorded buffers show the
            // view as drawn, rotated and scaled.
            readPixels();
        }
        // The presentation time is the SurfaceTexture's timestamp in nanoseconds for this frame.
        mWindowSurface.setPresentationTime(timestamp);
        mWindowSurface.swapBuffers();
    }

    private void drawQuad(int program, int target, int textureId, float[] mvp, float[] st) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        int aTexCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mQuad.position(0);
        // Each pointer call captures the buffer's current position: 0 for x,y and 2 for u,v, both
        // with the 16-byte stride.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(aPosition);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, st, 0);
        // Four strip vertices draw two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
    }

    private void readPixels() {
        // Holds one int per RGBA pixel at the surface size: 1280×720 is 921,600 ints, and it is
        // allocated on every frame read. The rows start at the bottom, following GL's origin.
        IntBuffer buffer = IntBuffer.allocate(mSurfaceWidth * mSurfaceHeight);
        GLES20.glReadPixels(0, 0, mSurfaceWidth, mSurfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        if (recordingCallback != null) {
            // shouldTake is cleared only when a callback is set, so a photo requested before then
            // stays pending and the read repeats on each frame.
            shouldTake = false;
            recordingCallback.onBuffer(buffer);
        }
    }

    private static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        // The program is returned as linked; only the shader compile status is checked.
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is only logged, and the shader is still attached and linked.
        if (compiled[0] == 0) {
            Dbug.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    @Override
    public int getWidth() {
        // These report the surface size set through the constructor or setSize, not the video
        // size.
        return mSurfaceWidth;
    }

    @Override
    public int getHeight() {
        return mSurfaceHeight;
    }

    // The video path draws the plane view without the vrlib filter chain: the recording size,
    // filter, pano mode, size types and setRoSc do not change what it draws.
    @Override
    public void setDstSize(int width, int height) {
    }

    @Override
    public void setFilterNumb(int number) {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void setRecordState(boolean recordState) {
        // While this is true, every drawn frame is read back to onBuffer.
        mRecording = recordState;
    }

    @Override
    public void setRecordingCallback(RecordingCallback callback, boolean override) {
        // Without override, an already set callback is kept.
        if (override || recordingCallback == null) {
            recordingCallback = callback;
        }
    }

    @Override
    public void setRenderSizeType(int type) {
    }

    @Override
    public void setRoSc(float angle, float scaleX, float scaleY, float scaleZ) {
    }

    @Override
    public void setRotationMode(int mode) {
        // drawFrame uses this value as an angle in degrees.
        mRotation = mode;
    }

    @Override
    public void setScreenMode(int mode) {
        // A value of 1 draws the frame twice side by side; any other value draws it once over the
        // whole surface.
        mScreenMode = mode;
    }

    @Override
    public void setScreenRenderType(int type) {
    }

    @Override
    public void setSize(int width, int height) {
        // Read at the next drawFrame by the viewport and by readPixels, so the buffer size follows
        // the new surface size.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public void setSizeChanged() {
    }

    @Override
    public void setVideoSize(int width, int height) {
        // A zero size from a view not yet measured keeps the previous source size.
        if (width > 0 && height > 0) {
            srcVideoWidth = width;
            srcVideoHeight = height;
        }
    }

    @Override
    public void takePhoto() {
        // Served at the next frame that drawFrame draws.
        shouldTake = true;
    }
}
