/*
 * Drives an Android SurfaceTexture from a dedicated thread that owns an EGL context and a Looper.
 * startEgl spawns that thread, waits for its EglHandler and posts a start message that builds the
 * window surface and the filter chain; stopEgl posts a release message, then a quit. The
 * frameAvailable overloads post messages rather than drawing. Bitmaps pass through a filter group
 * (first-pass image filter, an ortho, sphere or cylinder projection, then a swappable last filter)
 * into an FBO that a flip pass draws to the window. Textures, transforms, bytes and int buffers
 * are drawn directly by frame-rect helpers. Setters mostly store fields or queue pre-draw tasks on
 * the filter group.
 */
package com.zenrafen.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.fh.util.Dbug;
import com.jalravex.ads.vrlib.constant.PanoMode;
import com.jalravex.ads.vrlib.constant.PanoStatus;
import com.jalravex.ads.vrlib.filters.advanced.FilterFactory;
import com.jalravex.ads.vrlib.filters.advanced.FilterType;
import com.jalravex.ads.vrlib.filters.base.AbsFilter;
import com.jalravex.ads.vrlib.filters.base.FBO;
import com.jalravex.ads.vrlib.filters.base.FilterGroup;
import com.jalravex.ads.vrlib.filters.base.Image2DFilter;
import com.jalravex.ads.vrlib.filters.base.OrthoFilter;
import com.jalravex.ads.vrlib.filters.base.PassThroughFilter;
import com.jalravex.ads.vrlib.filters.base.PassThroughFlipFilter;
import com.jalravex.ads.vrlib.filters.vr.AbsHotspot;
import com.jalravex.ads.vrlib.filters.vr.Cylinder2DPlugin;
import com.jalravex.ads.vrlib.filters.vr.ImageHotspot;
import com.jalravex.ads.vrlib.filters.vr.Sphere2DPlugin;
import com.jalravex.ads.vrlib.math.PositionOrientation;
import com.jalravex.ads.vrlib.utils.StatusHelper;
import com.jalravex.ads.vrlib.utils.TextImageGenerator;
import com.yang.camera.TouchRenderHelper;
import com.yang.camera.gles.EglCore;
import com.yang.camera.gles.WindowSurface;
import com.yang.camera.objects.BitmapFrameRect;
import com.yang.camera.objects.FBOFrameRect;
import com.yang.camera.objects.FrameRect;
import com.yang.camera.objects.WaterSignature;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class BitmapSurfaceTexture implements Runnable,IMediaGles {

    private static final String TAG = "BitmapSurfaceTexture";
    private Context ctx;
    /**
     * Offscreen target of the filter group, created at the source video size by queued pre-draw
     * tasks; it is null until the first such task runs, and onDrawFrame then skips the screen
     * pass.
     */
    private FBO fbo;
    /**
     * Main chain, built by initFilter on the GL thread; it is null before EGL start, which is why
     * the public setters check it and return early, dropping the request.
     */
    private FilterGroup filterGroup;
    /**
     * Inner group that ends the main chain; its last filter starts as a pass-through and is the
     * one replaced by switchFilter and setFilterNumb.
     */
    private FilterGroup customizedFilters;

    /**
     * run() publishes mReady and mHandler under this lock; startEgl sets mRunning under it, but
     * MSG_QUIT clears mRunning outside it. Other settings are plain fields written by caller
     * threads and read on the GL thread.
     */
    private final Object mSyncLock = new Object();
    private volatile EglHandler mHandler;
    private boolean mReady;
    private boolean mRunning;

    private EglCore mEglCore;
    private WindowSurface mRecorderInputSurface;

    /**
     * 0 selects the ortho filter, 1 the sphere and 2 the cylinder. initFilter reads it to build
     * the chain, and onDrawFrame reads it so that back-face culling is enabled only for the
     * sphere.
     */
    public int planeMode = 0;
    private StatusHelper statusHelper;
    private OrthoFilter orthoFilter;
    private Sphere2DPlugin spherePlugin;
    private Cylinder2DPlugin cylinder2DPlugin;

    private PassThroughFlipFilter screenDrawer;

    private List<AbsHotspot> hotspotList;

    /**
     * The Image2DFilter heading the chain; handleSetTexture takes the frame texture id from its 2D
     * texture.
     */
    private AbsFilter firstPassFilter;
    private SurfaceTexture mSurfaceTexture ;
    private RecordingCallback recordingCallback ;
    /**
     * The SurfaceTexture's width
     */
    private int mSurfaceWidth = 1920 ;

    /**
     * The SurfaceTexture's height
     */
    private int mSurfaceHeight = 1080 ;
    /**
     * Source frame size; it sizes the FBO and the ortho projection, and is the size given to
     * filterGroup.onFilterChanged.
     */
    private int srcVideoWidth = 1280 ;
    private int srcVideoHeight = 720 ;
    /**
     * Output size computed by adjustResolve, used as the viewport, as screenDrawer's filter size
     * and as the readPixels area; it stays 0 until adjustResolve succeeds once.
     */
    private int resolvedWidth;
    private int resolvedHeight;
    private boolean isReadPixels;
    private int dstVideoWidth = 1920 ;
    private int dstVideoHeight = 1080 ;
    private boolean mRecording ;
    /**
     * One-shot photo request; readPixels clears it only when a recording callback is set.
     */
    private boolean shouldTake ;
    private WaterSignature mWaterSign;
    private FrameRect mFrameRect;
    private FBOFrameRect mFBOFrameRect;
    private int mSignTexId ;
    private int mFrameTextureId;
    private BitmapFrameRect mBitmapFrameRect;

    /**
     * Read by the queued task when it runs, so two calls before the task runs both apply the later
     * number.
     */
    private  int curentNumber = 0;

    /**
     * Builds the helpers that exist before EGL starts. initFilter later replaces orthoFilter and
     * touchHelper with new instances, so objects fetched before startEgl refer to the earlier
     * ones.
     */
    public BitmapSurfaceTexture(Context context, SurfaceTexture sf, int mSurfaceWidth, int mSurfaceHeight) {
        this.ctx = context ;
        this.mSurfaceTexture = sf ;
        this.mSurfaceWidth = mSurfaceWidth ;
        this.mSurfaceHeight = mSurfaceHeight ;
        statusHelper = new StatusHelper(ctx);
        orthoFilter = new OrthoFilter(statusHelper, 1);
        spherePlugin = new Sphere2DPlugin(statusHelper);
        cylinder2DPlugin = new Cylinder2DPlugin(statusHelper);
        touchHelper = new TouchRenderHelper(statusHelper,orthoFilter, spherePlugin, cylinder2DPlugin);
        Dbug.i(TAG, "-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);


    }
    public SurfaceTexture getmSurfaceTexture() {

        return mSurfaceTexture;
    }
    public void setmSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.mSurfaceTexture = surfaceTexture ;
    }
    /**
     * One array is reused for each frameAvailable(SurfaceTexture) call and posted by reference, so
     * the GL thread reads whatever values it holds when the message is handled.
     */
    private volatile float[] transform = new float[16] ;
    private TouchRenderHelper touchHelper = null;

    /**
     * 获取touch事件助手
     * @return
     */
    public TouchRenderHelper getTouchRenderHelper(){
        return touchHelper;
    }

    /**
     * Creating the new filter and realigning are queued as a pre-draw task of filterGroup instead
     * of being done on the caller's thread; before initFilter has run the request is dropped.
     */
    public void switchFilter(final FilterType filterType) {
        if (filterGroup == null) {
            return;
        }
        filterGroup.addPreDrawTask(new Runnable() {
            @Override
            public void run() {
                customizedFilters.switchLastFilter(FilterFactory.createFilter(filterType, statusHelper.getContext()));
                alignRenderingAreaWithTexture();
            }
        });
    }

    /**
     * Goes to the current orthoFilter, which initFilter swaps for a new instance when EGL starts.
     */
    public void setAdjustingMode(int mode){

        orthoFilter.setAdjustingMode(mode);
    }

    /**
     * Ignored until initFilter creates screenDrawer.
     */
    public void setDegrees(float v, int x, int y, int z) {
        if (screenDrawer == null) {
            return;
        }
        screenDrawer.setDegrees(v, x, y,z);
    }
    public void setScale(float  v) {
        if (screenDrawer == null) {
            return;
        }
        screenDrawer.setScale(v);
    }

    public boolean isReadPixels() {
        return isReadPixels;
    }

    /**
     * Same as switchFilter, but the filter is chosen by number through FilterFactory and the
     * number is kept in curentNumber.
     */
    @Override
    public void setFilterNumb(final int i) {
        if(this.filterGroup == null){
            return ;
        }
        this.curentNumber = i;
        this.filterGroup.addPreDrawTask(new Runnable() {
            @Override
            public void run() {
                customizedFilters.switchLastFilter(FilterFactory.createFilter(curentNumber, statusHelper.getContext()));
                alignRenderingAreaWithTexture();
            }
        });
    }

    public void setReadPixels(boolean readPixels) {
        isReadPixels = readPixels;
    }

    /**
     * With override true the callback always replaces the current one, even with null; otherwise
     * it is stored only when no callback is set yet.
     */
    @Override
    public void setRecordingCallback(RecordingCallback callback,boolean override) {

        if(override){
            this.recordingCallback = callback;
            return;
        }
        if(this.recordingCallback == null){
            this.recordingCallback = callback;
        }

    }

    /**
     * The projection is updated from the source video size, not from the new surface size; the
     * resolved size is recomputed only once the filter group exists.
     */
    @Override
    public void setSize(int width, int height) {
        mSurfaceWidth = width ;
        mSurfaceHeight = height ;

        if (orthoFilter != null) {
            orthoFilter.updateProjection(srcVideoWidth, srcVideoHeight);
        }
        if (filterGroup != null) {
            alignRenderingAreaWithTexture();
        }

    }

    @Override
    public void setDstSize(int width, int height) {
        dstVideoWidth = width ;
       dstVideoHeight = height ;
    }

    /**
     * Only stores the size; it takes effect when setSizeChanged or another alignment runs.
     */
    @Override
    public void setVideoSize(int width, int height) {
        srcVideoWidth = width ;
        srcVideoHeight = height ;
    }

    @Override
    public void setScreenRenderType(int type) {

    }

    @Override
    public void setRotationMode(int mode) {
        orthoFilter.setRotation(mode);
    }

    /**
     * With the chain already built, the projection filter is swapped and the pano matrix mode set;
     * before that, only planeMode is stored for initFilter. Values other than 0 to 2 are stored
     * without any other change. Cylinder mode also resets its deltas and X translation to zero.
     */
    @Override
    public void setMode(int mode) {
        this.planeMode = mode;
        if (filterGroup != null) {
            if (mode == 0) {
                statusHelper.setPanoMatrixAtMode(0);
                filterGroup.changeMode(orthoFilter);
            } else if (mode == 1) {
                statusHelper.setPanoMatrixAtMode(1);
                filterGroup.changeMode(spherePlugin);
            } else if (mode == 2) {
                statusHelper.setPanoMatrixAtMode(2);
                cylinder2DPlugin.setMode();
                cylinder2DPlugin.setDeltaY(0);
                cylinder2DPlugin.setDeltaX(0);
                cylinder2DPlugin.setmTransX(0.f);
                filterGroup.changeMode(cylinder2DPlugin);
            }
        }

    }

    /**
     * 投影模式: 1 分屏, 2 适应, 3 填充, 4/5 保持不变, 其他 全屏
     */
    @Override
    public void setScreenMode(int mScreenMode) {

        // Affects only statusHelper's display mode; planeMode and the filter chain are left as
        // they are.
        if (mScreenMode == 1) {
            statusHelper.setPanoDisPlayMode(PanoMode.DUAL_SCREEN);
        } else if (mScreenMode == 2) {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN_FIT);
        } else if (mScreenMode == 3) {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN_FILL);
        } else if (mScreenMode == 4
                || mScreenMode == 5) {
        } else {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN);
        }
    }

    /**
     * Only raises the flag; the next onDrawFrame reads the pixels back.
     */
    @Override
    public void takePhoto() {
        this.shouldTake = true ;
    }

    /**
     * While true, each frame drawn by onDrawFrame is read back with readPixels.
     */
    @Override
    public void setRecordState(boolean recordState) {
        this.mRecording = recordState;
    }


    /**
     * The resolved size is recomputed at once on the caller's thread, while the FBO rebuild and
     * the filter resizing wait for the queued task on the GL thread.
     */
    @Override
    public void setSizeChanged() {

        adjustResolve();
        if (filterGroup != null) {
            filterGroup.addPreDrawTask(new Runnable() {
                @Override
                public void run() {
                    Dbug.i(TAG, "setSizeChanged" +
                            "-srcWidth= " + srcVideoWidth + " ,srcHeight= " + srcVideoHeight);
                    fbo = FBO.newInstance().create(srcVideoWidth, srcVideoHeight);
                    filterGroup.setRenderType(renderSizeType);
                    filterGroup.setScreenSize(mSurfaceWidth, mSurfaceHeight);
                    filterGroup.onFilterChanged(srcVideoWidth, srcVideoHeight);
                    screenDrawer.setRenderType(renderSizeType);
                    screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
                    screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);
                }
            });
        }
    }

    @Override
    public int getWidth() {
        // Resolved output width from adjustResolve, not the surface width.
        return resolvedWidth;
    }

    @Override
    public int getHeight() {
        return resolvedHeight;
    }


    /**
     * 返回处理是否正在运行
     */
    public boolean isRunning() {
        synchronized (mSyncLock) {
            return mRunning;
        }
    }

    /**
     * 开启编码线程
     */
    @Override
    public void run() {
        // Gives this thread a Looper so EglHandler can be created on it and bound to it; startEgl
        // is blocked until mReady is set and notified.
        Looper.prepare();
        synchronized (mSyncLock) {
            mHandler = new EglHandler(this);
            mReady = true;
            mSyncLock.notifyAll();
        }

        Looper.loop();

        // Reached after MSG_QUIT stops the loop; the state is cleared and waiters are woken, so a
        // startEgl waiting on the previous thread can go on.
        synchronized (mSyncLock) {
            mRunning = false;
            mReady = false;
            mHandler = null;
            mSyncLock.notifyAll();
        }
    }


    /**
     * 开启编码
     */
    public void startEgl() {
        synchronized (mSyncLock) {
            // A previous thread that has handled MSG_QUIT but not yet left run() still holds mReady.
            while (mReady && !mRunning) {
                try {
                    mSyncLock.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // A second start while the thread runs is ignored.
            if (mRunning){
                Dbug.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            // mRunning is set before the thread starts, so a concurrent startEgl returns at the
            // check above instead of spawning a second thread.
            new Thread(this, "CameraRecordEncoder").start();
            while (!mReady) {
                try {
                    mSyncLock.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // Sent after the lock is released; the EGL setup therefore runs on the new thread, not on
        // the caller's.
        mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_START_EGL));
    }

    /**
     * 停止编码
     */
    public void stopEgl() {
        // Release comes before quit in the queue, so the EGL surface and core are freed before the
        // looper stops; if the thread is not started nothing is sent.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_STOP_EGL));
            mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_QUIT));
        }
    }

    /** The GL thread's handler, or null while the thread isn't ready (frames are then dropped). */
    private EglHandler readyHandler() {
        synchronized (mSyncLock) {
            return mReady ? mHandler : null;
        }
    }

    /**
     * 有数据更新
     *
     */
    public void frameAvailable(SurfaceTexture st) {

        // Frames arriving before the thread is ready, or after it quits, are dropped.
        EglHandler handler = readyHandler();
        if (handler == null) {
            return;
        }
        Matrix.setIdentityM(transform, 0);
        st.getTransformMatrix(transform);
        long timestamp = st.getTimestamp();
        // A zero timestamp drops the frame.
        if (timestamp == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
            return;
        }

        // The 64-bit timestamp is split: the high 32 bits go in arg1 and the low 32 bits in arg2.
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp, transform));
    }
    /**
     * The texture id is boxed to Integer as the message object, which is how the handler routes it
     * to the FBO frame-rect draw; a zero height drops the frame.
     */
    public void frameAvailable(int width, int height, int textureId) {

        EglHandler handler = readyHandler();
        if (handler == null) {
            return;
        }
        if (height == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
            return;
        }

        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE,
                width, height,textureId));
    }


    /**
     * Posted as MSG_FRAME_AVAILABLE_BITMAP, so the bitmap goes through the filter chain in
     * onDrawFrame; a zero height is only logged.
     */
    public void frameAvailable(int width, int height, Bitmap transform) {

        EglHandler handler = readyHandler();
        if (handler == null) {
            return;
        }
        if (height == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
        }
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE_BITMAP, width, height, transform));
    }


    /**
     * Posted as MSG_FRAME_AVAILABLE with a byte array object, which the handler sends to the
     * bitmap frame-rect draw.
     */
    public void frameAvailable(int width, int height, byte[] saccadesX) {

        EglHandler handler = readyHandler();
        if (handler == null) {
            return;
        }
        if (height == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
        }
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE, width, height, saccadesX));
    }


    /**
     * Posted as MSG_FRAME_AVAILABLE_BUFFER and drawn at the resolved size.
     */
    public void frameAvailable(int width, int height, IntBuffer data) {

        EglHandler handler = readyHandler();
        if (handler == null) {
            return;
        }
        if (height == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
        }
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE_BUFFER, width, height, data));
    }


    /**
     * Dropped while the thread is not ready; on the GL thread the texture id is taken from the
     * first-pass filter by handleSetTexture().
     */
    public void setTextureId(int id) {
        EglHandler handler = readyHandler();
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_SET_TEXTURE_ID, id, 0, null));
    }

    @Override
    public void setRenderSizeType(int type) {
        this.renderSizeType = type;

    }



    @Override
    public void setRoSc(float angle, float scaleX, float scaleY, float scaleZ) {

    }
    public EGLContext getEglContext() {
        // Null before the start message is handled and after the stop message.
        if (mEglCore != null) {
            return mEglCore.getEglContext();
        }
        return null;
    }


    /**
     * 处理编码 开启EGL
     */
    private void handleStartEgl() {
        // Runs on the GL thread. The window surface wraps the SurfaceTexture given to the
        // constructor or setmSurfaceTexture and is made current before initGLComponents, because
        // the filters create their GL objects in the current context.
        mEglCore = new EglCore(null, 1);
        Surface surface = new Surface(mSurfaceTexture);
        mRecorderInputSurface = new WindowSurface(mEglCore, surface, true);
        mRecorderInputSurface.makeCurrent();
        initGLComponents();
    }

    /**
     * 停止EGL
     */
    private void handleStopEgl() {
        releaseEgl();
    }

    /**
     * 释放EGL
     */
    private void releaseEgl() {
        // The window surface is released before the EGL core that created it.
        if (mRecorderInputSurface != null) {
            mRecorderInputSurface.release();
            mRecorderInputSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        // Each stop is reported to the callback as onError("stop").
        if (recordingCallback != null) {
            recordingCallback.onError("stop");
        }
    }

    protected void initGLComponents() {
        // initFilter must run first: alignRenderingAreaWithTexture below uses filterGroup, and
        // screenDrawer is created there.
        initFilter();
        filterGroup.init();
        screenDrawer.init();
        mFrameRect = new FrameRect();
        mFBOFrameRect = new FBOFrameRect();
        mBitmapFrameRect = new BitmapFrameRect(false);

        alignRenderingAreaWithTexture();
        // screenDrawer is sized here straight away, before the queued alignment task runs.
        screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);
        screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);

    }

    public void initFilter() {
        // Rebuilt on each EGL start, so hotspots and filters never carry over from a previous
        // context.
        hotspotList = new ArrayList<>();


        statusHelper.setPanoStatus(PanoStatus.IDLE);
        statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN);
        statusHelper.setPanoInteractiveMode(PanoMode.TOUCH);

        {
            // The first hotspot is a text image placed at Y 15, the second an asset image at Y
            // -15; both are given to the sphere and cylinder plugins.
            hotspotList.add(ImageHotspot.with(statusHelper.getContext())
                    .setPositionOrientation(PositionOrientation.newInstance().setY(15f).setAngleX(90f).setAngleY(-90f))
                    .setBitmap(TextImageGenerator.newInstance()
                            .setPadding(25)
                            .setTextColor(Color.parseColor("#FFCE54"))
                            .setBackgroundColor(Color.parseColor("#22000000"))
                            .setTypeface(Typeface.createFromAsset(statusHelper.getContext().getAssets(), "fonts/font_26.ttf"))
                            .setTextSize(55)
                            .addTextToImage("")));
            hotspotList.add(ImageHotspot.with(statusHelper.getContext())
                    .setPositionOrientation(PositionOrientation.newInstance().setY(-15f).setAngleX(-90f).setAngleY(-90f))
                    .setImagePath("imgs/hotspot_logo.png"));
        }

        filterGroup = new FilterGroup();
        customizedFilters = new FilterGroup();
        // The chain order is fixed: the first-pass image filter, then the projection, then
        // customizedFilters last.
        filterGroup.addFilter(firstPassFilter = new Image2DFilter(statusHelper.getContext()));
        spherePlugin.setHotspotList(hotspotList);
        spherePlugin.setSurfaceSize(mSurfaceWidth,mSurfaceHeight);
        cylinder2DPlugin.setHotspotList(hotspotList);
        cylinder2DPlugin.setSurfaceSize(mSurfaceWidth,mSurfaceHeight);
        orthoFilter = new OrthoFilter(statusHelper, 1, false, true);
        orthoFilter.updateProjection(srcVideoWidth,srcVideoHeight);
        touchHelper = new TouchRenderHelper(statusHelper,orthoFilter, spherePlugin, cylinder2DPlugin);
        // A planeMode other than 0, 1 or 2 leaves the chain without a projection filter.
        if (planeMode == 0) {
            filterGroup.addFilter(orthoFilter);
        } else if (planeMode == 1) {
            filterGroup.addFilter(spherePlugin);
        } else if (planeMode == 2) {
            filterGroup.addFilter(cylinder2DPlugin);
        }


        // This pass-through is the last filter that switchFilter and setFilterNumb replace.
        customizedFilters.addFilter(new PassThroughFilter(statusHelper.getContext()));
        filterGroup.addFilter(customizedFilters);
        screenDrawer = new PassThroughFlipFilter(statusHelper.getContext());

    }

    /**
     * Start value for adjustResolve; 9 fits the source aspect to the surface.
     */
    private int renderSizeType = 9;

    /**
     * Bitmap path: the filter chain renders into the FBO, and screenDrawer draws the FBO texture
     * onto the window surface.
     */
    private void onDrawFrame(int width, int height, Bitmap tex ) {

        // The start message has not been handled yet, or stop has released the surface.
        if(mRecorderInputSurface == null){
            return ;
        }
        mRecorderInputSurface.makeCurrent();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Only the sphere needs back-face culling; culling is disabled again after drawing so the
        // other passes are not affected.
        if (planeMode == 1) {
            GLES20.glFrontFace(GLES20.GL_CW);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
        } else {
            GLES20.glFrontFace(GLES20.GL_CW);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
        filterGroup.drawBitmapToFBO(0, fbo, tex);
        // Until a queued alignment task has created the FBO, nothing reaches the screen or the
        // callback.
        if (fbo != null) {
            screenDrawer.onDrawFrame(fbo.getFrameBufferTextureId());
            if (recordingCallback != null ) {
                recordingCallback.onTextureID(fbo.getFrameBufferTextureId());

            }
        }

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // The read must happen before swapBuffers, while the drawn image is still in the back
        // buffer.
        if (shouldTake || mRecording || isFirst) {
            readPixels();
        }
        // The presentation time is width × height × 1,000,000 ns; for example 1280 × 720 gives
        // 921,600,000,000 ns.
        long timestamp = (long) width * height * 1000000L;
        mRecorderInputSurface.setPresentationTime(timestamp);
        mRecorderInputSurface.swapBuffers();

    }

    /**
     * Computes resolvedWidth and resolvedHeight from the surface and source sizes according to
     * renderSizeType; results are truncated to int.
     */
    private void adjustResolve(){
        // Both widths zero throws; one zero returns early, leaving the previous resolved size.
        if (mSurfaceWidth == 0 && srcVideoWidth == 0) {
            Dbug.i(TAG, "alignRenderingAreaWithTexture mSurfaceWidth == 0 && videoWidth == 0");
            throw new RuntimeException();
        }
        if (mSurfaceWidth == 0 || srcVideoWidth == 0) {
            Dbug.i(TAG, "alignRenderingAreaWithTexture mSurfaceWidth == 0 || videoWidth == 0");
            return;
        }
        // A surface taller than it is wide gets its width filled; otherwise, including a square
        // surface, its height is filled. Example: surface 1080×1920 and source 1280×720 give a
        // ratio of 0.5625 and 1080×607; surface 1920×1080 gives 1080 × 1.777… = 1920, so
        // 1920×1080.
        if (renderSizeType == 9) {
            // 横纵比
            if (mSurfaceHeight >mSurfaceWidth) {
                double ratio = srcVideoHeight / (double) srcVideoWidth;
                resolvedWidth = mSurfaceWidth;
                resolvedHeight = (int) (mSurfaceWidth * ratio);
            } else {
                double ratio = srcVideoWidth / (double) srcVideoHeight;
                resolvedHeight = mSurfaceHeight;
                resolvedWidth = (int) (resolvedHeight * ratio);
            }
        } else if (renderSizeType == 8) {
            // 横纵比
            if (mSurfaceHeight >mSurfaceWidth) {
                // Type 8 on a portrait surface fills the height, so the width can exceed the
                // surface: surface 1080×1920 with source 1280×720 gives 3413×1920.
                double r = srcVideoWidth / (double) srcVideoHeight;
                resolvedHeight = mSurfaceHeight;
                resolvedWidth = (int) (mSurfaceHeight * r);
            } else {
                // Landscape type 8 fills the width: surface 1920×1080 with source 1280×720 gives
                // 1920 / 1.777… = 1080, so 1920×1080.
                double r = srcVideoWidth / (double) srcVideoHeight;
                resolvedWidth = mSurfaceWidth;
                resolvedHeight = (int) (mSurfaceWidth / r);
            }
        } else if (renderSizeType == 7) {
            // Type 7 and any unlisted type use the surface size; type 6 uses the source size.
            resolvedWidth = mSurfaceWidth;
            resolvedHeight = mSurfaceHeight;
        } else if (renderSizeType == 6) {
            resolvedWidth = srcVideoWidth;
            resolvedHeight = srcVideoHeight;
        } else {
            resolvedWidth = mSurfaceWidth;
            resolvedHeight = mSurfaceHeight;
        }
        Dbug.i(TAG,
                TAG + "-resolvedWidth = " + resolvedWidth
                        + " ,resolvedHeight= " + resolvedHeight
                        + " ,renderSizeType= " + renderSizeType);
        Dbug.i(TAG, TAG + "-srcWidth = " + srcVideoWidth + " ,srcHeight= " + srcVideoHeight);
        Dbug.i(TAG, TAG + "-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);
    }

    /**
     * Callers must have filterGroup built. The resolved size is recomputed now, while GL work is
     * queued for the GL thread.
     */
    private void alignRenderingAreaWithTexture() {

        adjustResolve();
        filterGroup.addPreDrawTask(new Runnable() {
            @Override
            public void run() {

                // A new FBO is created at the source size, not the resolved size; the filter group
                // gets the source size and screenDrawer the resolved size.
                fbo = FBO.newInstance().create(srcVideoWidth, srcVideoHeight);
                filterGroup.setRenderType(renderSizeType);
                filterGroup.setScreenSize(mSurfaceWidth, mSurfaceHeight);
                filterGroup.onFilterChanged(srcVideoWidth, srcVideoHeight);

                screenDrawer.setRenderType(renderSizeType);
                screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
                screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);
            }
        });
    }

    /**
     * 处理更新的纹理
     *
     */
    private void handleSetTexture(int id) {
        mFrameTextureId = id ;
    }



    private void handleSetTexture() {
        // Used for MSG_SET_TEXTURE_ID; the id comes from the first-pass filter's texture, so it
        // needs initFilter to have run.
        mFrameTextureId = ((Image2DFilter) firstPassFilter).getGl2DTexture().getTextureId();
    }

    private boolean isFirst ;

    /**
     * 处理更新数据
     *
     */
    private void handleFrameAvailable(int width, int height, Bitmap transform) {
        mRecorderInputSurface.makeCurrent();
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The viewport is the resolved size, not the surface size, so output smaller than the
        // surface occupies its lower-left part.
        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);

        mBitmapFrameRect.drawFrame(mFrameTextureId, transform);

        Dbug.i(TAG, "handleFrameAvailable: "+mFrameTextureId);
        long timestamp = (long) width * height ;
        mRecorderInputSurface.setPresentationTime(timestamp * 1000000L);
        mRecorderInputSurface.swapBuffers();
    }


    /**
     * Byte variant of the bitmap frame-rect draw: a white clear, the resolved viewport, and the
     * current mFrameTextureId.
     */
    private void handleFrameAvailable(int width, int height, byte[] transform) {
        mRecorderInputSurface.makeCurrent();
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);

        mBitmapFrameRect.drawFrame(mFrameTextureId, transform);
        long timestamp = (long) width * height ;
        mRecorderInputSurface.setPresentationTime(timestamp * 1000000L);
        mRecorderInputSurface.swapBuffers();
    }


    private void handleFrameAvailable(int width, int height, IntBuffer buffer) {
        mRecorderInputSurface.makeCurrent();
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);

        // This buffer variant also passes the resolved size to drawFrame along with the buffer.
        mBitmapFrameRect.drawFrame(mFrameTextureId, resolvedWidth,resolvedHeight,buffer);
        long timestamp = (long) width * height ;
        mRecorderInputSurface.setPresentationTime(timestamp * 1000000L);
        mRecorderInputSurface.swapBuffers();
    }


    /**
     * 处理更新数据
     *
     */
    private void handleFrameAvailable(int width, int height, int textureId) {
        mRecorderInputSurface.makeCurrent();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);
        // Draws the posted texture id directly, bypassing the filter chain and mFrameTextureId.
        mFBOFrameRect.drawFrame( textureId);
        long timestamp = (long) width * height ;
        mRecorderInputSurface.setPresentationTime(timestamp * 1000000L);
        mRecorderInputSurface.swapBuffers();
    }

    /**
     * 处理更新数据
     *
     */
    private void handleFrameAvailable(int width, int height, float[] transform) {
        mRecorderInputSurface.makeCurrent();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);
        // Draws mFrameTextureId with the posted transform, bypassing the filter chain.
        mFrameRect.drawFrame(mFrameTextureId, transform);
        long timestamp = (long) width * height ;
        mRecorderInputSurface.setPresentationTime(timestamp * 1000000L);
        mRecorderInputSurface.swapBuffers();
    }

    public void readPixels() {
        // A new buffer each call, holding one int per RGBA pixel: 1920×1080 needs 2,073,600 ints.
        // It is handed to the callback.
        IntBuffer buffer  = IntBuffer.allocate(resolvedWidth * resolvedHeight);
        // Reads from the lower-left corner of the current framebuffer, so rows arrive bottom
        // first.
        GLES20.glReadPixels(0, 0, resolvedWidth, resolvedHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        if (recordingCallback != null) {
            Dbug.i("VideoTextureRender", "mRecording: "+ mRecording);
            // Without a callback the pixels are discarded and shouldTake stays set, so the photo
            // request is retried on the next frame.
            shouldTake = false ;
            recordingCallback.onBuffer(buffer);
        }
    }


    /**
     * EGL的异步消息处理器
     */
    class EglHandler extends Handler {
        /**
         * Message codes from the public methods; each is handled on the thread whose Looper
         * created this handler.
         */
        static final int MSG_START_EGL = 0;
        static final int MSG_STOP_EGL = 1;
        static final int MSG_QUIT = 2;
        static final int MSG_FRAME_AVAILABLE = 3;
        static final int MSG_SET_TEXTURE_ID = 4;
        static final int MSG_FRAME_AVAILABLE_BITMAP = 5;
        static final int MSG_FRAME_AVAILABLE_BUFFER = 6;

        /**
         * The renderer is looked up through this reference on each message; once it is cleared,
         * messages are ignored.
         */
        private WeakReference<BitmapSurfaceTexture> mWeakEncoder;

        public EglHandler(BitmapSurfaceTexture rt) {
            mWeakEncoder = new WeakReference<BitmapSurfaceTexture>(rt);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message msg) {
            int what = msg.what;
            BitmapSurfaceTexture  encoder = mWeakEncoder.get();
            if (encoder == null) {
                Dbug.w(TAG, "EglHandler.handleMessage: encoder is null");
                return;
            }
            // The payload type selects the draw path for MSG_FRAME_AVAILABLE.
            Object Obj = (Object) msg.obj;
            switch (what) {
                case MSG_START_EGL:
                    encoder.handleStartEgl();
                    break;
                case MSG_STOP_EGL:
                    encoder.handleStopEgl();
                    break;
                case MSG_QUIT:
                    // quit() makes loop() in run() return once this message completes; mRunning is
                    // cleared here so startEgl can tell a finishing thread from a live one.
                    Looper.myLooper().quit();
                    mRunning = false ;
                    break;
                case MSG_FRAME_AVAILABLE:
                    // A float[] goes to the transform draw, an Integer to the texture draw, and
                    // any other object is cast to byte[].
                    if (Obj instanceof float[]) {
                        encoder.handleFrameAvailable(msg.arg1, msg.arg2, (float[]) Obj);
                    } else if (Obj instanceof Integer) {
                        encoder.handleFrameAvailable(msg.arg1, msg.arg2, ((Integer) Obj).intValue());
                    } else {
                        encoder.handleFrameAvailable(msg.arg1, msg.arg2, (byte[]) Obj);
                    }
                    break;
                case MSG_FRAME_AVAILABLE_BITMAP:
                    // Bitmaps take the filter-chain path in onDrawFrame rather than a frame-rect
                    // draw.
                    encoder.onDrawFrame(msg.arg1, msg.arg2,  (Bitmap) Obj);
                    break;
                case MSG_FRAME_AVAILABLE_BUFFER:
                    encoder.handleFrameAvailable(msg.arg1, msg.arg2,  (IntBuffer) Obj);
                    break;
                case MSG_SET_TEXTURE_ID:
                    // The id sent in arg1 is not read here; handleSetTexture() takes it from the
                    // first-pass filter.
                    encoder.handleSetTexture();
                    break;
                default:
                    break;
            }
        }
    }

}
