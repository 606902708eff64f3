package com.zenrafen.rxdrone;

import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.Util.UDPClientGPS;
import com.Util.UDPClientVideo;
import com.Util.UDPServerGPS;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfGPS;
import com.fh.util.ProtocolOfQuanzhi;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.cyvoro.CyvoRo;
import com.task.IGpsListener;
import com.task.MediaTask;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.dialog.GpsFuncDialog;
import com.zenrafen.dialog.WaitingDialog;
import com.zenrafen.widget.DetectorThread;
import com.zenrafen.widget.FFmpegDecodeThread;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MicroTrimView;
import com.zenrafen.widget.MyProgressBar;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.StabImageThread;
import com.zenrafen.widget.TranRockerBgView;
import com.zenrafen.widget.media.IMediaController;
import com.zenrafen.widget.media.RecorderSurfaceTexture;
import com.yang.camera.component.CameraRecordEncoder2;
import java.text.DecimalFormat;
import java.util.List;

// Manual drone control screen: holds the constants, view references, state flags
// and helper objects the activity works with.
public class HDManualCtrlActivity extends BaseActivity implements IConstant ,
        IActions, VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {

    private static final String TAG = "HDManualCtrlActivityTAG";

    /**
     * MODE_PREVIEW (0x101) and MODE_BROWSE (0x102) sit outside the 0xA00 to 0xA04 range of the
     * message codes below, so a mode value is never equal to a message code.
     */
    private static final int MODE_PREVIEW = 0x101;
    private static final int MODE_BROWSE = 0x102;
    /**
     * MSG_RT_VOICE_CONTROL and MSG_CYC_SAVE_VIDEO are counted from this value, so changing it
     * moves both. With 0xA02 here they are 0xA03 and 0xA04.
     */
    private static final int MSG_PROJECTION_CONTROL = 0xA02;
    private static final int MSG_RT_VOICE_CONTROL = MSG_PROJECTION_CONTROL + 1;
    private static final int MSG_CYC_SAVE_VIDEO = MSG_RT_VOICE_CONTROL + 1;
    /**
     * Together with MSG_TAKE_VIDEO (0xA00) and the three codes above, this makes the consecutive
     * block 0xA00 to 0xA04. A new code in this range must not reuse one of these values.
     */
    private static final int MSG_TAKE_PHOTO = 0xA01;
    private static final int MSG_TAKE_VIDEO = 0xA00;

    ImageView con_music;
    ImageView ivMusicDel;
    ImageView ivAddMusic;
    LinearLayout video_layout;
    ImageView con_file1;
    public IjkVideoView mStreamView1;
    Button change_fix;
    TextView know;
    TextView know1;
    RelativeLayout con_tips;
    RelativeLayout con_tips1;
    ManualView manualView;
    private GestureDetector mGestureDetector;

    private float cBodyWidth;
    private float cPalmWidth;
    private boolean clickButton;
    /**
     * Zoom bounds run from 0.2 up to 4.0, a span of 20 times. The upper bound is public and can be
     * read by other classes, but the lower bound is private to this activity.
     */
    public static final float SCALE_MAX = 4.0f;
    private static final float SCALE_MIN = 0.2f;
    private long mExitTime;
    MicroTrimView trim1;
    MicroTrimView trim2;
    MicroTrimView trim3;
    MicroTrimView trim4;
    LinearLayout tip_bizhang;
    ProgressBar mLoadingView;
    Runnable holdRunnable;
    private byte[] aData;

    private RectView mRectView;
    private int degreeSelf;
    private float scaleSelf;
    DetectorThread detectorThread;
    FFmpegDecodeThread fFmpegDecodeThread;
    StabImageThread stabThread;
    private Handler workHandler;
    private HandlerThread sendThread;
    private Handler sendHandler;

    private boolean isProjection;
    private float pivotX;
    private float pivotY;
    private float pivotoldX;
    private float pivotoldY;

    /**
     * This is read once from the system resources when the class loads, not from this activity's
     * resources. It therefore keeps the same value for the whole process. With a density of 2.0, 1
     * dp converts to 2 px.
     */
    private static final float sDensity =
            Resources.getSystem().getDisplayMetrics().density;


    /**
     * These three mode ids are final but not assigned here. Java requires every constructor to
     * assign each of them exactly once, and they cannot change after that.
     */
    private final int face_model;
    private final int body_model;
    private final int plam_model;
    private boolean hasFix;
    private boolean isSecondCameraExit;
    private boolean isSecondCamera;
    private boolean isRoker;
    private int followMode;
    private boolean firstChoose;

    /**
     * The reconnect message id and its handler are final with no initializer. Each constructor
     * must set both, and they stay bound to this instance for its whole life.
     */
    private final int MSG_NET_RECONNECT;
    private final Handler mHandler;

    private boolean nohead;
    ImageView onhead;
    ImageView con_land;
    boolean canLand;
    private boolean flyMode;
    private int fileOp;
    private FileInfo downloadFileInfo;
    private String downloadDir;
    private DecimalFormat decimalFormat;
    int totalTimeD;
    int downTIme;
    ImageView tv_time;
    LinearLayout ll_trim;
    RelativeLayout rl_rec_time;
    TextView total_time;
    private int downloadSpeed;
    Runnable downloadRunnable;
    private boolean protocolReturn;
    String oldVideoUrl;
    private boolean issave;
    boolean isRearCamrea;
    private boolean isFlagShow;
    private double rotationSpeed;
    private int videoFPS;
    private boolean isMotionEnable;

    boolean isRegistered;
    private boolean isFilter;
    private boolean rtsOpenFailed;
    private boolean online;
    private boolean isFix;

    private SurfaceHolder.Callback callback;
    private IMediaController iMediaController;
    private boolean isHold;
    ImageView con_menu;
    ImageView con_file;
    Song song;
    private RealtimeStream mRealtimeStream;
    private EditText editText;
    private OnRealTimeListener realtimePlayerListener;
    boolean isScale;
    private float rudderLessX, rudderLessY;

    private String savePathOfmpeg = "";
    private String savePathOfMedia = "";

    ImageView bat_warnning;
    TextView tv_bat_warnning;
    Runnable recFlagThread;
    private Runnable recTimeThread;
    private Handler hRecTime;
    private Handler hRecFlag;
    ImageView record_flag;
    TextView tvRecTime;
    ImageView img_baterry;
    LinearLayout linear_bat;
    private boolean isOpenSecondCamera;
    private CameraRecordEncoder2 mRecordEncoder;
    private boolean isVr;
    private boolean isRev;
    private boolean isRoll;
    /**
     * The rotation starts at 1 instead of the int default of 0. Code that reads it before any
     * rotation change sees 1.
     */
    private int screenRotation = 1;
    private boolean isVga;
    private boolean followFaceMode;
    private boolean followFBMode;
    private boolean palmVideo;
    private boolean followPalm;
    private CyvoRo cyvoRo;

    TranRockerBgView tranRudder;
    ImageView con_music_select;
    ImageView con_stop;
    TextView video_test_update;
    TextView video_stab_enable;
    ImageView con_light;
    ImageView con_face, con_body, con_rockercon, con_rotation, con_hide;
    private boolean isLightOn;
    ImageView con_backc;

    ImageView zhongliBtn;
    TextView tip_text1;
    TextView tip_text2;
    ImageView calibration;
    TextView current_time;
    private SeekBar musicProgress;


    private boolean menuShow;
    float scaleWidth, scaleWidthOld;
    private int screenMianji;
    ImageView gesture_thum;
    boolean takeTestPhoto;
    private Bitmap bmpThumb;
    private boolean drawline;
    private int operationgMode;

    Button con_fix;
    TextView tv_baterry, scale_num;

    ImageView con_panorama;
    TextView tvMusicName;
    private boolean isPanorama, isPanoramaA;
    int panoN;
    private int panoSpeed;

    ImageView con_drawline;
    private MyProgressBar download_progress;
    private MediaScannerConnection mMediaScannerConnection;

    private boolean isAdjustResolution;
    private boolean isShowPtz;
    ImageView ptz_picture;
    RelativeLayout ptz_layout;

    private GpsFuncDialog gpsFuncDialog;
    ImageView hd_ac;

    ImageView hd_con_rev;
    private boolean firstFollow;
    ImageView con_return;

    private boolean recordSrcData;
    private boolean isTakeOnMediaPhoto;
    private WaitingDialog waitingDialog;
    private int firstCenterW;
    private UDPClientGPS clientGPS;
    private UDPServerGPS udpServerGPS;
    private UDPClientVideo udpClientVideo;
    private int playbackMode;
    /**
     * The name is written in upper case, but the field is public and not final. Any class holding
     * this activity can change the maximum duration at runtime.
     */
    public int MAX_VID_DURATION;

    private Runnable xuanRunnable;
    private boolean flightMode;
    private VideoCapture mVideoCapture;
    private boolean isCapturePrepared;
    private boolean isRokerSend;
    private boolean isFrontCamera;

    ImageView btn_speed;
    ImageView con_bizhang;
    ImageView con_filter;
    ImageView con_roll_center;
    ImageView con_rotate;
    ImageView con_takeoff;
    private DisplayMetrics dm;
    private SharedPreferences.Editor editor;
    private boolean isMotion;
    private boolean isSwitchCamera;
    private float mBat;
    private boolean mBatWarning;
    private Countdown mCountdown;
    private float mHeight;
    private int mHeightBase;
    private float mHeightRatio;
    private VideoRecord mRecordVideo;
    private RecorderSurfaceTexture mRecorderSurfaceTexture;
    private ScaleGestureDetector mScaleGestureDetector;
    private int mWidthBase;
    private float mWidthRatio;
    ImageView open_palmVideo;
    ImageView palm_follow;
    private MediaTask photoTask;
    TextView ptz;
    private Handler rcHandler;
    private boolean recording;
    private int retryNum;
    ImageView return_control;
    private int revstate;
    private boolean rightmode;
    ImageView rollView;
    ImageView switchCamera;
    ImageView switchCamera2;
    ImageView takephoto;
    ImageView takevideo;
    ImageView tip_image1;
    ImageView tip_image2;
    TextView tip_text3;
    private TextView tvFPS;
    TextView tv_height;
    ImageView vr;
    TextView waitting;
    private boolean isPortrait = false;
    /**
     * This callback discards the value it receives. A call that is handed this instance gets no
     * report of the send's outcome, and one shared instance serves every such call.
     */
    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer integer) {
        }
    };
    private int pictureWidth;
    private int pictureHeight;
    private int dataWidth;
    private int dataHeight;
    private int rVideoWidth;
    private int rVideoHeight;
    boolean selectedMusic;
    private int secondCount;
    private float secondCountFloat;
    private Protocol1 protocol1;
    private ProtocolOfQuanzhi protocolHuiYuan;
    private ProtocolOfGPS protocolGPS;
    private boolean isIJKPlayerOpen;
    private int mCameraType;
    private boolean isRecordPrepared;
    private int filterNumber;
    private int splitNumber;
    private float videoScale;
    private float videoAngle;
    private Runnable rcRunnable;
    private Runnable thumRunnable;
    private boolean rotationSense;
    private boolean scaleSense;
    private Handler.Callback handlerCallback;
    private boolean mBiZhang;
    private boolean mIsBiZhang;
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener;
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
    /**
     * The receiver is final and gets no initializer here, so it is fixed per instance. The same
     * object is the one that must be both registered and unregistered.
     */
    private final BroadcastReceiver mReceiver;
    private int recordStatus;
    boolean rtsSuccess;
    /**
     * Video and audio ports are held as arrays rather than single ints, so each can carry more
     * than one port number.
     */
    int[] vPort;
    int[] aPort;
    private boolean chooseFix;
    private boolean takeFromScreen;
    double lastYawGps;
    double lastRollGps;
    double lastPitchGps;
    double cYawGps;
    double cRollGps;
    double cPitchGps;
    int debugLog;
    boolean firstFrame;
    private int frameRateTime;
    private int frameTotalEnd;
    private boolean isOnPause;
    private Runnable switchCameraRunnable;
    private boolean isRecording;
    private int mSpeed;
    private MicroTrimView.ICallBack trim1CB;
    private MicroTrimView.ICallBack trim2CB;
    private MicroTrimView.ICallBack trim3CB;
    private MicroTrimView.ICallBack trim4CB;
    private List<FileInfo> selectedList;
    private boolean isRotate;
    private boolean isHided;
    private boolean isMVMode;
    boolean firstRotate;
    private IGpsListener iGpsListener;
    private int videoRate;
    private int mFuncNUm;

}
