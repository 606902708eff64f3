package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.fh.util.Dbug;
import com.zenrafen.widget.media.BitmapSurfaceTexture;
import com.zenrafen.widget.media.GLTextureRenderView;
import com.zenrafen.widget.media.IMediaGles;
import com.zenrafen.widget.media.IRenderView;
import com.zenrafen.widget.media.RecordingCallback;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The flight screen's live video view. It holds a GLTextureRenderView and shows either the
 * stream that an IjkMediaPlayer plays into the renderer's video texture (setVideoURI, start), or
 * decoded frames handed to drawBitmap (bitmap mode, chosen by isBitmapShow before the view is
 * made). Renderer settings go on to the render view. Scale and offset of the picture (setSize,
 * setXY) move this view itself.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    /**
     * Read when a view is made: true draws decoded frames (drawBitmap), false plays a stream.
     */
    public static boolean isBitmapShow = false;

    private GLTextureRenderView mRenderView;
    private IRenderView.ISurfaceHolder mSurfaceHolder;
    private IMediaPlayer mMediaPlayer;
    private Uri mUri;
    private boolean mPrepared;
    private boolean mStartWhenPrepared;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private SurfaceHolder.Callback mSurfaceHolderCallback;

    public IjkVideoView(Context context) {
        super(context);
        initRenderView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRenderView(context);
    }

    private void initRenderView(Context context) {
        mRenderView = new GLTextureRenderView(context, isBitmapShow);
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mRenderView.addRenderCallback(mRenderCallback);
    }

    private final IRenderView.IRenderCallback mRenderCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                holder.bindToMediaPlayer(mMediaPlayer);
            } else {
                openVideo();
            }
            if (mSurfaceHolderCallback != null) {
                mSurfaceHolderCallback.surfaceCreated(null);
            }
        }

        @Override
        public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int width, int height) {
            if (mSurfaceHolderCallback != null) {
                mSurfaceHolderCallback.surfaceChanged(null, format, width, height);
            }
        }

        @Override
        public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(null);
            }
            if (mSurfaceHolderCallback != null) {
                mSurfaceHolderCallback.surfaceDestroyed(null);
            }
        }
    };

    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Builds the player once both the address and the surface are there.
     */
    private void openVideo() {
        if (mUri == null || mSurfaceHolder == null) {
            return;
        }
        release(false);
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mPrepared = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                if (mStartWhenPrepared) {
                    mp.start();
                }
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Dbug.e(TAG, "play error " + what + "," + extra + " " + mUri);
                return true;
            }
        });
        mMediaPlayer = player;
        try {
            player.setDataSource(getContext(), mUri);
            mSurfaceHolder.bindToMediaPlayer(player);
            player.prepareAsync();
        } catch (IOException e) {
            Dbug.e(TAG, "open " + mUri + " failed: " + e.getMessage());
            release(true);
        }
    }

    public void start() {
        mStartWhenPrepared = true;
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mStartWhenPrepared = false;
    }

    /**
     * Releases the player; clearTargetState also forgets a pending start.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        if (clearTargetState) {
            mStartWhenPrepared = false;
        }
    }

    /**
     * There is no background playback service: the player never outlives the view.
     */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        release(true);
    }

    public void stopBackgroundPlay() {
    }

    // The player stand-in has no buffering or frame-rate options; it plays what it receives.
    public void setRealtime(boolean realtime) {
    }

    public void setFrameRate(int frameRate) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Told when the render surface is created, resized (with its width and height) and destroyed.
     * The SurfaceHolder passed is null: the render view is a TextureView.
     */
    public void setmSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mSurfaceHolderCallback = callback;
    }

    /**
     * Draws one decoded frame through the bitmap renderer, starting its GL thread on the first
     * frame. Does nothing in stream mode.
     */
    public void drawBitmap(Bitmap bitmap) {
        IMediaGles renderer = mRenderView.getVideoTextureRenderer();
        if (bitmap == null || !(renderer instanceof BitmapSurfaceTexture)) {
            return;
        }
        BitmapSurfaceTexture bitmapRenderer = (BitmapSurfaceTexture) renderer;
        if (!bitmapRenderer.isRunning()) {
            bitmapRenderer.startEgl();
        }
        bitmapRenderer.frameAvailable(bitmap.getWidth(), bitmap.getHeight(), bitmap);
    }

    /**
     * With false, stops the bitmap renderer's GL thread; the next drawBitmap starts it again.
     */
    public void stopRunning(boolean running) {
        IMediaGles renderer = mRenderView.getVideoTextureRenderer();
        if (!running && renderer instanceof BitmapSurfaceTexture
                && ((BitmapSurfaceTexture) renderer).isRunning()) {
            ((BitmapSurfaceTexture) renderer).stopEgl();
        }
    }

    /** Scales the picture (1 = normal). */
    public void setSize(float scaleX, float scaleY) {
        setScaleX(scaleX);
        setScaleY(scaleY);
    }

    /** Moves the picture so that its pivot lies at x, y. */
    public void setXY(float x, float y) {
        setTranslationX(x - getPivotX());
        setTranslationY(y - getPivotY());
    }

    /** Rotation, scale and offset handed to the renderer. */
    public void setRS(float rotate, float scale, float x, float y) {
        mRenderView.setRAS(rotate, scale, x, y);
    }

    public void setAspectRatio(int aspectRatio) {
        mRenderView.setAspectRatio(aspectRatio);
    }

    public void setFilter(int filter) {
        mRenderView.setFilter(filter);
    }

    public void setGLSize(int width, int height) {
        mRenderView.setGLSize(width, height);
    }

    public void initGLSize(int width, int height) {
        mRenderView.initGLSize(width, height);
    }

    public void setMode(int mode) {
        mRenderView.setMode(mode);
    }

    public void setScreenMode(int mode) {
        mRenderView.setScreenMode(mode);
    }

    public void setScreenRenderType(int type) {
        mRenderView.setScreenRenderType(type);
    }

    public void setRotationMode(int mode) {
        mRenderView.setRotationMode(mode);
    }

    public void setRecordState(boolean state) {
        mRenderView.setRecordState(state);
    }

    public void setSizeChanged() {
        mRenderView.setSizeChanged();
    }

    /** The size of the surface drawn into. */
    public void setVideoSize(int width, int height) {
        mRenderView.setVSize(width, height);
    }

    /** The size of recorded video. */
    public void setVideoDstSize(int width, int height) {
        mRenderView.setDstSize(width, height);
    }

    public void setRecordCallback(RecordingCallback callback, boolean override) {
        mRenderView.setRenderCallback(callback, override);
    }

    /** Asks the renderer for the next frame's pixels (RecordingCallback.onBuffer). */
    public void take() {
        mRenderView.take();
    }

    public IMediaGles getVideoTextureRenderer() {
        return mRenderView.getVideoTextureRenderer();
    }

    public int getSurfaceWidth() {
        return mRenderView.getSurfaceWidth();
    }

    public int getSurfaceHeight() {
        return mRenderView.getSurfaceHeight();
    }
}
