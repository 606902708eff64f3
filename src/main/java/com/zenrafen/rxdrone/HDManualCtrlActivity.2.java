package com.zenrafen.rxdrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Util.FileUtil;
import com.Util.UDPClientGPS;
import com.Util.WifiHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.BufChangeHex;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfGPS;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.task.IGpsListener;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.widget.DetectorThread;
import com.zenrafen.widget.FFmpegDecodeThread;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.MicroTrimView;
import com.zenrafen.widget.MyCountTimer;
import com.zenrafen.widget.MyProgressBar;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.StabImageThread;
import com.zenrafen.widget.media.BitmapSurfaceTexture;
import com.zenrafen.widget.media.IMediaController;
import com.zenrafen.widget.media.IMediaGles;
import com.zenrafen.widget.media.VideoTextureRenderer;
import com.yang.camera.TouchRenderHelper;
import com.yang.camera.component.CameraRecordEncoder2;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Manual flight screen: it shows the live stream, sends stick channels every 40 ms, captures
 * photos and video locally and on the device, applies touch pan, zoom and rotate to the rendered
 * frame, and parses device replies.
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {

    /**
     * Read once from system resources; it converts scroll pixels to dp.
     */
    private static final float sDensity = Resources.getSystem().getDisplayMetrics().density;
    private int screenRotation = 1;
    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer integer) {
        }
    };
    private MyProgressBar download_progress;
    RelativeLayout con_tips;
    RelativeLayout con_tips1;

    Button change_fix;

    ProgressBar mLoadingView;
    TextView waitting;
    ImageView con_return;
    ImageView rollView;
    ImageView con_roll_center;
    ImageView calibration;
    ImageView bat_warnning;
    TextView tv_bat_warnning;
    ImageView img_baterry;
    TextView tv_baterry;
    TextView tv_height;
    TextView scale_num;
    LinearLayout tip_bizhang;
    TextView tip_text3;
    ImageView gesture_thum;
    ImageView tv_time;
    ImageView takephoto;
    ImageView palm_follow;
    ImageView record_flag;
    TextView tvRecTime;
    public IjkVideoView mStreamView1;
    private RectView mRectView;
    DetectorThread detectorThread;
    FFmpegDecodeThread fFmpegDecodeThread;
    StabImageThread stabThread;
    Song song;
    String oldVideoUrl;
    private UDPClientGPS clientGPS;
    private Handler workHandler;
    private SharedPreferences.Editor editor;

    private String savePathOfmpeg = "";

    private Bitmap bmpThumb;
    private int pictureWidth = MainApplication.PICTURE_WIDTH;
    private int pictureHeight = MainApplication.PICTURE_HEIGHT;
    private int dataWidth = 1280;
    private int dataHeight = 720;
    private int rVideoWidth = 1280;
    private int rVideoHeight = 720;
    public int MAX_VID_DURATION = 0;
    boolean selectedMusic = false;

    boolean isScale;
    private int secondCount = 0;
    private float secondCountFloat = 0;

    /**
     * Single distinct bits, so the modes can be combined in one mask.
     */
    private final int face_model = 1;
    private final int body_model = 1 << 1;
    private final int plam_model = 1 << 2;

    private Handler sendHandler;
    private boolean hasFix = false;
    private Protocol1 protocol1 = new Protocol1();
    private ProtocolOfQuanzhi protocolHuiYuan = new ProtocolOfQuanzhi();
    private ProtocolOfGPS protocolGPS = new ProtocolOfGPS();

    private boolean isIJKPlayerOpen = false;
    private int mCameraType = 0;

    private CameraRecordEncoder2 mRecordEncoder;
    private boolean isRecordPrepared = false;
    private boolean recordSrcData = false;
    private boolean recording;
    private VideoRecord mRecordVideo;
    private boolean isCapturePrepared = false;
    boolean isRearCamrea;
    float scaleWidth = 1;
    float scaleWidthOld = 1;
    private VideoCapture mVideoCapture;
    private int filterNumber = 0;
    private int splitNumber = 0;//分屏类型
    private float videoScale = 1F;
    private float videoAngle = 0F;
    private int degreeSelf;
    private float scaleSelf;
    private double rotationSpeed;
    private int mWidthBase;
    private int mHeightBase;
    private boolean online;
    private boolean isHold;
    private boolean isSwitchCamera;
    private boolean protocolReturn;
    private Runnable rcRunnable = new Runnable() {

        @Override
        public void run() {
            SettingCmd settingCmd = new SettingCmd();
            settingCmd.setTopic("FLIGHT_CONTROL");
            settingCmd.setOperation("PUT");
            // While sticks are not being sent, the rocker payload is cleared but the 40 ms loop
            // keeps polling, so sending resumes within one tick once isRokerSend is set.
            if (!isRokerSend) {
                if (clientGPS != null) {
                    clientGPS.setRockerData(null);
                }
                sendHandler.postDelayed(rcRunnable, 40);
                return;
            }
            startGpsUdp();
            // A roll fires once per arming because isRoll is cleared first. Channel 1 is tested
            // before channel 2, so a push on both uses channel 1's axis.
            if (isRoll) {
                if (AppUtils.getSubtract(protocol1.channelOriginal1, 128) > 64) {
                    isRoll = false;
                    if (protocol1.channelOriginal1 < 128) {
                        protocol1.rollDirect(1);
                        protocolHuiYuan.rollDirect(1);
                    } else if (protocol1.channelOriginal1 > 128) {
                        protocol1.rollDirect(2);
                        protocolHuiYuan.rollDirect(2);
                    }
                    protocol1.roll();
                    protocolHuiYuan.roll();
                    // Removing first restarts the 300 ms window, after which holdRunnable clears
                    // the momentary roll flags.
                    mHandler.removeCallbacks(holdRunnable);
                    mHandler.postDelayed(holdRunnable, 300);
                } else if (AppUtils.getSubtract(protocol1.channelOriginal2, 128) > 64) {
                    isRoll = false;
                    if (protocol1.channelOriginal2 < 128) {
                        protocol1.rollDirect(3);
                        protocolHuiYuan.rollDirect(3);
                    } else if (protocol1.channelOriginal2 > 128) {
                        protocol1.rollDirect(4);
                        protocolHuiYuan.rollDirect(4);
                    }
                    protocol1.roll();
                    protocolHuiYuan.roll();
                    mHandler.removeCallbacks(holdRunnable);
                    mHandler.postDelayed(holdRunnable, 300);
                }
            }
            // && binds tighter than ||, so isQuanzhi gates only the "-1" version; versions "2" and
            // "3" take this branch whatever isQuanzhi is. getDeviceDesc() and its protocol version
            // must be non-null here, because equals is called on the result.
            if (MainApplication.isQuanzhi && MainApplication.getApplication().getDeviceDesc().getProtocol_version().equals("-1")
                    || MainApplication.getApplication().getDeviceDesc().getProtocol_version().equals("2")
                    || MainApplication.getApplication().getDeviceDesc().getProtocol_version().equals("3")) {
                // Stick values are copied from protocol1, which the hold handler and trims write
                // to, so both packet formats carry the same channels.
                protocolHuiYuan.setChannel1(protocol1.getChannel1());
                protocolHuiYuan.setChannel2(protocol1.getChannel2());
                protocolHuiYuan.setChannel3(protocol1.getChannel3());
                protocolHuiYuan.setChannel4(protocol1.getChannel4());
                protocolHuiYuan.packaging();
                clientGPS.setRockerData(protocolHuiYuan.packaging());
            } else if (MainApplication.PROTOCOL_PLANE == 5) {
                protocol1.packageOf8();
                clientGPS.setRockerData(protocol1.packageOf8());
            } else {
                protocol1.packaging();
                clientGPS.setRockerData(protocol1.packaging());
            }

            // Removing before re-posting keeps exactly one pending instance, giving a 40 ms period
            // (25 packets per second).
            sendHandler.removeCallbacks(rcRunnable);
            sendHandler.postDelayed(rcRunnable, 40);
        }
    };

    /**
     * Ends a momentary command: clears the flags on every protocol object and restores the normal
     * button images. It runs on mHandler, so touching the views is allowed.
     */
    Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            isRoll = false;
            protocol1.clearFlag1();
            protocol1.clearFlag2();
            protocolGPS.needNormalCmd = false;
            protocolHuiYuan.clearFlag1();
            calibration.setImageResource(R.mipmap.calibra_nomall);
            rollView.setImageResource(R.mipmap.bg_roll_nomall);
            con_roll_center.setImageResource(R.mipmap.bg_roll_nomall);
            con_return.setImageResource(R.mipmap.btn_return_nomall);
        }
    };

    /**
     * Hides the capture thumbnail 2 s after message 38 shows it. The view is detached before the
     * bitmap is recycled, so a recycled bitmap is never drawn.
     */
    private Runnable thumRunnable = new Runnable() {
        @Override
        public void run() {
            gesture_thum.setImageBitmap(null);
            gesture_thum.setVisibility(View.GONE);
            if (bmpThumb != null && !bmpThumb.isRecycled()) {
                bmpThumb.recycle();//记得释放资源，否则会内存溢出
                bmpThumb = null;
                System.gc();
            }
        }
    };

    private boolean rotationSense = true;
    private boolean scaleSense = false;
    /**
     * Auto-spin after a fling in rotate mode. Each 40 ms tick moves degreeSelf by 2 + 2 *
     * rotationSpeed, truncated to int. With the rotationSpeed of 2 set by onFling that is 6
     * degrees per tick, so going from 0 to 1080 takes 180 ticks, about 7.2 s.
     */
    private Runnable xuanRunnable = new Runnable() { //缩放旋转
        @Override
        public void run() {
            if (rotationSense)
                degreeSelf = (int) (degreeSelf + 2 + 2 * rotationSpeed);
            else
                degreeSelf = (int) (degreeSelf - 2 - 2 * rotationSpeed);

            if (-1080 < degreeSelf && degreeSelf < 1080) {
                TouchRenderHelper mTouchRenderHelper = null;
                IMediaGles iMediaGles = mStreamView1.getVideoTextureRenderer();
                if (iMediaGles instanceof VideoTextureRenderer) {
                    VideoTextureRenderer mVideoTextureRenderer = (VideoTextureRenderer) iMediaGles;
                    mTouchRenderHelper = mVideoTextureRenderer.getTouchRenderHelper();
                } else if (iMediaGles instanceof BitmapSurfaceTexture) {
                    BitmapSurfaceTexture mBitmapSurfaceTexture = (BitmapSurfaceTexture) iMediaGles;
                    mTouchRenderHelper = mBitmapSurfaceTexture.getTouchRenderHelper();
                }
                if (mTouchRenderHelper != null) {
                    mTouchRenderHelper.setRotationScale(degreeSelf);
                    // Scale moves up and down between the 0.3 and 1.5 bounds in steps of 0.02. The
                    // direction flips only when the helper's scale crosses a bound.
                    if (mTouchRenderHelper.getScale() < 0.3) {
                        scaleSense = true;
                    } else if (mTouchRenderHelper.getScale() > 1.5) {
                        scaleSense = false;
                    }
                    if (scaleSense)
                        scaleSelf += 0.02;
                    else
                        scaleSelf -= 0.02;
                    mTouchRenderHelper.setScale(scaleSelf,false);
                }
                videoAngle = degreeSelf;
                mHandler.postDelayed(xuanRunnable, 40);
            } else {
                // Three full turns either way end the spin: the loop stops, the angle returns to 0
                // and the helper's transform is reset.
                if (degreeSelf >= 1080) {
                    mHandler.removeCallbacks(xuanRunnable);
                    degreeSelf = 0;
                    videoAngle = degreeSelf;
                    IMediaGles iMediaGles = mStreamView1.getVideoTextureRenderer();
                    if (iMediaGles instanceof VideoTextureRenderer) {
                        VideoTextureRenderer mVideoTextureRenderer = (VideoTextureRenderer) iMediaGles;
                        TouchRenderHelper mTouchRenderHelper = mVideoTextureRenderer.getTouchRenderHelper();
                        mTouchRenderHelper.reset();
                    } else if (iMediaGles instanceof BitmapSurfaceTexture) {
                        BitmapSurfaceTexture mBitmapSurfaceTexture = (BitmapSurfaceTexture) iMediaGles;
                        TouchRenderHelper mTouchRenderHelper = mBitmapSurfaceTexture.getTouchRenderHelper();
                        mTouchRenderHelper.reset();
                    }
                    Dbug.i("HDManualCtrlActivityTAG", "degreeSelf >= 1080");
                } else if (degreeSelf <= -1080) {
                    mHandler.removeCallbacks(xuanRunnable);
                    degreeSelf = 0;
                    videoAngle = degreeSelf;
                    IMediaGles iMediaGles = mStreamView1.getVideoTextureRenderer();
                    if (iMediaGles instanceof VideoTextureRenderer) {
                        VideoTextureRenderer mVideoTextureRenderer = (VideoTextureRenderer) iMediaGles;
                        TouchRenderHelper mTouchRenderHelper = mVideoTextureRenderer.getTouchRenderHelper();
                        mTouchRenderHelper.reset();
                    } else if (iMediaGles instanceof BitmapSurfaceTexture) {
                        BitmapSurfaceTexture mBitmapSurfaceTexture = (BitmapSurfaceTexture) iMediaGles;
                        TouchRenderHelper mTouchRenderHelper = mBitmapSurfaceTexture.getTouchRenderHelper();
                        mTouchRenderHelper.reset();
                    }
                    Dbug.i("HDManualCtrlActivityTAG", "degreeSelf <= -1080");
                }
            }
        }
    };

    boolean isRegistered = false;

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return false;
            }
            switch (msg.what) {
                case MSG_NET_RECONNECT:
                    // Reconnect retries every 1500 ms while Wi-Fi is up and the client is still
                    // disconnected; once connected, initComm runs after 100 ms. PLANE_TYPE 1 skips
                    // all of this.
                    if (mApplication.connectedWifi) {
                        if (MainApplication.PLANE_TYPE != 1) {
                            if (!ClientManager.getClient().isConnected()) {
                                Dbug.i(tag, "ConnectionMSG:RE-MSG_NET_RECONNECT");
                                workHandler.removeMessages(MSG_NET_RECONNECT);
                                workHandler.sendEmptyMessageDelayed(MSG_NET_RECONNECT, 1500);
                            } else {
                                workHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        initComm();
                                    }
                                }, 100);
                            }
                        }
                    }
                    break;
                case 2564:
                    if (MainApplication.getApplication().getDeviceSettingInfo().getRecordState() == 1) {
                        ClientManager.getClient().tryToSaveCycVideo(sendResponse);
                    }
                    break;
                case 2562:
                    if (isProjection) {
                        ClientManager.getClient().tryToScreenShotTask(false, 0, 0, 0, sendResponse);
                        isProjection = false;
                    }
                    break;
                case 25:
                    if (mRecordVideo != null) {
                        mRecordVideo.close();
                        mRecordVideo = null;
                    }
                    break;
                case 11:
                    finish();
                    break;
                case 1:
                    // Stick centring applies only while isHold is set. arg1 0 centres all four
                    // channels at 128, and 1 to 4 centre a single channel.
                    if (isHold && msg.what == 1) {
                        if (msg.arg1 == 0) {
                            protocol1.setChannel1(128);
                            protocol1.setChannel2(128);
                            protocol1.setChannel3(128);
                            protocol1.setChannel4(128);
                        } else if (msg.arg1 == 1) {
                            protocol1.setChannel1(128);
                        } else if (msg.arg1 == 2) {
                            protocol1.setChannel2(128);
                        } else if (msg.arg1 == 3) {
                            protocol1.setChannel3(128);
                        } else if (msg.arg1 == 4) {
                            protocol1.setChannel4(128);
                        }
                    }
                    break;
            }
            return false;
        }
    };

    private boolean mBiZhang = false;
    private boolean mIsBiZhang = false;
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Any new touch stops the auto-spin.
            mHandler.removeCallbacks(xuanRunnable);
            Dbug.e("HDManualCtrlActivityTAG", "onDown");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            IMediaGles iMediaGles = mStreamView1.getVideoTextureRenderer();
            if (iMediaGles instanceof VideoTextureRenderer) {
                VideoTextureRenderer mVideoTextureRenderer = (VideoTextureRenderer) iMediaGles;
                TouchRenderHelper mTouchRenderHelper = mVideoTextureRenderer.getTouchRenderHelper();
                mTouchRenderHelper.reset();
            } else if (iMediaGles instanceof BitmapSurfaceTexture) {
                BitmapSurfaceTexture mBitmapSurfaceTexture = (BitmapSurfaceTexture) iMediaGles;
                TouchRenderHelper mTouchRenderHelper = mBitmapSurfaceTexture.getTouchRenderHelper();
                mTouchRenderHelper.reset();
            }
            Dbug.e("HDManualCtrlActivityTAG", "onDoubleTap");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mHandler.removeCallbacks(xuanRunnable);
            Dbug.e("HDManualCtrlActivityTAG", "onSingleTapConfirmed");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            IMediaGles iMediaGles = mStreamView1.getVideoTextureRenderer();
            TouchRenderHelper mTouchRenderHelper = null;
            if (iMediaGles instanceof VideoTextureRenderer) {
                VideoTextureRenderer mVideoTextureRenderer = (VideoTextureRenderer) iMediaGles;
                mTouchRenderHelper = mVideoTextureRenderer.getTouchRenderHelper();
            } else if (iMediaGles instanceof BitmapSurfaceTexture) {
                BitmapSurfaceTexture mBitmapSurfaceTexture = (BitmapSurfaceTexture) iMediaGles;
                mTouchRenderHelper = mBitmapSurfaceTexture.getTouchRenderHelper();
            }
            if (mTouchRenderHelper != null) {
                if (isRotate) {
                    // The angle is measured around the centre of the base size and applied
                    // negated.
                    int degree = AppUtils.computeCurrentAngle(e2.getX(), e2.getY(), mWidthBase / 2, mHeightBase / 2);
                    videoAngle = degree;
                    mTouchRenderHelper.setRotationScale(-degree);
                } else {
                    if (!isScale) {
                        // Panning needs one pointer and no active pinch. Distances are converted
                        // to dp and scaled by 0.005, so a 100 px drag at density 2.0 moves 0.25.
                        if (e2.getPointerCount() == 1)
                            mTouchRenderHelper.setTranslate(-distanceX / sDensity * 0.005f, distanceY / sDensity * 0.005f);//单点按住移动画面
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The sign of the vertical fling speed sets the spin direction: a downward fling makes
            // degreeSelf decrease.
            if (isRotate) {
                if (velocityY > 0)
                    rotationSense = false;
                else
                    rotationSense = true;

                degreeSelf = AppUtils.computeCurrentAngle(e2.getX(), e2.getY(), mWidthBase / 2, mHeightBase / 2);
                // Speed 2 gives 6 degrees per 40 ms tick in xuanRunnable.
                rotationSpeed = 2;
                scaleSelf = 1.0F;

                mHandler.removeCallbacks(xuanRunnable);
                mHandler.post(xuanRunnable);
            }
            Dbug.e("HDManualCtrlActivityTAG", "onFling");
            return true;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factorScale = detector.getScaleFactor();
            if (!isVr) {
                IMediaGles iMediaGles = mStreamView1.getVideoTextureRenderer();
                TouchRenderHelper mTouchRenderHelper = null;
                if (iMediaGles instanceof VideoTextureRenderer) {
                    VideoTextureRenderer mVideoTextureRenderer = (VideoTextureRenderer) iMediaGles;
                    mTouchRenderHelper = mVideoTextureRenderer.getTouchRenderHelper();
                } else if (iMediaGles instanceof BitmapSurfaceTexture) {
                    BitmapSurfaceTexture mBitmapSurfaceTexture = (BitmapSurfaceTexture) iMediaGles;
                    mTouchRenderHelper = mBitmapSurfaceTexture.getTouchRenderHelper();
                }
                if (mTouchRenderHelper != null) {
                    // Above 5x, zoom-in factors are ignored while zoom-out still applies.
                    if (mTouchRenderHelper.getScale() > 5 && factorScale > 1)
                        return true;
                    mTouchRenderHelper.setScale(factorScale,!isRotate);
                    // The label is truncated to one decimal place: 2.37 becomes 23.7, then 23,
                    // then "2.3x".
                    float tempDoubleF = mTouchRenderHelper.getScale() * 10;
                    tempDoubleF = (int) tempDoubleF / 10.0F;
                    scale_num.setText(tempDoubleF + "x");
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scale_num.setVisibility(View.VISIBLE);
            isScale = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scale_num.setVisibility(View.GONE);
            isScale = false;
        }
    };

    private float pivotX = 0;
    private float pivotY = 0;
    private float pivotoldX = 0;
    private float pivotoldY = 0;

    private boolean followFaceMode = false;
    private boolean followFBMode = false;
    private int followMode = 2;
    private int screenMianji = 1497600;

    private boolean issave;
    private boolean rightmode;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent p2) {
            String action = p2.getAction();
            // Broadcasts with a null context or an empty action are ignored.
            if (context == null || TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                // A connection timeout closes the socket and cancels pending reconnects. A
                // heartbeat timeout below schedules a reconnect instead.
                case "com.jieli.dv.running2_connection_timeout":
                    if (mApplication != null) {
                        mApplication.CloseSocket();
                    }
                    workHandler.removeMessages(MSG_NET_RECONNECT);
                    closeUdpVideo();
                    break;

                case "com.jieli.dv.running2_heartbeat_timeout":
                    workHandler.sendEmptyMessageDelayed(MSG_NET_RECONNECT, 1500);
                    closeUdpVideo();
                    break;

                case "com.jieli.dv.running2_dev_access":
                    workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            HDManualCtrlActivity.this.initComm();
                        }
                    });
                    break;
                case "time_finish":
                    takePhoto(takephoto);
                    tv_time.setVisibility(View.INVISIBLE);
                    if (detectorThread != null) {
                        detectorThread.setGestureSuccess(false);
                    }
                    break;
                case "com.jieli.dv.running2_take_photo":
                    mRectView.clean();
                    boolean bValue = p2.getBooleanExtra("com.jieli.dv.running2_count_video", true);
                    if (bValue) {
                        // 3 s countdown plus a 30 ms margin, ticking every second. true is passed
                        // for photo paths and false for video paths in this receiver.
                        new MyCountTimer(HDManualCtrlActivity.this, 1000 * 3 + 30, 1000, tv_time, "", true).start();
                    } else {
                        ClientManager.getClient().tryToTakePhoto(new SendResponse() {
                            @Override
                            public void onResponse(Integer integer) {
                                if (integer != 1) {
                                    Dbug.e("HDManualCtrlActivityTAG", "Send failed");
                                    return;
                                }
                            }
                        });
                        // Removing first collapses repeated requests into one photo save 500 ms
                        // later.
                        mHandler.removeMessages(2561);
                        mHandler.sendEmptyMessageDelayed(2561, 500);
                    }
                    break;
                case "com.jieli.dv.running2_take_video":
                    int status = p2.getIntExtra("com.jieli.dv.running2_stop_video", 0);
                    boolean isCount = p2.getBooleanExtra("com.jieli.dv.running2_count_video", true);
                    // Status 1 only starts and status 2 only stops; both go through message 2560,
                    // which toggles recording.
                    if (status == 1) {
                        if (!isRecordPrepared) {
                            mHandler.removeMessages(2560);
                            mHandler.sendEmptyMessageDelayed(2560, 500);
                        }
                    } else if (status == 2) {
                        if (isRecordPrepared) {
                            mHandler.removeMessages(2560);
                            mHandler.sendEmptyMessageDelayed(2560, 500);
                        }
                    } else if (status == 0) {
                        mRectView.clean();
                        if (isCount) {
                            new MyCountTimer(HDManualCtrlActivity.this, 1000 * 3 + 30, 1000, tv_time, "", false).start();
                        }
                    }
                    break;
                case "gesture_takevideo":
                    // Debounce: gesture triggers within 800 ms (video) or 500 ms (photo) of the
                    // last one are dropped.
                    if (!AppUtils.isFastDoubleClick_1(800)) {
                        mRectView.clean();
                        new MyCountTimer(getApplicationContext(), 1000 * 3 + 50, 1000, tv_time, "", false).start();
                    }
                    break;
                case "stop_record":
                    if (isRecordPrepared) {
                        Dbug.e("HDManualCtrlActivityTAG", "takevideo stop");
                        ClientManager.getClient().tryToRecordVideo(false, sendResponse);
                        stopLocalRecording();
                    }
                    break;
                case "time_finish_video":
                    takeVideo(null);
                    tv_time.setVisibility(View.INVISIBLE);
                    if (detectorThread != null) {
                        detectorThread.setGestureSuccess(false);
                    }
                    break;
                case "gesture_take":
                    if (!AppUtils.isFastDoubleClick_1(500)) {
                        mRectView.clean();
                        new MyCountTimer(getApplicationContext(), 1000 * 3 + 50, 1000, tv_time, "", true).start();
                    }
                    break;
                case "com.jieli.dv.running2_emergency_video_state":
                    // -1 marks a missing extra. Any error code reopens the stream after 500 ms
                    // through message 7.
                    int videoState = p2.getIntExtra("video_state", -1);
                    int error = p2.getIntExtra("error_code", -1);
                    if (error == -1) {
                        switch (videoState) {
                            case 1:
                                if (isPlaying()) {
                                    Dbug.i("HDManualCtrlActivityTAG", "close...");
                                    closeRTS(10);
                                }
                                break;
                            case 3:
                                if (mHandler != null) {
                                    mHandler.removeMessages(7);
                                    mHandler.sendEmptyMessageDelayed(7, 500);
                                }
                                break;
                        }
                    } else {
                        if (mHandler != null) {
                            mHandler.removeMessages(7);
                            mHandler.sendEmptyMessageDelayed(7, 500);
                        }
                    }
                    break;
                case "com.jieli.dv.running2_projection_status":
                    boolean status1 = p2.getBooleanExtra("projection_status", false);
                    if (status1 != isProjection) {
                        isProjection = status1;
                    }
                    break;
            }
        }
    };

    private int recordStatus = 2;

    private boolean isProjection = false;//是否投影
    private boolean isAdjustResolution = false;

    private final int MSG_NET_RECONNECT = 241;
    boolean rtsSuccess = false;

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) return false;
            switch (msg.what) {
                case 7:
                    // The stream is reopened only while online; this also clears isSwitchCamera so
                    // the next camera switch is accepted.
                    if (online) {
                        openRTS(1);
                        isSwitchCamera = false;
                    }
                    break;
                case 11:
                    finish();
                    break;
                case 14:
                    // Marks a resolution change so that message 2561 does not show a failure toast
                    // while the stream is closed. Message 26 cancels a pending 14 and reopens.
                    isAdjustResolution = true;
                    closeRTS(11);
                    break;
                case 17:
                    waitting.setVisibility(View.GONE);
                    break;
                case 18:
                    waitting.setVisibility(View.VISIBLE);
                    break;
                case 26:
                    mHandler.removeMessages(14);
                    if (online) {
                        openRTS(2);
                    }
                    break;
                case 27:
                    if (msg.arg1 == 0) {
                        change_fix.setVisibility(View.GONE);
                    } else {
                        change_fix.setVisibility(View.VISIBLE);
                    }
                    break;
                case 28:
                    mergeLocationVideo(song);
                    break;
                case 29:
                    con_tips.setVisibility(View.GONE);
                    con_tips1.setVisibility(View.GONE);
                    tip_text3.setVisibility(View.GONE);
                    break;
                case 35:
                    protocol1.setChannel4(128);
                    mHandler.removeMessages(35);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isPanoramaA = true;
                        }
                    }, 300);
                    break;
                case 37:
                    // Icon bands: 75 and above, 50 to 75, 25 to 50, 0 to 25; negative values show
                    // the empty icon.
                    if (mBat >= 75) {
                        img_baterry.setImageResource(R.mipmap.bat_green_4);
                    } else if (mBat >= 50 && mBat < 75) {
                        img_baterry.setImageResource(R.mipmap.bat_green_3);
                    } else if (mBat >= 25 && mBat < 50) {
                        img_baterry.setImageResource(R.mipmap.bat_green_2);
                    } else if (mBat >= 0 && mBat < 25) {
                        img_baterry.setImageResource(R.mipmap.bat_red_1);
                    } else {
                        img_baterry.setImageResource(R.mipmap.bat_green_0);
                    }
                    // One decimal place, so 12.34 becomes "12.3".
                    tv_height.setText("H: " + decimalFormat.format(mHeight) + "m");
                    tv_baterry.setText(decimalFormat.format(mBat) + "V");
                    break;
                case 38:
                    ToastUtils.show(R.string.take_photo_success);
                    if (bmpThumb != null && !bmpThumb.isRecycled()) {
                        gesture_thum.setVisibility(View.VISIBLE);
                        gesture_thum.setImageBitmap(bmpThumb);
                        // The main camera's thumbnail is turned 90 degrees only when
                        // screenRotation is 0; the second camera's is always turned.
                        if (!isSecondCamera) {
                            if (screenRotation != 0) {
                                gesture_thum.setRotation(0.f);
                            } else {
                                gesture_thum.setRotation(90.f);
                            }
                        } else {
                            gesture_thum.setRotation(90.f);
                        }
                        mHandler.removeCallbacks(thumRunnable);
                        mHandler.postDelayed(thumRunnable, 2000);
                    }
                    break;
                case 40:
                    mIsBiZhang = false;
                    tip_bizhang.setVisibility(View.GONE);
                    protocolHuiYuan.setOVWarn(false);
                    break;
                case 41:
                    if (mBatWarning) {
                        bat_warnning.setImageResource(R.mipmap.bg_warring_pre);
                        tv_bat_warnning.setVisibility(View.VISIBLE);
                    } else {
                        bat_warnning.setImageResource(R.mipmap.bg_warring);
                        tv_bat_warnning.setVisibility(View.GONE);
                    }
                    break;
                case 42:
                    mStreamView1.setVisibility(View.VISIBLE);
                    connectQZ("192.168.28.1");
                    break;
                case 43:
                    FileUtil.notifyUpdate(HDManualCtrlActivity.this, new File(savePathOfmpeg), "image/jpeg");
                    break;
                case 83:
                    // arg1 1 means the device photo was downloaded to the path in obj. Decoding,
                    // resizing and saving run on a new thread. The photo gets the current pan,
                    // angle and scale, a 256x144 thumbnail and quality 99.
                    if (msg.arg1 == 1) {
                        final String downloadPath = (String) msg.obj;
                        VideoCapture.downloadSuccess = true;
                        // Cancels the pending gallery notice for the screen capture, which is
                        // deleted once the downloaded photo is saved.
                        mHandler.removeMessages(43);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String localPhotoName = AppUtils.getLocalPhotoName("dl");
                                String photoPath = AppUtils.getCameraPath() + File.separator + localPhotoName;
                                Bitmap bitmap = BitmapFactory.decodeFile(downloadPath);
                                bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap, 256.0F, 144.0F, false);
                                Bitmap adjustedBitmap = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight,
                                        -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
                                if (AppUtils.bitmapToFile(getApplicationContext(), adjustedBitmap, photoPath, localPhotoName, 99)) {
                                    workHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (savePathOfmpeg != null && !savePathOfmpeg.isEmpty() && !savePathOfmpeg.equals("")
                                                    && new File(savePathOfmpeg).exists()) {
                                                FileUtil.deleteFileWithPath(savePathOfmpeg);
                                                FileUtil.deleteVideoInAlbum(HDManualCtrlActivity.this, savePathOfmpeg, false);
                                                savePathOfmpeg = "";
                                            }
                                        }
                                    }, 200);
                                    File file = new File(photoPath);
                                    FileUtil.notifyUpdate(HDManualCtrlActivity.this, file, "image/jpeg");
                                    mHandler.sendEmptyMessage(38);
                                }
                                // Speeds up the progress bar: 10 steps at 40 ms take 0.4 s,
                                // compared with about 7 s at the default 700 ms.
                                downloadSpeed = 40;
                                FileUtil.deleteFileWithPath(downloadPath);
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                if (adjustedBitmap != null && !adjustedBitmap.isRecycled()) {
                                    adjustedBitmap.recycle();
                                }
                            }
                        }).start();
                    }
                    break;
                case 2560:
                    Dbug.i("HDManualCtrlActivityTAG", "takevideo == " + "recordStatus=" + recordStatus);
                    // Rear sizes are used only when the rear camera is not the second camera.
                    if (isRearCamrea && !isSecondCamera) {
                        rVideoWidth = mApplication.videoRearWidthSave;
                        rVideoHeight = mApplication.videoRearHeightSave;

                    } else {
                        rVideoWidth = mApplication.videoWidthSave;
                        rVideoHeight = mApplication.videoHeightSave;
                    }
                    // Device-side recording follows the SD card state: state 1 stops and state 2
                    // starts.
                    if (MainApplication.getApplication().isSdcardExist()) {
                        int recordState = MainApplication.getApplication().getDeviceSettingInfo().getRecordState();
                        switch (recordState) {
                            case 1:
                                ClientManager.getClient().tryToRecordVideo(false, sendResponse);
                                break;
                            case 2:
                                ClientManager.getClient().tryToRecordVideo(true, sendResponse);
                                break;
                        }
                    }
                    requestPermissions2();
                    // Local recording needs a playing stream unless PLANE_TYPE is 1.
                    if (!isPlaying() && (MainApplication.PLANE_TYPE != 1)) {
                        return false;
                    }
                    if (isRecordPrepared) {
                        Dbug.e("HDManualCtrlActivityTAG", "takevideo stop");
                        stopLocalRecording();
                        ToastUtils.show(R.string.savesuccess);

                    } else {
                        Dbug.e("HDManualCtrlActivityTAG", "takevideo start");

                        startShareRecording();
                    }
                    break;
                case 2561:
                    if (isRearCamrea) {
                        pictureWidth = mApplication.photoRearWidthSave;
                        pictureHeight = mApplication.photoRearHeightSave;
                    } else {
                        pictureWidth = MainApplication.PICTURE_WIDTH;
                        pictureHeight = MainApplication.PICTURE_HEIGHT;
                    }
                    Dbug.i("HDManualCtrlActivityTAG", "onSizeChange pictureWidth=" + pictureWidth + " ,pictureHeight=" + pictureHeight);
                    if (!isPlaying() && (MainApplication.PLANE_TYPE != 1)) {
                        // Failure toast is suppressed while a resolution change is in progress.
                        if (!isAdjustResolution) {
                            Dbug.i("HDManualCtrlActivityTAG", "error");
                            ToastUtils.show(R.string.take_photo_failed);
                        }
                        return false;
                    }
                    Dbug.i(tag, "ConnectionMSG:handleMessage: tryToTakePhoto");
                    savePhotoToLocal();
                    break;
            }
            return false;
        }
    });
    int[] vPort = new int[]{6666, 6668};
    int[] aPort = new int[]{1234, 1236};

    private boolean isSecondCamera = false;
    private boolean isSecondCameraExit = true;
    private boolean chooseFix = false;
    private boolean takeFromScreen = false;

    private boolean firstChoose = true;
    private boolean firstFollow = true;
    private int firstCenterW = 0;

    //VR模式相关
    private boolean isVr = false;
    private boolean isRoll = false;
    private boolean isVga = false;

    //GPS
    double lastYawGps = 0, lastRollGps = 0, lastPitchGps = 0, cYawGps = 0, cRollGps = 0, cPitchGps = 0;
    int debugLog = 0;

    boolean firstFrame = true;
    private int videoFPS = 0;

    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {
        @Override
        public void onStateChanged(int playStatus) {
            Dbug.e("HDManualCtrlActivityTAG", "onStateChanged:state=" + playStatus);
            if (playStatus == 5) {
                stopLocalRecording();
            }
        }

        @Override
        public void onVideo(int frameType, int videoFormat, byte[] videoData, long timeStamp, long frameSerial) {

            // Type 2 frames are JPEG and type 3 frames go to the FFmpeg decoder; the front format
            // flag is kept in step with the type seen.
            if (frameType == 2) {//jpeg
                if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                    mApplication.getDeviceSettingInfo().setFrontFormat(0);
                }
                // Only the first JPEG frame sets the layout. A portrait frame forces 90-degree
                // rotation and portrait rendering, a square frame uses screen mode 3, and a
                // landscape frame turns off takeFromScreen. The view calls are posted to mHandler.
                if (firstFrame) {
                    Bitmap bitmapFirst = BitmapFactory.decodeByteArray(videoData, 0, videoData.length);
                    if (bitmapFirst != null) {
                        dataWidth = bitmapFirst.getWidth();
                        dataHeight = bitmapFirst.getHeight();
                        if (mApplication.getDeviceSettingInfo().getCameraType() == 0) {
                            if (dataWidth < dataHeight) {
                                mApplication.getDeviceDesc().setForward_rotation(90);
                                takeFromScreen = true;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStreamView1.setGLSize(dataWidth, dataHeight);
                                        mStreamView1.setScreenRenderType(8);
                                        mStreamView1.setAspectRatio(3);
                                        mStreamView1.setRotationMode(90);
                                        mStreamView1.setScreenMode(0);
                                    }
                                });
                            } else if (dataWidth == dataHeight) {
                                takeFromScreen = true;
                                mApplication.getDeviceDesc().setForward_rotation(0);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStreamView1.setGLSize(dataWidth, dataHeight);
                                        mStreamView1.setAspectRatio(0);
                                        mStreamView1.setRotationMode(0);
                                        mStreamView1.setScreenMode(3);
                                    }
                                });
                            } else {
                                takeFromScreen = false;
                            }
                        } else {//后向摄像头
                            // For the rear camera only portrait frames change the layout; square
                            // and landscape frames keep the current settings.
                            if (dataWidth < dataHeight) {
                                mApplication.getDeviceDesc().setRear_rotation(90);
                                takeFromScreen = true;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStreamView1.setGLSize(dataWidth, dataHeight);
                                        mStreamView1.setAspectRatio(3);
                                        mStreamView1.setRotationMode(90);
                                        mStreamView1.setScreenMode(0);
                                    }
                                });
                            }
                        }

                    }
                    // Cleared even if decoding failed, so size detection is not retried on later
                    // frames.
                    firstFrame = false;
                }

                if (stabThread != null) {
                    // Stabilisation resize is requested when any current angle differs by more
                    // than 3 from its running average. The average moves halfway toward the new
                    // value each frame, so from 0 with a steady 8 it goes 4, 6, 7.
                    if (Math.abs(cRollGps - lastRollGps) > 3 || Math.abs(cPitchGps - lastPitchGps) > 3 || Math.abs(cYawGps - lastYawGps) > 3) {
                        stabThread.setStabResize(true);
                    } else {
                        stabThread.setStabResize(false);
                    }
                    lastYawGps = (cYawGps + lastYawGps) / 2;
                    lastRollGps = (cRollGps + lastRollGps) / 2;
                    lastPitchGps = (cPitchGps + lastPitchGps) / 2;

                    // The queued work gets its own copy, so it does not depend on videoData after
                    // this callback returns.
                    final byte[] data = new byte[videoData.length];
                    System.arraycopy(videoData, 0, data, 0, videoData.length);
                    if (isFrontCamera) {
                        stabThread.addData(data);
                    }  else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                mStreamView1.drawBitmap(decodedBitmap);
                            }
                        });
                    }
                }
                if (detectorThread != null && detectorThread.isRunning()) {
                    // The detector receives the main camera's frame rotated by the forward
                    // rotation set above; other frames are passed unrotated.
                    if (mApplication.getDeviceDesc().getForward_rotation() != 0 && mApplication.getDeviceSettingInfo().getCameraType() == 0) {
                        Bitmap rotateBitmap = BitmapUtil.adjustPhotoRotationByC(BitmapFactory.decodeByteArray(videoData, 0, videoData.length), mApplication.getDeviceDesc().getForward_rotation());
                        detectorThread.addData(rotateBitmap);
                    } else {
                        detectorThread.addData(BitmapFactory.decodeByteArray(videoData, 0, videoData.length));
                    }
                }
            } else if (frameType == 3) {
                if (mApplication.getDeviceSettingInfo().getFrontFormat() == 0) {
                    mApplication.getDeviceSettingInfo().setFrontFormat(1);
                }
                if (fFmpegDecodeThread != null && fFmpegDecodeThread.isRunning()) {
                    fFmpegDecodeThread.addData(videoData);
                }
            }
            // Rotate mode applies the angle with no pan. Otherwise the pan is negated and scaled
            // by 2/3, so pivotoldX 30 becomes -20.
            if (isRotate){
                mStreamView1.setRS(videoAngle, videoScale, 0, 0);
            } else {
                mStreamView1.setRS(0, videoScale, -pivotoldX*2/3, -pivotoldY*2/3);
            }


            // Panorama cycle: on a key frame, or on any frame in JPEG mode, the capture is
            // disarmed, channel 4 is driven at panoSpeed and the frame is saved. Message 35 then
            // centres channel 4 after 800 ms and re-arms 300 ms later, so each step turns for 800
            // ms and rests for at least 300 ms before the next key frame.
            if (isPanoramaA) {
                if (AppUtils.checkFrameType(videoData) == 0xA1A1 || MainApplication.getApplication().getJPEG()) {//判断是否为I帧
                    isPanoramaA = false;
                    mHandler.sendEmptyMessageDelayed(35, 800);
                    final byte[] data = new byte[videoData.length];
                    System.arraycopy(videoData, 0, data, 0, videoData.length);
                    protocol1.setChannel4(panoSpeed, 9.0);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoCapture != null) {
                                mVideoCapture.capture(data, true);
                            } else {
                                ToastUtils.show("ERROR");
                            }
                        }
                    }).start();
                }
            }

            // JPEG frames are saved immediately. H.264 waits for a key frame, and the flag is
            // cleared only when a key frame is captured.
            if (isCapturePrepared) {//截屏
                final byte[] data = new byte[videoData.length];
                System.arraycopy(videoData, 0, data, 0, videoData.length);
                if (mApplication.getJPEG()) {//jpeg
                    isCapturePrepared = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            savePictureJPEG(data);
                        }
                    }).start();
                } else {
                    if (AppUtils.checkFrameType(videoData) == 0xA1A1) {//判断是否为I帧
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (mVideoCapture != null) {
                                    isCapturePrepared = false;
                                    mVideoCapture.capture(data, true);
                                }
                            }
                        }).start();
                    }
                }
            }
            if (isRecordPrepared) {
                // Without recordSrcData the method returns here, which also skips the stop branch
                // below.
                if (!recordSrcData) {
                    return;
                }
                if (mApplication.getJPEG()) {//jpeg
                    if (!recording) {
                        // The encoder starts lazily on the first recorded frame; the file is named
                        // with the DCIM path, REC_PREFIX and the current milliseconds.
                        oldVideoUrl = PathUtil.DCIM_PATH + "/" + REC_PREFIX + System.currentTimeMillis() + ".mp4";
                        mRecordEncoder.startRecording(new CameraRecordEncoder2.EncoderConfig(oldVideoUrl, dataWidth, dataHeight,
                                rVideoWidth, rVideoHeight,
                                12441600, true, null, HDManualCtrlActivity.this));
                        mRecordEncoder.setTextureId(0);//不需要surface
                        recording = mRecordEncoder.isRecording();
                    }
                    int type = mApplication.getDeviceSettingInfo().getCameraType();
                    // progress is the frame rate, so each frame lasts 1000 / progress ms: 25 gives
                    // 40. getVideoRate must not return 0.
                    int progress = getVideoRate(type);
                    mRecordEncoder.frameAvailable(1000 / progress, (videoFPS), videoData);
                    Dbug.i("HDManualCtrlActivityTAG", "handleFrameAvailable:onVideo" + " videoFPS= " + videoFPS);
                    videoFPS++;
                    // Frame padding: if the frames written so far lag behind elapsed seconds times
                    // the rate, the same frame is written a second time. For example, after 4 s at
                    // 25 fps the target is 100; if videoFPS is 90 after the increment, one
                    // duplicate brings it to 91. At most one duplicate is added per incoming
                    // frame, so a large gap closes gradually.
                    if (videoFPS < secondCount * progress) {//补帧
                        mRecordEncoder.frameAvailable(1000 / progress, (videoFPS), videoData);
                        videoFPS++;
                    }
                } else {//h264
                    Dbug.i("VideoRecord", "onVideo: mRecordVideo.write");
                    // mRecordVideo must be open in H.264 mode; unlike onAudio, it is not
                    // null-checked here.
                    if (!mRecordVideo.write(frameType, videoData)) {
                        Dbug.e("HDManualCtrlActivityTAG", "Write video failed");
                    }
                }
            } else {
                // When recording ends, the encoder is stopped once. The file then either has music
                // merged 1 s later through message 28 or is published directly.
                if (recordSrcData) {
                    if (recording) {
                        mRecordEncoder.stopRecording();
                        recording = false;
                        if (selectedMusic && song != null && song.getPath() != null) {
                            mHandler.removeMessages(28);
                            mHandler.sendEmptyMessageDelayed(28, 1000);
                        } else {
                            pushData(true, oldVideoUrl);
                        }
                    }
                }
            }
        }

        @Override
        public void onAudio(int frameType, int videoFormat, byte[] audioData, long timeStamp, long frameSerial) {
            // Audio is written only through the H.264 writer while recording.
            if (mRecordVideo != null) {
                if (isRecordPrepared) {
                    if (!mRecordVideo.write(frameType, audioData)) {
                        Dbug.e("HDManualCtrlActivityTAG", "Write audio failed");
                    }
                }
            }
        }

        @Override
        public void onError(int cameraId, String message) {
            Dbug.i(tag, "ConnectionMSG:Player has a error, message : " + message + " - " + cameraId);
        }
    };


    private boolean isOnPause = false;

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // Connects automatically only when the local address is on the device subnet.
            String ipAddr = WifiHelper.getLocalIpAddress();
            if (ipAddr.contains("192.168.28.")) {
                connectQZ(ipAddr);
            }
            initVideoViewRecord();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            mStreamView1.setVideoSize(i1, i2);
            mStreamView1.setSizeChanged();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };
    /**
     * 40 ms matches the default rate of 25 fps.
     */
    private int frameRateTime = 40;
    private int frameTotalEnd = 0;
    int downTIme = 0;
    int totalTimeD = 10;
    /**
     * Milliseconds per progress step.
     */
    private int downloadSpeed = 700;
    /**
     * Advances the bar one step per run until totalTimeD. In panorama mode it neither re-posts nor
     * shows the toast.
     */
    Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            downTIme++;
            if (downTIme >= totalTimeD) {
                mHandler.removeCallbacks(downloadRunnable);
                download_progress.setVisibility(View.GONE);
                if (!isPanorama)
                    ToastUtils.show(R.string.savesuccess);
            } else {
                download_progress.setProgress(downTIme);
                if (!isPanorama)
                    mHandler.postDelayed(downloadRunnable, downloadSpeed);
            }
        }
    };

    /**
     * Only setEnabled(true) has an effect: it hides the loading spinner and redraws the stream
     * after 100 ms.
     */
    private IMediaController iMediaController = new IMediaController() {

        @Override
        public void hide() {
        }

        @Override
        public boolean isShowing() {
            return true;
        }

        @Override
        public void setAnchorView(View view) {
        }

        @Override
        public void setEnabled(boolean enabled) {
            Dbug.i("HDManualCtrlActivityTAG", "setEnabled : " + enabled);
            if (enabled) {
                if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
                    mLoadingView.setVisibility(View.GONE);
                }
                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mStreamView1.invalidate();
                        }
                    }, 100);
                }
            }

        }

        @Override
        public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        }

        @Override
        public void show() {
        }

        @Override
        public void show(int timeout) {
        }

        @Override
        public void showOnce(View view) {
        }

    };

    private float rudderLessX = 0;
    private float rudderLessY = 0;
    /**
     * Each tick adds 0.04 s but waits 1000 / videoRate ms, so the shown clock matches real time
     * only at videoRate 25 (40 ms ticks). At 30 the wait is 33 ms by integer division, and the
     * clock runs about 1.2 times too fast. A videoRate of 0 would divide by zero.
     */
    private Runnable recTimeThread = new Runnable() {
        public void run() {
            secondCountFloat = secondCountFloat + 0.04f;
            secondCount = (int) secondCountFloat;
            String recTime = Common.intToTime(secondCount);
            frameRateTime = 1000 / videoRate;
            // Frames expected so far, for example 4 s * 1000 / 40 ms = 100.
            frameTotalEnd = (secondCount * 1000) / frameRateTime;
            tvRecTime.setText(recTime);
            hRecTime.postDelayed(recTimeThread, frameRateTime);
        }

    };

    private Handler hRecTime;

    /**
     * Blinks the recording flag every 500 ms.
     */
    Runnable recFlagThread = new Runnable() {
        public void run() {
            if (isFlagShow) {
                record_flag.setImageResource(0);
            } else {
                record_flag.setImageResource(R.mipmap.time_stamp);
            }
            isFlagShow = !isFlagShow;
            hRecFlag.postDelayed(recFlagThread, 500);
        }

    };

    private Handler hRecFlag;

    private boolean isFlagShow = false;

    private boolean mBatWarning;
    private float mBat = 0;
    private float mHeight;

    public HDManualCtrlActivity() {
        palmVideo = false;
        followPalm = false;
        // isSwitchCamera blocks repeated switches until message 7 reopens the stream. A second
        // camera is first reset to type 0, so the toggle then selects type 1. chooseFix selects
        // the type from isFrontCamera instead.
        switchCameraRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isSwitchCamera) {
                    if (isSecondCamera) {
                        mApplication.getDeviceSettingInfo().setCameraType(0);
                    }
                    isSwitchCamera = true;
                    closeRTS(12);
                    int cameraType = mApplication.getDeviceSettingInfo().getCameraType() == 0 ? 1 : 0;
                    if (chooseFix) {
                        if (isFrontCamera) {
                            mApplication.getDeviceSettingInfo().setCameraType(0);
                        } else {
                            mApplication.getDeviceSettingInfo().setCameraType(1);
                        }
                    } else {
                        mApplication.getDeviceSettingInfo().setCameraType(cameraType);
                    }
                    chooseFix = false;
                    palm_follow.setImageResource(R.mipmap.bg_palm);
                    mFuncNUm = -1;
                    followPalm = false;
                    return;
                }
                Dbug.w("HDManualCtrlActivityTAG", "switchCameraRunnable: isSwitchCamerais true");
            }
        };
        isRev = false;
        menuShow = false;
        canLand = false;
        flyMode = true;
        isFrontCamera = true;
        isFix = false;
        isRoker = false;
        isRokerSend = false;
        isRecording = false;
        mSpeed = 0;
        //遥控trim保存及使用
        trim1CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                if (issave) {
                    if (rightmode) {
                        editor.putInt("trim2", pos);
                    } else {
                        editor.putInt("trim1", pos);
                    }
                    editor.commit();
                }
                Dbug.i("trimT", "trim1CB == " + issave + ", pos = " + pos + " ,mode=" + rightmode);
                if (rightmode) {
                    protocol1.setTrim1(pos);
                    protocolGPS.setTrim1(pos);
                } else {
                    protocol1.setTrim4(pos);
                    protocolGPS.setTrim4(pos);
                }
            }
        };
        trim2CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                if (issave) {
                    if (rightmode) {
                        editor.putInt("trim1", pos);

                    } else {
                        editor.putInt("trim2", pos);
                    }
                    editor.commit();
                }
                Dbug.i("trimT", "trim2CB == " + issave + ", pos = " + pos);
                if (rightmode) {
                    protocol1.setTrim4(pos);
                    protocolHuiYuan.setTrim4(pos);
                    protocolGPS.setTrim4(pos);
                } else {
                    protocol1.setTrim1(pos);
                    protocolHuiYuan.setTrim1(pos);
                    protocolGPS.setTrim1(pos);
                }
            }
        };
        // trim3CB and trim4CB share the "trim4" key and both set trim 2.
        trim3CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                if (issave) {
                    editor.putInt("trim4", pos);
                    editor.commit();
                }

                Dbug.i("trimT", "trim3CB == " + issave + ", pos = " + pos);
                protocol1.setTrim2(pos);
                protocolGPS.setTrim2(pos);
            }
        };
        trim4CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                if (issave) {
                    editor.putInt("trim4", pos);
                    editor.commit();
                }

                protocol1.setTrim2(pos);
                protocolHuiYuan.setTrim2(pos);
                protocolGPS.setTrim2(pos);
            }
        };
        selectedList = new ArrayList<>();
        isPanorama = false;
        isPanoramaA = false;
        panoN = 0;
        // Channel 4 value used for each panorama turn.
        panoSpeed = 0xFF;
        isRotate = false;
        isHided = false;
        isMVMode = false;
        isShowPtz = false;
        isLightOn = false;
        firstRotate = true;
        decimalFormat = new DecimalFormat("0.0");
        //解析回传信息
        iGpsListener = new IGpsListener() {
            @Override
            public void onGpsResult(byte[] buf) {
                if (buf[0] == (byte) 0xCC && buf[1] == (byte) 0x5A) {//通用指令
                    if (buf.length > 5 && buf[2] == (byte) 0x01 && buf[3] == (byte) 0x82) {
                        // The payload length is the length byte minus 2, starting at offset 6. For
                        // example, 0x0A gives 8 bytes at buf[6..13]. The length is checked only in
                        // case 0x45.
                        int dataLength = (buf[4] & 0xFF) - 2;
                        byte cmd = buf[5];
                        switch (cmd) {
                            case (byte) 0x39:
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(R.string.func_mode_camera);
                                    }
                                });
                                break;
                            case (byte) 0x41:
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(R.string.func_mode_rev);
                                    }
                                });
                                break;
                            case (byte) 0x42:
                                UDPClientGPS.getInstance().restartDevice();
                                break;
                            case (byte) 0x43:
                                break;
                            case (byte) 0x45:
                                // Rejects a negative length or one that runs past the buffer, so
                                // arraycopy cannot throw.
                                if (dataLength < 0 || dataLength > buf.length - 6) {
                                    Dbug.e(tag, "Device descTxt length is invalid!");
                                    return;
                                }
                                byte[] data_byte = new byte[dataLength];
                                System.arraycopy(buf, 6, data_byte, 0, dataLength);
                                // Decoded with the platform default charset, which is UTF-8 on
                                // Android.
                                String descTxt = new String(data_byte);
                                Dbug.i("遥控信号解释Video", descTxt);
                                if (TextUtils.isEmpty(descTxt)) {
                                    Dbug.e(tag, "Device descTxt is empty!");
                                    return;
                                }

                                final DeviceDesc deviceDesc = AppUtils.parseDeviceDescTxt(descTxt);
                                if (deviceDesc == null || TextUtils.isEmpty(deviceDesc.getFirmware_version())) {
                                    Dbug.e(tag, "DeviceDesc is null or Firmware_version is empty !");
                                    return;
                                }
                                mApplication.setDeviceDesc(deviceDesc);
                                break;
                        }
                    }
                } else if (buf[0] == (byte) 0x46 && buf[1] == (byte) 0x48) {
                    Dbug.i("ReceiveDataGps0", "onGpsResult:unpackRXData");
                    // Seeing this header switches PROTOCOL_PLANE to 1 for the rest of the process.
                    // rcRunnable then stops choosing the 8-channel package for type 5.
                    if (MainApplication.PROTOCOL_PLANE != 1) {
                        MainApplication.PROTOCOL_PLANE = 1;
                    }

                    HDManualCtrlActivity.this.unpackRXData(buf);
                } else if (buf.length > 4 && buf[0] == (byte) 0x5A) {
                    switch (buf[4]) {
                        case 1:
                            takePhoto(null);
                            break;
                        case 2:
                            if (!isRecordPrepared) {
                                takeVideo(null);
                            }
                            break;
                        case 4:
                            if (isRecordPrepared) {
                                takeVideo(null);
                            }
                            break;
                    }
                } else if (buf[0] == (byte) 0x66) {
                    // Long reply: byte 1 must be 0x0F and byte 14 must be 0x99. The XOR of bytes 2
                    // through 12 must equal byte 13, otherwise the packet is dropped. For example,
                    // 0x01 ^ 0x02 ^ 0x03 = 0x00.
                    if ((buf.length > 14) && ((buf[1] & 0xFF) == 0x0F) && ((buf[14] & 0xFF) == 0x99)) {
                        protocolReturn = true;
                        //飞行器返回值解析
                        byte check = 0;
                        for (int i = 2; i < 13; i++) {
                            check = (byte) (check ^ buf[i]);
                        }
                        if (check != buf[13]) return;
                        // Battery is one unsigned byte in tenths, so 123 becomes 12.3. Height is a
                        // two-byte value in hundredths, so 250 becomes 2.5.
                        mBat = (buf[3] & 0xFF) / 10.0f;
                        mHeight = BufChangeHex.byteToInt(buf[11], buf[12]) / 100.0F;
                        BufChangeHex.getBooleanArray(buf[2]);
                        byte[] states2 = BufChangeHex.getBooleanArray(buf[4]);
                        if (states2[6] == 1) {
                            takePhoto(null);
                        }
                        if (states2[5] == 1) {//video
                            takeVideo(null);
                        }
                        // Message 41 is sent only when the warning bit changes state, so the
                        // warning icon is redrawn once per change, not on every packet.
                        if (states2[4] == 1 && !mBatWarning) {//低电量报警
                            mBatWarning = true;
                            mHandler.sendEmptyMessage(41);
                        } else if (states2[4] == 0 && mBatWarning) {
                            mBatWarning = false;
                            mHandler.sendEmptyMessage(41);
                        }
                        mHandler.sendEmptyMessage(37);
                    } else if ((buf.length > 6) && ((buf[1] & 0xFF) == 0x07) && ((buf[6] & 0xFF) == 0x99)) {
                        protocolReturn = true;
                        mBat = (buf[3] & 0xFF) / 10.0f;
                        BufChangeHex.getBooleanArray(buf[2]);
                        byte[] states2 = BufChangeHex.getBooleanArray(buf[4]);
                        if (states2[6] == 1) {
                            takePhoto(null);
                        }
                        if (states2[5] == 1) {//video
                            takeVideo(null);
                        }
                        if (states2[4] == 1 && !mBatWarning) {
                            mBatWarning = true;
                            mHandler.sendEmptyMessage(41);
                        } else if (states2[4] == 0 && mBatWarning) {
                            mBatWarning = false;
                            mHandler.sendEmptyMessage(41);
                        }
                        mHandler.sendEmptyMessage(37);
                    } else if ((buf.length > 7) && ((buf[1] & 0xFF) == 0x3E) && ((buf[7] & 0xFF) == 0x99)) {
                        protocolReturn = true;
                        byte[] states2 = BufChangeHex.getBooleanArray(buf[5]);
                        if (states2[7] == 1) {
                            takePhoto(null);
                        }
                        if (states2[6] == 1) {//video
                            if (!isRecordPrepared) {
                                takeVideo(null);
                            }
                        } else {
                            if (isRecordPrepared) {
                                takeVideo(null);
                            }
                        }
                    } else if (!protocolReturn) {
                        switch (buf[2]) {
                            case 1:
                                takePhoto(null);
                                break;
                            case 2://video
                                takeVideo(null);
                                break;
                        }
                    }
                } else if (buf.length > 15 && (buf[0] & 0xFF) == 0xAA && (buf[1] & 0xFF) == 0xAA && (buf[2] & 0xFF) == 0xF2) {
                    int a_x = BufChangeHex.convertTwoSignInt(buf[5], buf[4]);
                    int a_y = BufChangeHex.convertTwoSignInt(buf[7], buf[6]);
                    int a_z = BufChangeHex.convertTwoSignInt(buf[9], buf[8]);
                    int g_x = BufChangeHex.convertTwoSignInt(buf[11], buf[10]);
                    int g_y = BufChangeHex.convertTwoSignInt(buf[13], buf[12]);
                    int g_z = BufChangeHex.convertTwoSignInt(buf[15], buf[14]);
                    // Integer division truncates toward zero, so 1234 becomes 12 and -1299 becomes
                    // -12. These whole-degree values feed the 3-degree stabilisation threshold in
                    // onVideo.
                    cPitchGps = g_x / 100;
                    cRollGps = g_y / 100;
                    cYawGps = g_z / 100;
                    Dbug.i("ProtocolOfRX", "g_x= " + a_x / 100.0 + " ,g_y= " + a_y / 100.0 + " ,g_z= " + a_z / 100.0);
                    Dbug.i("ProtocolOfRX", "angle_x= " + cPitchGps + " ,angle_y= " + cRollGps + " ,angle_z= " + cYawGps);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
            }
        };
        // 25 makes recTimeThread tick every 40 ms, matching its 0.04 s step.
        videoRate = 25;
        mFuncNUm = -1;
    }
}
