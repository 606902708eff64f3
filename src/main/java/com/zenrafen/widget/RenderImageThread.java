/*
 * Turns incoming raw frames into OpenCV Mats through three threads joined by bounded blocking
 * queues. addData fills mCacheQueue, and run() on this thread turns each frame's IntBuffer into an
 * ARGB_8888 Bitmap for mStreamBQueue. A second thread either transforms that bitmap with
 * BitmapUtil into mBitmapQueue (when iSMVmode is set) or converts it to a Mat in mMatQueue. A
 * third thread converts, or flips and resizes, the result and passes it to
 * zoomResultCallBack.onSuccess, using the target size from setScale. After stopThread each stage
 * drains its input and stops once the stage before it has ended, and the last stage then calls
 * onError(0, " ") as the end signal.
 */
package com.zenrafen.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fh.beans.StreamInfo;
import com.fh.hdutil.BitmapUtil;
import com.jieli.lib.stream.udp.IActionListener;
import com.zenrafen.rxdrone.MainApplication;

import java.nio.IntBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class RenderImageThread extends Thread  {
    /**
     * Static, so every instance shares it; the second and third stages read it on each pass to
     * choose the bitmap path or the Mat path.
     */
    public static boolean iSMVmode = false;
    public static boolean isRev = true;

    public static final int ERROR_RAW_DATA_EMPTY = 1584;
    public static final int ERROR_ZOOM_DATA_EXCEPTION = 1585;
    public static final int NO_ERROR_END_FLAG = 1580;
    /**
     * False once run() has left its loop; the later stages take that as the sign that no more
     * frames will arrive.
     */
    private volatile boolean isThreadActive;
    private volatile boolean isStopThread;
    /**
     * True while run() is parked in wait(), so addData and stopThread must notify to wake it.
     */
    private volatile boolean isWaiting;


    Point pointCenter = new Point(960, 540);

    /**
     * Set by setScale and passed to adjustPhotoSizeByC on the MV path.
     */
    float widthScale = 1;
    float heightScale = 1;
    float widthV = 0;
    float heightV = 0;
    /**
     * Target output size, set by setScale and read by both later stages on every frame.
     */
    int dstWidthV = 0;
    int dstHeightV = 0;
    private Size dsize = new Size(dstWidthV, dstHeightV);
    /**
     * volatile because the third stage reads it to learn that the second stage has ended.
     */
    private volatile boolean adjustRunning = false;
    private boolean processRunning = false;

    /**
     * Every queue blocks the producer when full (put).
     */
    private final LinkedBlockingQueue<StreamInfo> mCacheQueue = new LinkedBlockingQueue<>(50);

    /**
     * Bitmaps built by run(), waiting for the second stage.
     */
    private final LinkedBlockingQueue<StreamInfo> mStreamBQueue = new LinkedBlockingQueue<>(200);

    /**
     * MV-path output of the second stage, waiting for the third.
     */
    private final LinkedBlockingQueue<Bitmap> mBitmapQueue = new LinkedBlockingQueue<>(50);

    /**
     * Mats from the non-MV path; the second stage starts broadcasting at 200 of its 220 slots.
     */
    private final LinkedBlockingQueue<Mat> mMatQueue = new LinkedBlockingQueue<>(220);

    /**
     * Posts to the UI thread; only notifyResult and notifyErrorEvent use it, whereas the third
     * stage calls the callback directly on its own thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IActionListener<Mat> zoomResultCallBack;
    Paint mPaint2;

    /**
     * mPaint2 enables filtering, dithering and anti-aliasing for the MV-path bitmap transform.
     */
    public RenderImageThread(IActionListener<Mat> _zoomResultCallBack) {
        this.zoomResultCallBack = _zoomResultCallBack;

        mPaint2 = new Paint();
        mPaint2.setFilterBitmap(true);
        mPaint2.setDither(true);
        mPaint2.setAntiAlias(true);
    }

    /**
     * Blocks until the 50-slot cache has room. Returns false if stopThread has already been called
     * or the put is interrupted. put uses the queue's internal locks rather than its monitor, so
     * it proceeds while run() holds the monitor.
     */
    public boolean addData(StreamInfo streamInfo) {
        if (isStopThread) return false;
        try {
            mCacheQueue.put(streamInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        // notify requires holding the monitor, hence the synchronized block; it is needed only
        // when run() is parked in wait().
        if (isWaiting) {
            synchronized (mCacheQueue) {
                mCacheQueue.notify();
            }
        }
        return true;
    }

    @Override
    public synchronized void start() {
        isThreadActive = true;
        isStopThread = false;
        super.start();
        startProcessThread_();
        startProcessThread();
    }

    /**
     * Only requests a stop: run() keeps draining mCacheQueue and exits the first time it finds it
     * empty. The notify covers the case where run() is already waiting.
     */
    public synchronized void stopThread() {
        isStopThread = true;
        if (isWaiting) {
            synchronized (mCacheQueue) {
                mCacheQueue.notify();
            }
        }
    }

    @Override
    public void run() {
        // The monitor is held for the whole loop; wait() releases it so addData and stopThread can
        // notify.
        synchronized (mCacheQueue) {
            while (isThreadActive) {
                long startTime = System.currentTimeMillis();

                if (!mCacheQueue.isEmpty()) {
                    isWaiting = false;
                    StreamInfo streamInfo = mCacheQueue.poll();
                    if (streamInfo != null) {
                        IntBuffer intBuffer = streamInfo.getBuffer();
                        streamInfo.clearBuffer();
                        if (intBuffer != null) {
                            // copyPixelsFromBuffer reads from the buffer's current position, hence
                            // the rewind, and needs width × height ints.
                            Bitmap source = Bitmap.createBitmap(streamInfo.getWidth(), streamInfo.getHeight(), Bitmap.Config.ARGB_8888);
                            intBuffer.rewind();
                            source.copyPixelsFromBuffer(intBuffer);
                            // Blocks while 200 converted frames are pending.
                            try {
                                // The new StreamInfo carries the bitmap together with the original
                                // angle, scale and translation for the second stage.
                                mStreamBQueue.put(new StreamInfo(source, streamInfo.getAngle(), streamInfo.getScale(), streamInfo.getTranslateW(), streamInfo.getTranslateH()));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    try {
                        isWaiting = true;
                        // With the cache empty, a pending stop ends the loop; otherwise run()
                        // waits for addData or stopThread to notify.
                        if (!isStopThread)
                            mCacheQueue.wait();
                        else {
                            isThreadActive = false;
                            isWaiting = false;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        isWaiting = false;
        isThreadActive = false;
        if (mCacheQueue != null) {
            // Drops any frames still in the cache once the loop has ended.
            mCacheQueue.clear();
        }
    }

    /**
     * Delivers a result on the main thread and skips it if the callback is null at that time.
     */
    private void notifyResult(Mat data) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (zoomResultCallBack != null)
                        zoomResultCallBack.onSuccess(data);
                }
            });
        }
    }

    /**
     * Delivers an error code and message on the main thread, with the same null check.
     */
    private void notifyErrorEvent(int errorCode, String message) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (zoomResultCallBack != null)
                        zoomResultCallBack.onError(errorCode, message);
                }
            });
        }
    }


    /**
     * Each scale is the target-to-raw ratio truncated to three decimals: 1920 over 1280 gives 1500
     * / 1000 = 1.5, and 1000 over 3000 gives 333 / 1000 = 0.333. The parameters shadow the fields,
     * which are assigned only at the end.
     */
    public void setScale(float rawWidth, float rawHeight, int dstWidthV, int dstHeightV) {
        if (iSMVmode) {
            widthScale = (int) (((float) dstWidthV) * 1000 / rawWidth) / 1000f;
            heightScale = (int) (((float) dstHeightV) * 1000 / rawHeight) / 1000f;
        } else {
            widthScale = (int) (((float) dstWidthV) * 1000 / rawWidth) / 1000f;
            heightScale = (int) (((float) dstHeightV) * 1000 / rawHeight) / 1000f;
        }
        dsize = new Size(this.dstWidthV, this.dstHeightV);
        widthV = rawWidth;
        heightV = rawHeight;
        this.dstWidthV = dstWidthV;
        this.dstHeightV = dstHeightV;

    }

    /**
     * Frames pending across all four queues. Each size is read separately, so the sum is not a
     * single snapshot while the threads run.
     */
    public int getSizeOfCache() {
        if (mBitmapQueue != null) {
            return mBitmapQueue.size() + mStreamBQueue.size() + mCacheQueue.size() + mMatQueue.size();
        } else
            return 0;
    }

    private void startProcessThread_() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set inside the new thread, so it becomes true only once that thread has begun
                // running.
                adjustRunning = true;
                while (adjustRunning) {
                    long startTime = System.currentTimeMillis();
                    if (iSMVmode) {
                        if (!mStreamBQueue.isEmpty()) {
                            StreamInfo streamInfo = mStreamBQueue.poll();
                            // MV path: the bitmap is resized and transformed to the target size
                            // using the frame's translation, angle and scale plus the scale
                            // factors from setScale.
                            Bitmap bitmap = BitmapUtil.adjustPhotoSizeByC(streamInfo.getBitmap(), dstWidthV, dstHeightV, streamInfo.getTranslateW(), streamInfo.getTranslateH(),
                                    (int) streamInfo.getAngle(), streamInfo.getScale(), widthScale, heightScale, mPaint2, true);

                            try {
                                mBitmapQueue.put(bitmap);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The source frame is recycled only after the result has been queued.
                            streamInfo.recycleBitmap();
                        } else {
                            // Stops once run() has ended and nothing is left to transform.
                            if (!isThreadActive && mStreamBQueue.isEmpty()) {
                                adjustRunning = false;

                            }
                        }

                    } else {
                        if (!mStreamBQueue.isEmpty()) {
                            StreamInfo streamInfo = mStreamBQueue.poll();
                            Bitmap bitmap = streamInfo.getBitmap();
                            Mat mat = new Mat();
                            // bitmapToMat copies the pixels into a 4-channel RGBA Mat, so the
                            // bitmap can be recycled afterwards.
                            Utils.bitmapToMat(bitmap, mat);
                            try {
                                mMatQueue.put(mat);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // From 200 queued Mats, a stop_record broadcast is sent on every
                            // further add. The queue cap of 220 leaves room for 20 more before put
                            // blocks.
                            if (mMatQueue.size() >= 200) {
                                Intent intent_ = new Intent();
                                intent_.setAction("stop_record");
                                MainApplication.getApplication().sendBroadcast(intent_);
                            }
                            streamInfo.recycleBitmap();
                        } else {
                            if (!isThreadActive && mStreamBQueue.isEmpty()) {
                                adjustRunning = false;
                            } else {
                                // The short sleep keeps the empty queue from being polled in a
                                // tight loop.
                                SystemClock.sleep(10);
                            }
                        }
                    }
                }
            }
        }).start();
    }


    private void startProcessThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                processRunning = true;
                while (processRunning) {
                    long startTime = System.currentTimeMillis();
                    if (iSMVmode) {
                        if (!mBitmapQueue.isEmpty()) {
                            Bitmap rawData = mBitmapQueue.poll();
                            Mat mat = new Mat();
                            Utils.bitmapToMat(rawData, mat);
                            // Called directly on this worker thread, not through mMainHandler.
                            zoomResultCallBack.onSuccess(mat);
                            // The bitmap is recycled after the callback returns, so the callback
                            // must not keep it; the Mat holds its own copy of the pixels.
                            rawData.recycle();
                            System.gc();
                        } else {
                            // End of stream: both earlier stages have finished and this queue is
                            // empty, so the callback gets onError(0, " ") once and the loop stops.
                            if (!isThreadActive && !adjustRunning && mBitmapQueue.isEmpty()) {
                                processRunning = false;
                                zoomResultCallBack.onError(0, " ");
                            } else {
                                SystemClock.sleep(10);
                            }
                        }
                    } else {

                        if (!mMatQueue.isEmpty()) {
                            Mat mat = mMatQueue.poll();
                            // Mat takes rows then columns, so these are dstWidthV rows by
                            // dstHeightV columns. flip and resize reallocate their outputs to the
                            // source type and the requested size, so these presets do not fix the
                            // result.
                            Mat dstmat = new Mat(dstWidthV, dstHeightV, CvType.CV_8UC3);
                            Mat desNew = new Mat(dstWidthV, dstHeightV, CvType.CV_8UC3);

                            // 垂直翻转source 图像.
                            Core.flip(mat, dstmat, 0);
                            // The input Mat is released once flipped; only dstmat is read from
                            // here on.
                            mat.release();

                            // 变换尺寸
                            Imgproc.resize(dstmat, desNew, new Size(dstWidthV, dstHeightV));

                            // desNew is handed to the callback and not released here, so releasing
                            // it is up to the callback.
                            zoomResultCallBack.onSuccess(desNew);

                            dstmat.release();

                        } else {
                            // Same end-of-stream check and signal as the MV branch.
                            if (!isThreadActive && !adjustRunning && mMatQueue.isEmpty()) {
                                processRunning = false;
                                zoomResultCallBack.onError(0, " ");
                            }
                        }
                    }
                }
            }
        }).start();
    }

}
