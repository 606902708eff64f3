/*
 * Runs a background detection loop over camera frames and reports results through a callback.
 * Frames are pushed in with addData, as Bitmaps when streamType is 0 or as raw byte arrays when it
 * is 1, into small queues that the loop drains. The mode set by init decides each pass: hand
 * gestures through the gesture library, face or body tracking through openCVJni, or the BI_ZHANG
 * stability check. Coordinates coming out of detection are scaled by the ratios from setRatio
 * before they reach the callback, and setClickXY divides by the same ratios going the other way.
 * The follow and gesturePhoto flags choose between tracking callbacks and gesture-triggered photo
 * or video broadcasts.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import com.Util.SoundPoolHelper;
import com.nortavel.openCVJni;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;
import com.utility.MatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * One instance owns one loop thread at a time; configuration setters are plain field writes that
 * the loop reads on its next pass.
 */
public class DetectorThread {

    private static final String TAG = "DetectorThread";
    /**
     * Count threshold for the gesture counters: a broadcast fires once a counter exceeds it, which
     * works out to the fifth qualifying detection in a row.
     */
    final int YEAH_MAX = 3;
    public static final int GESTURE = 0;
    public static final int FACE_MODEL = 1;
    public static final int BODY_MODEL = 2;
    public static final int BI_ZHANG = 3;
    /**
     * Written by release and startDetectorThread and read by the loop thread on every pass, hence
     * volatile.
     */
    private volatile boolean detectorRunning = false;
    /**
     * Bumped on each start so a loop left over from an earlier start sees a mismatch and exits
     * even if detectorRunning is true again.
     */
    private volatile int loopGeneration = 0;
    private DetectorCallBack detectorCallBack;
    private boolean follow = false;
    private boolean gesturePhoto = false;
    private boolean enablePhoto = true;
    private boolean gestureSuccess = false;
    /**
     * Mode starts as FACE_MODEL until init is called.
     */
    private int detectorGesture = FACE_MODEL; //头部追踪模式
    private double minArea = 7.2;
    private double biZhangScale = 1.0;
    /**数据高、宽*/
    private int dataHeight, dataWidth;
    private int streamType = 0;
    /**
     * Capacity 3; addData empties a full queue before inserting, so the loop always works on
     * recent frames.
     */
    private LinkedBlockingQueue<byte[]> yuvFrameList = new LinkedBlockingQueue<>(3);
    private LinkedBlockingQueue<Bitmap> bitmapFrameList = new LinkedBlockingQueue<>(3);

    private ZHThinkjoyGesture mGesture;
    private Context mContext;
    /**
     * Scale from detection-data coordinates to display coordinates, applied to every Rect before
     * it is reported.
     */
    private float mWidthRatio = 1.0f;
    private float mHeightRatio = 1.0f;

    /**
     * Reused across frames and cleared before each fill, so a receiver keeping this list will see
     * its contents change.
     */
    private List<Rect> mRects = new ArrayList<Rect>();
    private List<GestureInfo> mGestureInfos = new ArrayList<GestureInfo>();

    /**
     * 手势时间记录
     */
    private long lastPhotoTime = 0;
    private long lastVideoTime = 0;

    /**
     * All four methods are called on the detection thread, not the thread that set the callback.
     */
    public interface DetectorCallBack{
        void onFollowRects(Rect detectionRects);
        void onDetectionRects(List<Rect> detectionRects);
        void onNoTarget();
        void onBiZhangResult(boolean isStable);
    }

    /**
     * The streamType fixed here chooses which queue and which addData overload the loop uses;
     * values other than 0 or 1 make the loop read no frames.
     */
    public DetectorThread(Context context, int streamType) {
        mContext = context;
        this.streamType = streamType;

        if(yuvFrameList == null){
            yuvFrameList = new LinkedBlockingQueue<>(3);
        }
        if (bitmapFrameList == null){
            bitmapFrameList = new LinkedBlockingQueue<>(3);
        }
    }

    /**
     * OpenCVLoader.initDebug returns a boolean that is ignored here; openCVJni.initFile runs after
     * it.
     */
    public static void initOpencvJni(Context context){
        OpenCVLoader.initDebug();
        openCVJni.initFile(context);
    }

    /**
     * 0 readies the gesture library, 1 or 2 load the face/body model with that same value; any
     * other value, such as BI_ZHANG, only switches the mode field.
     */
    public void init(int detectorGesture) {

        if (detectorGesture == 0) {
            initGesture();
        } else if (detectorGesture == 1 || detectorGesture == 2) {
            initFace(detectorGesture);
        }

        this.detectorGesture = detectorGesture;
    }

    /**
     * The gesture library instance is fetched and initialised only on the first call; later calls
     * reuse it. The GESTURE branch of the loop calls mGesture directly, so this must run before
     * that mode is used.
     */
    private void initGesture() {

        if (mGesture == null) {
            mGesture = ZHThinkjoyGesture.getInstance(mContext);
            mGesture.init();
        }

    }

    /**
     * Passes the mode number straight to SetModel, so FACE_MODEL and BODY_MODEL select the native
     * model by their values 1 and 2.
     */
    private void initFace(int detector) {
        openCVJni.initOpencvFile();
        openCVJni.SetModel(detector);
    }

    /**
     * Converts a display tap back to data coordinates, the inverse of the loop's scaling: with a
     * ratio of 2.0, a tap at (300, 200) is sent as (150, 100).
     */
    public void setClickXY(float x, float y){
        openCVJni.SetInixy((int)(x/mWidthRatio), (int)(y/mHeightRatio));
    }

    public void setDetectorCallBack(DetectorCallBack detectorCallBack) {
        this.detectorCallBack = detectorCallBack;
    }

    /**
     * When the queue already holds three frames it is emptied first, so put does not wait for room
     * unless another producer refills it in between. Example: A, B, C queued and D arrives,
     * leaving only D.
     */
    public void addData(Bitmap bitmap){
        if (bitmapFrameList.size() > 2) {
            bitmapFrameList.clear();
        }

        try {
            bitmapFrameList.put(bitmap);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same drop-when-full rule as the Bitmap overload, for byte frames read when streamType is 1.
     */
    public void addData(byte[] data) {
        if(yuvFrameList.size()>2){
            yuvFrameList.clear();
        }

        try {
            yuvFrameList.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isBody(){
        // Both tracking modes count as body mode here.
        return detectorGesture == BODY_MODEL || detectorGesture== FACE_MODEL;
    }

    public boolean isGesture(){
        return detectorGesture == GESTURE;
    }

    public boolean isBiZhang() {
        return detectorGesture == BI_ZHANG;
    }

    /**
     * Needed before startDetectorThread: the start reads dataWidth to pick the biZhangInit
     * arguments, and the byte-frame paths use both values to build Mats.
     */
    public void setDataResolution(int width, int height) {
        this.dataWidth = width;
        this.dataHeight = height;
    }

    /**
     * 设置填充显示比例
     * @param widthRatio 宽度
     * @param heightRatio 高度
     */
    public void setRatio(float widthRatio, float heightRatio) {
        // A ratio of 1.0 leaves detection coordinates unchanged.
        mWidthRatio = widthRatio;
        mHeightRatio = heightRatio;
    }

    public boolean isRunning() {
        return detectorRunning;
    }

    /**
     * The loop only sees the cleared flag at its next condition check, so a frame already in
     * progress still finishes and may still call the callback.
     */
    public void release(){
        detectorRunning = false;
        yuvFrameList.clear();
        bitmapFrameList.clear();

        openCVJni.biZhangStabRelease();
    }

    /**
     * BI_ZHANG run counters and the time of the last sound; they persist across starts and are
     * only reset by the loop itself.
     */
    int biZhangTime = 0;
    int biZhangTimeFalse = 0;
    long lastTime = 0;

    /**
     * Synchronized so two concurrent calls cannot both pass the running check and start two loops.
     */
    public synchronized void startDetectorThread(){
        if(detectorRunning){
            return;
        }
        detectorRunning = true;
        // Each loop captures its own generation; after release and a new start, an older loop with
        // generation 1 stops once loopGeneration becomes 2.
        final int generation = ++loopGeneration;

        // Re-arms the one-shot gesture broadcast for the new run.
        gestureSuccess = false;
        // Only an exact width of 640 takes the first argument set; a width never set stays 0 and
        // takes the other.
        if (dataWidth == 640) {
            openCVJni.biZhangInit(1.0, 1.2, 0.15, 0.6, false);
        } else {
            openCVJni.biZhangInit(2.0, 1.2, 0.15, 0.6, false);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Consecutive-detection counters for the three broadcast gestures; they live only
                // for the life of this loop.
                int doubleTapVideoCount = 0;
                int palmVideoCount = 0;
                int doubleTapPhotoCount = 0;

                // Each pass handles at most one frame; with an empty queue it sleeps 10 ms and
                // retries.
                while (detectorRunning && generation == loopGeneration){
                    long time=System.currentTimeMillis();
                    if(detectorGesture==GESTURE){
                        // Cleared every pass so results from an earlier frame are never
                        // reprocessed; with no frame read, the list stays empty and the no-target
                        // branch runs.
                        mGestureInfos.clear();
                        if(streamType == 0){
                            if(bitmapFrameList.isEmpty()){
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }else{
                                Bitmap bitmap = bitmapFrameList.poll();
                                if(bitmap == null){
                                    continue;
                                }
                                mGesture.gestureDetect(bitmap,mGestureInfos);
                            }
                        }else if(streamType == 1){
                            if(yuvFrameList.isEmpty()){
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }else{
                                byte[] data = yuvFrameList.poll();
                                if(data == null){
                                    continue;
                                }
                                mGesture.gestureDetect(data, 1, dataWidth, dataHeight, mGestureInfos);
                            }
                        }

                        // Each result is handled by its type: every type builds a scaled Rect from
                        // the two corner points and passes it to onFollowRects when follow is set,
                        // while types 1, 2 and 3 can also drive the broadcast counters.
                        if(mGestureInfos.size() > 0){
                            mRects.clear();
                            for (int i = 0; i < mGestureInfos.size(); i++){
                                GestureInfo info = mGestureInfos.get(i);
                                switch (info.type) {
                                    case 0: {
                                        Rect rect = new Rect();
                                        rect.set(
                                                (int)(info.gestureRectangle[0].x * mWidthRatio),
                                                (int)(info.gestureRectangle[0].y * mHeightRatio),
                                                (int)(info.gestureRectangle[1].x * mWidthRatio),
                                                (int)(info.gestureRectangle[1].y * mHeightRatio));
                                        if (follow && detectorCallBack != null){
                                            detectorCallBack.onFollowRects(rect);
                                        }
                                        break;
                                    }

                                    case 1: {
                                        Rect rect = new Rect();
                                        rect.set(
                                                (int)(info.gestureRectangle[0].x * mWidthRatio),
                                                (int)(info.gestureRectangle[0].y * mHeightRatio),
                                                (int)(info.gestureRectangle[1].x * mWidthRatio),
                                                (int)(info.gestureRectangle[1].y * mHeightRatio));

                                        // Type 1 adds its Rect to the reported list whether or not
                                        // gesturePhoto is set, unlike types 2 and 3.
                                        mRects.add(rect);
                                        if (follow){
                                            if (detectorCallBack != null){
                                                detectorCallBack.onFollowRects(rect);
                                            }
                                        }else if (gesturePhoto) {
                                            //跟随情况下，不录像
                                            if (isFastDouble(400, lastVideoTime) && enablePhoto) {
                                                // Checked before the increment: counts go 1, 2, 3, 4
                                                // on the first four qualifying frames and the fifth
                                                // fires, then the counter restarts at 1.
                                                if (doubleTapVideoCount > YEAH_MAX) {
                                                    // gestureSuccess blocks any further broadcast until
                                                    // setGestureSuccess(false) or a new start clears it.
                                                    if (!gestureSuccess) {
                                                        gestureSuccess = true;
                                                        Intent intent2 = new Intent();
                                                        intent2.setAction("com.jieli.dv.running2_take_video");
                                                        intent2.putExtra("com.jieli.dv.running2_stop_video", 0);
                                                        mContext.sendBroadcast(intent2);
                                                    }
                                                    doubleTapVideoCount = 0;
                                                }
                                                doubleTapVideoCount++;
                                            } else {
                                                doubleTapVideoCount = 0;
                                            }
                                            // The timestamp updates whether or not the gap
                                            // qualified, so the 400 ms window is measured between
                                            // consecutive detections; types 1 and 2 share
                                            // lastVideoTime, so either one refreshes it for the
                                            // other.
                                            lastVideoTime = System.currentTimeMillis();
                                        }
                                        break;
                                    }

                                    case 2: {
                                        Rect rect = new Rect();
                                        rect.set(
                                                (int)(info.gestureRectangle[0].x * mWidthRatio),
                                                (int)(info.gestureRectangle[0].y * mHeightRatio),
                                                (int)(info.gestureRectangle[1].x * mWidthRatio),
                                                (int)(info.gestureRectangle[1].y * mHeightRatio));
                                        if (follow && detectorCallBack != null){
                                            detectorCallBack.onFollowRects(rect);
                                        }
                                        //录像
                                        if (gesturePhoto) {
                                            // Type 2 is reported in the list only while
                                            // gesturePhoto is set.
                                            mRects.add(rect);
                                            if (isFastDouble(400, lastVideoTime) && enablePhoto) {
                                                if (palmVideoCount > YEAH_MAX) {
                                                    if (!gestureSuccess) {
                                                        gestureSuccess = true;
                                                        Intent intent2 = new Intent();
                                                        intent2.setAction("com.jieli.dv.running2_take_video");
                                                        intent2.putExtra("com.jieli.dv.running2_stop_video", 0);
                                                        mContext.sendBroadcast(intent2);
                                                    }
                                                    palmVideoCount = 0;
                                                }
                                                palmVideoCount++;
                                            } else {
                                                palmVideoCount = 0;
                                            }
                                            lastVideoTime = System.currentTimeMillis();
                                        }
                                        break;
                                    }

                                    case 3: {
                                        Rect rect = new Rect();
                                        rect.set(
                                                (int)(info.gestureRectangle[0].x * mWidthRatio),
                                                (int)(info.gestureRectangle[0].y * mHeightRatio),
                                                (int)(info.gestureRectangle[1].x * mWidthRatio),
                                                (int)(info.gestureRectangle[1].y * mHeightRatio));
                                        if (follow && detectorCallBack != null){
                                            detectorCallBack.onFollowRects(rect);
                                        }
                                        //拍照
                                        if (gesturePhoto) {
                                            mRects.add(rect);
                                            // Photo gestures keep their own timestamp, so video
                                            // gestures do not affect this 400 ms window.
                                            if (isFastDouble(400, lastPhotoTime) && enablePhoto) {
                                                if (doubleTapPhotoCount > YEAH_MAX) {
                                                    if (!gestureSuccess) {
                                                        gestureSuccess = true;
                                                        Intent intent2 = new Intent();
                                                        intent2.setAction("com.jieli.dv.running2_take_photo");
                                                        mContext.sendBroadcast(intent2);
                                                    }
                                                    doubleTapPhotoCount = 0;
                                                }
                                                doubleTapPhotoCount++;
                                            } else {
                                                doubleTapPhotoCount = 0;
                                            }
                                            lastPhotoTime = System.currentTimeMillis();
                                        }
                                        break;
                                    }

                                    case 4: {
                                        Rect rect = new Rect();
                                        rect.set(
                                                (int)(info.gestureRectangle[0].x * mWidthRatio),
                                                (int)(info.gestureRectangle[0].y * mHeightRatio),
                                                (int)(info.gestureRectangle[1].x * mWidthRatio),
                                                (int)(info.gestureRectangle[1].y * mHeightRatio));
                                        if (follow && detectorCallBack != null) {
                                            detectorCallBack.onFollowRects(rect);
                                        }
                                        break;
                                    }

                                    // An unrecognised type resets all three counters; types 0 and
                                    // 4 leave them untouched.
                                    default:
                                        doubleTapVideoCount = 0;
                                        palmVideoCount = 0;
                                        doubleTapPhotoCount = 0;
                                        break;
                                }
                            }

                            // Reported once per frame after all results are handled, and only when
                            // not following.
                            if(detectorCallBack!=null){
                                if(!follow){
                                    detectorCallBack.onDetectionRects(mRects);
                                }
                            }
                        }else{
                            if (detectorCallBack != null) {
                                if (follow) {
                                    detectorCallBack.onNoTarget();
                                }
                            }
                            // A frame with no results breaks every run, so a gesture must appear
                            // in consecutive frames to build up a count.
                            doubleTapVideoCount = 0;
                            palmVideoCount = 0;
                            doubleTapPhotoCount = 0;
                        }
                    }else if(detectorGesture==FACE_MODEL || detectorGesture==BODY_MODEL){
                        // Face and body modes share this path; the Mat is created per frame and
                        // released before the result is parsed.
                        Mat yuvMat = null;
                        String facesString = null;
                        if(streamType == 0){
                            if(bitmapFrameList.isEmpty()){
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }else{
                                Bitmap bitmap = bitmapFrameList.poll();
                                if(bitmap == null){
                                    continue;
                                }
                                yuvMat = new Mat();
                                Utils.bitmapToMat(bitmap, yuvMat);
                                // Bitmap frames are converted from RGBA to grayscale before
                                // detection; byte frames are handed to MatUtil.getMat with the
                                // data size instead.
                                Imgproc.cvtColor(yuvMat, yuvMat, Imgproc.COLOR_RGBA2GRAY);
                                facesString = openCVJni.DeteFaceAndPlam(yuvMat.nativeObj);
                            }
                        }
                        else if(streamType == 1){
                            if(yuvFrameList.isEmpty()){
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            } else {
                                byte[] data = yuvFrameList.poll();
                                if(data == null){
                                    continue;
                                }
                                yuvMat = new Mat();
                                MatUtil.getMat(data, dataWidth, dataHeight, yuvMat.nativeObj);
                                facesString = openCVJni.DeteFaceAndPlam(yuvMat.nativeObj);
                            }
                        }

                        if(yuvMat != null){
                            yuvMat.release();
                        }
                        // A null result skips the frame with no callback, while an empty string
                        // means nothing was found.
                        if(facesString==null){
                            continue;
                        }else if(!facesString.isEmpty()){
                            // Entries are separated by "---" and each holds x:y:width:height:tag;
                            // a missing or non-numeric field throws here, and nothing in run
                            // catches it, so the loop thread ends.
                            String[] faces = facesString.split("---");
                            mRects.clear();
                            for (int i = 0; i < faces.length; i++) {
                                String[] faceStr = faces[i].split(":");
                                Rect rect = new Rect();
                                // Width and height are added to x and y to get the far corner
                                // before scaling: "10:20:30:40:G" with both ratios 2.0 gives
                                // Rect(20, 40, 80, 120).
                                rect.set(
                                        (int)(Integer.parseInt(faceStr[0]) * mWidthRatio),
                                        (int)(Integer.parseInt(faceStr[1]) * mHeightRatio),
                                        (int)((Integer.parseInt(faceStr[0]) + Integer.parseInt(faceStr[2])) * mWidthRatio),
                                        (int)((Integer.parseInt(faceStr[1]) + Integer.parseInt(faceStr[3])) * mHeightRatio));
                                String color=faceStr[4];
                                // Entries tagged "G" go to onFollowRects whether or not follow is
                                // set; any tag other than "G" or "R" is dropped.
                                if(color.equals("G")){
                                    if(detectorCallBack!=null){
                                        detectorCallBack.onFollowRects(rect);
                                    }
                                }else if(color.equals("R")){
                                    // onDetectionRects is called once for each "R" entry with the
                                    // list so far, so two such entries give calls with one and
                                    // then two Rects.
                                    mRects.add(rect);
                                    if(detectorCallBack!=null){
                                        detectorCallBack.onDetectionRects(mRects);
                                    }
                                }
                            }
                        }else{
                            // With nothing found, onNoTarget is sent only in follow mode.
                            if(detectorCallBack!=null){
                                if(follow){
                                    detectorCallBack.onNoTarget();
                                }
                            }
                        }
                    }else if(detectorGesture == BI_ZHANG){
                        // Allocated before the queue check, so every early continue below releases
                        // it first.
                        Mat mat = new Mat();
                        if(streamType == 0){
                            if(bitmapFrameList.isEmpty()){
                                mat.release();
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }else{
                                Bitmap bitmap = bitmapFrameList.poll();
                                if(bitmap == null){
                                    mat.release();
                                    continue;
                                }
                                Utils.bitmapToMat(bitmap, mat);
                                if(mat.empty()){
                                    mat.release();
                                    continue;
                                }
                            }
                        }else if(streamType == 1){
                            if(yuvFrameList.isEmpty()){
                                mat.release();
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }else{
                                byte[] datas = yuvFrameList.poll();
                                if(datas == null){
                                    mat.release();
                                    continue;
                                }
                                MatUtil.getMat(datas, dataWidth, dataHeight, mat.nativeObj);
                                if(mat.empty()){
                                    mat.release();
                                    continue;
                                }
                            }
                        }

                        // The Mat is released right after the native call, before the result is
                        // read.
                        int result = openCVJni.biZhangStabMat(mat.nativeObj);
                        mat.release();
                        // A result of 1 or 0 extends its own run and breaks the other; any other
                        // value breaks both and skips reporting for this frame.
                        if(result == 1){
                            biZhangTime++;
                            biZhangTimeFalse = 0;
                        }else if(result == 0){
                            biZhangTimeFalse++;
                            biZhangTime = 0;
                        }else {
                            biZhangTime = 0;
                            biZhangTimeFalse = 0;
                            continue;
                        }
                        // Stable is reported from the second 1 in a row onward, on every such
                        // frame; the detectorRunning check avoids a sound after release during a
                        // frame.
                        if (biZhangTime > 1 && detectorRunning) {
                            // The 1200 ms between sounds is counted with elapsedRealtime,
                            // which measures wall-clock time since boot.
                            long currTime = SystemClock.elapsedRealtime();
                            // Limits the sound to once per 1200 ms; lastTime starts at 0, so the
                            // first stable run plays at once.
                            if (currTime-lastTime>1200) {
                                SoundPoolHelper.getInstance().play(3);
                                lastTime  = currTime;
                            }
                            if(detectorCallBack!=null){
                                detectorCallBack.onBiZhangResult(true);
                            }
                        } else if (biZhangTimeFalse > 2) {
                            if(detectorCallBack!=null){
                                detectorCallBack.onBiZhangResult(false);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 判断是否快速点击
     * @param MIN_CLICK_DELAY_TIME 快速点击的阈值（ms）
     * @param lastClickTime 上次记录的时间，为0时视为快速点击
     * @return 距上次记录的时间是否小于阈值
     */
    private boolean isFastDouble(int MIN_CLICK_DELAY_TIME, long lastClickTime) {
        // A zero time counts as fast so the first gesture starts a run. Example with a 400 ms
        // threshold: last 1000 and now 1300 gives 300, fast; now 1400 gives exactly 400, not fast.
        boolean isFastDouble = false;
        long currentTime = System.currentTimeMillis();
        if (lastClickTime == 0){
            return true;
        }else {
            long  timeD = currentTime - lastClickTime;
            if ( timeD < MIN_CLICK_DELAY_TIME) {
                isFastDouble = true;
            }
            return isFastDouble;
        }
    }

    public boolean isGesturePhoto() {
        return gesturePhoto;
    }

    public void setGesturePhoto(boolean gesturePhoto) {
        // Turning this on turns follow off; turning it off leaves follow as it is.
        this.gesturePhoto = gesturePhoto;
        if(follow&&gesturePhoto){
            follow=false;
        }
    }

    public boolean isFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        // Follow and gesturePhoto are kept exclusive: turning follow on clears gesturePhoto first,
        // and turning it off changes nothing else.
        if(follow&&gesturePhoto){
            gesturePhoto=false;
        }
        this.follow = follow;
    }

    public void setEnablePhoto(boolean enable) {
        // When false, qualifying frames reset the gesture counters instead of advancing them, so
        // no broadcast can fire.
        enablePhoto = enable;
    }

    public void setMinArea(double minArea) {
        this.minArea = minArea;
    }

    public void setBiZhangScale(double scale) {
        this.biZhangScale = scale;
    }

    /**
     * Passing false re-arms the single gesture broadcast without restarting the loop.
     */
    public void setGestureSuccess(boolean gestureSuccess) {
        this.gestureSuccess = gestureSuccess;
    }
}
