/*
 * Renders a GL texture onto an output surface, either an encoder input Surface or a
 * SurfaceTexture, on its own thread with a Looper. startEgl starts the thread and waits under
 * mSyncLock until its EglHandler exists, then queues a start message that builds the EGL context
 * and the filter. setTextureId and frameAvailable queue further messages that the thread handles
 * in order, and stopEgl queues teardown and a quit. adjustResolve derives the rendered size from
 * the surface size, the source size and renderSizeType, and each drawn frame gets a presentation
 * time from a frame counter and can be read back to the recording callback.
 */
package com.zenrafen.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.fh.util.Dbug;
import com.jalravex.ads.vrlib.constant.PanoMode;
import com.jalravex.ads.vrlib.constant.PanoStatus;
import com.jalravex.ads.vrlib.filters.base.PassThroughFlipFilter;
import com.jalravex.ads.vrlib.utils.StatusHelper;
import com.yang.camera.gles.EglCore;
import com.yang.camera.gles.WindowSurface;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

public class ShareGLSurfaceTexture implements Runnable, IMediaGles {
    private static final String TAG = "ShareGLSurfaceTexture";

    /**
     * Guards mRunning, mReady and the mHandler handshake between the caller and the render thread;
     * run notifies on it once the handler exists.
     */
    private final Object mSyncLock = new Object();
    /**
     * Created and cleared on the render thread; volatile so that callers reading it outside the
     * lock see the latest value.
     */
    private volatile EglHandler mHandler;
    private boolean mRecording;
    /**
     * Handed to the filter as its source size when EGL starts; only setDstSize changes it.
     */
    private int dstVideoWidth = 1920;
    private int dstVideoHeight = 1080;
    /**
     * Source size that adjustResolve uses for aspect ratios and as the result for renderSizeType
     * 6.
     */
    private int srcWidth = 1280;
    private int srcHeight = 720;
    /**
     * Output of adjustResolve, used for the filter size, getWidth, getHeight and the readPixels
     * buffer.
     */
    private int resolvedWidth = 1920;
    private int resolvedHeight = 1080;
    /**
     * Texture drawn on each frame; written only on the render thread via MSG_SET_TEXTURE_ID.
     */
    private int mFrameTextureId;
    private boolean mRunning;
    private boolean mReady;

    private SurfaceTexture mSurfaceTexture;
    private Surface mInputSurface;
    /**
     * The window surface and the EGL core exist only between the start and stop messages and are
     * touched only on the render thread.
     */
    private WindowSurface mRecorderInputSurface;
    private EglCore mEglCore;

    private PassThroughFlipFilter screenDrawer;

    private int mSurfaceWidth, mSurfaceHeight;
    private Context ctx;
    /**
     * Set by takePhoto and cleared by readPixels once a callback has received the pixels.
     */
    private boolean shouldTake;
    public int planeMode = 0;//播放模式 0-平面 1-全景
    /**
     * Selects the sizing rule in adjustResolve; the default 7 fills the surface.
     */
    private int renderSizeType = 7;

    private RecordingCallback recordingCallback;
    private StatusHelper statusHelper;


    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    public void setInputSurface(Surface mInputSurface) {
        this.mInputSurface = mInputSurface;
    }

    /**
     * screenDrawer is created only in initFilter on the render thread, so this method and setScale
     * need startEgl's start message to have been handled first.
     */
    public void setDegrees(float degrees, int x, int y, int z) {
        screenDrawer.setDegrees(degrees, x, y, z);
    }

    public void setScale(float scale) {
        screenDrawer.setScale(scale);
    }

    public boolean isReadPixels() {
        return isReadPixels;
    }

    public void setReadPixels(boolean readPixels) {
        isReadPixels = readPixels;
    }

    private boolean isReadPixels;
    private int curentNumber = 0;

    @Override
    public void setFilterNumb(int number) {
        curentNumber = number;
    }

    /**
     * A read-pixels caller always replaces the callback, while other callers only fill an empty
     * slot. The isReadPixels parameter shadows the field, which stays unchanged here.
     */
    @Override
    public void setRecordingCallback(RecordingCallback recordingCallback, boolean isReadPixels) {
        if (isReadPixels)
            this.recordingCallback = recordingCallback;
        else if (this.recordingCallback == null)
            this.recordingCallback = recordingCallback;

    }

    /**
     * Recomputes resolvedWidth and resolvedHeight at once on the calling thread; the filter
     * receives sizes only when EGL starts.
     */
    @Override
    public void setSize(int viewWidth, int viewHeight) {
        this.mSurfaceWidth = viewWidth;
        this.mSurfaceHeight = viewHeight;
        //设置屏幕变化
        setSizeChanged();
    }

    @Override
    public void setDstSize(int dstVideoWidth, int dstVideoHeight) {
        this.dstVideoWidth = dstVideoWidth;
        this.dstVideoHeight = dstVideoHeight;
    }

    /**
     * Changes the source size without recomputing; it takes effect at the next setSize or EGL
     * start.
     */
    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.srcWidth = videoWidth;
        this.srcHeight = videoHeight;
    }

    /**
     * Preview variant: with no encoder Surface, handleStartEgl builds the window surface on this
     * SurfaceTexture.
     */
    public ShareGLSurfaceTexture(Context context, SurfaceTexture surfaceTexture, int viewWidth, int viewHeight) {
        this.ctx = context;
        this.mSurfaceTexture = surfaceTexture;
        this.mSurfaceWidth = viewWidth;
        this.mSurfaceHeight = viewHeight;
        statusHelper = new StatusHelper(ctx);
        Dbug.i(TAG, "-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);
    }

    /**
     * Encoder variant: the window surface is built on this Surface at EGL start, and its
     * timestamps use the default rate of 25.
     */
    public ShareGLSurfaceTexture(Context context, Surface surface, int viewWidth, int viewHeight) {
        this.ctx = context;
        this.mInputSurface = surface;
        this.mSurfaceWidth = viewWidth;
        this.mSurfaceHeight = viewHeight;
        statusHelper = new StatusHelper(ctx);
        mFrameCount = 1;
        Dbug.i(TAG, "-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);
    }
    public ShareGLSurfaceTexture(Context context, Surface surface, int viewWidth, int viewHeight,int frameRate) {
        this.ctx = context;
        this.mInputSurface = surface;
        this.mSurfaceWidth = viewWidth;
        this.mSurfaceHeight = viewHeight;
        mFrameRate = frameRate;

        statusHelper = new StatusHelper(ctx);
        mFrameCount = 1;
        Dbug.i(TAG, "-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);
    }

    @Override
    public void setMode(int planeMode) {
        this.planeMode = planeMode;
    }

    /**
     * initFilter resets the display mode to SINGLE_SCREEN at each EGL start, so a mode set before
     * then is overwritten.
     */
    @Override
    public void setScreenMode(int mode) {
        //SINGLE_SCREEN平面   DUAL_SCREEN全景裸眼  SINGLE_SCREEN_FIT全景眼镜 SINGLE_SCREEN_FILL 设备矫正
        if (mode == 1)
            statusHelper.setPanoDisPlayMode(PanoMode.DUAL_SCREEN);//mode =1
        else if (mode == 2)
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN_FIT);//mode =2
        else if (mode == 3)
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN_FILL);//mode =3
        else if (mode == 4)
            return;// mode 4 leaves the display mode unchanged
        else
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN);//mode =0
    }

    /**
     * Only flags the request; the pixels are read on the render thread during the next drawn
     * frame.
     */
    @Override
    public void takePhoto() {
        shouldTake = true;
    }

    /**
     * Stored only for a log line in readPixels.
     */
    @Override
    public void setRecordState(boolean isRecord) {
        mRecording = isRecord;

    }

    @Override
    public void setSizeChanged() {
        adjustResolve();
    }

    @Override
    public void setRoSc(float angle, float scaleX, float scaleY, float scaleZ) {

    }

    @Override
    public void setScreenRenderType(int screenRenderType) {

    }

    @Override
    public void setRotationMode(int rotationMode) {

    }

    @Override
    public void setRenderSizeType(int type) {
        this.renderSizeType = type;
    }

    @Override
    public int getWidth() {
        return resolvedWidth;
    }

    @Override
    public int getHeight() {
        return resolvedHeight;
    }

    /**
     * True from startEgl until the render loop ends, not just while EGL is set up.
     */
    public boolean isRunning() {
        synchronized (mSyncLock) {
            return mRunning;
        }
    }

    /**
     * Body of the render thread. The handler must be built after Looper.prepare so that it binds
     * to this thread's queue. After the loop quits, the flags and the handler are reset so that
     * startEgl can launch a fresh thread.
     */
    @Override
    public void run() {
        Looper.prepare();
        synchronized (mSyncLock) {
            mHandler = new EglHandler(this);
            mReady = true;
            mSyncLock.notify();
        }
        Looper.loop();//进入消息循环，从消息队列中读取消息
        synchronized (mSyncLock) {
            mRunning = false;
            mReady = false;
            mHandler = null;
        }
    }

    /**
     * A second call while the thread is running is ignored. The wait loop rechecks mReady, so a
     * spurious wakeup or a swallowed interrupt keeps waiting until run has created the handler
     * that the send below needs.
     */
    public void startEgl() {
        synchronized (mSyncLock) {
            if (mRunning) {
                Dbug.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "CameraRecorder").start();
            while (!mReady) {
                try {
                    mSyncLock.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_START_EGL));//发送消息

    }

    /**
     * 主动共享主线程的显示上下文
     */
    public void startEgl(EGLContext eglContext) {
        synchronized (mSyncLock) {
            if (mRunning) {
                Dbug.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "CameraRecorder").start();
            while (!mReady) {
                try {
                    mSyncLock.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        // The caller's context rides in obj and becomes the shared context of the new EglCore on
        // the render thread.
        mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_START_EGL, 0, 0, eglContext));//发送消息

    }

    /**
     * Checked without the lock. STOP is queued before QUIT so that EGL resources are released on
     * the render thread before its looper ends; both run after any frames already queued.
     */
    public void stopEgl() {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_STOP_EGL));
            mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_QUIT));
        }
    }

    public void frameAvailable() {
        EglHandler handler;
        // Frames sent before the handler is ready are dropped rather than queued. The handler is
        // copied under the lock, so a later reset of mHandler does not affect this send.
        synchronized (mSyncLock) {
            if (!mReady)
                return;
            handler = mHandler;
        }//发送消息
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE));
    }

    public void setTextureId(int id) {
        EglHandler handler;
        synchronized (mSyncLock) {
            if (!mReady)
                return;
            handler = mHandler;
        }

        // The id rides in arg1. Because messages are handled in order, an id set before
        // frameAvailable applies to that frame.
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_SET_TEXTURE_ID, id, 0, null));
    }

    private void handleStartEgl() {
        Dbug.i(TAG, "handleStartRecording ");
        if (mInputSurface == null)
            return;
        EGLContext sharedContext = EGL14.eglGetCurrentContext();
        mEglCore = new EglCore(sharedContext, 1);//创建EGL环境
        mRecorderInputSurface = new WindowSurface(mEglCore, mInputSurface, true);
        mRecorderInputSurface.makeCurrent();//切换到当前GL上下文
        //初始化预览
        initGLComponents();
    }


    /**
     * An encoder Surface takes priority over a SurfaceTexture. The window surface is made current
     * before initGLComponents so that the filter's GL objects are created in this context.
     */
    private void handleStartEgl(EGLContext eglContext) {
        Dbug.i(TAG, "handleStartRecording ");
        if (mInputSurface != null) {
            mEglCore = new EglCore(eglContext, 1);//创建EGL环境
            mRecorderInputSurface = new WindowSurface(mEglCore, mInputSurface, true);
            mRecorderInputSurface.makeCurrent();//切换到当前GL上下文
        } else if (mSurfaceTexture != null) {
            mEglCore = new EglCore(eglContext, 1);//创建EGL环境
            mRecorderInputSurface = new WindowSurface(mEglCore, mSurfaceTexture);
            mRecorderInputSurface.makeCurrent();//切换到当前GL上下文
        }
        //初始化预览
        initGLComponents();

    }

    private void handleStopEgl() {
        Dbug.i(TAG, "handleStopRecording");
        releaseEgl();
    }

    /**
     * The window surface is released before the EGL core it was created from.
     */
    private void releaseEgl() {
        if (mRecorderInputSurface != null) {
            mRecorderInputSurface.release();
            mRecorderInputSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Runs on the render thread once a surface is current, building the filter first and then
     * feeding it sizes.
     */
    protected void initGLComponents() {
        initFilter();
        screenDrawer.init();
        alignRenderingAreaWithTexture();
        screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);//第一次创建preview
        screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
    }

    /**
     * Resets the shared status to idle, single-screen and touch before building a new filter on
     * it, so each start begins from these modes.
     */
    public void initFilter() {
        statusHelper.setPanoStatus(PanoStatus.IDLE);
        statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN);
        statusHelper.setPanoInteractiveMode(PanoMode.TOUCH);

        screenDrawer = new PassThroughFlipFilter(statusHelper);
    }


    /**
     * Keeps the previous resolved size when exactly one width is 0, and throws when both are.
     * Example with source 1000x500: type 9 on a 1080x1920 surface gives 1080x540, and on a
     * 1920x1080 surface gives 2160x1080. Type 8 on the 1080x1920 surface keeps the height, giving
     * 960x1920. Type 6 gives the source size, and 7 or any other value gives the surface size.
     */
    private void adjustResolve() {
        if (mSurfaceWidth == 0 && srcWidth == 0) {
            Dbug.i(TAG, "alignRenderingAreaWithTexture mSurfaceWidth == 0 && videoWidth == 0");
            throw new RuntimeException();
        } else {
            if (mSurfaceWidth == 0 || srcWidth == 0) {
                Dbug.i(TAG, "alignRenderingAreaWithTexture mSurfaceWidth == 0 || videoWidth == 0");
                return;
            }
        }
        if (renderSizeType == 9) {
            if (mSurfaceHeight > mSurfaceWidth) {
                double RATIO1 = srcHeight / (double) srcWidth;
                resolvedWidth = mSurfaceWidth;
                resolvedHeight = (int) ((double) mSurfaceWidth * RATIO1);
            } else {
                double RATIO2 = srcWidth / (double) srcHeight;
                resolvedWidth = (int) ((double) mSurfaceHeight * RATIO2);
                resolvedHeight = (int) mSurfaceHeight;
            }
        } else if (renderSizeType == 8) {
            if (mSurfaceHeight > mSurfaceWidth) {
                double RATIO1 = srcWidth / (double) srcHeight;
                resolvedHeight = mSurfaceHeight;
                resolvedWidth = (int) ((double) resolvedHeight / RATIO1);
            } else {
                double RATIO2 = srcWidth / (double) srcHeight;
                resolvedWidth = mSurfaceWidth;
                resolvedHeight = (int) ((double) resolvedWidth / RATIO2);
            }
        } else if (renderSizeType == 7) {
            resolvedWidth = mSurfaceWidth;
            resolvedHeight = mSurfaceHeight;
        } else if (renderSizeType == 6) {
            resolvedWidth = srcWidth;
            resolvedHeight = srcHeight;
        } else {
            resolvedWidth = mSurfaceWidth;
            resolvedHeight = mSurfaceHeight;
        }
        Dbug.i(TAG, "ShareGLSurfaceTexture-resolvedWidth = " + resolvedWidth + " ,resolvedHeight= " + resolvedHeight +" ,renderSizeType= "+renderSizeType);
        Dbug.i(TAG, "ShareGLSurfaceTexture-srcWidth = " + srcWidth + " ,srcHeight= " + srcHeight);
        Dbug.i(TAG, "ShareGLSurfaceTexture-dstVideoWidth = " + dstVideoWidth + " ,dstVideoHeight= " + dstVideoHeight);
        Dbug.i(TAG, "ShareGLSurfaceTexture-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);

    }

    /**
     * Pushes the destination size, resolved size, render type and surface size into the freshly
     * built filter.
     */
    private void alignRenderingAreaWithTexture() {
        //从video size --> view size
        adjustResolve();
        screenDrawer.setSrcSize(dstVideoWidth, dstVideoHeight);
        screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);//第一次创建preview
        screenDrawer.setRenderType(renderSizeType);
        screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
        Dbug.i(TAG, "resolvedWidth=" + resolvedWidth + " ,resolvedHeight=" + resolvedHeight + " ,mSurfaceWidth=" + mSurfaceWidth + " ,mSurfaceHeight=" + mSurfaceHeight + " ,renderSizeType=" + renderSizeType);
    }

    private void handleSetTexture(int id) {
        mFrameTextureId = id;
    }

    /**
     * Draws only while both the window surface and the filter exist. Plane mode 1 culls back
     * faces, with clockwise winding as front; other modes draw both sides. Culling is switched off
     * after the draw so that it does not carry into later GL work.
     */
    private void handleFrameAvailable() {
        if (mRecorderInputSurface != null) {
            mRecorderInputSurface.makeCurrent();
            if (screenDrawer != null) {
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                if (planeMode == 1) {
                    GLES20.glFrontFace(GLES20.GL_CW);
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                    GLES20.glCullFace(GLES20.GL_BACK);
                } else {
                    GLES20.glFrontFace(GLES20.GL_CW);
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                }
                screenDrawer.onDrawFrame(mFrameTextureId);
                // Pixels are read before swapBuffers, because after the swap the back buffer is
                // not guaranteed to hold this frame.
                if (shouldTake) {
                    readPixels();
                }
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                // The counter starts at 1 and increments per drawn frame; the timestamp must be
                // set before swapBuffers submits the frame.
                mRecorderInputSurface.setPresentationTime(computePresentationTimeNsec(mFrameCount++));
                mRecorderInputSurface.swapBuffers();

            }
        }

    }

    /**
     * Runs on the render thread's looper and routes each message to the matching handle method. It
     * holds the renderer only weakly, so queued messages do not keep it alive. Messages that
     * arrive after the renderer is collected are logged and dropped.
     */
    class EglHandler extends Handler {
        static final int MSG_START_EGL = 0;
        static final int MSG_STOP_EGL = 1;
        static final int MSG_QUIT = 2;
        static final int MSG_SET_TEXTURE_ID = 3;
        static final int MSG_FRAME_AVAILABLE = 4;

        private WeakReference<ShareGLSurfaceTexture> mWeakEncoder;

        public EglHandler(ShareGLSurfaceTexture encoder) {
            mWeakEncoder = new WeakReference<ShareGLSurfaceTexture>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            ShareGLSurfaceTexture encoder = mWeakEncoder.get();
            if (encoder == null) {
                Dbug.w(TAG, "EglHandler.handleMessage: encoder is null");
                return;
            }

            int what = inputMessage.what;
            Object obj = inputMessage.obj;
            switch (what) {
                case MSG_START_EGL:
                    encoder.handleStartEgl((EGLContext) obj);
                    break;
                case MSG_STOP_EGL:
                    encoder.handleStopEgl();
                    break;
                case MSG_QUIT:
                    // Ends Looper.loop in run, which then resets the running state.
                    Looper.myLooper().quit();
                    break;
                case MSG_SET_TEXTURE_ID:
                    encoder.handleSetTexture(inputMessage.arg1);
                    break;
                case MSG_FRAME_AVAILABLE:
                    encoder.handleFrameAvailable();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Frames per second for timestamps; the frameRate constructor overrides the default 25.
     */
    int mFrameRate = 25;
    int mFrameCount = 1;

    /**
     * The int index is promoted to long before multiplying, so large counts do not overflow. At 25
     * fps, frame 1 is 40,000,000 ns and frame 50 is 2,000,000,000 ns. At 30 fps, integer division
     * gives 33,333,333 ns for frame 1. A frame rate of 0 throws ArithmeticException.
     */
    private long computePresentationTimeNsec(int frameIndex) {
        final long ONE_BILLION = 1000000000;
        return frameIndex * ONE_BILLION / mFrameRate;
    }


    // Reads the raw RGBA data from the frame buffer and hands it to the callback
    public void readPixels() {
        // Each int holds one pixel's four RGBA bytes. Rows are read from the current framebuffer
        // starting at the bottom-left corner, since glReadPixels uses GL window coordinates.
        IntBuffer pixelBuffer = IntBuffer.allocate(resolvedWidth * resolvedHeight);

        GLES20.glReadPixels(0, 0, resolvedWidth, resolvedHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        // shouldTake is cleared only when a callback exists, so without one the read repeats on
        // every drawn frame until a callback is set.
        if (recordingCallback != null) {
            Dbug.i(TAG, "mRecording: " + mRecording);
            shouldTake = false;
            recordingCallback.onBuffer(pixelBuffer);
        }
    }
}
