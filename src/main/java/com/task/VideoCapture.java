/*
 * Turns camera frames into saved photos and panorama callbacks, and runs palm and fist detection
 * on a background thread that broadcasts gesture commands. capture picks a path from the device's
 * video type. Type 0 hands data straight to the listener or saves a scaled copy. Other types send
 * frames that pass the type check to a FrameCodec, whose onCompleted callback does the saving.
 * When isCapture is false, that callback instead queues the frame for the gesture loop, which maps
 * detector coordinates to screen size and updates the shared rect. The listener must be set before
 * a non-panorama codec capture, since its save thread calls onSuccess directly.
 */
package com.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.util.Dbug;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;
import com.nortavel.openCVJni;
import com.zenrafen.rxdrone.MainApplication;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * 名称：视频采集器
 * 拍照、全景回调，以及手掌/拳头手势识别
 */
public class VideoCapture {

    /**
     * Cleared at the start of every capture call and read by the codec save thread after its 666
     * ms pause; if it has become true by then, the scaled copy is neither written nor reported.
     */
    public static boolean downloadSuccess = false;
    /**
     * 日志标签
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * Screen size in pixels; divided by each decoded frame's size to get changeWidth and
     * changeHeight.
     */
    private float screenHeight, screenWidth;
    /**
     * Used to write photo files and to send the gesture broadcasts; stays null with the
     * no-argument constructor.
     */
    private Context context;
    /**
     * 帧编解码
     */
    private FrameCodec mFrameCodec = null;
    /**
     * Set by every capture call and read again when the codec reports a result, so it holds the
     * value from the latest call.
     */
    private boolean isCapture;
    /**
     * 是否是全景
     */
    private boolean isPano = false;
    /**
     * 采集器监听
     */
    private OnVideoCaptureListener mOnCaptureListener = null;
    private int mRetryTime = 0;
    /**
     * convertToJPG runs only while this is true; onCompleted sets it true again after starting a
     * save.
     */
    private boolean isdecode = true;
    /***
     * 图片宽/高
     */
    private int pictureWidth = 1280;
    private int pictureHeight = 720;
    /**
     * Carries frames from the codec callback to the gesture loop; the callback adds only when the
     * queue is empty, and an empty array is the wake-up signal from stopGesture and destroy.
     */
    private LinkedBlockingDeque<byte[]> blockingDeque = new LinkedBlockingDeque<>();
    /**
     * Cascade files passed to openCVJni.ProcessFrame, this one for palms and the next for fists.
     */
    String rp_path = "/data/user/0/com.yinwifi.rxdrone/app_cascade/rpalm.xml";
    String fist_path = "/data/user/0/com.yinwifi.rxdrone/app_cascade/fist.xml";
    /**
     * Created lazily by CreateBitmap together with mRgba and reused for every frame.
     */
    private BitmapFactory.Options bitmapOptions;
    private Mat mRgba;
    /**
     * Window counters: the Sum fields count frames checked in that phase and the Count fields
     * count hits; each window closes after five frames.
     */
    private int palmCount, palmSum, fistCount, fistSum;
    /**
     * 0为检测手掌1为握拳检测
     */
    private int detectPhase;
    /**
     * Screen size divided by frame size, e.g. 1920 / 1280 = 1.5; detector coordinates are
     * multiplied by these to land on screen.
     */
    private float changeHeight, changeWidth;
    Thread handGestureThread = null;
    private Handler mHandler;
    /**
     * Same loop as the constructor's thread; startGesture starts a fresh thread on it. Each pass
     * blocks in take(), skips empty arrays and runs one detection step.
     */
    private Runnable gestureRunneable = new Runnable() {
        @Override
        public void run() {
            while (gesture) {
                try {
                    byte[] da = blockingDeque.take();
                    if (da.length == 0) {
                        continue;
                    }
                    Bitmap bitmap = CreateBitmap(da);
                    changeWidth = ((float) screenWidth + 0.00f) / bitmap.getWidth();
                    changeHeight = ((float) screenHeight + 0.00f) / bitmap.getHeight();
                    createFrame1(bitmap);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private boolean gesture = true;

    /**
     * Receives the codec's JPEG results: panorama data goes straight to the listener, photos are
     * saved on a new thread, and frames not being captured feed gesture detection.
     */
    private final FrameCodec.OnFrameCodecListener mOnFrameCodecListener = new FrameCodec.OnFrameCodecListener() {

        @Override
        public void onCompleted(final byte[] data, MediaMeta mediaMeta) {
            Dbug.e(tag, "Codec success" + Thread.currentThread().getName());
            if (isPano) {
                if (mOnCaptureListener != null && isCapture) {
                    mOnCaptureListener.onSuccess(data, false);
                }
                return;
            } else {
                if (isCapture) {
                    final String name = AppUtils.getLocalPhotoName();
                    final String path = AppUtils.getCameraPath() + File.separator + name;
                    if (data != null && !TextUtils.isEmpty(path)) {
                        // The save runs on its own thread because it sleeps and encodes a file.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //返回输出流
                                byte[] outputStreamData = new byte[data.length];
                                System.arraycopy(data, 0, outputStreamData, 0, data.length);
                                mOnCaptureListener.onSuccess(outputStreamData, true);
                                // Pauses 666 ms before checking downloadSuccess; only if it is
                                // still false is the scaled copy written at quality 99 and its
                                // path passed to onCompleted.
                                SystemClock.sleep(666);
                                if (!downloadSuccess) {
                                    Log.e("下载", "dscDataBmp != null, pictureWidth=" + pictureWidth + ",pictureHeight=" + pictureHeight);
                                    Bitmap dscDataBmp = BitmapUtil.zoomImg2Bitmap(data, pictureWidth, pictureHeight);
                                    //回调成功图片地址
                                    if (dscDataBmp != null) {
                                        if (AppUtils.bitmapToFile(context, dscDataBmp, path, name, 99)) {
                                            if (mOnCaptureListener != null && isCapture) {
                                                mOnCaptureListener.onCompleted(path);
                                            }
                                        }
                                    }
                                }
                            }
                        }).start();
                        isdecode = true;
                    }

                } else {
                    // Frames that arrive while one is still queued, or while gesture is off, are
                    // dropped, so detection works on recent frames instead of a backlog.
                    if (blockingDeque.size() == 0 && gesture) {
                        blockingDeque.offer(data);
                    }
                }
            }
        }

        @Override
        public void onError(String msg) {
            Dbug.e(tag, "Codec error:" + msg);
            if (mOnCaptureListener != null) {
                // The failure callback runs on mHandler's looper, which belongs to the thread that
                // built this capture, not the codec's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnCaptureListener.onFailed();
                    }
                });
            }
        }
    };
    /**
     * Last detected hand box in screen pixels, all zero when nothing is found; getPaf hands out
     * this same object, which the gesture loop rewrites in place.
     */
    private Rect rect = new Rect(0, 0, 0, 0);
    private boolean isVideo = false;

    /**
     * 构造方法
     */
    public VideoCapture() {
        // Handler() binds to the calling thread's looper and throws if that thread has none, so
        // construct this on a looper thread.
        mHandler = new MyHandler();
    }

    /**
     * Also sets the detector's minimum and maximum object sizes to 20 and 300 and prepares a
     * gesture thread over the same queue, which destroy stops.
     */
    public VideoCapture(Context context, float screenWidth, float screenHeight) {
        this.context = context;
        mHandler = new MyHandler();
        openCVJni.setMinSize(20, 20);
        openCVJni.setMaxSize(300, 300);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        handGestureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (gesture) {
                    try {
                        byte[] da = blockingDeque.take();
                        if (da.length == 0) {
                            continue;
                        }
                        Bitmap bitmap = CreateBitmap(da);
                        changeWidth = ((float) screenWidth + 0.00f) / bitmap.getWidth();
                        changeHeight = ((float) screenHeight + 0.00f) / bitmap.getHeight();
                        createFrame1(bitmap);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 设置图片大小
     *
     * @param pictureWidth
     * @param pictureHeight
     */
    public void setPictureSize(int pictureWidth, int pictureHeight) {
        // Only affects photos scaled after the call; the codec path reads these on its save
        // thread.
        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;
    }

    /**
     * 设置采集器监听
     *
     * @param onCaptureListener
     */
    public void setOnCaptureListener(OnVideoCaptureListener onCaptureListener) {
        mOnCaptureListener = onCaptureListener;
    }

    /**
     * While true, capture and the codec callback skip saving and pass raw data to onSuccess with
     * false, and only when isCapture is set.
     */
    public void setPano(boolean pano) {
        isPano = pano;
    }

    /**
     * Static and volatile, so it guards the type-0 path across every instance; a call that finds
     * it false returns false at once.
     */
    private static volatile boolean isReady = true;

    /**
     * 采集器
     *
     * @param data      数据数组
     * @param isCapture 是否拍照
     */
    public boolean capture(final byte[] data, boolean isCapture) {
        // Returns true only when type-0 panorama data reached the listener or a frame was handed
        // to the codec; a saved type-0 photo still returns false, and a null listener on that path
        // does nothing.
        downloadSuccess = false;
        this.isCapture = isCapture;
        if (data == null) {
            return false;
        }
        // Type 0 means the data is used as it is; any other value sends it through the codec to
        // make a JPEG.
        int videoType = MainApplication.getApplication().getDeviceDesc().getVideoType();
        if (videoType == 0) {
            if (!isReady) {
                return false;
            }
            isReady = false;
            if (mOnCaptureListener != null) {
                if (isPano) {
                    if (mOnCaptureListener != null && isCapture) {
                        mOnCaptureListener.onSuccess(data, false);
                    }
                    isReady = true;
                    return true;
                } else {
                    isReady = true;
                    String name = AppUtils.getLocalPhotoName();
                    String path = AppUtils.getCameraPath() + File.separator + name;
                    if (data != null && !TextUtils.isEmpty(path)) {
                        // Scaled to pictureWidth by pictureHeight and written at quality 99 on the
                        // caller's thread; the listener is not told of this file.
                        Bitmap dscDataBmp = BitmapUtil.zoomImg(data, pictureWidth, pictureHeight);
                        if (dscDataBmp != null) {
                            AppUtils.bitmapToFile(context, dscDataBmp, path, name, 99);
                        }
                    }
                }
            }
            isReady = true;
            return false;
        } else {
        /*[截取jpg]*/
            Dbug.i(tag, "captureType..." + AppUtils.checkFrameType(data) + "= =" + 0xA1A1);
            // Only frames whose type check gives 0xA1A1 go to the codec; any other frame returns
            // false.
            if (AppUtils.checkFrameType(data) == 0xA1A1) {
                mRetryTime = 0;
                // Made once and reused until destroy clears it, after which the next codec capture
                // builds a new one.
                if (mFrameCodec == null) {
                    mFrameCodec = new FrameCodec();
                    mFrameCodec.setOnFrameCodecListener(mOnFrameCodecListener);
                }
                // size[0] and size[1] are the stream width and height for the current resolution
                // level.
                int[] size = AppUtils.getRtsResolution(AppUtils.getStreamResolutionLevel());
                if (isdecode) {
                    isdecode = true;
                    // The JPEG arrives through mOnFrameCodecListener, in onCompleted or onError.
                    mFrameCodec.convertToJPG(data, size[0], size[1], null);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 销毁采集器
     */
    public void destroy() {
        if (mFrameCodec != null) {
            mFrameCodec.destroy();
            mFrameCodec.setOnFrameCodecListener(null);
            mFrameCodec = null;
        }
        mOnCaptureListener = null;
        if (handGestureThread != null) {
            // Clearing gesture ends both loops after their current take() returns; the empty
            // frame wakes a take() that is still waiting.
            gesture = false;
            blockingDeque.offer(new byte[0]);
            handGestureThread = null;
        }

    }

    /**
     * ARGB_8888 gives the four-channel layout that Utils.bitmapToMat accepts; returns null for
     * bytes BitmapFactory cannot decode.
     */
    private Bitmap CreateBitmap(byte data[]) {
        if (bitmapOptions == null) {
            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapOptions.inPurgeable = true;
            mRgba = new Mat();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
        return bitmap;
    }

    /**
     * One detection step per frame, alternating checks: a palm hit keeps the next frame on palm, a
     * palm miss switches to fist, and a fist hit keeps the next on fist. ProcessFrame gives an
     * empty string when nothing is found; otherwise the first entry before "---" is read as
     * x:y:w:h.
     */
    private void createFrame1(Bitmap x) {
        Utils.bitmapToMat(x, mRgba);
        if (detectPhase == 0) {
            detectPhase = 1;
            palmSum++;
            final String faces = openCVJni.ProcessFrame(mRgba.getNativeObjAddr(), rp_path, rp_path);
            if (!faces.isEmpty()) {
                Dbug.i(tag, "有手掌" + faces);
                palmCount++;
                detectPhase = 0;
                Dbug.d("###onVideo", "###onVideo11111111 timestamp 有手掌 start ");
                String[] v = faces.split("---");
                String[] list = v[0].split(":");
                // Converts the box to screen pixels, e.g. x=100, w=40 at changeWidth 1.5 gives
                // left 150 and right 210.
                rect.left = (int) (Integer.parseInt(list[0]) * changeWidth);
                rect.top = (int) (Integer.parseInt(list[1]) * changeHeight);
                rect.right = (int) ((Integer.parseInt(list[0]) + Integer.parseInt(list[2])) * changeWidth);
                rect.bottom = (int) ((Integer.parseInt(list[1]) + Integer.parseInt(list[3])) * changeHeight);
                // Fires when two palm hits fall within the first four palm-phase frames of a
                // window.
                if (palmCount >= 2 && palmSum <= 4) {
                    //执行手动拍照
                    palmSum = 0;
                    palmCount = 0;
                    Dbug.d("createFrame1", "createFrame1111"+(rect.right - rect.left) * changeWidth+" "+(rect.bottom - rect.top) * changeHeight);
                    // The on-screen size is scaled by the ratio again before the 60 check: a
                    // 40-pixel detection at 1.5 is 60 on screen and 90 here, so it passes.
                    if ((rect.right - rect.left) * changeWidth > 60 && (rect.bottom - rect.top) * changeHeight > 60) {
                        Intent intent = new Intent();
                        intent.setAction("gesture_take");
                        context.sendBroadcast(intent);
                    }
                }
                Dbug.d("###onVideo", "###onVideo11111111 timestamp 有手掌 end ");
            } else {
                resetRect();
            }
            // A fifth palm-phase frame without a trigger starts a new window.
            if (palmSum == 5) {
                palmSum = 0;
                palmCount = 0;
            }
        } else {

            detectPhase = 0;
            fistSum++;
            final String faces = openCVJni.ProcessFrame(mRgba.getNativeObjAddr(), fist_path, fist_path);
            if (!faces.isEmpty()) {
                detectPhase = 1;
                String[] v = faces.split("---");

                String[] list = v[0].split(":");
                rect.left = (int) (Integer.parseInt(list[0]) * changeWidth);
                rect.top = (int) (Integer.parseInt(list[1]) * changeHeight);
                rect.right = (int) ((Integer.parseInt(list[0]) + Integer.parseInt(list[2])) * changeWidth);
                rect.bottom = (int) ((Integer.parseInt(list[1]) + Integer.parseInt(list[3])) * changeHeight);

                // Unlike palms, small fists are not counted at all, though they still update rect.
                if ((rect.right - rect.left) * changeWidth > 60 && (rect.bottom - rect.top) * changeHeight > 60) {
                    fistCount++;
                }
                if (fistCount >= 2 && fistSum <= 4) {

                    fistCount = 0;
                    fistSum = 0;
                    Intent intent = new Intent();
                    intent.setAction("gesture_takevideo");
                    context.sendBroadcast(intent);

                }
            } else {
                resetRect();
            }
            // As with palms, the fifth fist-phase frame resets both fist counters.
            if (fistSum == 5) {
                fistCount = 0;
                fistSum = 0;
            }
        }
        return;
    }

    /**
     * Maps a box in frame pixels onto the screen using the ratios from the latest frame; before
     * any frame both ratios are zero, so the rect comes out empty.
     */
    public void changeSize(int left, int top, int width, int height) {
        rect.left = (int) (left * changeWidth);
        rect.top = (int) (top * changeHeight);
        rect.right = rect.left + (int) (width * changeWidth);
        rect.bottom = rect.top + (int) (height * changeHeight);
    }

    /**
     * Returns the live rect, not a copy, so callers see later updates from the gesture loop.
     */
    public Rect getPaf() {
        return rect;
    }

    public void setVideo(boolean is) {
        isVideo = is;
    }

    /**
     * Zeroes the shared rect; each detection step calls it when nothing is found.
     */
    public void resetRect() {
        Dbug.i(tag, "qingling");
        rect.left = 0;
        rect.top = 0;
        rect.right = 0;
        rect.bottom = 0;
    }

    public void setWAndH() {
    }

    /**
     * Each call starts another thread; with two running, both take from the same queue.
     */
    public void startGesture() {
        gesture = true;
        // gestureRunneable runs on its own thread, where take() blocks until a frame is
        // queued.
        new Thread(gestureRunneable).start();
    }

    public void stopGesture() {
        // Clearing gesture lets the loop exit; the empty array wakes a take() still waiting, and
        // the loop skips it.
        gesture = false;
        blockingDeque.offer(new byte[0]);
        mHandler.removeCallbacks(gestureRunneable);
    }

    /***************
     * 内部类
     */

    private static class MyHandler extends Handler {

        /**
         * With no argument, Handler binds to the current thread's looper; the other constructor
         * uses the looper it is given.
         */
        public MyHandler() {
            super();
        }

        public MyHandler(Looper mainLooper) {
            super(mainLooper);
        }
    }
}
