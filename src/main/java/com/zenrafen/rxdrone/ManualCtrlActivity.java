package com.zenrafen.rxdrone;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.fh.hdutil.IActions;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolCallback;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.fh.util.ZoomImageThread;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.CommandManager;
import com.valtetor.view.annotation.ViewInject;
import com.cyvoro.CyvoRo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.widget.AvcEncoder;
import com.zenrafen.widget.LeftRockerBgView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MicroTrimView;
import com.zenrafen.widget.MjpegView;
import com.zenrafen.widget.MotionView;
import com.zenrafen.widget.MyProgressBar;
import com.zenrafen.widget.PathView;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.RockerBgView;
import com.zenrafen.widget.TranRockerBgView;
import java.util.concurrent.ExecutorService;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

/**
 * Manual flight control screen.
 */
public class ManualCtrlActivity extends AppCompatActivity implements IConstants, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {

    private static final String TAG = "PreviewActivityTAG";
    private final int MSG_NET_RECONNECT;
    /**
     * Sends on its own thread so the 40 ms control loop is not delayed by UI work.
     */
    private HandlerThread sendThread; // 创建线程
    private Handler sendHandler; // 消息队列
    String recordDir;
    String oldVideoUrl;

    @ViewInject(R.id.con_return_control)
    private ImageView return_control;

    @ViewInject(R.id.con_body)
    private ImageView con_body;
    private double down2CenterDistance;
    private double move2CenterDistance;
    private Bitmap bmp;

    @ViewInject(R.id.con_back)
    private ImageView con_back;
    private int mCount;
    private boolean candete;
    @ViewInject(R.id.con_hide)
    private ImageView con_hide;

    @ViewInject(R.id.con_file1)
    private ImageView con_file1;
    @ViewInject(R.id.con_tips)
    RelativeLayout con_tips;
    @ViewInject(R.id.con_tips1)
    RelativeLayout con_tips1;
    private boolean yuvtest;
    String colorG;
    @ViewInject(R.id.current_time)
    TextView current_time;
    @ViewInject(R.id.total_time)
    TextView total_time;
    @ViewInject(R.id.waitting)
    TextView waitting;
    @ViewInject(R.id.con_palm_follow)
    private ImageView palm_follow;

    @ViewInject(R.id.con_face)
    private ImageView con_face;
    @ViewInject(R.id.con_filter)
    private ImageView con_filter;
    @ViewInject(R.id.ptz_picture)
    private ImageView ptz_picture;
    @ViewInject(R.id.ptz_layout)
    private RelativeLayout ptz_layout;
    private int degreeSelf;
    private float scaleSelf;
    private boolean sendData = true;
    private long mCurTime;
    private long mLastTime;
    private long mExitTime;
    private long aa;

    @ViewInject(R.id.scale_num)
    TextView scale_num;

    private Handler.Callback handlerCallback;
    private Handler mHandler;
    @ViewInject(R.id.con_menu)
    private ImageView con_menu;
    private boolean menuShow;
    boolean stop;
    public MainApplication mApplication;
    private boolean rotationSense = true;
    private boolean scaleSense = false;
    private double rotationSpeed;
    /**
     * Spins the preview while pulsing its scale, reposting itself every 60 ms until the angle
     * passes ±720 degrees (two full turns). rotationSense picks the direction.
     */
    private Runnable xuanRunnable = new Runnable() {
        @Override
        public void run() {
            if (rotationSense) {
                // Each tick adds 2 + rotationSpeed * 3 degrees. At rotationSpeed 0 that is 2
                // degrees, so 720 is reached after 360 ticks, about 21.6 s.
                degreeSelf += 2 + rotationSpeed * 3;
            } else {
                degreeSelf -= 2 + rotationSpeed * 3;
            }
            // Only inside the two-turn window does the scale keep bouncing and the runnable
            // repost. Reaching either limit stops the animation below.
            if (-720 < degreeSelf && degreeSelf < 720) {
                // The bounds are tested before the 0.07 step, so the scale overshoots a little.
                // From 1.29 it goes to 1.36 before turning back, and from 0.10 it drops to about
                // 0.03.
                if (scaleSelf < 0.1) {
                    scaleSense = true;
                } else if (scaleSelf > 1.3) {
                    scaleSense = false;
                }
                if (scaleSense) scaleSelf += 0.07;
                else scaleSelf -= 0.07;
                setScaleOfIjk(scaleSelf);
                mjpegView.setRotation(degreeSelf);
                mHandler.postDelayed(this, 60);
            } else if (degreeSelf >= 720) {
                // The runnable does not repost on this branch. removeCallbacks only drops a copy
                // that may already be queued, so the view is not rotated again after the reset.
                mHandler.removeCallbacks(xuanRunnable);
                // Resets both angle and scale so the next spin starts from an upright, unscaled
                // preview.
                degreeSelf = 0;
                mjpegView.setRotation(degreeSelf);
                setScaleOfIjk(1);
            } else if (degreeSelf <= -720) {
                mHandler.removeCallbacks(xuanRunnable);
                degreeSelf = 0;
                mjpegView.setRotation(degreeSelf);
                setScaleOfIjk(1);
            }
        }
    };
    private DeviceBroadcastReceiver mReceiver;
    private float xLeftEvent;
    private boolean isHold;
    private float yLeftEvent;
    private float initHeight;
    private float initWidth;
    boolean shace;
    private float xRightEvent;
    private float yRightEvent;
    private boolean rightmode;
    private double twoPointDistance;
    float maxW;
    float maxH;
    private float mHeightRatio;
    private float mWidthRatio;
    //多指触屏
    public static final float SCALE_MAX = 4.0f;
    private static final float SCALE_MIN = 0.2f;
    private PackageInfo info;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    Song song;
    @ViewInject(R.id.tv_music_name)
    private TextView tvMusicName;
    @ViewInject(R.id.iv_music_del)
    private ImageView ivMusicDel;
    private SeekBar musicProgress;

    @ViewInject(R.id.pitch_up_img_ma) //左摇杆向上方向
    private ImageView leftRUp;
    @ViewInject(R.id.pitch_down_img_ma) //左摇杆向下方向
    private ImageView leftRDown;
    @ViewInject(R.id.roll_left_img_ma) //左摇杆向左方向
    private ImageView leftRLeft;
    @ViewInject(R.id.roll_right_img_ma)  //左摇杆向右方向
    private ImageView leftRRight;

    @ViewInject(R.id.left_up_img_ma)
    private ImageView leftUp;
    @ViewInject(R.id.left_down_img_ma)
    private ImageView leftDown;

    @ViewInject(R.id.left_up_imgr_ma) //右摇杆向上方向
    private ImageView rightUp;
    @ViewInject(R.id.left_down_imgr_ma) //右摇杆向下方向
    private ImageView rightDown;

    @ViewInject(R.id.left_layout_hide) //左摇杆辅助同心圆
    private View left_layout_hide;
    @ViewInject(R.id.right_layout_hide) //右摇杆辅助同心圆
    private View right_layout_hide;
    private RockerBgView leftRudder_hide;
    private RockerBgView rightRudder_hide;

    @ViewInject(R.id.pitch_up_imgr_ma) //右摇杆向上方向
    private ImageView rightLUp;

    @ViewInject(R.id.pitch_down_imgr_ma) //右摇杆向下方向
    private ImageView rightLDown;
    @ViewInject(R.id.roll_left_imgr_ma) //右摇杆向左方向
    private ImageView rightLLeft;
    @ViewInject(R.id.roll_right_imgr_ma)  //右摇杆向右方向
    private ImageView rightLRight;

    //-------------按住定时器---------
    private Handler holdHandler;
    private boolean isSelectRTSLevel;

    private boolean issave;

    private ExecutorService mExecutorService;
    private boolean online;
    @ViewInject(R.id.rocker_hide)
    private RelativeLayout rocker_hide;

    @ViewInject(R.id.text_mode)
    private TextView modeText;

    @ViewInject(R.id.con_zhongli)
    private ImageView motionBtn;

    @ViewInject(R.id.motionView)
    private MotionView motionView;

    @ViewInject(R.id.con_music_select)
    private ImageView con_music_select;

    @ViewInject(R.id.con_music)
    private ImageView con_music;

    private boolean arm;
    private String lastFileName;

    @ViewInject(R.id.con_vga)
    private ImageView switchCamera;

    @ViewInject(R.id.con_vga2)
    private ImageView switchCamera2;


    @ViewInject(R.id.con_file_ma)
    private ImageView con_file;


    @ViewInject(R.id.con_takephoto)
    private ImageView takephoto;

    @ViewInject(R.id.con_video)
    private ImageView takevideo;

    @ViewInject(R.id.classic_left_layout_ma)
    private RelativeLayout classicLeft;

    @ViewInject(R.id.classic_right_layout_ma)
    private RelativeLayout classicRight;

    @ViewInject(R.id.motion_left_ma)
    private Button leftmotion;

    private String savePhotoName;
    private String savePhotoPath;
    private int serialHandle;

    @ViewInject(R.id.topRudder_ma)
    private LeftRockerBgView topRudder;

    @ViewInject(R.id.tranRudder)
    private TranRockerBgView tranRudder;

    @ViewInject(R.id.con_takeoff)
    private ImageView con_takeoff;
    @ViewInject(R.id.con_land)
    private ImageView con_land;
    @ViewInject(R.id.motion_right_ma)
    private Button rightmotion;

    @ViewInject(R.id.gesture_thum)
    private ImageView gesture_thum;
    @ViewInject(R.id.righthand_classic_left_layout_ma)
    private RelativeLayout rightClassicLeft;

    @ViewInject(R.id.righthand_classic_right_layout_ma)
    private RelativeLayout rightClassicRight;

    @ViewInject(R.id.rl_manualview_ma)
    private RelativeLayout rl_manual;

    @ViewInject(R.id.manualView_ma)
    private ManualView manualView;

    @ViewInject(R.id.jpegview)
    private MjpegView mjpegView;

    @ViewInject(R.id.jpegview1)
    private MjpegView mjpegView1;

    @ViewInject(R.id.h_ac)
    RelativeLayout h_ac;

    @ViewInject(R.id.con_speed)
    private ImageView btn_speed;
    @ViewInject(R.id.con_calibration)
    private ImageView calibration;
    @ViewInject(R.id.con_drawline)
    private ImageView con_drawline;
    @ViewInject(R.id.con_return)
    private ImageView con_return;
    @ViewInject(R.id.con_rev)
    private ImageView con_rev;
    @ViewInject(R.id.con_rockercon)
    private ImageView con_rockercon;
    @ViewInject(R.id.con_rotate)
    private ImageView con_rotate;
    @ViewInject(R.id.con_rl_stop)
    private RelativeLayout con_stop;
    @ViewInject(R.id.con_nohead)
    private ImageView onhead;
    @ViewInject(R.id.con_palm)
    private ImageView open_palmVideo;
    @ViewInject(R.id.con_roll)
    private ImageView rollView;
    @ViewInject(R.id.con_time)
    private ImageView tv_time;
    @ViewInject(R.id.con_vr)
    private ImageView vr;
    @ViewInject(R.id.con_ll_trim)
    private LinearLayout ll_trim;
    @ViewInject(R.id.trim_1)
    private MicroTrimView trim1;
    @ViewInject(R.id.trim_2)
    private MicroTrimView trim2;
    @ViewInject(R.id.trim_3)
    private MicroTrimView trim3;
    @ViewInject(R.id.trim_4)
    private MicroTrimView trim4;

    @ViewInject(R.id.tip_image1)
    ImageView tip_image1;
    @ViewInject(R.id.tip_image2)
    ImageView tip_image2;
    @ViewInject(R.id.tip_text1)
    TextView tip_text1;
    @ViewInject(R.id.tip_text2)
    TextView tip_text2;
    @ViewInject(R.id.tip_text3)
    TextView tip_text3;

    @ViewInject(R.id.rl_rec_time)
    private RelativeLayout rl_rec_time;
    @ViewInject(R.id.tvRecTime)
    private TextView tvRecTime;
    private TextView tvFPS;

    private View view;

    private boolean hasFix = false;

    private float cPalmWidth;
    private float cBodyWidth;
    private boolean isFill = true;
    private int mTransMode = 1;// 不同的变换模式
    private Protocol1 protocol1 = new Protocol1();
    private ProtocolOfQuanzhi protocolHuiYuan = new ProtocolOfQuanzhi();
    private boolean isManual = true;
    ProtocolCallback pcb = new ProtocolCallback();
    private boolean flightMode = true;
    private boolean drawline;
    private boolean nohead;
    private boolean isRev;
    private boolean isFlagShow;
    private boolean isPanorama;
    private boolean isPanoramaA;
    private int panoN;
    private int panoSpeed;
    private int speed;
    private CyvoRo cyvoRo;

    private boolean isRecOn = false;
    private int secondCount = 0;
    int time;
    int mStep;
    private int mState;
    private int dataWidth = 1280;
    private int dataHeight = 720;
    private int videoSaveWidth = 1280;
    private int videoSaveHeight = 720;
    private int photoSaveWidth = 1280;
    private int photoSaveHeight = 720;
    private int light = 0;
    private int frameRate = 15;
    private int noCardRecordMax = 30;
    private int deviceVideoTime = 0;
    private boolean isViewMode = false;
    private boolean noCardRecording = false;
    private boolean noCardTaking = false;
    private boolean isOpenFlash = false;
    private boolean isCmdSend = false;
    private boolean cameraType = true;
    private boolean isRTSVoiceOpen = false;
    private boolean isPhotoStyle = false;
    private boolean isVideoTask = false;
    private boolean isPhotoTask = false;
    private boolean isInitData = false;
    private boolean is720PFirst = false;
    private boolean is25RFirst = false;
    private String deviceRTSize = "0";
    private String deviceDefinition = "5";
    private int currentSizePosition = 1;

    private CommandHub mCommandHub;
    private CommandManager mCommandManager;
    private AVIStreamer mAVIStreamer;
    private AvcEncoder avcCodec;
    private ZHThinkjoyGesture mGesture;
    private boolean grayFlag;
    private Mat mMat;
    private Mat mMatGray;
    private MatOfRect mObject;
    private BitmapFactory.Options mOptions;
    private RectView mRectView;

    public static long PBStartTime;
    public static long PBStopTime;

    @ViewInject(R.id.con_panorama)
    ImageView con_panorama;
    /**
     * Control loop that sends the packed stick channels about every 40 ms (25 packets per second).
     */
    Runnable rcRunnable = new Runnable() {
        @Override
        public void run() {
            //当飞机在线的时候，通过协议打包命令，发送给设备
            if (online) {
                // Quanzhi devices and devices reporting protocol version "2" use the second packet
                // format. Its four channels are copied from protocol1 each tick, so protocol1
                // stays the single source of stick values.
                if (MainApplication.isQuanzhi ||
                        MainApplication.getApplication().getDeviceDesc().getProtocol_version().equals("2")) {
                    protocolHuiYuan.setChannel1(protocol1.getChannel1());
                    protocolHuiYuan.setChannel2(protocol1.getChannel2());
                    protocolHuiYuan.setChannel3(protocol1.getChannel3());
                    protocolHuiYuan.setChannel4(protocol1.getChannel4());

                    mCommandHub.sendCommand("3", "0139", toHex(protocolHuiYuan.packaging()));
                } else {
                    mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
                }
            }
            // Reposts even while offline, so sending resumes by itself as soon as online turns
            // true. Stopping the loop requires removing rcRunnable from sendHandler.
            sendHandler.postDelayed(rcRunnable, 40);
        }
    };

    /**
     * Blocks whichever thread runs it for one second before setting shace, so it must run where a
     * one-second stall is acceptable.
     */
    Runnable followRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            shace = true;
        }
    };

    @ViewInject(R.id.con_pathview)
    private PathView pathview;
    int downTIme = 0;
    int totalTimeD = 10;
    private MyProgressBar download_progress;

    private int downloadSpeed = 750;
    /**
     * Fake save-progress ticker. Each tick advances one step every downloadSpeed ms, so 10 steps
     * at 750 ms take about 7.5 s before the success toast.
     */
    Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            downTIme++;
            // When downTIme reaches totalTimeD the bar is hidden and the thumbnail is cleared via
            // thumRunnable. downTIme is not reset here, so it must be zeroed before the next run.
            if (downTIme >= totalTimeD) {
                mHandler.removeCallbacks(downloadRunnable);
                download_progress.setVisibility(View.GONE);
                ToastUtils.show(R.string.savesuccess);

                // Removing first keeps only one pending thumRunnable, even if one was already
                // queued.
                mHandler.removeCallbacks(thumRunnable);
                mHandler.post(thumRunnable);

            } else {
                download_progress.setProgress(downTIme);
                // During a panorama the ticker does not reschedule itself, so progress advances
                // only when something else posts this runnable.
                if (!isPanorama) {
                    mHandler.postDelayed(this, downloadSpeed);
                }
            }
        }
    };

    /**
     * Releases momentary button actions: clears the flag bits and restores the normal icons for
     * calibration, roll and return. Only flag 1 is cleared on protocolHuiYuan.
     */
    Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            protocol1.clearFlag1();
            protocol1.clearFlag2();
            protocolHuiYuan.clearFlag1();
            calibration.setImageResource(R.mipmap.calibra_nomall);
            rollView.setImageResource(R.mipmap.bg_roll_nomall);
            con_return.setImageResource(R.mipmap.btn_return_nomall);
        }
    };

    private Handler hRecFlag;

    private LayoutInflater inflater;
    private int operationgMode;
    private float pScreenWidth;

    private ZoomImageThread mZoomImageThread;
    private Bitmap mBitmap;
    private boolean isVr;
    private LinearLayout hide_layout;
    @ViewInject(R.id.record_flag)
    private ImageView record_flag;
    private Handler hRecTime;
    /**
     * Message codes for the UI handler. They must stay distinct from each other and from any other
     * code on the same handler.
     */
    private static final int MSG_UPDATE_RECORDING_UI = 43971;
    private AVPlayer mAVPlayer;
    private boolean isVga;

    @ViewInject(R.id.mode_layout)
    private ImageView mode_layout;

    /**
     * Interval in milliseconds.
     */
    private static final int DEFAULT_INTERVAL_TIME = 600;
    /**
     * 100 MiB = 104,857,600 bytes. The int product fits below 2^31 before widening to long.
     */
    private static final long DEFAULT_VIDEO_SIZE = 100 * 1024 * 1024;
    private static final int MSG_TAKE_PHOTO = 43969;
    private static final int MSG_TAKE_VIDEO = 43968;
    private static final int MSG_BROWSE_FILE = 43970;
    private boolean sendFlag;

    /**
     * Upper-case hex digit table, indexed by nibble value 0 to 15.
     */
    private static final String HEX = "0123456789ABCDEF";


    private long bb;

    private DisplayMetrics dm;
    @ViewInject(R.id.con_fix)
    private Button con_fix;


    int mvalue;
    private Handler workHandler;
    /**
     * Switches detection to OpenCV mode 2 with colorG "R", then shows the detection rectangle and
     * face button.
     */
    private Runnable masterRunnable = new Runnable() {
        @Override
        public void run() {

            colorG = "R";
            initOpencvMode(2);
            mRectView.setVisibility(View.VISIBLE);
            con_face.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Clears the gesture thumbnail. The ImageView is detached from the bitmap before recycle, so
     * the view never draws a recycled bitmap. bmp is nulled so a second run skips the recycle.
     */
    private Runnable thumRunnable = new Runnable() {
        @Override
        public void run() {
            gesture_thum.setImageBitmap(null);
            gesture_thum.setVisibility(View.GONE);
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }


        }

    };
    private Countdown mCountdown;

}
