package com.zenrafen.rxdrone;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Util.FileUtil;
import com.fh.beans.StreamInfo;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.MyApplication;
import com.fh.util.ToastUtils;
import com.fh.util.ZoomImageThread;
import com.fh.util.ZoomJpgThread;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.ViewUtils;
import com.valtetor.view.annotation.ViewInject;
import com.nortavel.openCVJni;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;
import com.daldanex.utils.VideoManager;
import com.zenrafen.service.CommunicationService;
import com.zenrafen.widget.MjpegView;
import com.zenrafen.widget.MyProgressBar;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.RockerBgView;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ManualCtrlActivity extends AppCompatActivity implements IConstants, IActions, ICommon, FlyCommand, VideoManager.Callback, OnRecordListener {


    private Handler.Callback handlerCallback;
    private Handler mHandler;

    //---------------播放-------------
    @ViewInject(R.id.jpegview)
    private MjpegView mjpegView;

    private BitmapFactory.Options mOptions;
    private AVPlayer mAVPlayer;
    private String lastFileName;
    private ExecutorService mExecutorService;
    private ZoomImageThread mZoomImageThread;
    private Bitmap mBitmap;
    private Mat mMat;
    private Mat mMatGray;
    //----------摇杆控制------------
    private HandlerThread sendThread;
    private Handler workHandler;
    private CommandHub mCommandHub;
    private int operationgMode;
    private int mWheelRadius;
    private boolean flyMode;
    private boolean sendFlag;
    private boolean rightmode;
    private boolean online;
    //------------------------
    private TextView tvFPS;
    private ZHThinkjoyGesture mGesture;
    List<GestureInfo> mGestureInfos;
    List<Rect> mRects;
    private boolean mDetectionHand;//是否手势检测
    private boolean mDetectionFace;//是否人脸检测
    private boolean followPalm;
    private boolean palmVideo;
    private RectView mRectView;
    private float mWidthRatio, mHeightRatio;
    private PackageInfo info;
    private boolean candete;//多手势操作下的控制语句
    private boolean Recording;//是否正在录像
    private String savePhotoName;
    private RockerBgView leftRudder_hide;
    private float xLeftEvent,yLeftEvent;
    public MainApplication mApplication;
    String color;
    String colorG;

    private MyProgressBar download_progress;
    int downTIme = 0;
    int totalTimeD = 10;
    private int downloadSpeed = 750;

    private void showDownload() {
        // The bar runs from 0 to totalTimeD ticks; the first tick is posted after downloadSpeed
        // (750) ms.
        downTIme = 0;
        download_progress.setVisibility(View.VISIBLE);
        download_progress.setMax(totalTimeD);
        download_progress.setProgress(0);
        downloadSpeed = 750;
        mHandler.postDelayed(downloadRunnable, downloadSpeed);
    }

    public void onMountState(String action, String message) {
        switch (action) {
            // "1" marks the card present and shows a toast, "0" marks it absent silently; other
            // actions change nothing.
            case "1":
                mApplication.setSdcardExist(true);
                ToastUtils.show(mApplication.getString(R.string.sdcard_online));
                break;
            case "0":
                mApplication.setSdcardExist(false);
                break;
            case "-1":
                if (!TextUtils.isEmpty(message)) {

                }

                break;
        }
    }

    private void savePlayState() {
        // Keeps the front and rear playing states; does nothing when no player exists.
        if (mAVPlayer != null) {
            mApplication.setFrontLastState(mAVPlayer.isFrontStreamPlaying());
            mApplication.setRearLastState(mAVPlayer.isRearStreamPlaying());
        }
    }

    private void startZoomJpegThread(byte[] jpegData, String savePath, String fileName, int width, int height) {
        if (mExecutorService == null) {
            // The pool is created lazily, with up to five images scaled at once.
            mExecutorService = Executors.newFixedThreadPool(5);
        }
        // An empty name or a repeat of the last name is skipped, so the same snapshot is not saved
        // twice.
        if (TextUtils.isEmpty(fileName)
                || fileName.equals(lastFileName)) {
            return;
        }
        lastFileName = fileName;
        if (!mExecutorService.isShutdown()) {
            mExecutorService.submit(new ZoomJpgThread(jpegData, savePath, fileName, width, height, new IActionListener<String>() {
                @Override
                public void onSuccess(String filePath) {
                    Dbug.w("PreviewActivityTAG", "zoom jpeg ok. save file path : " + filePath);
                    FileUtil.notifyUpdate(ManualCtrlActivity.this, new File(filePath), "image/jpeg");
                    if (mHandler != null) {
                        // onSuccess runs on a pool thread, so the toast is posted through mHandler
                        // instead of being shown here.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), savePhotoName, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    try {
                        if (TextUtils.isEmpty(filePath)) return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(int errorCode, String msg) {
                    Dbug.e("PreviewActivityTAG", "zoom jpeg failed. code : " + errorCode + ", message : " + msg);
                }
            }));
        }
    }

    //-------------------录像--------------------
    private int frameCount;
    private int addFrameCount;
    private IActionListener<StreamInfo> mIActionListener;

    private void startZoomImgThread(int width, int height) {
        // Stops any running thread first so only one ZoomImageThread receives frames; counters
        // restart at zero.
        stopZoomImgThread();
        if (mZoomImageThread == null) {
            mZoomImageThread = new ZoomImageThread(width, height, mIActionListener);
            frameCount = 0;
            addFrameCount = 0;
            mZoomImageThread.start();
        }
    }

    private void addZoomData(StreamInfo info) {
        if (null != info && null != info.getData()
                && null != mZoomImageThread) {
            // Counts only frames the thread accepted; null info, null data or no thread drops the
            // frame silently.
            if (mZoomImageThread.addData(info)) {
                ++addFrameCount;
            }
            Dbug.w("PreviewActivityTAG", "zoom addZoomData : addFrameCount =" + addFrameCount);
        }
    }

    private void stopZoomImgThread() {
        if (null != mZoomImageThread) {
            mZoomImageThread.stopThread();
            // Cleared so the next start builds a new thread instead of reusing a stopped one.
            mZoomImageThread = null;
        }
    }

    private Runnable runnable_save_video;

    public void saveVideo() {
        // Only one recording can start; a call while Recording is true does nothing.
        if (!Recording) {
            //如果在录像时，无法再启动录像
            new Thread(runnable_save_video).start();
        }
    }

    Rect mRect;
    Rect palmRect;



    private boolean isHold;

    private void startDetection() {

        // The flag keeps a second detection thread from starting; setting it false ends the loop.
        if (!mDetectionHand) {
            mDetectionHand = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mDetectionHand) {

                        if (mBitmap == null)
                            continue;
                        mGestureInfos.clear();
                        mGesture.gestureDetect(mBitmap, mGestureInfos);

                        if (mGestureInfos.size() > 0) {
                            // Only the first gesture drives the actions below; the loop over all
                            // gestures only logs them.
                            GestureInfo gestureInfo = mGestureInfos.get(0);
                            for (int i = 0; i < mGestureInfos.size(); i++) {
                                GestureInfo mGestureInfo = mGestureInfos.get(i);
                                Dbug.i("akakak", mGestureInfos.size() + "=" + i + ",type:" + mGestureInfo.type + ",xy:" + mGestureInfo.gestureRectangle[0].x + " " + mGestureInfo.gestureRectangle[0].y);

                                if (mGestureInfo.type == 1 || mGestureInfo.type == 3) {
                                    Dbug.i("akakak", "gogo--" + i);
                                }
                            }
                            switch (gestureInfo.type) {
                                case 1:

                                    // Maps the detector's corner points from frame pixels to view
                                    // pixels; with a width ratio of 2, an x of 100 becomes 200.
                                    // Point 0 is used as left/top and point 1 as right/bottom.
                                    mRect.set((int) (gestureInfo.gestureRectangle[0].x * mWidthRatio), (int) (gestureInfo.gestureRectangle[0].y * mHeightRatio), (int) (gestureInfo.gestureRectangle[1].x * mWidthRatio), (int) (gestureInfo.gestureRectangle[1].y * mHeightRatio));

                                    // candete is cleared after one broadcast, so further
                                    // broadcasts wait until it is set again.
                                    // isFastDoubleClick(1000) also suppresses repeats within one
                                    // second.
                                    if (palmVideo) {
                                        if (candete) {
                                            if (!AppUtils.isFastDoubleClick(1000)) {
                                                candete = false;
                                                Intent it = new Intent();
                                                it.setAction("gesture_takevideo");
                                                sendBroadcast(it);

                                            }
                                        }
                                    }
                                    if (followPalm) {
                                        // Drops any queued message 1 on the send thread so it
                                        // cannot run after this fresh follow update.
                                        workHandler.removeMessages(1);
                                        palmRect.set(mRect);
                                        sendFollowData(palmRect);
                                    }
                                    break;
                                case 2:
                                    if (followPalm) {
                                        mRect.set((int) (gestureInfo.gestureRectangle[0].x * mWidthRatio), (int) (gestureInfo.gestureRectangle[0].y * mHeightRatio), (int) (gestureInfo.gestureRectangle[1].x * mWidthRatio), (int) (gestureInfo.gestureRectangle[1].y * mHeightRatio));
                                        //发送跟随的数据
                                        palmRect.set(mRect);
                                        sendFollowData(palmRect);

                                    }
                                    break;
                                case 3:

                                    if (!followPalm) {
                                        mRect.set((int) (gestureInfo.gestureRectangle[0].x * mWidthRatio), (int) (gestureInfo.gestureRectangle[0].y * mHeightRatio), (int) (gestureInfo.gestureRectangle[1].x * mWidthRatio), (int) (gestureInfo.gestureRectangle[1].y * mHeightRatio));
                                    }
                                    if (palmVideo) {
                                        if (candete) {
                                            if (!AppUtils.isFastDoubleClick(1000)) {
                                                candete = false;
                                                Intent it = new Intent();
                                                it.setAction("gesture_take");
                                                sendBroadcast(it);
                                            }

                                        }
                                    }
                                    break;
                                case 0:
                                case 4:
                                // Types 0, 4 and any unknown type clear the box.
                                default:
                                    mRect.set(0, 0, 0, 0);
                                    break;
                            }
                        } else {
                            mRect.set(0, 0, 0, 0);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mRectView.setValue(mRect);
                            }
                        });

                    }
                    // Runs once the flag is turned off, so the overlay does not keep the last box.
                    mRect.set(0, 0, 0, 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(mRect);
                        }
                    });

                }
            }).start();

        }

    }

    private void startDetectionFace() {

        // Same single-thread guard as hand detection, using mDetectionFace.
        if (!mDetectionFace) {
            mDetectionFace = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mDetectionFace) {

                        if (mBitmap == null) {
                            SystemClock.sleep(10);
                            continue;
                        }

                        // For any camera type other than 0 the loop idles, checking again every
                        // two seconds.
                        if (mApplication.getDeviceSettingInfo().getCameraType() != 0) {
                            SystemClock.sleep(2000);
                            continue;
                        }

                        if (mMat == null) {
                            SystemClock.sleep(10);
                            continue;
                        }

                        Utils.bitmapToMat(mBitmap, mMat);
                        Imgproc.cvtColor(mMat, mMatGray, Imgproc.COLOR_RGBA2GRAY);

                        String Rects = openCVJni.DeteFaceAndPlam(mMatGray.nativeObj);

                        // A null result skips the frame without pausing.
                        if (Rects == null)
                            continue;

                        mRects.clear();
                        if (!Rects.isEmpty()) {

                            Dbug.i("Rects", "Rects-" + Rects);
                            // The native result is a list of records joined by "---", each record
                            // being "x:y:width:height:color"; a record with fewer than five fields
                            // or a non-numeric number throws here and ends this thread.
                            String[] facesStrings = Rects.split("---");
                            String[] face;
                            for (int i = 0; i < facesStrings.length; i++) {

                                face = facesStrings[i].split(":");
                                Rect rect = new Rect();
                                // Converts x, y, width and height in frame pixels into left, top,
                                // right and bottom in view pixels; with both ratios at 2,
                                // "10:20:30:40:G" becomes (20, 40, 80, 120).
                                rect.set((int) (Integer.parseInt(face[0]) * mWidthRatio), (int) (Integer.parseInt(face[1]) * mHeightRatio),
                                        (int) ((Integer.parseInt(face[0]) + Integer.parseInt(face[2])) * mWidthRatio), (int) ((Integer.parseInt(face[1]) + Integer.parseInt(face[3])) * mHeightRatio));
                                Dbug.i("Rects", "Rects--" + rect.toString());
                                color = face[4];
                                if (color.equals("G")) {
                                    colorG = "G";
                                    mRects.add(rect);
                                    sendFollowData(rect);

                                } else {
                                    // colorG must be non-null by the time a non-"G" record
                                    // arrives. Once a "G" record has set it, later non-"G" records
                                    // are not drawn and instead queue message 0x01 on the send
                                    // thread after 10 ms.
                                    if (!colorG.equals("G")) {
                                        mRects.add(rect);
                                    } else {
                                        workHandler.sendEmptyMessageDelayed(0x01, 10);
                                    }
                                }
                            }

                        } else {
                            // With no records, message 0x01 is queued after 180 ms and an empty
                            // rect is added so the view clears its previous boxes.
                            workHandler.sendEmptyMessageDelayed(0x01, 180);
                            mRects.add(new Rect(0, 0, 0, 0));
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // color holds the color field of the last record parsed, not of
                                // each box.
                                mRectView.setValue(mRects, color);
                            }
                        });

                    }
                    mRect.set(0, 0, 0, 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(mRect);
                        }
                    });

                }
            }).start();

        }

    }


    public void initSocket() {
        // The service is asked to start only when the command hub is not already active.
        if (!CommandHub.getInstance().isActive()) {

            sendCommandToService(1);

        }
    }

    public void sendCommandToService(int command) {
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", command);
        MainApplication.sendToService(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, or
        // requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_ctrl);
        MyApplication.getInstance().addActivity(this);
        ViewUtils.inject(this);
        getEditor();
        online = getIntent().getBooleanExtra("online", false);
        isHold = getIntent().getBooleanExtra("hold_mode", true);
        if (online) {
            initSocket();
        }

        mApplication = ((MainApplication) getApplication());

        //播放器初始化
        mAVPlayer = new AVPlayer();
        Dbug.openOrCloseDebug(false);// 为true时，在SDK内部会打印一些调试信息
        // On failure no listening starts, and the player object is kept for later null-guarded
        // calls.
        if (mAVPlayer.createSocket(2224, -1, "", 2)) {
            mAVPlayer.setQueueMax(1, 30, 256);
            try {
                mAVPlayer.startListening();
            } catch (AVPlayerException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "初始化play失败", Toast.LENGTH_LONG).show();
        }


        mCommandHub = CommandHub.getInstance();
        tvFPS = (TextView) findViewById(R.id.text_view);
        initComm();
        playInit();

        sendFlag = true;

        initView();
        visibleView();
        setTrim();
        AppUtils.isPad(this);

        sendThread = new HandlerThread("sendData");
        sendThread.start();
        // getLooper needs the thread started, so start() must come first. The handler uses
        // whatever handlerCallback holds at this point.
        workHandler = new Handler(sendThread.getLooper(), handlerCallback);
        mGesture = ZHThinkjoyGesture.getInstance(this);
        mGesture.init();
        mOptions = new BitmapFactory.Options();
        // ARGB_8888 is one of the formats Utils.bitmapToMat accepts.
        mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        initFile();

        visibleTip();

        tranRudderInit();

        mjpegView.setVr(false);

        initFlyMode();
    }

    public void initOpencvMode(int model) {
        openCVJni.SetModel(model);
    }

    public boolean rectTouch(View v, MotionEvent event) {


        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!flyMode) {
                    // Undoes the view scaling to give frame pixels; with both ratios at 2, a touch
                    // at (200, 100) is passed as (100, 50). Only handled when not in fly mode.
                    openCVJni.SetInixy((int) (event.getX() * 1d / mWidthRatio), (int) (event.getY() * 1d / mHeightRatio));
                    Dbug.i("PreviewActivityTAG", "myTouch_one====" + ": x:" + (int) (event.getX() * 1d / mWidthRatio) + ",y:" + (int) (event.getY() * 1d / mHeightRatio));
                }
                break;
            case MotionEvent.ACTION_UP:
                Dbug.d("ACTION_UP", "结束位置one：(" + event.getX() + "," + event.getY());
                break;

        }
        // Always consumes the event so later moves and the up event keep arriving here.
        return true;
    }

    public boolean rudderLTouch(View v, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                  Dbug.i("PreviewActivityTAG", "rudderLTouch_D: x:" + event.getX() + ",y:" + event.getY());

                if (flyMode)
                    if (operationgMode == 3) {
                        Dbug.i("PreviewActivityTAG", "rudderLTouch_D11: x:" + event.getX() + ",y:" + event.getY());
                        // Integer math: a radius of 90 gives a 60 px margin. The press must be
                        // that far from the top and bottom edges and from the left edge, so the
                        // wheel fits on screen.
                        if (event.getY() > mWheelRadius*2/3 && event.getY() < MainApplication.screenHeight-mWheelRadius*2/3 ) {
                            if (event.getX() > mWheelRadius*2/3 && event.getX() > mWheelRadius*2/3) {
                                  Dbug.i("PreviewActivityTAG", "rudderLTouch_D111: x:" + event.getX() + ",y:" + event.getY());
                                setLeftWheelPosition(event.getX(), event.getY());
                                // Stores the wheel's top-left origin so moves below are passed
                                // relative to it.
                                xLeftEvent = event.getX() - mWheelRadius;
                                yLeftEvent = event.getY() - mWheelRadius;
                            }
                        }
                    }
                break;
            }
            case MotionEvent.ACTION_UP: {
                Dbug.d("ACTION_UP", "rudderLTouch_U：(" + event.getX() + "," + event.getY());

                // Up sends messages 20 and 21 in right mode, otherwise 22 and 23, to the send
                // thread before the wheel is hidden.
                if (rightmode) {
                    workHandler.sendEmptyMessage(20);
                    workHandler.sendEmptyMessage(21);
                } else {
                    workHandler.sendEmptyMessage(22);
                    workHandler.sendEmptyMessage(23);
                }
                leftRudder_hide.setVisibility(View.INVISIBLE);

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE: {
                Dbug.i("PreviewActivityTAG", "实时位置L：(" + event.getX() + "," + event.getY());
                // For ACTION_POINTER_DOWN this still reads pointer 0's position.
                leftRudder_hide.onTouchHide(event.getX() - xLeftEvent, event.getY() - yLeftEvent);
                break;
            }
        }

        return true;
    }


}
