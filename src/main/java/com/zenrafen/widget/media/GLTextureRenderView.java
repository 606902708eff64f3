/*
 * Shows video in a TextureView by passing frames through an OpenGL renderer instead of letting the
 * player draw straight to the view. SurfaceCallback listens to the view's SurfaceTexture lifecycle
 * and records its size. On each event it builds an InternalSurfaceHolder, stores it in the static
 * internalSurfaceHolder and notifies the registered IRenderCallbacks. A holder's openSurface
 * creates the renderer, either a VideoTextureRenderer whose video texture becomes the player's
 * Surface or, in bitmap mode, a BitmapSurfaceTexture. The view's public setters forward through
 * that static holder to its renderer and do nothing while either is null. Because renderType,
 * bitmapState and the holder are static, every instance of the view shares them.
 */
package com.zenrafen.widget.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrafen.rxdrone.MainApplication;
import com.yang.firework.ParticleLayer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.ISurfaceTextureHolder;
import tv.danmaku.ijk.media.player.ISurfaceTextureHost;

public class GLTextureRenderView extends TextureView implements IRenderView {
    private static final String TAG = "GLTextureRenderView";
    Context mContext;
    private MeasureHelper mMeasureHelper;
    private Surface mSurface;
    private SurfaceCallback mSurfaceCallback;
    private VideoTextureRenderer rendererGl;
    /**
     * Size type handed to every new holder's renderer. setAspectRatio maps 3 to 7, 2 and 0 to 9,
     * and 1 to 8; any other ratio leaves the previous value in place.
     */
    private static int renderType = 7;
    /**
     * Set by the constructors and read when a holder is built; the API 23 constructor does not
     * write it, so that instance inherits whatever an earlier instance stored.
     */
    private static boolean bitmapState=false;//是否显示图片

    public GLTextureRenderView(Context context) {
        super(context);
        initView(context);
        bitmapState=false;

    }

    public GLTextureRenderView(Context context,boolean state) {
        super(context);
        initView(context);
        // It is written after initView because it is only read later, when a surface event or
        // getSurfaceHolder builds a holder.
        bitmapState=state;
    }
    public GLTextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        bitmapState=false;
    }

    public GLTextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        bitmapState=false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public GLTextureRenderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext= context;
        mMeasureHelper = new MeasureHelper(this);
        mSurfaceCallback = new SurfaceCallback(this);
        mSurfaceCallback.setParams(mContext);
        // Seeds the callback's source size from MeasureHelper at construction; setGLSize
        // overwrites it later, and holders built on later surface events pass it to setVideoSize.
        mSurfaceCallback.setSrcSize(mMeasureHelper.getVideoWidth(), mMeasureHelper.getMeasuredHeight());
        // From here on, the TextureView's surface events drive holder creation through
        // SurfaceCallback.
        setSurfaceTextureListener(mSurfaceCallback);
    }

    private void setGLRender(VideoTextureRenderer rendererGl) {
      this.rendererGl = rendererGl;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flags are set on both sides of super, where the TextureView drops its surface.
        // releaseSurfaceTexture uses them to tell a detach in progress from one that has finished.
        mSurfaceCallback.willDetachFromWindow();
        super.onDetachedFromWindow();
        mSurfaceCallback.didDetachFromWindow();
    }

    //--------------------
    // Layout & Measure
    //--------------------

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Zero or negative sizes are ignored, so MeasureHelper never gets a degenerate size and no
        // layout pass is requested.
        if (videoWidth > 0 && videoHeight > 0) {
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        if (videoSarNum > 0 && videoSarDen > 0) {
            mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        // Rotation goes both to the measuring logic and to the View's own rotation property, so
        // the whole view is turned on screen.
        mMeasureHelper.setVideoRotation(degree);
        setRotation(degree);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        mMeasureHelper.setAspectRatio(aspectRatio);
        // The callback gets the value read back from MeasureHelper rather than the raw argument.
        mSurfaceCallback.setmCurrentAspectRatio(mMeasureHelper.getAspectRatio());

        // Map the aspect ratio onto the renderer's size type
        if(aspectRatio==3)
        {
            renderType = 7;
        }
        else if(aspectRatio==2)
        {

            renderType = 9;
        }
        else if(aspectRatio==0)
        {
            renderType = 9;
        }
        else if(aspectRatio==1)
        {
            renderType = 8;
        }
        // Only the current holder's renderer gets the new type now; holders built later read it
        // from the static field.
        if(internalSurfaceHolder!=null)
        {
            internalSurfaceHolder.setRenderSizeType(renderType);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measurement is fully delegated, so the view's size follows MeasureHelper's video size,
        // aspect ratio and rotation.
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    /**
     * This method and the forwarders below reach the renderer only through the static holder. They
     * act on whichever view last published it and are dropped while the holder or its renderer is
     * null.
     */
    public void setFilter(int filterType) {
        if(internalSurfaceHolder!=null)
        {
            internalSurfaceHolder.setFilter(filterType);
        }
    }
    public void setRAS(float rotate,float xScale,float yScale,float startScale) {
        if(internalSurfaceHolder!=null)
        {
            internalSurfaceHolder.setRAS(rotate,xScale,yScale,startScale);
        }
    }
    /**
     * Only sets the size a renderer will be built with at the next openSurface, and only for
     * aspect ratios 0 and 3; other ratios change nothing.
     */
    public void initGLSize(int w,int h){
        if(internalSurfaceHolder!=null) {
            if(mMeasureHelper.getAspectRatio() == 0)
            {
                // Scale the source width to the view height, keeping the source ratio
                int destHeight=getView().getHeight();
                // Example: source 1280x720 with a view 1080 high gives 1280 * (1080/720.0) = 1920,
                // so the size becomes 1920x1080. With h of 0 the float division gives infinity and
                // the int cast saturates to Integer.MAX_VALUE.
                int curWidth=(int)(w*((float)(destHeight)/h));
                internalSurfaceHolder.setParams(curWidth,getView().getHeight(),getContext());
            }
            else if(mMeasureHelper.getAspectRatio() == 3)
            {
                internalSurfaceHolder.setParams(getView().getWidth(), getView().getHeight(), getContext());
            }
        }
    }
    /**
     * Updates both the size stored for future holders and the video size of the current renderer,
     * if one exists.
     */
    public void setGLSize(int w,int h){
        if(mSurfaceCallback!=null)
        {
            mSurfaceCallback.setSrcSize(w, h);
        }
        if(internalSurfaceHolder!=null)
        {
            internalSurfaceHolder.setVideoSize(w,h);
        }
    }
    public void setMode(int mode){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setMode(mode);
        }
    }
    public void setScreenMode(int mode){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setScreenMode(mode);
        }
    }
    public void setScreenRenderType(int type){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setScreenRenderType(type);
        }
    }
    public void setRecordState(boolean state){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setRecordState(state);
        }
    }
    public void setSizeChanged(){
            if(internalSurfaceHolder!=null){
                internalSurfaceHolder.setSizeChanged();
            }
    }
    public void setRotationMode(int mode){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setRotationMode(mode);
        }
    }
    /**
     * Returns whichever renderer openSurface created, which in bitmap mode is the bitmap one, or
     * null before that.
     */
    public IMediaGles getVideoTextureRenderer(){
        if(internalSurfaceHolder!=null){
            return internalSurfaceHolder.getVideoTextureRenderer();
        }
        return null;
    }
    public void setParticleSystem( ParticleLayer particleLayer){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setParticleSystem(particleLayer);
        }
    }
    public  void setRenderCallback(RecordingCallback callback,boolean bOverlay){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setCallback(callback,bOverlay);
        }
    }
    /**
     * Forwards to the renderer's takePhoto.
     */
    public void take(){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.take();
        }
    }
    public void setVSize(int w,int h){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setSize(w,h);
        }
    }
    public void setDstSize(int w,int h){
        if(internalSurfaceHolder!=null){
            internalSurfaceHolder.setDstSize(w,h);
        }
    }
    public int getSurfaceWidth(){
        if(internalSurfaceHolder!=null){
            return internalSurfaceHolder.getSurfaceWidth();
        }else {
            // 1920x1080 is reported only when no holder exists; a holder without a renderer
            // reports 0 instead.
            return 1920;
        }
    }
    public int getSurfaceHeight(){
        if(internalSurfaceHolder!=null){
            return internalSurfaceHolder.getSurfaceHeight();
        }else {
            return 1080;
        }
    }
    /**可绘制画布对象
     */
    private static InternalSurfaceHolder internalSurfaceHolder=null;

    /**
     * Replaces the shared holder with one built on the callback's current texture, which is null
     * until onSurfaceTextureAvailable. In bitmap mode setShowBitmap opens the renderer at once.
     * Otherwise no renderer exists yet, so the size type and video size calls do nothing, and only
     * setParams takes effect when openSurface later builds the renderer.
     */
    public ISurfaceHolder getSurfaceHolder() {
        internalSurfaceHolder= new InternalSurfaceHolder(this, mSurfaceCallback.mSurfaceTexture, mSurfaceCallback);
        internalSurfaceHolder.setShowBitmap(bitmapState);
        internalSurfaceHolder.setRenderSizeType(renderType);
        internalSurfaceHolder.setVideoSize(mMeasureHelper.getVideoWidth(),mMeasureHelper.getMeasuredHeight());
        internalSurfaceHolder.setParams(mMeasureHelper.getVideoWidth(), mMeasureHelper.getMeasuredHeight(), mContext);
        return internalSurfaceHolder;
    }

    public Surface getSurface() {
        // The Surface is opened once and cached per view. Later calls return the same Surface even
        // after the shared holder has been replaced, and return null while no holder exists.
        if(mSurface ==null&& internalSurfaceHolder!=null) {
            mSurface = internalSurfaceHolder.openSurface();
        }
        return mSurface;
    }

    public SurfaceTexture getSurfaceTexture_() {
        // This is the view's own texture held by the holder, not the renderer's video texture that
        // feeds the player.
        if(internalSurfaceHolder!=null){
            return internalSurfaceHolder.getSurfaceTexture();
        }
        return null;
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        mSurfaceCallback.addRenderCallback(callback);
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        mSurfaceCallback.removeRenderCallback(callback);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility services see this class's name instead of TextureView's.
        event.setClassName(GLTextureRenderView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(GLTextureRenderView.class.getName());
    }



    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return false;
    }
    /**
     * Owns the view's texture, the size to build a renderer with, and the renderer itself in
     * rendererInter. That renderer stays null until openSurface runs or setShowBitmap(true) is
     * called, and each setter below forwards to it only after that.
     */
    private static final class InternalSurfaceHolder implements IRenderView.ISurfaceHolder {
        private GLTextureRenderView mTextureView;
        private SurfaceTexture mSurfaceTexture;
        private ISurfaceTextureHost mSurfaceTextureHost;
        private Context holderContext;
        /**
         * Defaults used by the three-argument constructor until setParams replaces them.
         */
        private int surfaceWidth = 1920;
        private int surfaceHeight = 1080;
        private IMediaGles rendererInter;
        private boolean isBitmap;

        public InternalSurfaceHolder(@NonNull GLTextureRenderView textureView, @Nullable SurfaceTexture surfaceTexture,ISurfaceTextureHost surfaceTextureHost) {
            mTextureView = textureView;
            mSurfaceTexture = surfaceTexture;
            mSurfaceTextureHost = surfaceTextureHost;
        }

        public InternalSurfaceHolder(@NonNull GLTextureRenderView textureView, @Nullable SurfaceTexture surfaceTexture,ISurfaceTextureHost surfaceTextureHost,int w,int h,Context context) {
            mTextureView = textureView;
            mSurfaceTexture = surfaceTexture;
            mSurfaceTextureHost = surfaceTextureHost;
            surfaceWidth = w;
            surfaceHeight = h;
            holderContext = context;
        }
        /**
         * A null context keeps the previous one. The size does not reach an existing renderer; it
         * only applies when openSurface builds the next one.
         */
        public void setParams(int w,int h,Context context){
            surfaceWidth = w;
            surfaceHeight = h;
            if(context != null){
                holderContext = context;
            }
        }
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp == null)
                return;
            if (mp instanceof ISurfaceTextureHolder) {
                ISurfaceTextureHolder textureHolder = (ISurfaceTextureHolder) mp;
                // Ownership is given up before the swap, so onSurfaceTextureDestroyed returns
                // false and the TextureView does not release a texture the player still uses.
                mTextureView.mSurfaceCallback.setOwnSurfaceTexture(false);

                SurfaceTexture surfaceTexture = textureHolder.getSurfaceTexture();
                if (surfaceTexture != null) {
                    // The player already has a texture, so the view adopts it.
                    mTextureView.setSurfaceTexture(surfaceTexture);
                } else {
                    textureHolder.setSurfaceTexture(mSurfaceTexture);
                    // The player takes the view's texture and uses the callback as host, so it
                    // hands the texture back through releaseSurfaceTexture.
                    textureHolder.setSurfaceTextureHost(mTextureView.mSurfaceCallback);
                }
            } else {
                mp.setSurface(openSurface());
            }
        }

        @NonNull
        @Override
        public IRenderView getRenderView() {
            return mTextureView;
        }

        @Nullable
        @Override
        public SurfaceHolder getSurfaceHolder() {
            return null;
        }

        @Nullable
        @Override
        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        @Nullable
        @Override
        public Surface openSurface() {
            // Video mode needs the view's texture; bitmap mode can go ahead without it.
            if (mSurfaceTexture == null&&!isBitmap)
                return null;
            // The shared holder may be this one or another one. If its video renderer is running,
            // it is paused 250 ms before a new renderer draws to the view.
            if(internalSurfaceHolder!=null&&internalSurfaceHolder.getRunning()){
                internalSurfaceHolder.onPause();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(isBitmap){
                if(rendererInter==null||(!(rendererInter instanceof BitmapSurfaceTexture))){
                    // The renderer draws into the view's current texture, which after
                    // bindToMediaPlayer may be the player's texture rather than mSurfaceTexture.
                    // An existing bitmap renderer is reused.
                    rendererInter=new BitmapSurfaceTexture(MainApplication.getApplication().getApplicationContext(),mTextureView.getSurfaceTexture(), surfaceWidth, surfaceHeight);
                }
                // Bitmap mode gives the player no Surface.
                return null;//先为空+
            }else{
                // Together with the check above, a running renderer of this holder is paused
                // whether or not this holder is the shared one; this path has no delay.
                if(internalSurfaceHolder!=this&&getRunning()){
                    onPause();
                }
                // Each call in video mode builds a new renderer and drops the reference to the
                // previous one.
                VideoTextureRenderer renderer =new VideoTextureRenderer(null,mTextureView.getSurfaceTexture(), surfaceWidth, surfaceHeight);
                SurfaceTexture texture=renderer.getVideoTexture();
                rendererInter = renderer;
                // Wait until the renderer has created its video texture
                while(texture==null){
                    try {
                        Thread.sleep(50);
                        texture=renderer.getVideoTexture();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The player decodes into the renderer's video texture, and the renderer draws
                // that to the view.
                return new Surface(texture);
            }
        }

        public void setFilter(int filterType) {
            if(rendererInter!=null){
                rendererInter.setFilterNumb(filterType);
            }
        }
        public  void setCallback(RecordingCallback callback,boolean bOverlay){
            if(rendererInter!=null){
                rendererInter.setRecordingCallback(callback,bOverlay);
            }
        }
        public void setSize(int w,int h){
             if(rendererInter!=null){
                 rendererInter.setSize(w,h);
             }
        }
        public void setDstSize(int w,int h){
            if(rendererInter!=null){
                rendererInter.setDstSize(w,h);
            }
        }
        public void setRAS(float rotate,float xScale,float yScale,float startScale) {
            if(rendererInter!=null){
                rendererInter.setRoSc(rotate,xScale,yScale,startScale);
            }
        }

        public void setVideoSize(int w,int h){
            if(rendererInter!=null){
                rendererInter.setVideoSize(w,h);
            }
        }
        public void setMode(int mode){
            if(rendererInter!=null){
                rendererInter.setMode(mode);
            }
        }

        public void setRenderSizeType(int type) {
            if(rendererInter!=null){
                rendererInter.setRenderSizeType(type);
            }
        }
        public void setScreenRenderType(int type) {
            if(rendererInter!=null){
                rendererInter.setScreenRenderType(type);
            }
        }
        public IMediaGles getVideoTextureRenderer() {
            return rendererInter;
        }

        public void setScreenMode(int mode) {
            if(rendererInter!=null){
                rendererInter.setScreenMode(mode);
            }
        }
        public void setRecordState(boolean state){
            if(rendererInter!=null){
                rendererInter.setRecordState(state);
            }
        }
        public void setSizeChanged(){
            if(rendererInter!=null){
                rendererInter.setSizeChanged();
            }
        }
        public void setRotationMode(int mode){
            if(rendererInter!=null){
                rendererInter.setRotationMode(mode);
            }
        }
        public void onPause(){
            // Only a video renderer can be paused or report running; a bitmap renderer is never
            // paused and always counts as not running.
            if(rendererInter!=null&&rendererInter instanceof VideoTextureRenderer){
                ((VideoTextureRenderer) rendererInter).onPause();
            }
        }
        public  boolean getRunning(){
            if(rendererInter!=null&&rendererInter instanceof VideoTextureRenderer){
               return ((VideoTextureRenderer) rendererInter).getRunning();
            }
            return false;
        }
        public void take(){
            if(rendererInter!=null){
                rendererInter.takePhoto();
            }
        }
        /**
         * True opens the bitmap renderer at once. False leaves any existing renderer until the
         * next openSurface.
         */
        public void setShowBitmap(boolean state){
            isBitmap=state;
            if(isBitmap){
                openSurface();
            }
        }
        public int getSurfaceWidth(){
            // Reports 0 while no renderer exists, unlike the view's 1920x1080 fallback.
            if( rendererInter==null){
                return 0;
            }
            return rendererInter.getWidth();
        }
        public int getSurfaceHeight(){
            if(rendererInter==null){
                return 0;
            }
            return rendererInter.getHeight();
        }
        // Intentionally a no-op
        public void setParticleSystem( ParticleLayer particleLayer){
        }
    }


    /**
     * Receives the TextureView's surface events and, as ISurfaceTextureHost, texture releases from
     * the player. It keeps the last texture, size and source size so a callback added late can be
     * told about the current state.
     */
    private static final class SurfaceCallback implements SurfaceTextureListener, ISurfaceTextureHost {
        private boolean mOwnSurfaceTexture = true;
        private boolean mWillDetachFromWindow = false;
        private boolean mDidDetachFromWindow = false;
        private Context callbackContext;

        /**
         * Used as a concurrent set, where each callback maps to itself. Callbacks can be added or
         * removed during the loops below, and iteration order is unspecified.
         */
        private Map<IRenderCallback, Object> mRenderCallbackMap = new ConcurrentHashMap<IRenderCallback, Object>();
        private SurfaceTexture mSurfaceTexture;
        private int mWidth;
        private int mHeight;
        private int mCurrentAspectRatio = 2;
        private int mSrcWidth;
        private int mSrcHeight;
        private boolean mIsFormatChanged;

        /**
         * Held weakly so the callback does not keep the view alive; once the view is collected,
         * get() returns null and new holders get a null view.
         */
        private WeakReference<GLTextureRenderView> mWeakRenderView;


        public SurfaceCallback(@NonNull GLTextureRenderView renderView) {
            mWeakRenderView = new WeakReference<GLTextureRenderView>(renderView);
        }
        public void setParams(Context context){
            callbackContext = context;
        }
        public void setOwnSurfaceTexture(boolean own) {
            mOwnSurfaceTexture = own;
        }

        /**
         * A callback added after the surface exists is brought up to date: it gets
         * onSurfaceCreated with the real size, and also onSurfaceChanged if a size change has been
         * seen.
         */
        public void addRenderCallback(@NonNull IRenderCallback callback) {
            mRenderCallbackMap.put(callback, callback);

            InternalSurfaceHolder surfaceHolder = null;
           if (mSurfaceTexture != null) {
                surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture,SurfaceCallback.this, mWidth,mHeight,callbackContext);
                // Adding a callback also replaces the shared holder, and in bitmap mode opens a
                // new holder's renderer.
                internalSurfaceHolder = surfaceHolder;
                internalSurfaceHolder.setShowBitmap(bitmapState);
                internalSurfaceHolder.setRenderSizeType(renderType);
                internalSurfaceHolder.setVideoSize(mSrcWidth,mSrcHeight);
                callback.onSurfaceCreated(surfaceHolder, mWidth, mHeight);
            }

            if (mIsFormatChanged) {
                if (surfaceHolder == null) {
                    surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture,SurfaceCallback.this, mWidth,mHeight,callbackContext);
                    surfaceHolder.setShowBitmap(bitmapState);
                    internalSurfaceHolder.setRenderSizeType(renderType);
                    internalSurfaceHolder.setVideoSize(mSrcWidth,mSrcHeight);
                }
                callback.onSurfaceChanged(surfaceHolder, 0, mWidth, mHeight);
            }
        }

        public void removeRenderCallback(@NonNull IRenderCallback callback) {
            mRenderCallbackMap.remove(callback);
        }

        // SurfaceTextureListener

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Availability clears the size-changed flag, so a later addRenderCallback sends only
            // onSurfaceCreated.
            mSurfaceTexture = surface;
            mIsFormatChanged = false;
            mWidth = width;
            mHeight = height;

           ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture,SurfaceCallback.this, mWidth,mHeight,callbackContext);
            internalSurfaceHolder= (InternalSurfaceHolder) surfaceHolder;
            internalSurfaceHolder.setShowBitmap(bitmapState);
            internalSurfaceHolder.setRenderSizeType(renderType);
            internalSurfaceHolder.setVideoSize(mSrcWidth,mSrcHeight);
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                // Unlike addRenderCallback, this reports a width and height of 0.
                renderCallback.onSurfaceCreated(surfaceHolder, 0, 0);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            mSurfaceTexture = surface;
            mIsFormatChanged = true;
            mWidth = width;
            mHeight = height;
            Log.i(TAG, "onSurfaceTextureSizeChanged width=" + width + " ,h=" + height);
            // Callbacks get a fresh holder whose isBitmap is set directly, bypassing
            // setShowBitmap, so it has no renderer. The shared holder is kept and only updated.
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture,this ,mWidth,mHeight,callbackContext);
            ((InternalSurfaceHolder)surfaceHolder).isBitmap = bitmapState;
            if(internalSurfaceHolder!=null){
                internalSurfaceHolder.setRenderSizeType(renderType);
                internalSurfaceHolder.setVideoSize(mSrcWidth, mSrcHeight);
                // Stores the new size for the renderer built at the next openSurface; the running
                // renderer gets only the size type and video size.
                internalSurfaceHolder.setParams(width,height,callbackContext);
            }
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceChanged(surfaceHolder, 0, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            mSurfaceTexture = surface;
            mIsFormatChanged = false;
            mWidth = 0;
            mHeight = 0;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture,SurfaceCallback.this, mWidth,mHeight,callbackContext);
            ((InternalSurfaceHolder)surfaceHolder).isBitmap = bitmapState;
            if(internalSurfaceHolder!=null){
                internalSurfaceHolder.setRenderSizeType(renderType);
                internalSurfaceHolder.setVideoSize(mSrcWidth,mSrcHeight);
                // A running video renderer is paused before callbacks learn the surface is gone.
                internalSurfaceHolder.onPause();
            }
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceDestroyed(surfaceHolder);
            }
            // With the shared holder cleared, the view's forwarders do nothing until the next
            // availability or getSurfaceHolder call.
            internalSurfaceHolder = null;

            // The TextureView releases the texture only while it still owns it
            return mOwnSurfaceTexture;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        /**
         * A texture other than the current one is always released. The current one is released
         * here only after detach has finished and while the view does not own it. Before that,
         * ownership is taken back so the TextureView releases it when destroyed. Example: the
         * player returns the current texture mid-detach with ownership false, so ownership flips
         * to true.
         */
        @Override
        public void releaseSurfaceTexture(@Nullable SurfaceTexture surfaceTexture) {
            if (surfaceTexture == null) {
                return;
            }
            if (mDidDetachFromWindow) {
                if (surfaceTexture != mSurfaceTexture) {
                    surfaceTexture.release();
                } else if (!mOwnSurfaceTexture) {
                    surfaceTexture.release();
                }
            } else if (mWillDetachFromWindow) {
                if (surfaceTexture != mSurfaceTexture) {
                    surfaceTexture.release();
                } else if (!mOwnSurfaceTexture) {
                    setOwnSurfaceTexture(true);
                }
            } else {
                if (surfaceTexture != mSurfaceTexture) {
                    surfaceTexture.release();
                } else if (!mOwnSurfaceTexture) {
                    setOwnSurfaceTexture(true);
                }
            }
        }

        /**
         * Neither this flag nor the one below is cleared anywhere in this class.
         */
        public void willDetachFromWindow() {
            mWillDetachFromWindow = true;
        }

        public void didDetachFromWindow() {
            mDidDetachFromWindow = true;
        }
        public void setmCurrentAspectRatio(int currentAspectRatio) {
            mCurrentAspectRatio = currentAspectRatio;
        }

        /**
         * Kept for the setVideoSize calls on holders built by later surface events and by
         * addRenderCallback.
         */
        public void setSrcSize(int w,int h) {
            mSrcWidth = w;
            mSrcHeight = h;
        }
    }
}
