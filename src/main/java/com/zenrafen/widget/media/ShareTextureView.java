/*
 * A TextureView that builds a ShareGLSurfaceTexture renderer on its SurfaceTexture when the
 * surface becomes available, and forwards EGL start/stop, texture id, frame and size calls to that
 * renderer. The renderer exists only between the available and destroyed callbacks, so calls made
 * outside that window are silently dropped by the null checks. Measuring is handed to
 * MeasureHelper.
 */
package com.zenrafen.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.ref.WeakReference;

public class ShareTextureView extends TextureView {

    /**
     * Sole link to the renderer; every public forwarding method goes through this listener.
     */
    private SurfaceCallback mSurfaceCallback;
    private MeasureHelper mMeasureHelper;

    public ShareTextureView(Context context) {
        super(context);
        initView(context);
    }

    public ShareTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ShareTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ShareTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Shared by all four constructors so the listener is registered before the system can create
     * the surface.
     */
    private void initView(Context context) {
        mMeasureHelper = new MeasureHelper(this);
        mSurfaceCallback = new SurfaceCallback(this,context);
        setSurfaceTextureListener(mSurfaceCallback);
    }


    /**
     * super.onMeasure is not called, so setMeasuredDimension must be called here or layout throws
     * IllegalStateException; both dimensions come from MeasureHelper's result for the parent's
     * specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    /**
     * Has no effect until onSurfaceTextureAvailable has created the renderer, so callers must
     * start EGL after the surface exists and again after it is recreated.
     */
    public void startEgl(EGLContext eglContext) {
        if (null != mSurfaceCallback) {
            mSurfaceCallback.startEGL(eglContext);
        }
    }

    public void stopEgl() {
        if (null != mSurfaceCallback) {
            mSurfaceCallback.stopEGL();
        }
    }

    /**
     * Reports false both when no surface exists yet and after it has been destroyed.
     */
    public boolean isRunning() {
        if (null != mSurfaceCallback) {
            return mSurfaceCallback.isRunning();
        }
        return false;
    }

    public void setTextureID(int texture) {
        if (null != mSurfaceCallback) {
            mSurfaceCallback.setTextureID(texture);
        }
    }

    /**
     * Signals the renderer through frameAvailable that a new frame is ready in the texture set by
     * setTextureID.
     */
    public void setTextureFrame() {
        if (null != mSurfaceCallback) {
            mSurfaceCallback.frameAvailable();
        }
    }

    /**
     * Passed to the renderer's setSize, which is separate from the 1920x1080 video size fixed at
     * creation.
     */
    public void onSizeChange(int width, int height) {
        if (null != mSurfaceCallback) {
            mSurfaceCallback.onSizeChange(width, height);
        }
    }

    /**
     * Reports this subclass's name to accessibility services instead of the TextureView name set
     * by the superclass.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(ShareTextureView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ShareTextureView.class.getName());
    }

    /**
     * Static nested class, so it holds no implicit reference to the view instance.
     */
    private static final class SurfaceCallback implements SurfaceTextureListener {
        private WeakReference<ShareTextureView> mWeakSurfaceView;
        private Context context;

        /**
         * Non-null only while the surface exists: set in onSurfaceTextureAvailable and cleared in
         * onSurfaceTextureDestroyed.
         */
        ShareGLSurfaceTexture shareGlSurfaceTexture;

        public ShareGLSurfaceTexture getShareGlSurfaceTexture() {
            return shareGlSurfaceTexture;
        }

        private int mWidth;
        private int mHeight;

        public SurfaceCallback(ShareTextureView sv) {
            mWeakSurfaceView = new WeakReference<>(sv);
        }

        public SurfaceCallback(ShareTextureView sv,Context c) {
            context = c;
            mWeakSurfaceView = new WeakReference<>(sv);
        }

        public void startEGL(EGLContext eglContext) {
            if (null != shareGlSurfaceTexture) {
                shareGlSurfaceTexture.startEgl(eglContext);
            }
        }

        public void stopEGL() {
            if (null != shareGlSurfaceTexture) {
                shareGlSurfaceTexture.stopEgl();
            }
        }

        public boolean isRunning() {
            if (null != shareGlSurfaceTexture) {
                return shareGlSurfaceTexture.isRunning();
            }
            return false;
        }

        public void setTextureID(int texture) {
            if (null != shareGlSurfaceTexture) {
                shareGlSurfaceTexture.setTextureId(texture);
            }
        }

        public void frameAvailable() {
            if (null != shareGlSurfaceTexture) {
                shareGlSurfaceTexture.frameAvailable();
            }
        }

        public void onSizeChange(int width, int height) {
            if (null != shareGlSurfaceTexture) {
                shareGlSurfaceTexture.setSize(width, height);
            }
        }

        /**
         * A fresh renderer is built every time the surface becomes available; the reported width
         * and height are not used for it.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

            mWidth = 0;
            mHeight = 0;
            // Renders at a fixed 1920x1080 regardless of the view size
            shareGlSurfaceTexture = new ShareGLSurfaceTexture(context,surfaceTexture, 1920, 1080);
            shareGlSurfaceTexture.setVideoSize(1920,1080);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            mWidth = width;
            mHeight = height;

        }

        /**
         * EGL is stopped before the reference is cleared, so later forwarded calls become no-ops.
         * Returning false tells TextureView not to release the SurfaceTexture itself after this
         * callback.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

            mWidth = 0;
            mHeight = 0;
            if (null != shareGlSurfaceTexture) {
                shareGlSurfaceTexture.stopEgl();
                shareGlSurfaceTexture = null;
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {


        }
    }


}
