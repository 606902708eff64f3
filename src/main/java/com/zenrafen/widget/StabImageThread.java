/*
 * Runs frame stabilisation on a worker thread. addData feeds a small queue, and startStabThread's
 * loop polls it, decodes each frame to RGBA and, while stabEnable is set, passes it to
 * openCVJni.stabImage with the previous frame's grey image. Whatever frame comes out goes to the
 * callback. setDataResolution must come before NV21 frames, because decode sizes its buffer from
 * it. release ends the loop after the current frame.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fh.util.Dbug;
import com.nortavel.openCVJni;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Video stabilisation thread. Frames (JPEG for front format 0, NV21 otherwise) are decoded to
 * RGBA; with stabilisation on, openCVJni.stabImage steadies each frame against the previous one.
 * The result, or the plain frame when stabilisation is off or fails, goes to
 * StabImageCallBack.onResult, which releases it.
 */
public class StabImageThread {
    private static final String TAG = "StabImageThread";

    private final int frontFormat;
    private final StabImageCallBack callBack;
    /**
     * Holds at most three frames, so a slow worker sees only recent input.
     */
    private final LinkedBlockingQueue<byte[]> frameList = new LinkedBlockingQueue<>(3);
    /**
     * volatile because these flags are set by callers and read by the worker thread.
     */
    private volatile boolean running;
    private volatile boolean stabEnable;
    private volatile boolean stabResize;
    private int dataWidth;
    private int dataHeight;

    public StabImageThread(Context context, int frontFormat, StabImageCallBack callBack) {
        this.frontFormat = frontFormat;
        this.callBack = callBack;
    }

    /**
     * With three frames waiting, all are dropped before the new one is queued, so a single
     * producer never blocks on put.
     */
    public void addData(byte[] data) {
        // Same drop-the-backlog rule as DetectorThread: the newest frame is worked on.
        if (frameList.size() > 2) {
            frameList.clear();
        }
        try {
            frameList.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setDataResolution(int width, int height) {
        this.dataWidth = width;
        this.dataHeight = height;
    }

    public void setStabEnable(boolean enable) {
        stabEnable = enable;
    }

    public boolean getStabEnable() {
        return stabEnable;
    }

    /**
     * Set while the drone's attitude changes fast; the stabiliser then resizes its window.
     */
    public void setStabResize(boolean resize) {
        stabResize = resize;
    }

    public boolean isRunning() {
        return running;
    }

    public void release() {
        running = false;
        frameList.clear();
    }

    /**
     * A second call while running returns without starting another thread.
     */
    public void startStabThread() {
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Mat lastGray = null;
                while (running) {
                    // poll does not block; the 10 ms sleep lets the loop re-check running when no
                    // frame is waiting.
                    byte[] data = frameList.poll();
                    if (data == null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    try {
                        Mat rgba = decode(data);
                        if (rgba == null) {
                            continue;
                        }
                        Mat result = rgba;
                        if (stabEnable) {
                            Mat gray = new Mat();
                            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
                            // The first frame after stabilisation is turned on has no reference,
                            // so it passes through unchanged and only supplies the grey image for
                            // the next frame.
                            if (lastGray != null) {
                                openCVJni.stabResize(stabResize);
                                Mat out = new Mat();
                                // On success the stabilised image replaces the decoded one, which
                                // is released; on failure or an empty result the plain frame is
                                // sent instead.
                                if (openCVJni.stabImage(rgba.nativeObj, lastGray.nativeObj, out.nativeObj) && !out.empty()) {
                                    result = out;
                                    rgba.release();
                                } else {
                                    out.release();
                                }
                                lastGray.release();
                            }
                            // The grey image of the unstabilised frame becomes the reference for
                            // the next one.
                            lastGray = gray;
                        }
                        // The callback owns result and must release it.
                        callBack.onResult(result);
                    } catch (UnsatisfiedLinkError e) {
                        // OpenCV's or openCVJni's native part is missing: the frame is dropped.
                        Dbug.e(TAG, "frame dropped: " + e.getMessage());
                    }
                }
                // The reference image is released once the loop ends.
                if (lastGray != null) {
                    lastGray.release();
                }
            }
        }, TAG).start();
    }

    private Mat decode(byte[] data) {
        Mat rgba = new Mat();
        // Format 0 is JPEG; undecodable data returns null, and the loop skips that frame.
        if (frontFormat == 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                rgba.release();
                return null;
            }
            Utils.bitmapToMat(bitmap, rgba);
        } else {
            // NV21 is a single-channel buffer of height*3/2 rows, e.g. 1080 rows of 1280 bytes for
            // a 1280x720 frame.
            Mat yuv = new Mat(dataHeight * 3 / 2, dataWidth, CvType.CV_8UC1);
            yuv.put(0, 0, data);
            Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21);
            yuv.release();
        }
        return rgba;
    }

    public interface StabImageCallBack {
        void onResult(Mat mat);
    }
}
