/*
 * Scales queued image frames to a fixed size on a background thread and hands every result to a
 * listener on the main thread. Callers queue StreamInfo items with addData, and run takes them in
 * order while holding the queue's monitor. It zooms and recompresses type 2 frames and passes
 * other types through unchanged. When the queue is empty the worker waits on the queue, and
 * addData or stopThread wakes it with notify. Results and error codes are posted through a
 * main-looper Handler in the order run produces them, ending with NO_ERROR_END_FLAG.
 */
package com.fh.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.fh.beans.StreamInfo;
import com.fh.hdutil.BitmapUtil;
import com.jieli.lib.stream.udp.IActionListener;

import java.util.concurrent.LinkedBlockingQueue;

public class ZoomImageThread extends Thread{

    /**
     * Set once more than 50 items remain after a poll, and reset only when run starts; from then
     * on, each poll that empties the queue also posts a null result.
     */
    private boolean canFinish = false;
    private final LinkedBlockingQueue<StreamInfo> mCacheQueue = new LinkedBlockingQueue<>();
    /**
     * Read across threads: isWaiting tells producers the worker may be parked in wait, and
     * isStopThread makes addData refuse new data and lets the worker leave once the queue is
     * drained.
     */
    private volatile boolean isThreadActive, isWaiting, isStopThread;

    private Handler mMainHandler;
    private int zoomWidth, zoomHeight;
    private IActionListener<StreamInfo> zoomResultCallBack;
    /**
     * These codes reach the listener through onError, and so does NO_ERROR_END_FLAG when run
     * exits.
     */
    public final static int ERROR_RAW_DATA_EMPTY = 1584, ERROR_ZOOM_DATA_EXCEPTION = ERROR_RAW_DATA_EMPTY + 1;
    public final static int NO_ERROR_END_FLAG = 1580;

    public ZoomImageThread(int zoomWidth, int zoomHeight, IActionListener<StreamInfo> zoomResultCallBack) {
        this.zoomWidth = zoomWidth;
        this.zoomHeight = zoomHeight;
        this.zoomResultCallBack = zoomResultCallBack;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns false once a stop has been requested or if put is interrupted; the queue is
     * unbounded, so put never waits for space.
     */
    public boolean addData(StreamInfo data) {
        if (isStopThread) return false;
        try {
            mCacheQueue.put(data);
            System.out.println("+++++++++++++++++拥有的数量:" + mCacheQueue.size());
            // Notify is sent only after the worker has flagged that it may wait; entering the
            // monitor blocks until run releases it by calling wait.
            if (isWaiting) {//wake up
                synchronized (mCacheQueue) {
                    mCacheQueue.notify();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public synchronized void start() {
        // The flags are set before super.start so that the new thread enters its loop instead of
        // exiting at once.
        isThreadActive = true;
        isStopThread = false;
        super.start();
    }

    /**
     * Does not end the loop immediately: queued items are still processed, and the worker breaks
     * out only when it next finds the queue empty.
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
        StreamInfo info;
        synchronized (mCacheQueue) {
            canFinish = false;
            while (isThreadActive) {
                if (!mCacheQueue.isEmpty()) {
                    isWaiting = false;
                    info = mCacheQueue.poll();
                    // Example: with 52 items queued, this poll leaves 51, which sets canFinish;
                    // when a later poll leaves the queue at 0, a null result is posted before that
                    // last item's own result.
                    if (mCacheQueue.size() > 50) {
                        canFinish = true;
                    }
                    if (canFinish && mCacheQueue.isEmpty()) {//队列为空时，返回结果
                        notifyResult(null);
                    }
                    if (info != null) {
                        byte[] jpg = info.getData();
                        // Items whose data is null are dropped without any callback.
                        if (jpg != null) {
                            if (info.getType() == 2) {//图片类型需要压缩，其他不需要处理
                                Bitmap bitmap = BitmapUtil.zoomImg(jpg, zoomWidth, zoomHeight);
                                if (bitmap != null) {
                                    jpg = BitmapUtil.bitmapCompress(bitmap);
                                    final StreamInfo streamInfo = new StreamInfo(info.getType(), zoomWidth, zoomHeight, jpg);
                                    notifyResult(streamInfo);
                                } else {
                                    notifyErrorEvent(ERROR_ZOOM_DATA_EXCEPTION, "zoom data has exception.");
                                    notifyResult(info);
                                }
                            } else {
                                notifyResult(info);
                            }
                        }
                    } else {
                        notifyErrorEvent(ERROR_RAW_DATA_EMPTY, "raw data is empty.");
                    }
                } else {
                    try {
                        isWaiting = true;
                        // This break is the only way out of the loop, because isThreadActive stays
                        // true while looping; isWaiting is set first, so a stopThread arriving
                        // after this check sees it and notifies the wait.
                        if (isStopThread) break;
                        if (mCacheQueue.isEmpty()) mCacheQueue.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Completion is signalled through onError with NO_ERROR_END_FLAG, posted after every
        // earlier result.
        notifyErrorEvent(NO_ERROR_END_FLAG, "end_flag");
        isWaiting = false;
        isThreadActive = false;
        if (mCacheQueue != null) mCacheQueue.clear();
    }

    /**
     * Posting to the main looper makes the listener run on the main thread; data is null when this
     * is called from the canFinish check.
     */
    private void notifyResult(final StreamInfo data) {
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

    private void notifyErrorEvent(final int code, final String msg) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (zoomResultCallBack != null)
                        zoomResultCallBack.onError(code, msg);
                }
            });
        }
    }
}
