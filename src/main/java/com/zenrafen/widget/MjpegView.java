package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jieli.lib.stream.tools.ContrastCompress;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Draws the legacy drone's live JPEG frames. Each frame is decoded, brightened by ContrastCompress
 * at the device's light level, then drawn scaled, moved, colour-filtered and, in VR mode, twice
 * side by side. startShot hands the next frame to the photo callback; while recording every
 * frame goes to the video callback as an RGBA Mat of the record size. writeAudioData plays the
 * stream's 8 kHz mono PCM.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "MjpegView";
    private static final int AUDIO_SAMPLE_RATE = 8000;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mDst = new RectF();
    private boolean mSurfaceReady;

    private int mJpegWidth, mJpegHeight;
    private ContrastCompress mContrastCompress;

    private float mScaleX = 1f, mScaleY = 1f;
    private float mTranslateX, mTranslateY;
    private boolean mVr;
    private boolean mRotateMode;
    private boolean mFilterMode;
    private int mFilter;

    private boolean mShot;
    private IActionListener<Bitmap> mPhotoCallback;
    private boolean mRecording;
    private int mRecordWidth = 1280, mRecordHeight = 720;
    private IActionListener<Mat> mVideoCallback;

    private AudioTrack mAudioTrack;

    public MjpegView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        AudioTrack track = mAudioTrack;
        mAudioTrack = null;
        if (track != null) {
            track.stop();
            track.release();
        }
    }

    /**
     * Decodes one JPEG frame and hands it to a pending shot and to recording; draws it when show
     * is true.
     */
    public void drawBitmap(byte[] jpeg, boolean show) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return;
        }
        if (mContrastCompress != null) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            mContrastCompress.compress(bitmap);
        }
        if (mShot && mPhotoCallback != null) {
            mShot = false;
            mPhotoCallback.onSuccess(bitmap);
        }
        if (mRecording && mVideoCallback != null) {
            toVideo(bitmap);
        }
        if (show) {
            draw(bitmap);
        }
    }

    /**
     * A photo sent by the device: drawn like a frame.
     */
    public void drawThumbnail(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap != null) {
            draw(bitmap);
        }
    }

    private void toVideo(Bitmap bitmap) {
        try {
            Mat rgba = new Mat();
            Utils.bitmapToMat(bitmap, rgba);
            Mat sized = new Mat();
            Imgproc.resize(rgba, sized, new Size(mRecordWidth, mRecordHeight));
            rgba.release();
            mVideoCallback.onSuccess(sized);
        } catch (UnsatisfiedLinkError e) {
            // OpenCV's native part is missing: the frame is not recorded.
            Dbug.e(TAG, "record frame dropped: " + e.getMessage());
        }
    }

    private void draw(Bitmap bitmap) {
        if (!mSurfaceReady) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.BLACK);
        int w = canvas.getWidth(), h = canvas.getHeight();
        if (mVr) {
            drawInto(canvas, bitmap, 0, 0, w / 2f, h);
            drawInto(canvas, bitmap, w / 2f, 0, w, h);
        } else {
            drawInto(canvas, bitmap, 0, 0, w, h);
        }
        holder.unlockCanvasAndPost(canvas);
    }

    private void drawInto(Canvas canvas, Bitmap bitmap, float left, float top, float right, float bottom) {
        float cw = right - left, ch = bottom - top;
        float dw = cw, dh = ch;
        if (mRotateMode) {
            // Turned pictures keep their aspect and fit the smaller side, so no corner is cut.
            float side = Math.min(cw, ch);
            float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
            dw = ratio >= 1 ? side : side * ratio;
            dh = ratio >= 1 ? side / ratio : side;
        }
        dw *= mScaleX;
        dh *= mScaleY;
        float cx = left + cw / 2f + mTranslateX;
        float cy = top + ch / 2f + mTranslateY;
        mDst.set(cx - dw / 2f, cy - dh / 2f, cx + dw / 2f, cy + dh / 2f);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.drawBitmap(bitmap, null, mDst, mPaint);
        canvas.restore();
    }

    public void clearCanvas() {
        if (!mSurfaceReady) {
            return;
        }
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The stream's size and light level; the brightening is rebuilt for them.
     */
    public void setJpegWidthAndHeightAndLevel(int width, int height, int level) {
        mJpegWidth = width;
        mJpegHeight = height;
        try {
            mContrastCompress = new ContrastCompress(width, height, 0, level, 0);
        } catch (LinkageError e) {
            // The image_proc library cannot load here: frames are drawn as decoded.
            mContrastCompress = null;
        }
    }

    public int getContrastCompressWidth() {
        return mJpegWidth;
    }

    public int getContrastCompressHeight() {
        return mJpegHeight;
    }

    public void updateLightLevel(int level) {
        if (mContrastCompress != null) {
            mContrastCompress.updateLightLevel(level);
        }
    }

    public void setSize(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public void setTranslate(float x, float y) {
        mTranslateX = x;
        mTranslateY = y;
    }

    public void setVr(boolean vr) {
        mVr = vr;
    }

    public void setRotateMode(boolean rotateMode) {
        mRotateMode = rotateMode;
    }

    public void setFilterMode(boolean filterMode) {
        mFilterMode = filterMode;
        applyFilter();
    }

    /**
     * Filters 1 to 7 turn the hue by 45 degrees per step; 0 is the plain picture.
     */
    public void setFilter(int filter) {
        mFilter = filter;
        applyFilter();
    }

    private void applyFilter() {
        if (mFilterMode && mFilter != 0) {
            ColorMatrix cm = new ColorMatrix();
            cm.setRotate(0, mFilter * 45f);
            mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        } else {
            mPaint.setColorFilter(null);
        }
    }

    /**
     * Gesture detection runs on the activity's frames; the view draws the same in both modes.
     */
    public void setIsGesture(boolean isGesture) {
    }

    public void setPhotoCallback(IActionListener<Bitmap> callback) {
        mPhotoCallback = callback;
    }

    public void startShot() {
        mShot = true;
    }

    public void setRecordSize(int width, int height) {
        mRecordWidth = width;
        mRecordHeight = height;
    }

    public void setVideoCallback(IActionListener<Mat> callback) {
        mVideoCallback = callback;
    }

    public void startRecord() {
        mRecording = true;
    }

    public void stopRecord() {
        mRecording = false;
    }

    public void writeAudioData(byte[] pcm) {
        AudioTrack track = mAudioTrack;
        if (track == null) {
            int size = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, pcm.length), AudioTrack.MODE_STREAM);
            track.play();
            mAudioTrack = track;
        }
        track.write(pcm, 0, pcm.length);
    }
}
