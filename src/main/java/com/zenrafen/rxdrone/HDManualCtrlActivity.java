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
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.MediaController;
import com.Util.FileUtil;
import com.Util.WifiHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.PathUtil;
import com.fh.util.BufChangeHex;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.widget.MyCountTimer;
import com.zenrafen.widget.media.BitmapSurfaceTexture;
import com.zenrafen.widget.media.IMediaGles;
import com.zenrafen.widget.media.VideoTextureRenderer;
import com.yang.camera.TouchRenderHelper;
import java.io.File;
import java.util.ArrayList;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import com.nortavel.openCVJni;
import com.zenrafen.device.cmd.CommandBus;
import com.zenrafen.interfaces.OnSelectedListener;
import com.zenrafen.widget.Nv21ToBitmap;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import android.text.Editable;
import android.text.TextWatcher;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Surface;
import com.Util.LiveStreamManager;
import com.Util.PreferencesHelper;
import com.Util.json.JSonManager;
import com.fh.hdutil.DeviceClientCmd;
import com.jieli.lib.dv.control.utils.Code;
import com.zenrafen.service.hdservice.CommunicationService;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import com.Util.SoundPoolHelper;
import com.task.OnVideoCaptureListener;
import com.zenrafen.bean.DeviceSettingInfo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import com.fh.listener.RudderListener;
import com.fh.util.ActivtyUtil;
import com.fh.util.MsgCallback;
import com.task.OnRecordStateListener;
import com.daldanex.utils.MusicControlUtils;
import java.util.Locale;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import com.daldanex.activity.AlbumListActivity;
import com.zenrafen.dialog.MasterHelpDialog;
import com.zenrafen.service.hdservice.HttpDownloadService;
import com.zenrafen.widget.RenderImageThread;
import com.daldanex.activity.MusicLibraryActivity;
import android.net.wifi.WifiInfo;
import com.fh.util.TimeFormate;
import com.zenrafen.bean.MediaTaskInfo;
import com.zenrafen.dialog.EditDialog;
import com.zenrafen.dialog.GpsDialog;
import com.zenrafen.dialog.RenderDialog;
import io.microshow.rxffmpeg.VideoUitls;
import android.Manifest;
import com.zenrafen.widget.media.RecordingCallback;
import com.yang.camera.RecordOpenGLCallback;
import java.nio.IntBuffer;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.CountDownTimer;
import androidx.annotation.NonNull;
import com.fh.listener.GpsDialogListener;
import com.daldanex.utils.DateUtil;
import java.util.Calendar;

/**
 * Manual drone control screen: holds the constants, view references, state flags and helper
 * objects the activity works with.
 *
 * Manual flight screen: it shows the live stream, sends stick channels every 40 ms, captures
 * photos and video locally and on the device, applies touch pan, zoom and rotate to the rendered
 * frame, and parses device replies.
 *
 * Screen that shows the video stream and runs the detection, follow, palm and obstacle modes on
 * worker threads, posting their results back to the views.
 *
 * Manual flight screen: shows the drone's video stream and sends flight commands over three
 * protocol objects (protocol1, protocolHuiYuan, protocolGPS), which most buttons update together.
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant ,
        IActions, VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {

    private static final String TAG = "HDManualCtrlActivityTAG";

    /**
     * 0x101 is 257, the same value initComm passes to updateModeUI, which keeps it in
     * playbackMode.
     */
    private static final int MODE_PREVIEW = 0x101;
    private static final int MODE_BROWSE = 0x102;
    /**
     * 0xA02 is 2562, the literal the work-thread handler uses to end a screen projection; the next
     * two constants follow on as 2563 and 2564.
     */
    private static final int MSG_PROJECTION_CONTROL = 0xA02;
    private static final int MSG_RT_VOICE_CONTROL = MSG_PROJECTION_CONTROL + 1;
    /**
     * Works out to 2564, the literal the work-thread handler uses to ask the device to save its
     * cyclic recording while the device reports record state 1.
     */
    private static final int MSG_CYC_SAVE_VIDEO = MSG_RT_VOICE_CONTROL + 1;
    /**
     * 0xA01 is 2561, the literal mHandler uses for the delayed local photo step, which ends in
     * savePhotoToLocal.
     */
    private static final int MSG_TAKE_PHOTO = 0xA01;
    /**
     * 0xA00 is 2560, the literal mHandler uses to toggle local recording on and off.
     */
    private static final int MSG_TAKE_VIDEO = 0xA00;

    ImageView con_music;
    ImageView ivMusicDel;
    ImageView ivAddMusic;
    LinearLayout video_layout;
    //浏览照片
    ImageView con_file1;
    //视频显示
    public IjkVideoView mStreamView1;
    Button change_fix;
    TextView know;
    TextView know1;
    RelativeLayout con_tips;
    RelativeLayout con_tips1;
    ManualView manualView;
    /**
     * Built in initView and fed every touch on the stream view after the scale detector has seen
     * it; it drives one-finger panning, the double-tap reset and the fling that starts the rotate
     * spin.
     */
    private GestureDetector mGestureDetector;

    //自动跟随控制时，全身自动跟随时的系数
    /*********************************************************************************************/
    private float cBodyWidth;
    //自动跟随控制时，掌心自动跟随时的系数
    private float cPalmWidth;
    /**
     * Set by hdRev just before a flip request goes out; the FLIGHT_FLIP reply is acted on only
     * while it is true and clears it, so flip notices the user did not ask for change nothing.
     */
    private boolean clickButton;
    /**
     * setScaleOfIjk clamps to the same 0.2 to 4 range with its own literals, so changing these two
     * constants alone does not move that clamp.
     */
    public static final float SCALE_MAX = 4.0f;
    private static final float SCALE_MIN = 0.2f;
    /**
     * Time of the last back press; onBackPressed leaves the screen only when a second press
     * arrives within 2000 ms of this value.
     */
    private long mExitTime;
    MicroTrimView trim1;
    MicroTrimView trim2;
    MicroTrimView trim3;
    MicroTrimView trim4;
    LinearLayout tip_bizhang;
    ProgressBar mLoadingView;
    /**
     * Keeps the last NV21 buffer handed to savePicture.
     */
    private byte[] aData;

    private RectView mRectView;
    /**
     * Rotation angle in degrees that xuanRunnable advances on each tick and copies into
     * videoAngle; onFling seeds it from the finger position and the spin puts it back to 0 after
     * three full turns either way.
     */
    private int degreeSelf;
    /**
     * Zoom factor the spin moves by 0.02 per tick, turning round below 0.3 and above 1.5; onFling
     * starts it at 1.0.
     */
    private float scaleSelf;
    DetectorThread detectorThread;
    FFmpegDecodeThread fFmpegDecodeThread;
    StabImageThread stabThread;
    /**
     * Handler on sendThread's looper that runs handlerCallback; it carries reconnect polling and
     * the delayed channel re-centring messages, and onDestroy clears and nulls it.
     */
    private Handler workHandler;
    /**
     * Started in onCreate; workHandler and sendHandler both use its looper, so the 40 ms send
     * loop, reconnect polling and re-centring run one after another and never at the same time.
     */
    private HandlerThread sendThread;
    /**
     * Created in onResume from sendThread's looper; every post of rcRunnable goes through it, so
     * no path may post rcRunnable before the first onResume has run.
     */
    private Handler sendHandler;

    /**
     * Display density read once from the system resources; onScroll divides touch distances by it,
     * so the same finger movement pans the frame by the same amount on any screen density.
     */
    private static final float sDensity =
            Resources.getSystem().getDisplayMetrics().density;
    //是否显示摇杆
    private boolean isRoker;

    /**
     * Headless state toggled by onHead and pushed into all three protocol objects at once.
     */
    private boolean nohead;
    ImageView onhead;
    ImageView con_land;
    /**
     * Set by takeoff and cleared by land.
     */
    boolean canLand;
    /**
     * True during normal stick flight; accepting follow mode in setMode clears it, and palm
     * follow, gesture photo and obstacle mode clear it as well.
     */
    private boolean flyMode;
    /**
     * Operation code handed to the media task together with downloadFileInfo; download sets it to
     * 163 before queueing a photo.
     */
    private int fileOp;
    private FileInfo downloadFileInfo;
    /**
     * Computed once, from the first downloaded file, while the app has a UUID, and reused after
     * that.
     */
    private String downloadDir;
    /**
     * Formats with one decimal place, so 3.84 prints as 3.8; message 37 uses it for height and
     * battery text.
     */
    private DecimalFormat decimalFormat;
    ImageView tv_time;
    LinearLayout ll_trim;
    RelativeLayout rl_rec_time;
    TextView total_time;
    /**
     * Becomes true once any 0x66 status frame of a known length has been parsed; from then on the
     * fallback that reads byte 2 of a 0x66 frame as a photo or video key is skipped.
     */
    private boolean protocolReturn;
    /**
     * Path of the latest local recording; the music merge, pushData and the merge failure path all
     * read it.
     */
    String oldVideoUrl;
    /**
     * Loaded from the saveparam preference; when true each trim press is committed to the
     * preferences file so setTrim restores it next time.
     */
    private boolean issave;
    /**
     * Set on every stream-open notice from the camera type; while true, message 2560 uses the
     * saved rear video size and startRecordJL records 640 by 480.
     */
    boolean isRearCamrea;
    /**
     * Added twice to the per-tick angle step in xuanRunnable; onFling sets it to 2, giving 6
     * degrees per tick.
     */
    private double rotationSpeed;
    private boolean isMotionEnable;
    /**
     * Set when the device answers a stream open with error 17.
     */
    private boolean rtsOpenFailed;
    /**
     * Starts from the online intent extra and becomes true when onConnected finds an address on
     * one of the device subnets; most flight and camera actions return early with a hint while it
     * is false.
     */
    private boolean online;
    //true: 打开定点rts
    private boolean isFix;
    /**
     * Hold mode from the preferences, true by default; while set, releasing the sticks and every
     * re-centring message put the channels at 128, and while clear channel 3 starts at 0 instead
     * of 128.
     */
    private boolean isHold;
    ImageView con_menu;
    ImageView con_file;
    Song song;
    /**
     * Stream client from LiveStreamManager; isPlaying reads its receiving state, createStream
     * registers the frame listener on it, and onPause unregisters the listener and drops the
     * client.
     */
    private RealtimeStream mRealtimeStream;
    private EditText editText;
    /**
     * True from onScaleBegin to onScaleEnd, so one-finger scroll events that arrive during a pinch
     * do not pan the frame.
     */
    boolean isScale;

    /**
     * Path of the most recent local photo; message 43 scans it into the gallery 1500 ms after
     * saving, and a later device download of the same shot deletes it from disk and album.
     */
    private String savePathOfmpeg = "";
    private String savePathOfMedia = "";

    ImageView bat_warnning;
    TextView tv_bat_warnning;
    /**
     * Main-thread handler created in onResume that repeats recTimeThread while recording without
     * music.
     */
    private Handler hRecTime;
    /**
     * Main-thread handler created in onResume that blinks the record dot every 500 ms during
     * recording.
     */
    private Handler hRecFlag;
    ImageView record_flag;
    TextView tvRecTime;
    ImageView img_baterry;
    //电量布局
    LinearLayout linear_bat;
    /**
     * Asks openRTS for the second stream instead of the main one; updateModeUI sets it at rotation
     * 0 when the device reports a portrait camera, and each stream-open notice clears it.
     */
    private boolean isOpenSecondCamera;
    /**
     * Encoder used when raw JPEG frames are recorded directly; initRecordFBO creates it once and
     * onVideo starts and stops it.
     */
    private CameraRecordEncoder2 mRecordEncoder;
    /**
     * Loaded from the save_rev preference; when true every UDP frame is turned by 180 degrees
     * before it is drawn and handed to the detector.
     */
    private boolean isRev;
    //屏幕方向默认横屏
    private int screenRotation = 1;
    /**
     * Gesture photo mode, toggled by openPalmVideo and cleared by most other vision modes.
     */
    private boolean palmVideo;
    /**
     * Palm follow mode, toggled by setPalmFollow; switching the camera and pausing clear it.
     */
    private boolean followPalm;
    /**
     * Panorama stitcher made on the first captured panorama frame and reused; each finished or
     * failed stitch calls stitchImageRelease before a new panorama may start.
     */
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


    /***功能框显示隐藏***/
    private boolean menuShow;
    ImageView gesture_thum;
    /**
     * Set by takePhoto; the next UDP frame is written raw into the version folder under a
     * time-based name and the flag is cleared.
     */
    boolean takeTestPhoto;
    /**
     * Thumbnail shown by message 38 and recycled by thumRunnable 2 s later; worker threads write
     * it and the main thread reads it.
     */
    private Bitmap bmpThumb;
    /**
     * Trail drawing mode; while it is on, palm follow, vision follow, motion control and the music
     * mode refuse to start.
     */
    private boolean drawline;
    /**
     * Stick layout mode from the preferences, 2 by default; visibleTip picks the start-up tip from
     * it and showFlyMode hands it to manualView.setMode.
     */
    private int operationgMode;

    Button con_fix;
    //电量百分比
    TextView tv_baterry, scale_num;

    ImageView con_panorama;
    TextView tvMusicName;
    // 全景模式
    private boolean isPanorama, isPanoramaA;
    /**
     * Number of panorama frames captured so far; saveMergePicture starts stitching when it reaches
     * 12, and pano opens its dialog only while it is 0 or less.
     */
    int panoN;
    /**
     * Yaw channel value sent while the panorama turns; pano sets it to the entered speed plus 150,
     * so the default entry of 25 gives 175.
     */
    private int panoSpeed;

    //开启手势控制
    ImageView con_drawline;
    private MyProgressBar download_progress;
    /**
     * Created and connected by openAlbum before the camera folder is scanned; onDestroy
     * disconnects it.
     */
    private MediaScannerConnection mMediaScannerConnection;
    /**
     * Whether the zoomed pan view is on; showPtz flips it, and VR, palm follow and follow mode
     * call showPtz to turn it off when they start.
     */
    private boolean isShowPtz;
    //手持云台
    ImageView ptz_picture;
    RelativeLayout ptz_layout;

    private GpsFuncDialog gpsFuncDialog;
    ImageView hd_ac;

    ImageView hd_con_rev;
    ImageView con_return;
    /**
     * Set by savePhotoToLocal when the photo must come from the rendered surface; onBuffer saves
     * one frame and clears it, and a PHOTO_CTRL reply is skipped while it is still set and no
     * filter is active.
     */
    private boolean isTakeOnMediaPhoto;
    private WaitingDialog waitingDialog;
    /**
     * Shared UDP client for stick packets and device replies; startGpsUdp creates it on first use
     * and registers iGpsListener on it.
     */
    private UDPClientGPS clientGPS;
    /**
     * Reply server made by initUdpServer; what it receives also goes to iGpsListener.
     */
    private UDPServerGPS udpServerGPS;
    /**
     * Network callback waiting for the device Wi-Fi; connectQZ unregisters any earlier one before
     * registering a new one, and onDestroy unregisters one still pending.
     */
    private ConnectivityManager.NetworkCallback qzNetworkCallback;
    /**
     * UDP video receiver; closeUdpVideo releases it and sets it to null so the next start builds a
     * fresh one.
     */
    private UDPClientVideo udpClientVideo;
    /**
     * Mode last passed to updateModeUI.
     */
    private int playbackMode;
    /**
     * Saved flight preference that seeds flyMode in getEditor.
     */
    private boolean flightMode;
    // 视频捕获 和 拍照
    private VideoCapture mVideoCapture;
    /*********************************************************************************************/
    private boolean isRokerSend;
    /**
     * Starts true. In picture-in-picture it selects which camera changeFix shows; raw JPEG and
     * decoded frames go through the stabiliser only while it is true, and are drawn directly
     * otherwise.
     */
    private boolean isFrontCamera;

    ImageView btn_speed;
    ImageView con_bizhang;
    ImageView con_filter;
    ImageView con_roll_center;
    ImageView con_rotate;
    ImageView con_takeoff;
    private DisplayMetrics dm;
    /**
     * Editor on the private data preferences file; the trim callbacks commit through it.
     */
    private SharedPreferences.Editor editor;
    /**
     * Motion control state toggled by motionBtnClick; hideFlyMode and drawline clear it.
     */
    private boolean isMotion;
    /**
     * Set while a camera switch or stream reopen is in progress; a close reply while it is set
     * reopens the stream, and message 7, the close reply and the stream-open notice clear it.
     */
    private boolean isSwitchCamera;
    /**
     * Low-battery state from the last status frame; message 41 is sent only when this value
     * changes, so the warning icon is not redrawn on every frame.
     */
    private boolean mBatWarning;
    /**
     * 定时器  视频录制倒计时
     */
    private Countdown mCountdown;
    /**
     * Height in metres from the long status frame, shown by message 37.
     */
    private float mHeight;
    /**
     * Surface height captured by setRotate; half of it is the y centre used when touch angles are
     * computed in rotate mode.
     */
    private int mHeightBase;
    /**
     * Surface-to-frame height ratio passed to the detector, surface height divided by dataHeight.
     */
    private float mHeightRatio;
    // 录像
    private VideoRecord mRecordVideo;
    private RecorderSurfaceTexture mRecorderSurfaceTexture;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Surface width captured by setRotate; half of it is the x centre for rotate angles, and
     * setDetector derives the follow box widths from it.
     */
    private int mWidthBase;
    /**
     * Surface-to-frame width ratio; a 1920 wide surface over a 1280 wide frame gives 1.5.
     */
    private float mWidthRatio;
    ImageView open_palmVideo;
    ImageView palm_follow;
    /**
     * Media task that downloads device photos; its UI handler is mHandler, so results arrive as
     * message 83, and onPause stops, clears and drops it.
     */
    private MediaTask photoTask;
    TextView ptz;
    private Handler rcHandler;
    /**
     * True while mRecordEncoder writes raw JPEG frames; onVideo starts the encoder on the first
     * frame of a recording and stops it on the first frame after recording ends.
     */
    private boolean recording;
    private int retryNum;
    ImageView return_control;
    /**
     * Flip state taken from the device's fsd parameter and passed to exchangeRev.
     */
    private int revstate;
    /**
     * Right-hand layout from the preferences; it swaps which stick motion control replaces and
     * which key and trim slot each of the first two trim views uses.
     */
    private boolean rightmode;
    ImageView rollView;
    ImageView switchCamera;
    ImageView switchCamera2;
    //拍照
    ImageView takephoto;
    //录像
    ImageView takevideo;
    ImageView tip_image1;
    ImageView tip_image2;
    TextView tip_text3;
    private TextView tvFPS;
    TextView tv_height;
    ImageView vr;
    TextView waitting;
    /**
     * Set by setVideoPortrait and showMenu from the display rotation; trail mode, the stick
     * toggle, motion control, rotate mode and picture-in-picture refuse to start while it is true.
     */
    private boolean isPortrait = false;
    /**
     * Shared response for commands whose result is not inspected.
     */
    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer integer) {
        }
    };
    /**
     * Built in the constructor and posted by switchCamera when the device is not plane type 1.
     */
    private Runnable switchCameraRunnable;
    private boolean isRecording;
    /**
     * Speed level 0, 1 or 2; onCreate starts at 1 and speed steps 1 to 2 to 0 and round again.
     */
    private int mSpeed;
    private MicroTrimView.ICallBack trim1CB;
    private MicroTrimView.ICallBack trim2CB;
    private MicroTrimView.ICallBack trim3CB;
    private MicroTrimView.ICallBack trim4CB;
    /**
     * Files chosen for download; cancelLoading deletes a partial copy of the first one, and
     * onPause empties the list while stopping the media task.
     */
    private List<FileInfo> selectedList;
    /**
     * Rotate mode: gestures then rotate the frame instead of panning it, onVideo sends the angle
     * to the view, and the touch helper scales without the flag it gets otherwise.
     */
    private boolean isRotate;
    private boolean isHided;
    /**
     * Music video mode; while set, visibleView leaves the music button and the pan layout alone
     * and returnCtrl keeps the music controls.
     */
    private boolean isMVMode;
    /**
     * Lets setRotate show the tip overlay only the first time rotate mode starts.
     */
    boolean firstRotate;
    private IGpsListener iGpsListener;
    /**
     * Frames per second for GL recording, its bit rate and the recording clock period; the
     * constructor fixes it at 25.
     */
    private int videoRate;
    /**
     * Id of the function highlighted in the portrait function dialog, -1 for none; the modes set 0
     * for motion, 2 gesture photo, 4 follow, 6 palm follow, 10 trail and 12 obstacle.
     */
    private int mFuncNUm;
    /**
     * Output photo size; openRTS and message 2561 switch it between the application defaults for
     * the front camera and the saved rear size.
     */
    private int pictureWidth = MainApplication.PICTURE_WIDTH;
    private int pictureHeight = MainApplication.PICTURE_HEIGHT;
    // 数据的宽度, 与编码相关
    //图传视频的宽
    private int dataWidth = 1280;
    // 数据的高度
    private int dataHeight = 720;
    /**
     * Local video size; message 2560 reloads it from the saved rear or front size before every
     * toggle.
     */
    private int rVideoWidth = 1280;
    private int rVideoHeight = 720;
    /**
     * Recording length in ms when music is chosen; a song longer than 100000 ms is cut by 15000
     * ms, so 200000 becomes 185000, and 0 means no song is selected.
     */
    public int MAX_VID_DURATION = 0;
    boolean selectedMusic = false;
    /**
     * Whole seconds recorded so far, the integer part of secondCountFloat.
     */
    private int secondCount = 0;
    /**
     * Recording time in seconds that recTimeThread advances by 0.04 on each tick.
     */
    private float secondCountFloat = 0;

    /**
     * Bit flags for the three targets: 1 face, 2 body, 4 palm.
     */
    private final int face_model = 1;
    private final int body_model = 1 << 1;
    private final int plam_model = 1 << 2;
    /**
     * Becomes true when the device answers a fixed-stream close, which the menu and function
     * dialog take as picture-in-picture support; error 6 on that close clears it again.
     */
    private boolean hasFix = false;
    /*********************************************************************************************/
    private Protocol1 protocol1 = new Protocol1();
    /**
     * Packet builder for the device protocol versions tested in rcRunnable; it copies protocol1's
     * channels before each send and also carries the obstacle, roll and follow flags.
     */
    private ProtocolOfQuanzhi protocolHuiYuan = new ProtocolOfQuanzhi();
    /**
     * GPS packet builder; unpackRXData stores the device ID and start-up state in it, and the
     * flight buttons set their commands on it.
     */
    private ProtocolOfGPS protocolGPS = new ProtocolOfGPS();

    /**
     * True between initPlayer1 and deinitPlayer, so the ijk profile is ended only when it was
     * begun.
     */
    private boolean isIJKPlayerOpen = false;
    /**
     * Camera type last recorded by checkCameraType.
     */
    private int mCameraType = 0;
    /*录像是否初始化成功*/
    // 录像是否准备完成
    private boolean isRecordPrepared = false;
    /**
     * 录像时，是否录制原始数据
     * true- 原始数据
     */
    private boolean recordSrcData = false;
    // 是否拍照准备
    private boolean isCapturePrepared = false;
    float scaleWidth = 1;
    float scaleWidthOld = 1;
    //滤镜效果, 0- 无滤镜
    private int filterNumber = 0;
    /**
     * Split type chosen in the render dialog; cancelMusicFun puts it back to 0.
     */
    private int splitNumber = 0;//分屏类型
    /**
     * Zoom factor applied to saved photos and sent to the view on each frame; setScaleOfIjk and
     * resetRS set it.
     */
    private float videoScale = 1F;
    /*视频角度*/
    private float videoAngle = 0F;
    /**
     * Send loop on sendThread, repeated every 40 ms. While isRokerSend is false it only clears the
     * outgoing rocker data and polls; otherwise it fires a pending roll, packs the current
     * channels in the format the device needs and hands them to clientGPS for sending.
     */
    private Runnable rcRunnable = new Runnable() {

        @Override
        public void run() {
            SettingCmd settingCmd = new SettingCmd();
            settingCmd.setTopic("FLIGHT_CONTROL");
            settingCmd.setOperation("PUT");
            // Sticks are off: clearing the rocker data keeps the UDP client from repeating a stale
            // packet, and the loop keeps polling so sending resumes on the first tick after the
            // flag is set.
            if (!isRokerSend) {
                if (clientGPS != null) {
                    clientGPS.setRockerData(null);
                }
                sendHandler.postDelayed(rcRunnable, 40);
                return;
            }
            // Makes sure the UDP client exists and is started; startGpsUdp also posts this
            // runnable 200 ms ahead, and the removeCallbacks at the end of this run cancels that
            // post, so only one 40 ms tick stays queued.
            startGpsUdp();
            // A roll armed by roll waits for a strong stick push: the first channel more than 64
            // away from centre 128 picks the side, so channelOriginal1 at 40 gives direction 1 and
            // at 220 gives 2, while the second channel gives 3 or 4.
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
                    // The roll goes into both packet formats and holdRunnable clears it 300 ms
                    // later, so it is carried on the few ticks in between.
                    protocol1.roll();
                    protocolHuiYuan.roll();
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
            // By operator precedence this reads as (isQuanzhi and version -1) or version 2 or
            // version 3, so devices reporting version 2 or 3 use the second packet format whether
            // or not isQuanzhi is set.
            if (MainApplication.isQuanzhi && MainApplication.getApplication().getDeviceDesc().getProtocol_version().equals("-1")
                    || MainApplication.getApplication().getDeviceDesc().getProtocol_version().equals("2")
                    || MainApplication.getApplication().getDeviceDesc().getProtocol_version().equals("3")) {
                // The second format has no stick input of its own, so it copies protocol1's four
                // channels before packing.
                protocolHuiYuan.setChannel1(protocol1.getChannel1());
                protocolHuiYuan.setChannel2(protocol1.getChannel2());
                protocolHuiYuan.setChannel3(protocol1.getChannel3());
                protocolHuiYuan.setChannel4(protocol1.getChannel4());
                protocolHuiYuan.packaging();
                // startGpsUdp above leaves clientGPS non-null, so the send needs no null check
                // here.
                clientGPS.setRockerData(protocolHuiYuan.packaging());
            } else if (MainApplication.PROTOCOL_PLANE == 5) {
                protocol1.packageOf8();
                clientGPS.setRockerData(protocol1.packageOf8());
            } else {
                protocol1.packaging();
                clientGPS.setRockerData(protocol1.packaging());
            }

            // Removing first keeps a single pending tick even when another path has posted this
            // runnable as well.
            sendHandler.removeCallbacks(rcRunnable);
            sendHandler.postDelayed(rcRunnable, 40);
        }
    };

    /**
     * Ends one-shot commands: the flags set by roll, return, takeoff, land, stop and calibration
     * stay in the protocol objects for the send ticks until this runs, then it clears them and
     * restores the button images. Callers choose the delay, from 300 ms after a roll fires to 4000
     * ms for a roll that was armed but never fired.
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
     * Hides the photo thumbnail and frees its bitmap; message 38 posts it 2 s after showing a
     * thumbnail and onPause posts it at once.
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
     * Spin after a fling in rotate mode: each 40 ms tick turns by 2 plus twice rotationSpeed, 6
     * degrees with the fling's speed of 2, so three full turns from 0 take 180 ticks, about 7.2 s,
     * before the view is reset and the spin stops.
     */
    private Runnable xuanRunnable = new Runnable() { //缩放旋转
        @Override
        public void run() {
            if (rotationSense)
                degreeSelf = (int) (degreeSelf + 2 + 2 * rotationSpeed);
            else
                degreeSelf = (int) (degreeSelf - 2 - 2 * rotationSpeed);

            // Inside three turns either way the spin continues; reaching plus or minus 1080 resets
            // the angle and the renderer's transform and ends the loop.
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
                    // The zoom swings between turning points: once below 0.3 it grows and once
                    // above 1.5 it shrinks, by 0.02 per tick, so the frame pulses while it spins.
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
                // videoAngle is what onVideo hands to the view and what saved photos are turned
                // by.
                videoAngle = degreeSelf;
                mHandler.postDelayed(xuanRunnable, 40);
            } else {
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

    /*********************************************************************************************/
    private Handler.Callback handlerCallback = new Handler.Callback() {
        // Runs on sendThread through workHandler. Message 1 re-centres stick channels in hold
        // mode; sendFollowData queues these so each followed channel falls back to 128 unless a
        // newer detection replaces the value first.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return false;
            }
            switch (msg.what) {
                // Reconnect polling: while Wi-Fi is connected and the plane type is not 1, this
                // reschedules itself every 1500 ms until the control client connects, then runs
                // initComm 100 ms later to open the stream.
                case MSG_NET_RECONNECT:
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
                // 2564, the value of MSG_CYC_SAVE_VIDEO: only asks the device to save its cyclic
                // recording while the device reports record state 1.
                case 2564:
                    if (MainApplication.getApplication().getDeviceSettingInfo().getRecordState() == 1) {
                        ClientManager.getClient().tryToSaveCycVideo(sendResponse);
                    }
                    break;
                // 2562, the value of MSG_PROJECTION_CONTROL: ends the device's projection once and
                // clears the flag so a repeat does nothing.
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
                // Acts only in hold mode; arg1 0 centres all four channels and 1 to 4 centre one,
                // while without hold the channels keep their last values.
                case 1:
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
            // Any new touch stops a running spin, so the user can grab the frame.
            mHandler.removeCallbacks(xuanRunnable);
            Dbug.e("HDManualCtrlActivityTAG", "onDown");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap clears every pan, zoom and rotation held by the active renderer's touch
            // helper.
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
            // A confirmed single tap also stops the spin.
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
                // In rotate mode the frame follows the finger: the angle of the touch around the
                // surface centre captured by setRotate is stored and applied negated.
                if (isRotate) {
                    int degree = AppUtils.computeCurrentAngle(e2.getX(), e2.getY(), mWidthBase / 2, mHeightBase / 2);
                    videoAngle = degree;
                    mTouchRenderHelper.setRotationScale(-degree);
                } else {
                    // Panning needs one pointer and no pinch; the distance is divided by density
                    // and scaled by 0.005, so a 30 px scroll on a density 3 screen moves the frame
                    // by 0.05, with x negated and y kept.
                    if (!isScale) {
                        if (e2.getPointerCount() == 1)
                            mTouchRenderHelper.setTranslate(-distanceX / sDensity * 0.005f, distanceY / sDensity * 0.005f);//单点按住移动画面
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only in rotate mode: a downward fling, positive velocityY, makes the
            // angle decrease and an upward one increase it; the spin starts from the finger's
            // angle with speed 2 and zoom 1.0.
            if (isRotate) {
                if (velocityY > 0)
                    rotationSense = false;
                else
                    rotationSense = true;

                degreeSelf = AppUtils.computeCurrentAngle(e2.getX(), e2.getY(), mWidthBase / 2, mHeightBase / 2);
                rotationSpeed = 2;
                scaleSelf = 1.0F;

                // Removing first keeps only one spin loop running.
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
            // Pinch zoom is ignored in VR. Past a scale of 5 further zoom-in is refused while
            // zoom-out still works, and the label shows the scale cut to one decimal, so 2.37
            // reads 2.3x.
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
                    if (mTouchRenderHelper.getScale() > 5 && factorScale > 1)
                        return true;
                    mTouchRenderHelper.setScale(factorScale,!isRotate);
                    float tempDoubleF = mTouchRenderHelper.getScale() * 10;
                    tempDoubleF = (int) tempDoubleF / 10.0F;
                    scale_num.setText(tempDoubleF + "x");
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // isScale suspends one-finger panning for the length of the pinch, and the scale label
            // is shown only while the pinch lasts.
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

    /**
     * Pan offsets kept by setSelfPivot; pivotoldX and pivotoldY also shift saved photos and the
     * offsets onVideo sends to the view, and resetRS zeroes all four.
     */
    private float pivotX = 0;
    private float pivotY = 0;
    private float pivotoldX = 0;
    private float pivotoldY = 0;

    /***人脸/身体***/
    private boolean followFaceMode = false;
    /**
     * Vision follow mode; setMode sets it when the follow dialog is accepted, and camera
     * switching, rotation changes and pausing turn it off.
     */
    private boolean followFBMode = false;
    /**
     * Target id handed to the detector for follow: 1 for face, 2 for body.
     */
    private int followMode = 2;
    //视频画面的面积
    private int screenMianji = 1497600;

    /**
     * The receiver is final, so the same object is the one that must be both registered and
     * unregistered.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Runs on the main thread for the actions registered in registerBroadcast; intents with no
        // action and calls with no context are ignored.
        @Override
        public void onReceive(Context context, Intent p2) {
            String action = p2.getAction();
            if (context == null || TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                // Control connection timed out: closes the socket, stops pending reconnect polling
                // and shuts the UDP video so nothing waits on a dead link.
                case "com.jieli.dv.running2_connection_timeout":
                    if (mApplication != null) {
                        mApplication.CloseSocket();
                    }
                    workHandler.removeMessages(MSG_NET_RECONNECT);
                    closeUdpVideo();
                    break;

                // Heartbeat lost: starts reconnect polling on the work thread after 1500 ms and
                // shuts the UDP video meanwhile.
                case "com.jieli.dv.running2_heartbeat_timeout":
                    workHandler.sendEmptyMessageDelayed(MSG_NET_RECONNECT, 1500);
                    closeUdpVideo();
                    break;

                // The device allowed access, so initComm runs on the work thread to set options
                // and open the stream.
                case "com.jieli.dv.running2_dev_access":
                    workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            HDManualCtrlActivity.this.initComm();
                        }
                    });
                    break;
                // The photo countdown has ended; the detector's gesture flag is cleared afterwards
                // so the next gesture can trigger again.
                case "time_finish":
                    takePhoto(takephoto);
                    tv_time.setVisibility(View.INVISIBLE);
                    if (detectorThread != null) {
                        detectorThread.setGestureSuccess(false);
                    }
                    break;
                // With the count extra true, its default, a 3030 ms timer with 1 s steps runs
                // first; without it the device photo is requested now and the local photo follows
                // 500 ms later through message 2561.
                case "com.jieli.dv.running2_take_photo":
                    mRectView.clean();
                    boolean bValue = p2.getBooleanExtra("com.jieli.dv.running2_count_video", true);
                    if (bValue) {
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
                        mHandler.removeMessages(2561);
                        mHandler.sendEmptyMessageDelayed(2561, 500);
                    }
                    break;
                case "com.jieli.dv.running2_take_video":
                    int status = p2.getIntExtra("com.jieli.dv.running2_stop_video", 0);
                    boolean isCount = p2.getBooleanExtra("com.jieli.dv.running2_count_video", true);
                    // Status 1 starts and 2 stops recording, each only when local recording is not
                    // already in that state, both through the 2560 toggle after 500 ms; status 0
                    // starts a countdown instead.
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
                // Gesture video triggers are debounced by 800 ms so one gesture starts only one
                // countdown.
                case "gesture_takevideo":
                    if (!AppUtils.isFastDoubleClick_1(800)) {
                        mRectView.clean();
                        new MyCountTimer(getApplicationContext(), 1000 * 3 + 50, 1000, tv_time, "", false).start();
                    }
                    break;
                case "stop_record":
                    // Stops both device and local recording, and only while local recording is on.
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
                // Gesture photo triggers are debounced by 500 ms.
                case "gesture_take":
                    if (!AppUtils.isFastDoubleClick_1(500)) {
                        mRectView.clean();
                        new MyCountTimer(getApplicationContext(), 1000 * 3 + 50, 1000, tv_time, "", true).start();
                    }
                    break;
                case "com.jieli.dv.running2_emergency_video_state":
                    int videoState = p2.getIntExtra("video_state", -1);
                    int error = p2.getIntExtra("error_code", -1);
                    // With no error code, state 1 closes a playing stream and state 3 reopens it
                    // through message 7 after 500 ms; any error code also reopens it after 500 ms.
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
                    // Keeps the projection state in step with the device, so message 2562 knows
                    // whether to end it.
                    boolean status1 = p2.getBooleanExtra("projection_status", false);
                    if (status1 != isProjection) {
                        isProjection = status1;
                    }
                    break;
            }
        }
    };

    /**
     * Device recording state from VIDEO_CTRL and VIDEO_FINISH: 1 recording, 2 stopped.
     */
    private int recordStatus = 2;

    /**
     * Device screen projection state from the projection broadcast; message 2562 ends a projection
     * only while this is true.
     */
    private boolean isProjection = false;//是否投影
    //是否在调整分辨率
    private boolean isAdjustResolution = false;

    /**
     * The reconnect message id and its handler are final and stay bound to this instance for its
     * whole life.
     */
    private final int MSG_NET_RECONNECT = 241;
    boolean rtsSuccess = false;

    /**
     * Bound to the main looper, since the Handler takes the looper of the thread that builds the
     * activity; worker threads, the detector and the media task reach the UI by sending these
     * message ids.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) return false;
            switch (msg.what) {
                // Reopens the stream when online; posted after an emergency-video event and when a
                // rear camera is attached while its stream is playing.
                case 7:
                    if (online) {
                        openRTS(1);
                        isSwitchCamera = false;
                    }
                    break;
                case 11:
                    finish();
                    break;
                // Marks a resolution change and closes the stream; the close reply then reopens it
                // with the new settings.
                case 14:
                    isAdjustResolution = true;
                    closeRTS(11);
                    break;
                case 17:
                    waitting.setVisibility(View.GONE);
                    break;
                case 18:
                    waitting.setVisibility(View.VISIBLE);
                    break;
                // Scheduled 100 ms after createStream succeeds: cancels a pending resolution close
                // and asks the device to open the stream.
                case 26:
                    mHandler.removeMessages(14);
                    if (online) {
                        openRTS(2);
                    }
                    break;
                // arg1 0 hides the fixed-stream change button and any other value shows it.
                case 27:
                    if (msg.arg1 == 0) {
                        change_fix.setVisibility(View.GONE);
                    } else {
                        change_fix.setVisibility(View.VISIBLE);
                    }
                    break;
                case 28:
                    // Merges the chosen song into the last recording.
                    mergeLocationVideo(song);
                    break;
                case 29:
                    // Hides the start-up and rotate tips; visibleTip and setRotate schedule this 3
                    // s ahead, and the know buttons send it at once.
                    con_tips.setVisibility(View.GONE);
                    con_tips1.setVisibility(View.GONE);
                    tip_text3.setVisibility(View.GONE);
                    break;
                // Panorama step: stops the yaw turn, then re-arms frame capture after 300 ms so
                // each shot waits for the turn to settle. onVideo restarts the turn after each
                // capture and sends this message again 800 ms later.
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
                // Picks the battery icon by the thresholds 75, 50 and 25, with values below 0
                // showing the empty icon, then writes height and battery with one decimal.
                case 37:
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
                    tv_height.setText("H: " + decimalFormat.format(mHeight) + "m");
                    tv_baterry.setText(decimalFormat.format(mBat) + "V");
                    break;
                case 38:
                    // Shows the new photo thumbnail for 2 s; it stays upright in landscape and
                    // turns 90 degrees at rotation 0 or on the second camera.
                    ToastUtils.show(R.string.take_photo_success);
                    if (bmpThumb != null && !bmpThumb.isRecycled()) {
                        gesture_thum.setVisibility(View.VISIBLE);
                        gesture_thum.setImageBitmap(bmpThumb);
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
                    // Sent 3 s after an obstacle-free detector result; each new obstacle removes
                    // it first, so the warning stays up while obstacles keep coming.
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
                    // Sent by onConnected 500 ms after this phone joins the second device subnet;
                    // it shows the view and starts the network binding.
                    mStreamView1.setVisibility(View.VISIBLE);
                    connectQZ("192.168.28.1");
                    break;
                case 43:
                    // Posted 1500 ms after a local save so the file is complete before the gallery
                    // scan.
                    FileUtil.notifyUpdate(HDManualCtrlActivity.this, new File(savePathOfmpeg), "image/jpeg");
                    break;
                case 83:
                    // Download result from the media task: arg1 1 means obj holds the downloaded
                    // path. The work moves to a new thread because it decodes and writes full-size
                    // bitmaps.
                    if (msg.arg1 == 1) {
                        final String downloadPath = (String) msg.obj;
                        // Cancels the pending scan of the local photo, since that file is deleted
                        // below once the download has been saved.
                        VideoCapture.downloadSuccess = true;
                        mHandler.removeMessages(43);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String localPhotoName = AppUtils.getLocalPhotoName("dl");
                                String photoPath = AppUtils.getCameraPath() + File.separator + localPhotoName;
                                Bitmap bitmap = BitmapFactory.decodeFile(downloadPath);
                                // The device photo is cut with the same pan, angle and zoom the
                                // user sees, so the saved shot matches the screen.
                                bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap, 256.0F, 144.0F, false);
                                Bitmap adjustedBitmap = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight,
                                        -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
                                if (AppUtils.bitmapToFile(getApplicationContext(), adjustedBitmap, photoPath, localPhotoName, 99)) {
                                    // The local photo of the same moment is removed 200 ms later
                                    // on the work thread, both from disk and from the album.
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
                                // Speeds the progress bar so its remaining steps run 40 ms apart
                                // and finish quickly.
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
                    // Toggles local recording. It first reloads the output size from the saved
                    // rear or front size, then mirrors the device's SD card recording: record
                    // state 1 stops it and state 2 starts it.
                    Dbug.i("HDManualCtrlActivityTAG", "takevideo == " + "recordStatus=" + recordStatus);
                    if (isRearCamrea && !isSecondCamera) {
                        rVideoWidth = mApplication.videoRearWidthSave;
                        rVideoHeight = mApplication.videoRearHeightSave;

                    } else {
                        rVideoWidth = mApplication.videoWidthSave;
                        rVideoHeight = mApplication.videoHeightSave;
                    }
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
                    // Without a playing stream nothing is recorded locally, except on plane type
                    // 1, whose frames come over UDP.
                    if (!isPlaying() && (MainApplication.PLANE_TYPE != 1)) {
                        return false;
                    }
                    // An active recording is stopped and saved; otherwise recording starts on the
                    // GL surface through startShareRecording.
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
                    // Local photo step: picks the rear or front photo size, then needs a playing
                    // stream unless on plane type 1; the failure toast is skipped while a
                    // resolution change is closing the stream.
                    if (isRearCamrea) {
                        pictureWidth = mApplication.photoRearWidthSave;
                        pictureHeight = mApplication.photoRearHeightSave;
                    } else {
                        pictureWidth = MainApplication.PICTURE_WIDTH;
                        pictureHeight = MainApplication.PICTURE_HEIGHT;
                    }
                    Dbug.i("HDManualCtrlActivityTAG", "onSizeChange pictureWidth=" + pictureWidth + " ,pictureHeight=" + pictureHeight);
                    if (!isPlaying() && (MainApplication.PLANE_TYPE != 1)) {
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
    /**
     * Video and audio port pairs; createStream configures the first entry of each.
     */
    int[] vPort = new int[]{6666, 6668};
    int[] aPort = new int[]{1234, 1236};

    /***是否第二路***/
    // 是否打开了第二路摄像头
    private boolean isSecondCamera = false;
    /**
     * Cleared when the device answers a second-stream open with error 17.
     */
    private boolean isSecondCameraExit = true;
    /**
     * Picture-in-picture request flipped by openFix; openRTS opens the fixed stream while it is
     * set, and switchCameraRunnable and the stream-open notice clear it.
     */
    private boolean chooseFix = false;
    /**
     * True when the stream is portrait or square rather than landscape; savePhotoToLocal then
     * saves from the rendered surface instead of the raw frame.
     */
    private boolean takeFromScreen = false;

    /**
     * Follow start state: the first box centre is stored and nothing is sent until the target has
     * moved 80 px from it; the obstacle mode start resets it.
     */
    private boolean firstChoose = true;
    private boolean firstFollow = true;
    private int firstCenterW = 0;

    //VR模式相关
    private boolean isVr = false;
    /**
     * Roll armed by roll and fired by rcRunnable once a stick is pushed far enough, or disarmed by
     * holdRunnable.
     */
    private boolean isRoll = false;
    /**
     * True when openRTS opened a rear camera stream; panorama refuses to start and hdRev checks
     * rear flip support while it is set.
     */
    private boolean isVga = false;

    //GPS
    double lastYawGps = 0, lastRollGps = 0, lastPitchGps = 0, cYawGps = 0, cRollGps = 0, cPitchGps = 0;
    int debugLog = 0;

    /**
     * Set on every stream-open notice; the first JPEG frame after it is decoded to learn the real
     * frame size.
     */
    boolean firstFrame = true;
    /**
     * Frames written to the current recording; both recording paths add padding frames when this
     * falls behind elapsed time.
     */
    private int videoFPS = 0;

    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {
        @Override
        public void onStateChanged(int playStatus) {
            Dbug.e("HDManualCtrlActivityTAG", "onStateChanged:state=" + playStatus);
            // Play status 5 ends local recording.
            if (playStatus == 5) {
                stopLocalRecording();
            }
        }

        @Override
        public void onVideo(int frameType, int videoFormat, byte[] videoData, long timeStamp, long frameSerial) {

            if (frameType == 2) {//jpeg
                // The frame format is stored in the settings, 0 for JPEG and 1 for decoded frames,
                // so threads created later pick the right input.
                if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                    mApplication.getDeviceSettingInfo().setFrontFormat(0);
                }
                // Only the first frame after an open is decoded for its size: a portrait front
                // frame sets a forward rotation of 90 and a square one sets 0, and both switch
                // photos to the rendered surface; a portrait rear frame sets a rear rotation of
                // 90.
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
                    firstFrame = false;
                }

                if (stabThread != null) {
                    // The stabiliser resizes when any angle differs by more than 3 from its
                    // running average, which moves halfway to each new value: from 0 a steady 8
                    // reads 4, then 6, then 7, so the flag holds for two frames and then clears.
                    if (Math.abs(cRollGps - lastRollGps) > 3 || Math.abs(cPitchGps - lastPitchGps) > 3 || Math.abs(cYawGps - lastYawGps) > 3) {
                        stabThread.setStabResize(true);
                    } else {
                        stabThread.setStabResize(false);
                    }
                    lastYawGps = (cYawGps + lastYawGps) / 2;
                    lastRollGps = (cRollGps + lastRollGps) / 2;
                    lastPitchGps = (cPitchGps + lastPitchGps) / 2;

                    // Copied so the frame handed to another thread is its own array.
                    final byte[] data = new byte[videoData.length];
                    System.arraycopy(videoData, 0, data, 0, videoData.length);
                    // Front frames go through the stabiliser, which draws its own result; rear
                    // frames are decoded and drawn on the main thread.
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
                    // The detector gets the frame turned upright when the front camera carries a
                    // forward rotation.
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
            // Every frame the view gets the current transform: the spin angle in rotate mode,
            // otherwise two thirds of the negated pan offsets.
            if (isRotate){
                mStreamView1.setRS(videoAngle, videoScale, 0, 0);
            } else {
                mStreamView1.setRS(0, videoScale, -pivotoldX*2/3, -pivotoldY*2/3);
            }


            if (isPanoramaA) {
                // Panorama capture waits for a key frame or a JPEG stream, starts the yaw turn at
                // panoSpeed, schedules the stop 800 ms later and captures on a new thread.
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

            // Photo from the raw stream: a JPEG frame is saved at once, while compressed video
            // waits for a key frame so the capture can decode it without earlier frames.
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
                // When recordSrcData is false the GL surface is recording, so this callback stops
                // here, which also skips the encoder stop step below.
                if (!recordSrcData) {
                    return;
                }
                if (mApplication.getJPEG()) {//jpeg
                    // JPEG recording: the encoder starts on the first frame with the stream size
                    // as input and the saved size as output, and setTextureId(0) means frames
                    // arrive as bytes rather than from a surface.
                    if (!recording) {
                        oldVideoUrl = PathUtil.DCIM_PATH + "/" + REC_PREFIX + System.currentTimeMillis() + ".mp4";
                        mRecordEncoder.startRecording(new CameraRecordEncoder2.EncoderConfig(oldVideoUrl, dataWidth, dataHeight,
                                rVideoWidth, rVideoHeight,
                                12441600, true, null, HDManualCtrlActivity.this));
                        mRecordEncoder.setTextureId(0);//不需要surface
                        recording = mRecordEncoder.isRecording();
                    }
                    int type = mApplication.getDeviceSettingInfo().getCameraType();
                    // Each frame lasts 1000 divided by the camera's rate in ms; when the count
                    // falls behind seconds times rate the frame is written twice, so at 25 fps
                    // after 4 s a count of 95 gets a second copy toward 100.
                    int progress = getVideoRate(type);
                    mRecordEncoder.frameAvailable(1000 / progress, (videoFPS), videoData);
                    Dbug.i("HDManualCtrlActivityTAG", "handleFrameAvailable:onVideo" + " videoFPS= " + videoFPS);
                    videoFPS++;
                    if (videoFPS < secondCount * progress) {//补帧
                        mRecordEncoder.frameAvailable(1000 / progress, (videoFPS), videoData);
                        videoFPS++;
                    }
                } else {//h264
                    Dbug.i("VideoRecord", "onVideo: mRecordVideo.write");
                    // Compressed video goes straight into the H.264 writer.
                    if (!mRecordVideo.write(frameType, videoData)) {
                        Dbug.e("HDManualCtrlActivityTAG", "Write video failed");
                    }
                }
            } else {
                if (recordSrcData) {
                    // The first frame after raw JPEG recording ends stops the encoder, then either
                    // merges music after 1 s or registers the file.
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
            // Audio is written only while the H.264 writer exists and recording is on.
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
            // When this phone is on the second device subnet the UDP path starts as soon as there
            // is a surface to draw on; the record callback is then attached to the new surface.
            String ipAddr = WifiHelper.getLocalIpAddress();
            if (ipAddr.contains("192.168.28.")) {
                connectQZ(ipAddr);
            }
            initVideoViewRecord();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            // Passes the new size so the GL view can rescale its output.
            mStreamView1.setVideoSize(i1, i2);
            mStreamView1.setSizeChanged();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };
    /**
     * Recording clock period in ms, 1000 divided by videoRate, so 40 at 25 fps.
     */
    private int frameRateTime = 40;
    /**
     * Frames expected so far, from elapsed time and the clock period.
     */
    private int frameTotalEnd = 0;
    /**
     * Progress steps shown so far out of totalTimeD.
     */
    int downTIme = 0;
    int totalTimeD = 10;
    /**
     * Delay between progress steps: 700 ms normally, 40 ms once a download has finished so the bar
     * ends quickly.
     */
    private int downloadSpeed = 700;
    /**
     * Advances the save progress bar one step and hides it at totalTimeD; in panorama mode it does
     * not repost, since saveMergePicture posts one step per captured frame.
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
     * Media controller for the video view: only setEnabled(true) does anything, hiding the loading
     * spinner and redrawing the view 100 ms later.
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

    //摇杆松手时X轴绝对坐标
    private float rudderLessX = 0;
    //摇杆松手时Y轴绝对坐标
    private float rudderLessY = 0;
    /**
     * Recording clock without music: each tick adds 0.04 s and reposts after 1000 divided by
     * videoRate ms, 40 ms at the fixed 25, so 25 ticks make one second; frameTotalEnd becomes
     * seconds times 1000 over the period, 75 after 3 s.
     */
    private Runnable recTimeThread = new Runnable() {
        public void run() {
            secondCountFloat = secondCountFloat + 0.04f;
            secondCount = (int) secondCountFloat;
            String recTime = Common.intToTime(secondCount);
            frameRateTime = 1000 / videoRate;
            frameTotalEnd = (secondCount * 1000) / frameRateTime;
            tvRecTime.setText(recTime);
            hRecTime.postDelayed(recTimeThread, frameRateTime);
        }

    };

    /**
     * Blinks the record dot by swapping its image every 500 ms.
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

    private boolean isFlagShow = false;
    /**
     * Battery value from status frames, shown with a V suffix by message 37.
     */
    private float mBat = 0;

    /**
     * Builds the runnables and callbacks that reach into the activity. Views are not bound yet at
     * this point, so none of these may run before onCreate.
     */
    public HDManualCtrlActivity() {
        palmVideo = false;
        followPalm = false;
        switchCameraRunnable = new Runnable() {
            @Override
            public void run() {
                // A switch already under way is ignored. Otherwise the stream is closed with
                // isSwitchCamera set, which makes closeRTS send the device close, and the camera
                // type flips, or in picture-in-picture is taken from isFrontCamera; the close
                // reply then reopens the stream on the new camera.
                if (!isSwitchCamera) {
                    // Leaving the second stream first resets the type to 0, so the flip below
                    // lands on camera 1.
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
                // In right-hand mode this view is stored under trim2 and sets protocol trim 1,
                // otherwise it is stored under trim1 and sets trim 4; the value is applied at once
                // either way.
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
                // The counterpart of the first callback: right-hand mode stores trim1 and sets
                // trim 4, otherwise it stores trim2 and sets trim 1, here in all three protocol
                // objects.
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
        trim3CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                // Both the third and fourth views store their value under trim4 and set trim 2.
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
        // Holds 0xFF until pano sets a real speed.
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
                // Sorts device replies by their first bytes; it runs on the UDP client's thread,
                // so toasts are posted to mHandler. Generic frames start 0xCC 0x5A, and with bytes
                // 2 and 3 equal to 0x01 0x82, byte 4 holds the payload length plus 2 and byte 5
                // the command.
                if (buf[0] == (byte) 0xCC && buf[1] == (byte) 0x5A) {//通用指令
                    if (buf.length > 5 && buf[2] == (byte) 0x01 && buf[3] == (byte) 0x82) {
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
                                // Command 0x42 restarts the device through the UDP client.
                                UDPClientGPS.getInstance().restartDevice();
                                break;
                            case (byte) 0x43:
                                break;
                            case (byte) 0x45:
                                // Device description text: the length must fit after offset 6, so
                                // a byte 4 of 10 copies 8 bytes from offsets 6 to 13; empty or
                                // unparsable text, or text without a firmware version, leaves the
                                // stored description unchanged.
                                if (dataLength < 0 || dataLength > buf.length - 6) {
                                    Dbug.e(tag, "Device descTxt length is invalid!");
                                    return;
                                }
                                byte[] data_byte = new byte[dataLength];
                                System.arraycopy(buf, 6, data_byte, 0, dataLength);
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
                    // Frames starting with the bytes F and H switch the app to protocol plane 1
                    // and go to unpackRXData.
                    Dbug.i("ReceiveDataGps0", "onGpsResult:unpackRXData");
                    if (MainApplication.PROTOCOL_PLANE != 1) {
                        MainApplication.PROTOCOL_PLANE = 1;
                    }

                    HDManualCtrlActivity.this.unpackRXData(buf);
                } else if (buf.length > 4 && buf[0] == (byte) 0x5A) {
                    // Frames starting 0x5A carry a media key in byte 4: 1 photo, 2 start and 4
                    // stop, where start and stop act only in the opposite recording state.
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
                    // 0x66 status frames come in three lengths, told apart by byte 1 and the 0x99
                    // end byte.
                    if ((buf.length > 14) && ((buf[1] & 0xFF) == 0x0F) && ((buf[14] & 0xFF) == 0x99)) {
                        protocolReturn = true;
                        //飞行器返回值解析
                        byte check = 0;
                        // The long frame is checked by XOR over bytes 2 to 12 against byte 13; a
                        // mismatch drops the whole frame before anything is read.
                        for (int i = 2; i < 13; i++) {
                            check = (byte) (check ^ buf[i]);
                        }
                        if (check != buf[13]) return;
                        // Battery is byte 3 over 10, so 38 reads 3.8; height is the value of bytes
                        // 11 and 12 over 100, so 250 reads 2.5 m.
                        mBat = (buf[3] & 0xFF) / 10.0f;
                        mHeight = BufChangeHex.byteToInt(buf[11], buf[12]) / 100.0F;
                        BufChangeHex.getBooleanArray(buf[2]);
                        // Entries 6, 5 and 4 of the array getBooleanArray builds from byte 4 take
                        // a photo, toggle video and raise the low-battery warning; message 41 is
                        // sent only when the warning changes.
                        byte[] states2 = BufChangeHex.getBooleanArray(buf[4]);
                        if (states2[6] == 1) {
                            takePhoto(null);
                        }
                        if (states2[5] == 1) {//video
                            takeVideo(null);
                        }
                        if (states2[4] == 1 && !mBatWarning) {//低电量报警
                            mBatWarning = true;
                            mHandler.sendEmptyMessage(41);
                        } else if (states2[4] == 0 && mBatWarning) {
                            mBatWarning = false;
                            mHandler.sendEmptyMessage(41);
                        }
                        mHandler.sendEmptyMessage(37);
                    } else if ((buf.length > 6) && ((buf[1] & 0xFF) == 0x07) && ((buf[6] & 0xFF) == 0x99)) {
                        // The short frame has the same status byte and battery but no height and
                        // no checksum.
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
                        // The 0x3E frame reads byte 5: entry 7 takes a photo and entry 6 is the
                        // wanted recording state, so recording starts or stops only when it
                        // differs from the local state.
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
                        // Before any status frame has been parsed, byte 2 alone triggers: 1 photo,
                        // 2 video toggle.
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
                    // Motion frames start 0xAA 0xAA 0xF2 and carry six signed values in byte pairs
                    // 4 to 15. The last three are divided by 100 in integer arithmetic, so 1234
                    // becomes 12, and feed the stabiliser's angle check.
                    int a_x = BufChangeHex.convertTwoSignInt(buf[5], buf[4]);
                    int a_y = BufChangeHex.convertTwoSignInt(buf[7], buf[6]);
                    int a_z = BufChangeHex.convertTwoSignInt(buf[9], buf[8]);
                    int g_x = BufChangeHex.convertTwoSignInt(buf[11], buf[10]);
                    int g_y = BufChangeHex.convertTwoSignInt(buf[13], buf[12]);
                    int g_z = BufChangeHex.convertTwoSignInt(buf[15], buf[14]);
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
        // Fixed at 25; the recording clock, the GL recording bit rate and frame padding derive
        // from it.
        videoRate = 25;
        mFuncNUm = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 文件操作类
        getEditor();

        // Preferences were loaded just before this because setTrim, the stick setup and visibleTip
        // read the values.
        setContentView(R.layout.activity_hdmanual_ctrl);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = this.getIntent();
        online = intent.getBooleanExtra("online", false);
        Dbug.i(tag, "ConnectionMSG:online == " + this.online);
        mWifiHelper.registerOnWifiCallback(this);
        // Views are bound before visibleView, setTrim and the rudder setup touch them.
        initView0();
        initView();
        visibleView(true);
        setTrim();

        // The send thread must exist before onResume builds sendHandler on its looper.
        sendThread = new HandlerThread("workThread");
        sendThread.start();
        workHandler = new Handler(sendThread.getLooper(), handlerCallback);

        visibleTip();

        // Starts at speed level 1 with its matching button image.
        mSpeed = 0x01;
        setSpeed(mSpeed);
        btn_speed.setImageResource(R.mipmap.btn_speed_60);

        tranRudderInit();//飞行模式切换
        initFlyMode();

        Nv21ToBitmap.getInstance().initNv21ToBitmap(this);

        // Registers for device commands; onStart registers again and onStop unregisters.
        CommandBus.getInstance().register(this);

        //屏幕方向
        if (mApplication.portraitCodec == 0){
            /** 设置方向（sensor自动） **/
            HDManualCtrlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else if (mApplication.portraitCodec == 1){
            /** 设置竖屏 **/
            HDManualCtrlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if (mApplication.portraitCodec == 2){
            /** 设置横屏**/
            HDManualCtrlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    } else {
                    }
                }
                break;
            default:
                break;
        }
    }



    private boolean rectTouch(View v,MotionEvent event) {
        // A tap on the box overlay picks the follow target at that point, but only while the
        // detector runs in follow mode; the touch is always consumed.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (detectorThread != null && detectorThread.isRunning() && detectorThread.isFollow()){
                detectorThread.setClickXY(event.getX(), event.getY());
            }
        }
        return true;
    }

    private void resetRS() {
        // Returns the view and touch helper to no rotation, zoom 1 and no pan, and zeroes the
        // stored pan, angle and zoom so saved photos match the reset view.
        mStreamView1.setRotation(0);
        mStreamView1.setRS(0, 1, 0, 0);
        mStreamView1.setXY(mStreamView1.getPivotX(), mStreamView1.getPivotY());
        pivotX = 0;
        pivotY = 0;
        pivotoldX = 0;
        pivotoldY = 0;

        videoAngle = 0;
        mStreamView1.setSize(1, 1);
        scaleWidthOld = scaleWidth = videoScale = 1f;

        IMediaGles videoTextureRenderer = mStreamView1.getVideoTextureRenderer();
        if (videoTextureRenderer instanceof VideoTextureRenderer){
            ((VideoTextureRenderer) videoTextureRenderer).getTouchRenderHelper().reset();
        } else if (videoTextureRenderer instanceof BitmapSurfaceTexture){
            ((BitmapSurfaceTexture) videoTextureRenderer).getTouchRenderHelper().reset();
        }
    }

    private void setScaleOfIjk(float scale){
        // Clamps to 0.2 to 4, so 5 becomes 4 and 0.1 becomes 0.2, and stores the result as both
        // the old and current zoom.
        if (scale >= 0.2f && scale <= 4f) {
            mStreamView1.setSize(scale, scale);
        } else {
            if (scale < 0.2f) {
                mStreamView1.setSize(0.2f, 0.2f);
                scale = 0.2f;
            } else if (scale > 4f) {
                mStreamView1.setSize(4f, 4f);
                scale = 4f;
            } else{
                mStreamView1.setSize(1, 1);
            }
        }
        scaleWidthOld = scale;
        videoScale = scale;
    }

    private void setSelfPivot(float distance0,float distance1){
        // Moves the pan point by the given distances and keeps it on screen: each coordinate ends
        // between 0 and the screen size, and pivotoldX and pivotoldY store the result relative to
        // the view's pivot.
        float newPX = pivotX + distance0;
        float newPY = pivotY + distance1;
        float newPivotX = mStreamView1.getPivotX();
        float newPivotY = mStreamView1.getPivotY();
        float v0 = newPX + newPivotX;
        float v1 = newPY + newPivotY;


        if (v0 < 0 && v1 < 0) {
            v0=0;
            v1=0;
        }
            else if (v0>0&&v1<0){
            if (v0 > MainApplication.screenWidth) {
                v0= MainApplication.screenWidth;
            }
            v1 = 0;
        }
            else if (v0<0&&v1>0){
            if (v1 > MainApplication.screenHeight) {
                v1= MainApplication.screenHeight;
            }
            v0=0;
        }else {
            if (v0 > MainApplication.screenWidth) {
                v0= MainApplication.screenWidth;
            }else{
                pivotoldX = newPX;
            }
            if (v1 > MainApplication.screenHeight) {
                v1= MainApplication.screenHeight;
            }else{
                pivotoldY = newPY;
            }

        }

        pivotoldX = v0 - mStreamView1.getPivotX();
        pivotoldY = v1 - mStreamView1.getPivotY();

        Dbug.i("HDManualCtrlActivityTAG", "setSelfPivot00: "+(v0 - mStreamView1.getPivotX())+"++"+(v1 - mStreamView1.getPivotY()));
        Dbug.i("HDManualCtrlActivityTAG", "setSelfPivot11: " + v0 + "--" + v1);
        mStreamView1.setXY(v0, v1);
    }

    private void initFFmpegDecodeThread(){
        // Creates the decoder once; each call updates its resolution and restarts its YUV decoder.
        // Decoded frames are copied for the detector and either go to the stabiliser for the front
        // camera or are converted and drawn for the rear.
        if (fFmpegDecodeThread == null){
            fFmpegDecodeThread = new FFmpegDecodeThread(mApplication.getApplicationContext());
            fFmpegDecodeThread.setDetectorCallBack(new OnSelectedListener() {
                @Override
                public void onSelected(Object obj) {
                    byte[] data = (byte[]) obj;
                    if (detectorThread != null) {
                        byte[] mydata = new byte[data.length];
                        System.arraycopy(data, 0, mydata, 0, data.length);
                        detectorThread.addData(mydata);
                    }
                    if (stabThread != null) {
                        if (isFrontCamera) {
                            byte[] mydata = new byte[data.length];
                            System.arraycopy(data, 0, mydata, 0, data.length);
                            stabThread.addData(mydata);
                        } else {
                            // Rear frames are converted from NV21 at the current stream size and
                            // drawn from the decoder thread.
                            Bitmap bitmap = Nv21ToBitmap.getInstance().nv21ToBitmap(data, dataWidth, dataHeight);
                            mStreamView1.drawBitmap(bitmap);
                        }
                    }
                }
            });
        }
        fFmpegDecodeThread.setDataResolution(dataWidth, dataHeight);
        fFmpegDecodeThread.initYuvDecoder();
    }


    private void initDetectionThread(){
        // Creates the detector once with the current frame format; each call then resizes the box
        // overlay and updates the ratios and resolution, which change with orientation and stream.
        if (detectorThread == null) {
            detectorThread = new DetectorThread(this, mApplication.getDeviceSettingInfo().getFrontFormat());
            detectorThread.setDetectorCallBack(new DetectorThread.DetectorCallBack() {
                @Override
                public void onFollowRects(Rect rect) {
                    // Detector callbacks arrive off the main thread, so view and stick updates are
                    // posted here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(rect);
                            // The arguments map in order to sendFollowData's flags: isBody() goes
                            // into isFollow, height and yaw steering are on, and not-gesture goes
                            // into isBody.
                            sendFollowData(rect, detectorThread.isBody(), true, true, !detectorThread.isGesture(), mStreamView1.getWidth(), mStreamView1.getHeight());
                        }
                    });
                }

                @Override
                public void onDetectionRects(List<Rect> list) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(list, "G");
                        }
                    });
                }

                @Override
                public void onNoTarget() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.clean();
                        }
                    });
                }

                @Override
                public void onBiZhangResult(boolean isBi) {
                    // A hit shows the warning, tells the second protocol, and cuts forward input
                    // by capping channel 2 at 128; a clear result schedules message 40 to hide it
                    // 3 s later.
                    if (isBi){
                        mHandler.removeMessages(40);
                        protocolHuiYuan.setOVWarn(true);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tip_bizhang.getVisibility() != View.VISIBLE){
                                    tip_bizhang.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // 限制通道2的值不超过128
                        if ((protocol1.getChannel2() & 0xff) > 128 ){
                            protocol1.setChannel2(128);
                        }

                    }else{
                        mHandler.sendEmptyMessageDelayed(40,3000);

                    }
                }
            });
        }

        RelativeLayout.LayoutParams rectViewParams = (RelativeLayout.LayoutParams) mRectView.getLayoutParams();
        // In portrait the overlay height follows the surface; otherwise it fills the parent.
        if (isPortrait){
            rectViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rectViewParams.height = mStreamView1.getSurfaceHeight();
            mRectView.setLayoutParams(rectViewParams);
        }else {
            rectViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rectViewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mRectView.setLayoutParams(rectViewParams);
        }

        mWidthRatio =  (float) mStreamView1.getSurfaceWidth() / dataWidth;
        mHeightRatio = (float) mStreamView1.getSurfaceHeight() / dataHeight;
        detectorThread.setRatio(mWidthRatio, mHeightRatio);
        detectorThread.setDataResolution(dataWidth, dataHeight);
    }

    private void initStabImageThread(){
        // Creates the stabiliser once, initialised with an eighth of the frame height, 90 for 720
        // rows; each call updates the resolution, starts it and applies the device's stabilisation
        // flag.
        if (stabThread == null) {
            openCVJni.initStab(dataHeight / 8);
            int frontFormat = mApplication.getDeviceSettingInfo().getFrontFormat();
            stabThread = new StabImageThread(mApplication.getApplicationContext(), frontFormat, new StabImageThread.StabImageCallBack() {
                @Override
                public void onResult(Mat mat) {

                    // Draws each stabilised frame and frees the Mat, but only while the thread
                    // still runs.
                    if (mStreamView1 != null && stabThread.isRunning()) {
                        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(mat, bitmap, false);
                        mStreamView1.drawBitmap(bitmap);
                        mat.release();
                    }
                }
            });
        }
        stabThread.setDataResolution(dataWidth, dataHeight);
        stabThread.startStabThread();
        stabThread.setStabEnable(mApplication.getDeviceDesc().getVideo_eis());
    }

    private void setDetector(int checkedId,boolean isFollow) {
        // Starts the detector with the given target, or stops it when it already runs; callers use
        // 0 for palm, 1 face, 2 body and 3 obstacle. The area limit is two thirds of the screen,
        // 1382400 for 1920 by 1080.
        screenMianji = (int)((float) MainApplication.screenWidth * MainApplication.screenHeight * 2.0f / 3.0f);
        // The box widths come from mWidthBase in integer steps: a 1920 base gives 520 for body and
        // 192 for palm without wide angle. mWidthBase is set only by setRotate; while it is 0 the
        // body width is 0 and sendFollowData recomputes both from the view width.
        if (MainApplication.isGuangJiao) {
            cBodyWidth = mWidthBase / 3 - mWidthBase / 15;
            cPalmWidth = mWidthBase / 10 - 50;
        } else {
            cBodyWidth = mWidthBase / 3 - mWidthBase / 16;
            cPalmWidth = mWidthBase / 10;
        }

        int frontFormat = mApplication.getDeviceSettingInfo().getFrontFormat();
        // Compressed video frames need the decoder running before the detector can get images.
        if (frontFormat == 1) {
            initFFmpegDecodeThread();
            fFmpegDecodeThread.startDecoderThread(false);
        }
        // Any target other than 3 ends obstacle mode.
        if (checkedId != 3) {
            mBiZhang = false;
        }
        initDetectionThread();
        detectorThread.init(checkedId);
        if (!detectorThread.isRunning()) {
            detectorThread.setFollow(isFollow);
            detectorThread.setGesturePhoto(!isFollow);
            detectorThread.startDetectorThread();
            mRectView.setLines(!isFollow);

            if (checkedId == 2 || checkedId == 1) {
                mRectView.setVisibility(View.VISIBLE);
            } else if (checkedId == 0) {
                if (detectorThread.isFollow()) {
                    mRectView.setVisibility(View.VISIBLE);
                }else{
                    mRectView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Already running: this call stops detection, hides the overlay and frees the decoder
            // unless stabilisation still needs it.
            if (detectorThread.isFollow() && !detectorThread.isGesture() ){
                detectorThread.isBody();
            }
            detectorThread.release();

            mRectView.setVisibility(View.GONE);
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                if (!mApplication.getDeviceDesc().getVideo_eis()) {
                    fFmpegDecodeThread.release();
                }
            }
        }
    }

    private void stopDeteThread(){
        // Stops detection and clears every vision mode flag; it expects detectorThread to have
        // been created already.
        if (detectorThread.isFollow() && !detectorThread.isGesture() ){
            detectorThread.isBody();
        }
        detectorThread.release();
        mRectView.setVisibility(View.GONE);
        if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
            if (!mApplication.getDeviceDesc().getVideo_eis()) {
                fFmpegDecodeThread.release();
            }
        }
        followPalm = palmVideo = mBiZhang =mIsBiZhang= followFBMode = false;
    }


    private void startVisionFollow(int checkedId){
        // Reuses a running detector by retargeting it, otherwise starts one in follow mode; palm,
        // gesture photo and obstacle modes end either way.
        if (detectorThread != null && detectorThread.isRunning()) {
            detectorThread.init(checkedId);
            detectorThread.setFollow(true);
            mRectView.setLines(false);

        } else {
            setDetector(checkedId,true);
        }
        followPalm = palmVideo = mBiZhang = mIsBiZhang=false;

        con_bizhang.setImageResource(R.mipmap.bizhang);
        tip_bizhang.setVisibility(View.GONE);
    }

    private void startPalmFollow(){
        // Palm follow uses target 0 in follow mode and also clears flight, follow, gesture photo
        // and obstacle modes.
        if (detectorThread != null && detectorThread.isRunning()) {
            detectorThread.init(0);
            detectorThread.setFollow(true);
            mRectView.setLines(false);
        } else {
            setDetector(0,true);
        }
        flyMode =followFBMode = palmVideo = mBiZhang = mIsBiZhang=false;

        con_bizhang.setImageResource(R.mipmap.bizhang);
        tip_bizhang.setVisibility(View.GONE);

    }

    private void startPalmVideo(){
        // Gesture photo uses target 0 with the overlay's guide lines; a running detector is
        // retargeted instead of restarted.
        if ( detectorThread != null && detectorThread.isRunning()) {
            detectorThread.init(0);
            detectorThread.setGesturePhoto(true);
            mRectView.setLines(true);
            mRectView.setVisibility(View.VISIBLE);
        }else{
            setDetector(0,false);
        }
        followPalm = flyMode = followFBMode = mBiZhang = mIsBiZhang=false;

        con_bizhang.setImageResource(R.mipmap.bizhang);
        tip_bizhang.setVisibility(View.GONE);
    }

    private void startDetectionBiZhang(){
        // With mBiZhang set it forces stick sending on, resets the follow start, and runs the
        // detector on target 3 with the overlay hidden; otherwise it stops the detector and frees
        // the decoder unless stabilisation uses it.
        if (mBiZhang ) {
            firstChoose = true;
            isRokerSend = true;

            if (detectorThread != null && detectorThread.isRunning()) {
                detectorThread.init(3);
                detectorThread.setGesturePhoto(false);
            } else {
                setDetector(3, false);
            }
            mRectView.setVisibility(View.GONE);
            flyMode = followFBMode = followPalm = palmVideo = false;
            ////飞行模式归位
            open_palmVideo.setImageResource(R.mipmap.bg_palm1);
            palm_follow.setImageResource(R.mipmap.bg_palm);
        } else {
            if (detectorThread != null) {
                detectorThread.release();
            }
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                if (!mApplication.getDeviceDesc().getVideo_eis()) {
                    if (fFmpegDecodeThread != null) {
                        fFmpegDecodeThread.release();
                    }
                }
            }
            mRectView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a detected box into stick values: channel 2 from box width for forward and back,
     * channel 3 from its height on screen, channel 4 from its x offset for yaw. It then queues
     * re-centring, so each value falls back to 128 unless the next detection refreshes it.
     */
    public void sendFollowData(Rect newRect, boolean isFollow, boolean isGuide, boolean isRoker, boolean isBody, float width, float height) {
        if (workHandler != null) {
            int height1 = (newRect.bottom - newRect.top);
            int width1 = (newRect.right - newRect.left);
            int s = width1 * height1;
            // Boxes larger than screenMianji, with both left and right at 0, or with zero height
            // are dropped.
            if (!(s <= screenMianji && (newRect.right != 0 || newRect.left != 0)) || height1 == 0) {
                return;
            }
            // Falls back to the view width when the box widths were never set.
            if (cBodyWidth == 0) {
                if (mApplication.isGuangJiao) {
                    cBodyWidth = width / 3 - width / 15;
                    cPalmWidth = width / 10 - 50;
                } else {
                    cBodyWidth = width / 3 - width / 16;
                    cPalmWidth = width / 10;
                }
            }
            int y_temp = 0;
            int x_temp = newRect.left + width1 / 2;//x_temp 当前中心点x坐标
            if (firstChoose) {
                firstCenterW = x_temp;
                firstChoose = false;
                firstFollow = true;
            }
            // 首次跟随时，目标需移动足够距离才开始发送
            if (firstFollow) {
                if (AppUtils.getDistance(x_temp, firstCenterW) < 80) {
                    return;
                }
                firstFollow = false;
            }
            int channel2 = 0;
            int channel3 = 0;
            int channel4 = 0;
            float initWidth2 = 0;

            // A body's centre is moved 50 px up when y is at least 50 and its target width is
            // cBodyWidth plus 25; a palm targets cPalmWidth minus 4.
            if (isBody) {
                y_temp = newRect.top + height1 / 2;//中心点y轴坐标
                if (y_temp >= 50) {
                    y_temp -= 50;
                }
                initWidth2 = cBodyWidth + 25;//周边圈距离--全身
            } else {
                y_temp = newRect.top + height1 / 2;//中心点y轴坐标
                initWidth2 = cPalmWidth - 4;//周边圈距离--掌心
            }
            // Drops pending re-centring so it cannot undo this update.
            workHandler.removeMessages(1);
            // Forward and back keep an 8 px band either side of the target width. With a target of
            // 545, a 300 px box gives (537 - 300) * 128 / 517 + 128, about 186, and an 800 px box
            // gives (553 - 800) * 128 / 537 + 128, about 69; the result is held between 60 and
            // 206.
            if (isFollow) {
                float xx = initWidth2 - 8;
                float xx1 = initWidth2 + 8;
                if (width1 < xx && width1 >= 20) {
                    channel2 = (int) ((xx - width1) * 128 / (initWidth2 - 28) + 128);

                    Dbug.i("gestureData前后TestQian", "= " + channel2 + " ,initWidth= " + initWidth2);
                } else if ((width1 > xx1) && (width1 < (initWidth2 * 2))) {
                    channel2 = (int) ((xx1 - width1) * 128 / xx + 128);
                    Dbug.i("gestureData前后TestHou", "= " + channel2 + " ,initWidth= " + initWidth2);
                } else if (width1 <= 20) {
                    Dbug.i("gestureData前后TestQianJin", "= 128 ,initWidth= " + initWidth2);
                    channel2 = 255;
                } else if (width1 >= (initWidth2 * 2)) {
                    Dbug.i("gestureData前后TestHouJin", "= 128 ,initWidth= " + initWidth2);
                    channel2 = 0;
                } else {
                    channel2 = 128;
                }
                if (channel2 > 206) {
                    channel2 = 206;
                } else if (channel2 < 60) {
                    channel2 = 60;
                }
                protocol1.setChannel2(channel2, 7.0);

            }
            // Height keeps a 30 px band around mid-view: on a 1080 high view a centre at 800 gives
            // 280 * 128 / 510, about 70, and one at 200 gives 256 - 200 / 510 * 128, about 205.
            if (isGuide) {
                float h2 = height / 2;
                int alpha;
                if ((y_temp > (h2 + 30)) && y_temp < height) {
                    alpha = (int) ((height - y_temp) * 128 / (height - h2 - 30));
                    channel3 = alpha;
                } else if ((y_temp < (h2 - 30)) && y_temp > 0) {
                    alpha = (int) (256 - (y_temp / (h2 - 30) * 128));
                    channel3 = alpha;
                } else {
                    channel3 = 128;
                }
                Dbug.i("gestureData上下", "= " + channel3 + " ,pHeight= " + height);
                protocol1.setChannel3(channel3, 5.0);//升降轴
            }
            // Yaw keeps a 50 px band around mid-width; outside it the value is x * 256 / width, so
            // 1100 on 1920 gives 146. Values just off centre then jump to 103 or 153, so 146
            // becomes 153, which keeps a minimum turn rate.
            if (isRoker) {
                int x;
                if ((x_temp < (width / 2 - 50) && x_temp > 0) ||
                        (x_temp > (width / 2 + 50) && x_temp < width)) {
                    channel4 = (int) ((x_temp * 256) / width);
                    x = channel4;
                } else {
                    channel4 = 128;
                    x = channel4;
                }
                if (x > 127 && x < 129) {
                    x = 128;
                } else if (x >= 103 && x < 129) {
                    x = 103;
                } else if (x >= 129 && x < 153) {
                    x = 153;
                } else if (x > 255) {
                    x = 255;
                } else if (x < 0) {
                    x = 0;
                }
                Dbug.i("gestureData左右", "= " + x + " ,pWidth= " + width);
                protocol1.setChannel4(x, 6.0);
            }

            // 发送指令
            Message mess = new Message();
            // Re-centring is staggered: channel 3 after 80 ms, channel 4 after 120 ms and channel
            // 2 after 260 ms, so a lost target stops climbing first and moving forward last.
            mess.what = 1;
            mess.arg1 = 2;
            workHandler.sendMessageDelayed(mess, 260);

            Message mess1 = new Message();
            mess1.what = 1;
            mess1.arg1 = 3;
            workHandler.sendMessageDelayed(mess1, 80);

            Message mess2 = new Message();
            mess2.what = 1;
            mess2.arg1 = 4;
            workHandler.sendMessageDelayed(mess2, 120);
        }

    }

    private void initView0() {

        video_stab_enable = (TextView) findViewById(R.id.video_stab_enable);
        know = (TextView) findViewById(R.id.know);
        know1 = (TextView) findViewById(R.id.know1);
        ptz = (TextView) findViewById(R.id.ptz);
        video_test_update = (TextView) findViewById(R.id.video_test_update);

        total_time = (TextView) findViewById(R.id.total_time);
        current_time = (TextView) findViewById(R.id.current_time);
        scale_num = (TextView) findViewById(R.id.scale_num);

        con_bizhang = (ImageView) findViewById(R.id.con_bizhang);
        tip_bizhang = (LinearLayout) findViewById(R.id.tip_bizhang);
        con_panorama = (ImageView) findViewById(R.id.con_panorama);

        con_tips = (RelativeLayout) findViewById(R.id.con_tips);
        con_tips1 = (RelativeLayout) findViewById(R.id.con_tips1);
        tip_image1 = (ImageView) findViewById(R.id.tip_image1);
        tip_text1 = (TextView) findViewById(R.id.tip_text1);
        tip_text3 = (TextView) findViewById(R.id.tip_text3);
        tip_image2 = (ImageView) findViewById(R.id.tip_image2);
        tip_text2 = (TextView) findViewById(R.id.tip_text2);
        waitting = (TextView) findViewById(R.id.waitting);

        ivAddMusic = (ImageView) findViewById(R.id.iv_add_music);
        tvMusicName = (TextView) findViewById(R.id.tv_music_name);

        ivMusicDel = (ImageView) findViewById(R.id.iv_music_del);
        ptz_picture = (ImageView) findViewById(R.id.ptz_picture);
        ptz_layout = (RelativeLayout) findViewById(R.id.ptz_layout);
        tranRudder = (TranRockerBgView) findViewById(R.id.tranRudder);

        hd_ac = (ImageView) findViewById(R.id.hd_ac);
        video_layout = (LinearLayout) findViewById(R.id.video_layout);

        //手势
        con_drawline = (ImageView) findViewById(R.id.con_drawline);
        //掌心跟随
        palm_follow = (ImageView) findViewById(R.id.con_palm_follow);
        tvRecTime = (TextView) findViewById(R.id.tvRecTime);

        record_flag = (ImageView) findViewById(R.id.record_flag);
        rl_rec_time = (RelativeLayout) findViewById(R.id.rl_rec_time);


        zhongliBtn = (ImageView) findViewById(R.id.con_zhongli);


        con_rotation = (ImageView) findViewById(R.id.con_rotation);

        manualView = (ManualView) findViewById(R.id.manualView);
        con_takeoff = (ImageView) findViewById(R.id.con_takeoff);


        open_palmVideo = (ImageView) findViewById(R.id.con_palm);

        con_face = (ImageView) findViewById(R.id.con_face);
        con_file = (ImageView) findViewById(R.id.con_file);
        con_music = (ImageView) findViewById(R.id.con_music);

        //降落
        con_land = (ImageView) findViewById(R.id.con_land);
        con_stop = (ImageView) findViewById(R.id.con_stop);

        con_rockercon = (ImageView) findViewById(R.id.con_rockercon);

        change_fix = (Button) findViewById(R.id.change_fix);

        con_fix = (Button) findViewById(R.id.con_fix);
        con_body = (ImageView) findViewById(R.id.con_body);

        calibration = (ImageView) findViewById(R.id.con_calibration);
        takephoto = (ImageView) findViewById(R.id.con_takephoto);
        takevideo = (ImageView) findViewById(R.id.con_video);

        ll_trim = (LinearLayout) findViewById(R.id.con_ll_trim);
        trim1 = (MicroTrimView) findViewById(R.id.trim_1);
        trim2 = (MicroTrimView) findViewById(R.id.trim_2);
        trim3 = (MicroTrimView) findViewById(R.id.trim_3);
        trim4 = (MicroTrimView) findViewById(R.id.trim_4);

        btn_speed = (ImageView) findViewById(R.id.con_speed);

        //VR切换布局按钮
        vr = (ImageView) findViewById(R.id.con_vr);
        rollView = (ImageView) findViewById(R.id.con_roll);
        con_roll_center = (ImageView) findViewById(R.id.con_roll_center);
        con_return = (ImageView) findViewById(R.id.con_return);
        hd_con_rev = (ImageView) findViewById(R.id.hd_con_rev);
        onhead = (ImageView) findViewById(R.id.con_nohead);
        mLoadingView = (ProgressBar) findViewById(R.id.ctrl_progressbar);
        tv_time = (ImageView) findViewById(R.id.hd_con_time);
        gesture_thum = (ImageView) findViewById(R.id.gesture_thum);
        switchCamera = (ImageView) findViewById(R.id.hd_con_vga);
        switchCamera2 = (ImageView) findViewById(R.id.hd_con_vga2);
        con_rotate = (ImageView) findViewById(R.id.con_rotate);
        con_backc = (ImageView) findViewById(R.id.con_backc);
        con_menu = (ImageView) findViewById(R.id.con_menu);
        return_control = (ImageView) findViewById(R.id.con_return_control);
        con_music_select = (ImageView) findViewById(R.id.con_music_select);
        con_hide = (ImageView) findViewById(R.id.con_hide);
        con_file1 = (ImageView) findViewById(R.id.con_file1);
        con_filter = (ImageView) findViewById(R.id.con_filter);
        con_light = (ImageView) findViewById(R.id.con_light);

        linear_bat = (LinearLayout) findViewById(R.id.linear_bat);
        img_baterry = (ImageView) findViewById(R.id.img_baterry);
        tv_height = (TextView) findViewById(R.id.tv_height);
        tv_baterry = (TextView) findViewById(R.id.tv_baterry);

        tv_bat_warnning = (TextView) findViewById(R.id.tv_bat_warnning);
        bat_warnning = (ImageView) findViewById(R.id.bat_warnning);



        // Clicks on all these views land in onClick, which dispatches by view id.
        con_backc.setOnClickListener(this);
        switchCamera2.setOnClickListener(this);
        switchCamera.setOnClickListener(this);
        con_rotation.setOnClickListener(this);
        vr.setOnClickListener(this);
        con_roll_center.setOnClickListener(this);
        rollView.setOnClickListener(this);
        con_return.setOnClickListener(this);
        con_face.setOnClickListener(this);
        open_palmVideo.setOnClickListener(this);
        palm_follow.setOnClickListener(this);
        hd_con_rev.setOnClickListener(this);
        onhead.setOnClickListener(this);
        con_menu.setOnClickListener(this);
        con_takeoff.setOnClickListener(this);
        con_land.setOnClickListener(this);
        calibration.setOnClickListener(this);

        change_fix.setOnClickListener(this);
        con_fix.setOnClickListener(this);
        con_rockercon.setOnClickListener(this);

        con_drawline.setOnClickListener(this);
        con_backc.setOnClickListener(this);
        con_stop.setOnClickListener(this);

        takevideo.setOnClickListener(this);
        takephoto.setOnClickListener(this);
        btn_speed.setOnClickListener(this);
        zhongliBtn.setOnClickListener(this);
    }

    private void initView() {
        mStreamView1 = (IjkVideoView) findViewById(R.id.videoview1);

        mRectView = (RectView) findViewById(R.id.rect_view);
        tvFPS = (TextView) findViewById(R.id.text_view);
        musicProgress = (SeekBar) findViewById(R.id.music_player_progress);
        download_progress = (MyProgressBar) findViewById(R.id.download_progress);

        mRectView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                rectTouch(v, event);
                return true;
            }
        });
        // When the player is ready the record callback is attached, so rendered-surface photos and
        // GL recording work on this stream.
        mStreamView1.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Dbug.i("HDManualCtrlActivityTAG", "onPrepared");
                initVideoViewRecord();

            }
        });
        mStreamView1.setmSurfaceHolderCallback(callback);
        // Every touch goes to the scale detector first, so isScale is already set when the gesture
        // detector decides whether to pan; the view always consumes the touch.
        mStreamView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTextureRenderer = mStreamView1.getVideoTextureRenderer() instanceof VideoTextureRenderer;
                mScaleGestureDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(this, mSimpleOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(this, mOnScaleGestureListener);
        editText = (EditText) findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        con_panorama.setOnClickListener(this);
        con_file.setOnClickListener(this);
        con_file1.setOnClickListener(this);
        tvMusicName.setOnClickListener(this);
        con_music.setOnClickListener(this);
        return_control.setOnClickListener(this);
        con_body.setOnClickListener(this);
        con_music_select.setOnClickListener(this);
        con_rotate.setOnClickListener(this);
        con_hide.setOnClickListener(this);
        con_filter.setOnClickListener(this);
        ivAddMusic.setOnClickListener(this);
        ivMusicDel.setOnClickListener(this);

        con_bizhang.setOnClickListener(this);
        con_light.setOnClickListener(this);
        video_stab_enable.setOnClickListener(this);
        know.setOnClickListener(this);
        know1.setOnClickListener(this);
        ptz.setOnClickListener(this);
        ptz_picture.setOnClickListener(this);
        video_test_update.setOnClickListener(this);
    }

    private void visibleView(boolean visible) {
        // Only the true case changes the layout: it shows the stick button, shows the music button
        // when the device supports music and music mode is off, and turns the sticks off. The
        // fixed-stream button is hidden for Wi-Fi type 1 in either case.
        if (visible == true) {
            con_rockercon.setVisibility(View.VISIBLE);
            if(!isMVMode) {
                DeviceDesc deviceDesc = mApplication.getDeviceDesc();
                if (deviceDesc != null && deviceDesc.isMusic_state()) {
                    con_music.setVisibility(View.VISIBLE);
                } else {
                    con_music.setVisibility(View.INVISIBLE);
                }
            }
            if (!menuShow && !isMVMode) {
                ptz_layout.setVisibility(View.VISIBLE);
            }
            rokerOff();
            isRoker = false;
        }
        if (MainApplication.WIFI_Name == 1) {
            con_fix.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCommand(CmdInfo cmdInfo) {
        // Device commands from the command bus; keep-alive and empty topics are dropped, and
        // errors go to handleCommandError after ending any resolution change.
        if (cmdInfo != null) {
            String topic = cmdInfo.getTopic();
            if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE"))
                return;
            int errorType = cmdInfo.getErrorType();
            if (errorType != 0) {
                if (isAdjustResolution) {
                    isAdjustResolution = false;
                }
                handleCommandError(cmdInfo);
                return;
            }
            handleCommand(cmdInfo);
        }
    }

    private void handleCommand(CmdInfo dcmdInfo) {
        // becomes 2225 when the stream was opened through the pull stream
        int openPort = 2224;
        // Several cases below fall through on purpose to share one block, so the order of the case
        // labels matters.
        switch (dcmdInfo.getTopic()) {
            case "VIDEO_FINISH": {// 视频录像视频完成
                if (dcmdInfo.getParams() == null) return;
                String video_file_status = dcmdInfo.getParams().get("status");
                // Only updates recordStatus: status 1 means recording, anything else stopped.
                if ("1".equals(video_file_status)) {//录像已经开始
                    recordStatus = 1;
                } else {//视频结束
                    recordStatus = 2;
                }
                String desc = dcmdInfo.getParams().get("desc");
                if (TextUtils.isEmpty(desc)) return;

                desc = desc.replaceAll("\\\\", "");
                Dbug.w("HDManualCtrlActivityTAG", "-VIDEO_FINISH- desc = " + desc);
                break;
            }

            case "CLOSE_FIX_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-CLOSE_FIX_RT_STREAM: ");
                // Reaching the close block from a fixed-stream close marks the device as
                // supporting picture-in-picture.
                hasFix = true;
            case "CLOSE_SECOND_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-CLOSE_SECOND_RT_STREAM: ");
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
                if (dcmdInfo.getParams() != null) {
                    String status = dcmdInfo.getParams().get("status");
                    boolean state = "1".equals(status);
                    Dbug.i("HDManualCtrlActivityTAG", "close rt stream result : " + state + ", isRTPlaying : " + isPlaying());
                    // A successful close reopens a stream only if a resolution change, camera
                    // switch, second stream or picture-in-picture caused it. The port is 2224 for
                    // the front or second stream and 2225 for rear on net mode 1, and 2229 on
                    // other modes.
                    if (state && (isAdjustResolution || isSwitchCamera || isOpenSecondCamera || chooseFix)) {
                        if (isAdjustResolution) isAdjustResolution = false;
                        if (isSwitchCamera) isSwitchCamera = false;
                        Dbug.e("HDManualCtrlActivityTAG", " ");
                        int protocol = mApplication.getDeviceDesc().getNetMode();
                        int port;
                        if (protocol == 1) {
                            if (mApplication.getDeviceSettingInfo().getCameraType() == 0 || isOpenSecondCamera) {
                                port = 2224;
                            } else {
                                port = 2225;
                            }
                        } else {
                            port = 2229;
                        }
                        createStream(port);
                    }
                }
                break;
            case "VIDEO_CYC_SAVEFILE": {//视频循环录像结果
                if (dcmdInfo.getParams() == null) return;
                boolean state = "1".equals(dcmdInfo.getParams().get("status"));
                Dbug.w(tag, "cyc save video : " + state);
                break;
            }

            case "NET_SCR":
                Dbug.w(tag, " getTopic=" + dcmdInfo.getTopic());
                dcmdInfo.getParams();
                break;
            case "VIDEO_CTRL": {
                if (dcmdInfo.getParams() == null) return;
                String record_status = dcmdInfo.getParams().get("status");
                String record_dir = dcmdInfo.getParams().get("path");
                if (!TextUtils.isEmpty(record_status)) {
                    if ("1".equals(record_status)) {//录像已经开始
                        recordStatus = 1;
                    } else {//录像结束
                        recordStatus = 2;
                    }
                    Dbug.w("HDManualCtrlActivityTAG", "state=" + record_status + ", dir=" + record_dir);
                }
                break;
            }
            case "PHOTO_CTRL": {
                if (dcmdInfo.getParams() == null) return;
                Dbug.i(tag, "ConnectionMSG:-PHOTO_CTRL- photoDesc = " + dcmdInfo.toString());
                String photoDesc = dcmdInfo.getParams().get("desc");
                // A device photo is downloaded unless a rendered-surface photo is still pending
                // with no filter; with no filter the local raw-frame step is cancelled, since the
                // download replaces it.
                if (TextUtils.isEmpty(photoDesc) || (isTakeOnMediaPhoto && filterNumber == 0)) {
                    return;
                }
                photoDesc = photoDesc.replaceAll("\\\\", "");
                Dbug.w("HDManualCtrlActivityTAG", "-PHOTO_CTRL- photoDesc = " + photoDesc);
                if (filterNumber == 0) {
                    mHandler.removeMessages(2561);
                }
                final FileInfo fileInfo = JSonManager.parseFileInfo(photoDesc);
                download(fileInfo);
                showDownload(10);
                Dbug.i(tag, "ConnectionMSG:PHOTO_CTRL: " + fileInfo.toString());
                break;
            }

            case "SD_STATUS":
                Dbug.i(tag, "tf status=" + dcmdInfo);
                break;

            case "FILES_DELETE": {
                if (dcmdInfo.getParams() == null) return;
                String path = dcmdInfo.getParams().get("path");
                if (TextUtils.isEmpty(path)) return;

                break;
            }

            case "APP_TAKE_PHOTO":
                takePhoto(takephoto);
                break;

            case "FLIGHT_FLIP": {
                // Acts only after hdRev asked for the flip, and only once.
                if (!clickButton) {
                    return;
                }
                clickButton = false;
                if (dcmdInfo.getParams() == null) return;
                String control_fsd = dcmdInfo.getParams().get("fsd");
                if (control_fsd != null) {
                    revstate = Integer.valueOf(control_fsd);
                    DeviceClientCmd.getInstance().exchangeRev(revstate);
                }
                break;
            }
            case "APP_VIDEO_REC":
                if ("1".equals(dcmdInfo.getParams().get("status"))) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 300L);
                }
                break;
            case "PULL_APP_PHOTO":
                takePhoto(takephoto);
                break;
            case "PULL_APP_VIDEO":
                takeVideo(takevideo);
                break;

            case "OPEN_PULL_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-OPEN_REAR_RTS: ");
                // The four open notices share one block: the pull stream uses port 2225 and keeps
                // the second-stream flag off, while the second stream sets isSecondCamera first.
                openPort = 2225;
            case "OPEN_SECOND_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-OPEN_SECOND_RT_STREAM: ");
                if (openPort != 2225) {
                    isSecondCamera = true;
                }
            case "OPEN_FIX_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-OPEN_FIX_RT_STREAM: ");
            case "OPEN_RT_STREAM": {

                Dbug.i(tag, "ConnectionMSG:onNotify-OPEN_FRONT_RTS: " + dcmdInfo.toString());
                boolean isFront = mApplication.getDeviceSettingInfo().getCameraType() == 0;


                SharedPreferences sp;
                if (isFront)
                    sp = PreferencesHelper.getSharedPreferences("front_view_info");
                else
                    sp = PreferencesHelper.getSharedPreferences("rear_view_info");

                String format = dcmdInfo.getParams().get("format");
                String rate_fps = dcmdInfo.getParams().get("fps");
                String rate = dcmdInfo.getParams().get("rate");
                String w = dcmdInfo.getParams().get("w");
                String h = dcmdInfo.getParams().get("h");
                // Width and height from the notice replace the frame size only when they are all
                // digits.
                if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w)) {
                    dataWidth = Integer.parseInt(w);
                }
                if (!TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
                    dataHeight = Integer.parseInt(h);
                }
                firstFrame = true;
                mRealtimeStream = LiveStreamManager.getInstance(mApplication.getDeviceDesc().getNetMode());
                // Saved view settings for the current camera: format 0 applies the saved
                // resolution, 640 by 480 by default, and frame rate and sample rate default to 30
                // and 8000.
                int live_v_format = sp.getInt("live_v_format", 0);
                if (live_v_format == 0) {
                    int live_v_width = sp.getInt("live_v_width", 640);
                    int live_v_height = sp.getInt("live_v_height", 480);
                    mRealtimeStream.setResolution(live_v_width, live_v_height);
                }

                if (!TextUtils.isEmpty(rate_fps) && TextUtils.isDigitsOnly(rate_fps)) {
                    int frameRate = Integer.parseInt(rate_fps);
                    mApplication.getDeviceSettingInfo().setFrontRate(frameRate);
                    mApplication.getDeviceSettingInfo().setRearRate(frameRate);
                }
                int live_v_fps = sp.getInt("live_v_fps", 30);
                mRealtimeStream.setFrameRate(live_v_fps);
                int live_a_sample = sp.getInt("live_a_sample", 8000);
                mRealtimeStream.setSampleRate(live_a_sample);

                if (dataWidth == dataHeight) {
                    takeFromScreen = true;
                } else {
                    takeFromScreen = false;
                }
                // The ijk player reads the stream from a local TCP URL.
                initPlayer1("tcp://127.0.0.1:6789");

                isRearCamrea = !isFront;

                // The stream is open, so pending switch, picture-in-picture and second-stream
                // requests are done.
                if (isSwitchCamera) {
                    isSwitchCamera = false;
                }
                if (chooseFix) {
                    chooseFix = false;
                }
                if (isOpenSecondCamera) {
                    isOpenSecondCamera = false;
                }
                checkCameraType();

                break;
            }
            case "RT_TALK_CTL":
                if (dcmdInfo.getParams() != null) {
                    "1".equals(dcmdInfo.getParams().get("status"));
                }
                break;

            case "PULL_VIDEO_STATUS": {
                if (dcmdInfo.getParams() == null) return;
                String msg = dcmdInfo.getParams().get("status");
                // A rear camera was attached: after 100 ms, if the settings still show no rear
                // view while the rear stream plays, the stream is reopened, and the switch button
                // is updated.
                if ("1".equals(msg)) {//已链接后视
                    String key = AppUtils.getRearCameraKey(mApplication);
                    boolean isExistRearCamera = PreferencesHelper.getSharedPreferences(mApplication).getBoolean(key, false);
                    if (workHandler != null) {
                        workHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                                    Dbug.w("HDManualCtrlActivityTAG", "is playing " + isPlaying() + ", mCameraType=" + mCameraType);
                                    if (isPlaying() && mCameraType == 1) {//现在无后视链接 默认手动设置为后视时
                                        closeRTS(1);
                                        mHandler.removeMessages(7);
                                        mHandler.sendEmptyMessageDelayed(7, 500L);
                                    }
                                }
                                syncRearCamera();
                            }
                        }, 100L);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void handleCommandError(CmdInfo dcmdInfo) {
        Dbug.e(tag, "handleCommandError " + dcmdInfo);
        // Error 6 on a fixed close means no picture-in-picture; 15 and 16 are rear camera errors,
        // 16 also returning to the front camera; 17 is a failed open, which for the second stream
        // flips the orientation back and otherwise closes the stream.
        switch (dcmdInfo.getErrorType()) {
            case 6:
                if (dcmdInfo.getTopic().equals("CLOSE_FIX_RT_STREAM")) {
                    con_fix.setVisibility(View.GONE);
                    hasFix = false;
                }
                break;
            case 11:
                break;
            //后视问题
            case 15:
                syncRearCamera();
                break;
            case 16:
                ToastUtils.show(R.string.no_rearCamera);
                syncRearCamera();
                mApplication.getDeviceSettingInfo().setCameraType(0);
                Dbug.w(tag, "The device does not support rear camera");
                break;
            case 17:
                rtsOpenFailed = true;
                if (dcmdInfo.getTopic().equals("OPEN_SECOND_RT_STREAM")) {
                    Dbug.i(tag, "ConnectionMSG:onNotify-OPEN_SECOND_RT_STREAM: ");
                    ToastUtils.show(R.string.portrait_warning_msg);
                    isSecondCamera = true;
                    rotationBtnClick(null);
                    isSecondCameraExit = false;
                } else {
                    closeRTS(2);
                }
                break;

            default:
                switch (dcmdInfo.getTopic()) {
                    case "VIDEO_CYC_SAVEFILE"://视频循环录像结果
                        Dbug.w(tag, "CYC SAVE VIDEO failed, reason : " + Code.getCodeDescription(dcmdInfo.getErrorType()));
                        break;
                    case "MULTI_COVER_FIGURE":
                        Dbug.e(tag, "data : " + dcmdInfo.toString());
                        break;
                    default:
                        Dbug.e(tag, "Device command error:" + dcmdInfo);
                        break;
                }
                break;
        }
    }

    private void checkCameraType() {
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        if (mCameraType != cameraType) {
            mCameraType = cameraType;
        }
    }

    private void updateModeUI(final int mode) {
        // Opens the stream for the current mode: at rotation 0 with a portrait camera it asks for
        // the second stream, and the port follows the same rule as the close reply, 2224, 2225 or
        // 2229.
        if (playbackMode != mode) {
            playbackMode = mode;
        }
        syncRearCamera();
        screenRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (screenRotation == Surface.ROTATION_0) {
            if (mApplication.getDeviceDesc().getPortrait_camera_state() == 1) {
                isOpenSecondCamera = true;
            } else {
                isOpenSecondCamera = false;
            }
        } else {
            isOpenSecondCamera = false;
        }

        int protocol = mApplication.getDeviceDesc().getNetMode();
        int port;
        if (protocol == 1) {
            if (mApplication.getDeviceSettingInfo().getCameraType() == 0) {
                port = 2224;
            } else {
                port = 2225;
            }
        } else {
            port = 2229;
        }
        tryToOpenStream(port);
    }

    public void connectDevice(String iPaddress) {
        // Starts the communication service with command 1, passing the IP when known; nothing
        // happens when the client is already connected.
        if (!ClientManager.getClient().isConnected()) {
            Dbug.i(tag, "ConnectionMSG:HDconnectDevice: ");
            Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
            intent.putExtra("service_command", 1);
            if (iPaddress != null && !TextUtils.isEmpty(iPaddress))
                intent.putExtra("connect_ip", iPaddress);
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        CommandBus.getInstance().register(this);
    }

    /**
     * Registration broadcast
     */
    private void registerBroadcast() {
        // The flag keeps onResume from registering the same receiver twice; onPause clears it when
        // unregistering.
        if (!isRegistered) {
            IntentFilter intentFilter = new IntentFilter("com.jieli.dv.running2_projection_status");
            intentFilter.addAction("com.jieli.dv.running2_format_sdcard");
            intentFilter.addAction("com.jieli.dv.running2_emergency_video_state");
            intentFilter.addAction("gesture_take");
            intentFilter.addAction("gesture_takevideo");
            intentFilter.addAction("time_finish");
            intentFilter.addAction("time_finish_video");
            intentFilter.addAction("dete_body");
            intentFilter.addAction("com.jieli.dv.running2_heartbeat_timeout");
            intentFilter.addAction("com.jieli.dv.running2_connection_timeout");
            intentFilter.addAction("stop_record");
            intentFilter.addAction("ACTION_CONNECT");
            intentFilter.addAction("ACTION_CONNECT");
            intentFilter.addAction("com.jieli.dv.running2_take_video");
            intentFilter.addAction("com.jieli.dv.running2_take_photo");
            intentFilter.addAction("com.jieli.dv.running2_dev_access");
            // The three-argument overload with an export flag exists from API 26. It keeps
            // broadcasts from other apps away from the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, intentFilter);
            }
            isRegistered = true;
        }
    }

    private boolean isPlaying() {
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        registerBroadcast();
        Dbug.i(tag, "ConnectionMSG:HD onResume isRegistered= " + isRegistered + " ,playing " + isPlaying());
        // The main-thread handlers are built once and kept; sendHandler needs the looper of
        // sendThread from onCreate.
        if (hRecTime == null) {
            hRecTime = new Handler();
        }
        if (hRecFlag == null) {
            hRecFlag = new Handler();
        }

        if (rcHandler == null) {
            rcHandler = new Handler();
        }
        if (sendHandler == null) {
            sendHandler = new Handler(sendThread.getLooper(), null);
        }

        // Outside follow mode the gesture button images and the dialog highlight are reset.
        if (!followFBMode) {
            open_palmVideo.setImageResource(R.mipmap.bg_palm1);
            palm_follow.setImageResource(R.mipmap.bg_palm);
            mFuncNUm = -1;
        }
        if (isMVMode) {
            visibleMusic(true);
        }
        if (isOnPause) {
            isOnPause = false;
        }

        // initComm sends network commands, so it runs on the work thread.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                initComm();
            }
        });

        // Hold mode starts the throttle at 128, otherwise at 0.
        manualView.setHold(!isHold);
        if (!isHold) {
            protocol1.setChannel3(0);
        } else {
            protocol1.setChannel3(128);
        }
        screenRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        manualView.initSensor(mApplication.getApplicationContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void initComm() {
        // With the control link up it turns the time watermark off, sets photo quality 2, checks
        // for picture-in-picture support and opens the stream; when online it also starts the UDP
        // client and asks it to open its stream.
        if (ClientManager.getClient().isConnected()) {
            ClientManager.getClient().tryToSetTimeWatermark(false, sendResponse);
            ClientManager.getClient().tryToSetPhotoQuality(2, sendResponse);
            DeviceClientCmd.getInstance().checkFixRTS();
            updateModeUI(257);
        }
        if (online) {
            startGpsUdp();
            if (clientGPS != null)
                clientGPS.openRts();
        }
    }

    public void tryToOpenStream(int port) {
        createStream(port);
    }

    /**
     * Creates the live stream client on the given port and schedules its start.
     */
    private void createStream(int port) {
        // Net mode 0 needs the control client's IP and 1 only the port; a negative mode aborts. On
        // success it sets a 5 s timeout, uses device timestamps, configures the first video and
        // audio ports and sends message 26 after 100 ms; on failure the client is closed.
        int protocol = mApplication.getDeviceDesc().getNetMode();
        if (protocol < 0) {
            Dbug.e("HDManualCtrlActivityTAG", "Unknown protocol:" + protocol);
            return;
        }

        mRealtimeStream = LiveStreamManager.getInstance(protocol);
        mRealtimeStream.registerStreamListener(realtimePlayerListener);
        Dbug.i("HDManualCtrlActivityTAG", "ConnectionMSG- createStream==protocol=" + protocol + ", port=" + port + ", " + mRealtimeStream.isReceiving());
        if (!mRealtimeStream.isReceiving()) {
            boolean r = false;
            if (protocol == 0) {
                String ip = ClientManager.getClient().getAddress();
                if (!TextUtils.isEmpty(ip)) {
                    r = mRealtimeStream.create(port, ip);
                } else {
                    Dbug.e("HDManualCtrlActivityTAG", "IP is null");
                }
            } else if (protocol == 1) {
                r = mRealtimeStream.create(port);
            } else {
                Dbug.e("HDManualCtrlActivityTAG", "Unknown protocol:" + protocol);
            }
            if (r) {
                mRealtimeStream.setSoTimeout(5000);
                mRealtimeStream.useDeviceTimestamp(true);
                mRealtimeStream.configure(6666, 1234);

                mHandler.removeMessages(26);
                mHandler.sendEmptyMessageDelayed(26, 100L);
                Dbug.i("HDManualCtrlActivityTAG", "ConnectionMSG Create client success");
            } else {
                if (mRealtimeStream != null) {
                    mRealtimeStream.close();
                }
                Dbug.i("HDManualCtrlActivityTAG", "ConnectionMSG Create client failed");
            }
        } else {
            Dbug.w("HDManualCtrlActivityTAG", "It's streaming");
        }
    }

    private void openFixRTS(int format, int width, int height, int fps, int rate) {
        // Shows the change button at once, but sets isFix only when the device accepts the
        // fixed-stream open.
        Message msg = mHandler.obtainMessage();
        msg.what = 27;
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
        Dbug.i(tag, "ConnectionMSG openFixRTS-: " + isFix + ",format=" + format + ",width=" + width + ",height=" + height
                + ",fps=" + fps + ",rate=" + rate);
        if (ClientManager.getClient().isConnected()) {
            DeviceClientCmd.getInstance().openFixRTS(format, width, height, fps, rate, new SendResponse() {
                @Override
                public void onResponse(Integer errCode) {
                    if (errCode.intValue() != 1) {
                        Dbug.i(tag, "ConnectionMSG:openFixRTS-SEND_FAILED-tcp: ");
                        return;
                    }
                    isFix = true;
                }
            });
        }
    }
    private boolean isFilter = false;


    private void openRTS(int openType) {
        // Asks the device to open a stream unless one already plays. It sets the stream width by
        // level, 1920 for level 2, 1280 for 1 and 640 otherwise, takes the photo size for the
        // camera and the frame size from the level's resolution, then opens the fixed, second or
        // normal stream.
        if (isPlaying()) {
            Dbug.e("HDManualCtrlActivityTAG", "rts is playing, please stop it first.");
            return;
        }

        if (clientGPS != null)
            clientGPS.openRts();

        int netMode = mApplication.getDeviceDesc().getNetMode(); // 设备支持的网络连接模式
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType(); // 当前显示的摄像头镜头 前置/ 后置
        Dbug.i(tag, "ConnectionMSG:" + "openrtstype=" + openType + " ，mode= " + netMode + " ,cameraTyp= " + cameraType);
        int streamLevel = AppUtils.getStreamResolutionLevel();
        if (mApplication.getDeviceDesc().getFirmware_version().equals("79.2220.01.LX720.1CH")) {
            streamLevel = 5;
        }
        if (streamLevel == 2) {
            // 1080P
            mApplication.STREAM_SIZE = 1920;
        } else if (streamLevel == 1) {
            // 720P
            mApplication.STREAM_SIZE = 1280;
        } else {
            mApplication.STREAM_SIZE = 640;
        }
        int[] rtsSize = AppUtils.getRtsResolution(streamLevel);
        // 设置图片和录像的宽和高
        if (cameraType != 0) {
            pictureWidth = mApplication.photoRearWidthSave;
            pictureHeight = mApplication.photoRearHeightSave;
        } else {
            pictureWidth = MainApplication.PICTURE_WIDTH;
            pictureHeight = MainApplication.PICTURE_HEIGHT;
        }
        dataWidth = rtsSize[0];
        dataHeight = rtsSize[1];

        int videoFormat = getRtsFormat();
        if (chooseFix) {
            Dbug.i(tag, "ConnectionMSG:" + "ConnectionMSG:" + "openRTSisFix:: ");
            openFixRTS(videoFormat, rtsSize[0], rtsSize[1], getVideoRate(0), getSampleRate(0));
        } else if (isOpenSecondCamera) {
            DeviceClientCmd.getInstance().openSecondRTS(videoFormat, rtsSize[0], rtsSize[1],
                    25, getVideoRate(0), new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Dbug.i(tag, "ConnectionMSG:" + "openSecondRTS-SEND_FAILED-tcp: ");
                            }
                        }
                    });
        } else {
            // isVga marks a rear camera stream for panorama and flip checks.
            if (cameraType == 0) {
                isVga = false;
            } else {
                isVga = true;
            }
            ClientManager.getClient().tryToOpenRTStream(cameraType, videoFormat, rtsSize[0],
                    rtsSize[1], getVideoRate(cameraType), new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Dbug.i(tag, "ConnectionMSG:" + "tryToOpenRTStream-SEND_FAILED: ");
                            } else {
                                isFix = false;
                            }
                        }
                    });
            Dbug.i(tag, "ConnectionMSG:" + "openRTSparam: " + cameraType + " " + videoFormat + " " + rtsSize[0] + "-" + rtsSize[1] + " " + getVideoRate(cameraType) + " ,isVga= " + isVga + " ,notFix ");
        }

        // Clears the rocker data and restarts the send loop 200 ms later.
        if (clientGPS != null)
            clientGPS.setRockerData(null);

        sendHandler.postDelayed(rcRunnable, 200);
    }

    /**
     * 关闭RTS
     */
    private void closeRTS(int closeType) {
        // Closes the stream and resets what depends on it: obstacle mode, follow modes, players,
        // recording and capture. The device close command matches the stream type.
        Dbug.i(tag, "ConnectionMSG:" + "closeRTSt-- " + closeType);
        mIsBiZhang = false;
        mBiZhang = false;
        con_bizhang.setImageResource(R.mipmap.bizhang);
        mFuncNUm = -1;
        tip_bizhang.setVisibility(View.GONE);
        protocolHuiYuan.setOV(mIsBiZhang);
        // Follow modes are left through returnCtrl, which also stops recording and music mode.
        if (followPalm || followFBMode) {
            returnCtrl();
        }
        rtsSuccess = false;
        deinitPlayer1();
        deinitPlayer();
        if (dataWidth == 1 && dataHeight == 1 && !isPlaying()) {
            isFix = true;
        }
        // The device is told to close only when a stream is receiving or a switch is under way.
        if (!isPlaying() && !isSwitchCamera) {
            Dbug.w("HDManualCtrlActivityTAG", "It is not receiving");
        } else {
            // 停止 接收数据的线程 并关闭该流
            int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
            // A fixed stream closes with its own command and hides the change button; a second
            // stream uses its own close and clears the flag; anything else closes by camera type.
            if (isFix) {
                Message message = mHandler.obtainMessage();
                message.what = 27;
                message.arg1 = 0;
                mHandler.sendMessage(message);
                DeviceClientCmd.getInstance().closeFixRTS();
            } else if (isSecondCamera) {
                DeviceClientCmd.getInstance().closeSecondRTS();
                isSecondCamera = false;
            } else {
                ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            Dbug.e("HDManualCtrlActivityTAG", "CloseRTStream Send failed!!!");
                        }
                    }
                });
            }
        }
        // 停止视频录像 和分享录像
        stopLocalRecording();

        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }

        if (mRealtimeStream != null) {
            mRealtimeStream.close();
        }
        if (mLoadingView != null) {
            if (mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 开启拍照
     */
    private void initVideoC() {
        // Creates the capture helper once and refreshes its picture size and listener on each
        // call.
        if (mVideoCapture == null) {
            mVideoCapture = new VideoCapture(getApplicationContext(), mApplication.screenWidth, mApplication.screenHeight);
        }
        if (mVideoCapture != null) {
            mVideoCapture.setPictureSize(pictureWidth, pictureHeight);
            mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {
                @Override
                public void onCompleted(String fileName) {
                    Dbug.i("dgpdgp", "onCompleted: " + fileName);
                    // Raw-frame photo saved: the gallery scan follows 1500 ms later through
                    // message 43.
                    isCapturePrepared = false;
                    savePathOfmpeg = fileName;
                    mHandler.sendEmptyMessageDelayed(43, 1500);
                }

                @Override
                public void onFailed() {
                    isCapturePrepared = false;
                    ToastUtils.show(R.string.take_photo_failed);
                }

                @Override
                public void onSuccess(byte[] data, boolean isThumb) {
                    // Thumbnails decode at one eighth per side in RGB 565, so a 1280 by 720 frame
                    // becomes 160 by 90; other results are panorama frames.
                    if (isThumb) {
                        if (bmpThumb != null && !bmpThumb.isRecycled()) {
                            bmpThumb.recycle();
                        }
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 8;
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        bmpThumb = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                        mHandler.sendEmptyMessage(38);
                    } else {
                        Dbug.i("ggppptime", "onSuccess-MergePicture: " + panoN);
                        Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (mBitmap != null) {
                            saveMergePicture(mBitmap);
                        }
                    }
                }
            });
        }
    }

    /**
     * 拍照
     */
    private void savePhotoToLocal() {
        // Raw-frame capture is used only in landscape with no filter, second camera or plane type
        // 1, no rotated rear camera and a landscape stream; otherwise the rendered surface is
        // saved through the record callback.
        if (filterNumber == 0 &&
                !isSecondCamera && screenRotation != 0
                && MainApplication.PLANE_TYPE != 1
                && (mApplication.getDeviceDesc().getRear_rotation() == 0
                || mApplication.getDeviceSettingInfo().getCameraType() != 1)
                && !takeFromScreen) {
            initVideoC();
            isCapturePrepared = true;
        } else {
            isTakeOnMediaPhoto = true;
            initVideoViewRecord();
            mStreamView1.take();
        }
        // The shutter sound plays on either path.
        SoundPoolHelper.getInstance().play();
    }

    /**
     * 保存图片
     */
    private void savePicture(byte[] data) {
        // Converts an NV21 frame to JPEG at quality 99, decodes it, cuts it with the current pan,
        // angle and zoom, and saves it as the latest local photo with a thumbnail.
        aData = data;
        YuvImage image = new YuvImage(data, ImageFormat.NV21,
                dataWidth, dataHeight, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0,
                        dataWidth, dataHeight),
                99, os
        );
        byte[] tmp = os.toByteArray();
        Bitmap oldBmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
        String fileName = AppUtils.getLocalPhotoName();
        savePathOfmpeg = AppUtils.getCameraPath() + File.separator + fileName;

        Bitmap adjustedbmp = BitmapUtil.adjustBitmapSizeByC(oldBmp, pictureWidth, pictureHeight,
                -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
        boolean ret = AppUtils.bitmapToFile(getApplicationContext(), adjustedbmp, savePathOfmpeg, fileName, 99);
        bmpThumb = BitmapUtil.getBitmapSizeByC(adjustedbmp.copy(Bitmap.Config.RGB_565, true), 256f, 144f, false);
        mHandler.sendEmptyMessage(38);

        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ret) {
            adjustedbmp.recycle();
            if (oldBmp.isRecycled()) oldBmp.recycle();
            oldBmp.recycle();
        }
    }

    private void savePictureJPEG(byte[] data) {
        // Saves a JPEG frame with the current transform at quality 89; a frame that will not
        // decode makes later photos use the rendered surface.
        String fileName = AppUtils.getLocalPhotoName();
        String savePath = AppUtils.getCameraPath() + File.separator + fileName;
        Bitmap oldbmp = null;
        oldbmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (oldbmp == null) {
            ToastUtils.show(R.string.take_photo_failed);
            takeFromScreen = true;
            return;
        }
        bmpThumb = BitmapUtil.getBitmapSizeByC(oldbmp.copy(Bitmap.Config.RGB_565, true), 256f, 144f, false);
        Bitmap adjusted = BitmapUtil.adjustBitmapSizeByC(oldbmp, pictureWidth, pictureHeight,
                -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
        savePathOfmpeg = savePath;
        AppUtils.bitmapToFile(getApplicationContext(), adjusted, savePath, fileName, 89);
        mHandler.sendEmptyMessage(38);
        mHandler.sendEmptyMessageDelayed(43, 1500);
        if (oldbmp != null && !oldbmp.isRecycled()) {
            oldbmp.recycle();
        }
        if (adjusted != null && !adjusted.isRecycled()) {
            adjusted.recycle();
        }
        System.gc();
    }


    /**
     * 保存全景合成图片
     *
     * @param bitmap 原图
     */
    private void saveMergePicture(Bitmap bitmap) {

        // Counts panorama frames and advances the progress bar; the twelfth call stops the turn,
        // re-centres the channels, ends capture and stitches on a new thread.
        if (cyvoRo == null) {
            cyvoRo = new CyvoRo();
        }

        // downTIme follows the frame count so downloadRunnable shows one step per frame.
        downTIme = panoN;
        panoN++;
        Dbug.i("ggppptime", "全景图片数量" + panoN);
        mHandler.post(downloadRunnable);
        if (panoN >= 12) {
            mHandler.removeMessages(35);
            mHandler.sendEmptyMessage(18);
            Message msg = new Message();
            msg.what = 1;
            // arg1 0 re-centres all four channels on the work thread when hold mode is on.
            msg.arg1 = 0;
            workHandler.sendMessage(msg);
            mVideoCapture.setPano(false);
            // 开始合成
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dbug.i("ggppptime", "线程-MergePicture: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
                    String fileName = AppUtils.getQJPhotoName();
                    String SavePath = AppUtils.getCameraPath() + File.separator + fileName;
                    Dbug.i("ggppptime", "MergePicture-pro: ");
                    // Stitching blocks, so it runs off the main thread; success and failure both
                    // release the stitcher and reset the count so a new panorama can start.
                    Bitmap finishImage = cyvoRo.finishStitcher(mApplication.getApplicationContext(), SavePath, fileName, 0, 1, 10);
                    if (finishImage != null) {
                        AppUtils.bitmapToFile(mApplication.getApplicationContext(), finishImage, SavePath, fileName, 100);
                        FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(SavePath), "image/jpeg");
                        Dbug.i("ggppptime", "MergePicture-拍照保存成功: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("全景拍照保存成功");
                            }
                        });
                        CyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    } else {
                        Dbug.i("ggppptime", "MergePicture-拍照合成失败: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("合成失败");
                                mHandler.removeCallbacks(downloadRunnable);
                                download_progress.setVisibility(View.GONE);
                            }
                        });
                        CyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    }
                    // Hides the waiting indicator shown by message 18.
                    mHandler.sendEmptyMessage(17);

                }
            }).start();
        } else {
            cyvoRo.setImage(bitmap, 1f, true);
        }
    }


    /**
     * 获取当前采样率
     *
     * @param camera 摄像头选择
     */
    private int getSampleRate(int camera) {
        // Camera 1 reads the rear sample rate and any other camera the front one; without settings
        // it stays at 8000.
        int sampleRate = 8000;
        DeviceSettingInfo info = MainApplication.getApplication().getDeviceSettingInfo();
        if (info != null) {
            if (camera == 1) {
                sampleRate = info.getRearSampleRate();
            } else {
                sampleRate = info.getFrontSampleRate();
            }
        }
        return sampleRate;
    }

    /**
     * 获取当前帧率
     *
     * @param camera 摄像头选择
     */
    private int getVideoRate(int camera) {
        // Camera 1 reads the rear frame rate and any other camera the front one; without settings
        // it stays at 25.
        int rate = 25;
        DeviceSettingInfo info = MainApplication.getApplication().getDeviceSettingInfo();
        if (info != null) {
            if (camera == 1) {
                rate = info.getRearRate();
            } else {
                rate = info.getFrontRate();
            }
        }
        return rate;
    }


    public void stopLocalRecording() {
        // Clears the recording flag first so onVideo stops writing, then ends GL recording, closes
        // the H.264 writer and hides the timer; each step checks its object, so it may run when
        // nothing records.
        isRecordPrepared = false;
        stopShareRecording();
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        hideVideoUI();
    }

    private void stopRecordingTexture() {
        // Ends raw encoder recording, then either merges music after 1 s or scans the file.
        if (recording) {
            mStreamView1.setRecordState(isRecordPrepared);
            mRecordEncoder.stopRecording();
            recording = false;
            if (selectedMusic && (song != null) && (song.getPath() != null)) {
                // 需要合成视频
                mHandler.removeMessages(28);
                mHandler.sendEmptyMessageDelayed(28, 1000);
            } else {
                FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(oldVideoUrl), "video/mp4");
            }
        }
    }


    /**
     * 开启视频硬编码录像
     */
    private void startLocalRecordingGL() {
        // Picks the recording path: the GL surface when the saved width differs from the stream or
        // a filter is on and pixel readback is available; otherwise raw frames, written by the
        // encoder for JPEG streams or by startRecordJL for compressed video.
        if (isRecordPrepared) {
            return;
        }
        initRecordFBO();
        Dbug.i("HDManualCtrlActivityTAG", "VIDEO_SIZE=  - " + dataWidth + " - " + mApplication.getJPEG());
        if ((mApplication.videoWidthSave != dataWidth || isFilter)
                && MainApplication.hasReadPixel) {
            initVideoViewRecord();
            recordSrcData = false;
            isRecordPrepared = true;
            videoFPS = 0;
            mStreamView1.setRecordState(true);
            showVideoUI();
        } else {
            recordSrcData = true;
            if (mApplication.getJPEG()) {
                isRecordPrepared = true;
                videoFPS = 0;
                showVideoUI();
            } else {
                startRecordJL();
            }
        }
    }

    private void startRecordJL() {
        // Sets up the H.264 writer: a saved width of 2048 records 1920 by 1080, 1920 without 1080p
        // support records 1280 by 720, the rear camera 640 by 480, anything else the chosen size.
        // Recording starts in onPrepared.
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
        }
        recordSrcData = true;
        mRecordVideo.setAddMusic(selectedMusic);

        if ((mApplication.videoWidthSave == 2048)) {
            mRecordVideo.setResolution(1920, 1080);
        } else if (mApplication.videoWidthSave == 1920 && !MainApplication.VIDEO1080P_SUPPORT) {
            mRecordVideo.setResolution(1280, 720);
        } else {
            if (isRearCamrea) {
                mRecordVideo.setResolution(640, 480);
            } else {
                mRecordVideo.setResolution(rVideoWidth, rVideoHeight);
            }
        }
        mRecordVideo.prepare(new OnRecordStateListener() {
            @Override
            public void onPrepared() {
                isRecordPrepared = true;
                showVideoUI();
            }

            @Override
            public void onStop(String url) {
                isRecordPrepared = false;
                stopLocalRecording();
                FileUtil.notifyUpdate(HDManualCtrlActivity.this, new File(url), "video/mp4");
                oldVideoUrl = url;

                if (selectedMusic && null != song && null != song.getPath()) {
                    mHandler.removeMessages(28);
                    mHandler.sendEmptyMessageDelayed(28, 1000);
                } else {
                    pushData(true, url);
                }
            }

            @Override
            public void onError(String error) {
                // On error a missing storage permission is added to the message, the writer is
                // dropped and recording stops.
                if (!TextUtils.isEmpty(error)) {
                    Dbug.e("HDManualCtrlActivityTAG", "Record error:" + error);
                } else {
                    error = "";
                }

                if (ContextCompat.checkSelfPermission(HDManualCtrlActivity.this.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    error = error + "--" + getString(R.string.request_sdcard_permission);
                }
                ToastUtils.show(error);
                mRecordVideo = null;
                stopLocalRecording();
            }
        });
    }

    private void showVideoUI() {
        // Shows the timer and blinking dot; without music the clock counts up from 0, with music
        // the progress bar counts down the song length and the song starts playing.
        frameTotalEnd = 0;//时间归0
        rl_rec_time.setVisibility(View.VISIBLE);
        hRecFlag.post(recFlagThread);
        takevideo.setImageResource(R.drawable.btn_video_start);
        if (!selectedMusic) {
            secondCount = 0;
            secondCountFloat = 0;
            hRecTime.post(recTimeThread);
        } else {
            musicProgress.setMax(song.getDuration() / 1000);
            String timeTotal = Common.intToTime2(MAX_VID_DURATION / 1000);
            total_time.setText("" + timeTotal);
            current_time.setText("00:00");
            musicProgress.setProgress(0);
            startTimer();
            MusicControlUtils.getInstance().cmd_start(this, song.path);
        }
    }

    private void hideVideoUI() {
        //底部开始录像图标
        takevideo.setImageResource(R.drawable.btn_video_suspended);
        rl_rec_time.setVisibility(View.GONE);
        hRecFlag.removeCallbacks(recFlagThread);  //时间标签闪动
        secondCount = 0;
        secondCountFloat = 0;
        if (!selectedMusic) {
            hRecTime.removeCallbacks(recTimeThread);
        } else {
            cancelTimer();
            MusicControlUtils.getInstance().cmd_stop(this);
        }
    }

    private void showDownload(int totalTime) {
        // Starts the progress bar at 0 with the given number of steps, 700 ms apart.
        totalTimeD = totalTime;
        downTIme = 0;
        download_progress.setVisibility(View.VISIBLE);
        download_progress.setMax(totalTimeD);
        download_progress.setProgress(0);
        downloadSpeed = 700;
        mHandler.postDelayed(downloadRunnable, downloadSpeed);
    }

    private void initPlayer1(String videoUrl) {
        // Points the ijk view at the stream URL and starts it; orientation is applied 600 ms
        // later, once the view has sized. With device stabilisation on it also starts the
        // stabiliser and, for compressed frames, the decoder.
        if (mStreamView1 == null || (TextUtils.isEmpty(videoUrl))) {
            Dbug.e("HDManualCtrlActivityTAG", "init player fail");
            return;
        }

        mStreamView1.stopRunning(false);
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        isIJKPlayerOpen = true;

        Uri videoUri = Uri.parse(videoUrl);
        mStreamView1.setVisibility(View.VISIBLE);
        Dbug.i("ConnectionMSG","mStreamView1 getRear_rotation: "+mApplication.getDeviceDesc().getRear_rotation());
        mStreamView1.setGLSize(dataWidth, dataHeight);
        mStreamView1.setRealtime(true);
        mStreamView1.setVideoURI(videoUri);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Configuration config = getResources().getConfiguration();
                setVideoPortrait(config.orientation);
                mStreamView1.setVisibility(View.VISIBLE);
            }
        }, 600);
        mStreamView1.start();
        mStreamView1.setMode(0);

        mStreamView1.setFilter(filterNumber);
        mStreamView1.setFrameRate(getVideoRate(mApplication.getDeviceSettingInfo().getCameraType()));
        if (mApplication.getDeviceDesc().getVideo_eis()) {
            initStabImageThread();
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                initFFmpegDecodeThread();
                fFmpegDecodeThread.startDecoderThread(false);
            }
        }
    }

    private int getRtsFormat() {
        // Video format from the device description, 1 when there is none.
        int rawData = 1;
        DeviceDesc deviceDesc = MainApplication.getApplication().getDeviceDesc();
        if (deviceDesc != null) rawData = deviceDesc.getVideoType();
        return rawData;
    }

    private void releasePlayer() {
        if (mStreamView1 != null) {
            mStreamView1.release(true);
            mStreamView1.stopPlayback();
        }
    }

    private void deinitPlayer() {
        Dbug.w("HDManualCtrlActivityTAG", "deinit player");
        // The profile is ended only when initPlayer1 began it.
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;
    }

    private void deinitPlayer1() {
        Dbug.w("HDManualCtrlActivityTAG", "ConnectionMSG:deinit player");
        // Stops and releases the player unless background play is on, where it only enters
        // background; then releases the stabiliser and decoder used for stabilisation.
        if (mStreamView1 != null && !mStreamView1.isBackgroundPlayEnabled()) {
            mStreamView1.stopPlayback();
            mStreamView1.release(true);
            mStreamView1.stopBackgroundPlay();
        } else {
            mStreamView1.enterBackground();
        }
        if (mApplication.getDeviceDesc().getVideo_eis()) {
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                if (fFmpegDecodeThread != null) {
                    fFmpegDecodeThread.release();
                }
            }
            if (stabThread != null) stabThread.release();
        }
    }

    public void manualViewInit() {
        // Connects the on-screen sticks: message 0x20006 carries four channels and is applied only
        // while the stick view shows. While an obstacle is ahead, a forward channel 2 value above
        // 128 is ignored.
        manualView.setVisibility(View.VISIBLE);
        manualView.setRightRudderPoint(new Point(128, 128));
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                if (msg.what == 0x20006) {
                    Bundle bun = msg.getData();
                    if (manualView.getVisibility() == View.VISIBLE) {
                        protocol1.setChannel1(bun.getInt("Channel1"));
                        int ch2 = bun.getInt("Channel2");
                        if (!mIsBiZhang || ch2 <= 128) {
                            protocol1.setChannel2(bun.getInt("Channel2"));
                        }
                        protocol1.setChannel3(bun.getInt("Channel3"));
                        protocol1.setChannel4(bun.getInt("Channel4"));
                    }
                }
            }

            @Override
            public void onReset(Message msg) {
                //松手时所有通道回到中位
                if (isHold) {
                    protocol1.setChannel1(128);
                    protocol1.setChannel2(128);
                    protocol1.setChannel3(128);
                    protocol1.setChannel4(128);
                }
            }
        });
    }

    private void tranRudderInit() {
        // The pan stick moves the zoomed frame: each event shifts it by (value - 128) * 0.0002, so
        // a full push to 255 moves 0.0254 per event, and a position clamped to the screen adds a
        // quarter of the offset, 31 px for that push.
        tranRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int which, Point direction) {
                if (tranRudder.getVisibility() == View.VISIBLE) {
                    int v1 = direction.x;//drift roate   控制视角左右
                    int v2 = direction.y;//throttle     控制视角上下
                    Dbug.i("HDManualCtrlActivityTAG", "onSteeringWheelChanged:x= " + v1 + " ,y=" + (255 - v2));
                    float viewTouchMoveV1 = (rudderLessX + (v1 - 128) / 4);
                    float viewTouchMoveV2 = (rudderLessY - (127 - v2) / 4);
                    Dbug.i("HDManualCtrlActivityTAG", "viewTouch-lessX: " + viewTouchMoveV1 + " y:" + viewTouchMoveV2);
                    //限制移动范围
                    if (viewTouchMoveV1 > MainApplication.screenWidth) {
                        rudderLessX = MainApplication.screenWidth;
                    } else if (viewTouchMoveV1 < 0) {
                        rudderLessX = 0;
                    } else {
                        rudderLessX = viewTouchMoveV1;
                    }
                    if (viewTouchMoveV2 > MainApplication.screenHeight) {
                        rudderLessY = MainApplication.screenHeight;
                    } else if (viewTouchMoveV2 < 0) {
                        rudderLessY = 0;
                    } else {
                        rudderLessY = viewTouchMoveV2;
                    }

                    IMediaGles mr = mStreamView1.getVideoTextureRenderer();
                    if (mr instanceof VideoTextureRenderer) {
                        ((VideoTextureRenderer) mr).getTouchRenderHelper().setTranslate(-((v1 - 128) * 0.0002f), (127 - v2) * 0.0002f);
                    } else if (mr instanceof BitmapSurfaceTexture) {
                        ((BitmapSurfaceTexture) mr).getTouchRenderHelper().setTranslate(-((v1 - 128) * 0.0002f), (127 - v2) * 0.0002f);
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the app's language, then re-lays out for the new orientation. An active
        // recording is toggled off through 2560, VR is left, and rotate, palm follow, gesture
        // photo and follow modes are switched off by calling their toggles.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();
        // US is the fallback locale when languageMode matches none of 0 to 10.
        config.locale = Locale.US;
        if (mApplication.languageMode == 0) {
            config.locale = Locale.CHINESE;
        } else if (mApplication.languageMode == 1) {
            config.locale = Locale.ENGLISH;
        } else if (mApplication.languageMode == 2) {
            config.locale = Locale.GERMAN;
        } else if (mApplication.languageMode == 3) {
            config.locale = Locale.FRENCH;
        } else if (mApplication.languageMode == 4) {
            config.locale = Locale.JAPANESE;
        } else if (mApplication.languageMode == 5) {
            config.locale = Locale.ITALIAN;
        } else if (mApplication.languageMode == 6) {
            config.locale = new Locale("ru", "RU");
        } else if (mApplication.languageMode == 7) {
            config.locale = new Locale("pl", "PL");
        } else if (mApplication.languageMode == 8) {
            config.locale = new Locale("es", "ES");
        } else if (mApplication.languageMode == 9) {
            config.locale = Locale.KOREAN;
        } else if (mApplication.languageMode == 10) {
            config.locale = new Locale("pt", "PT");
        }
        getResources().updateConfiguration(config, dm);
        super.onConfigurationChanged(getResources().getConfiguration());
        if (isRecordPrepared) {
            mHandler.removeMessages(2560);
            mHandler.sendEmptyMessage(2560);
        }
        if (isVr) {
            vr(null);
        }
        // checks the orientation of the screen for landscape and portrait
        setPortrait(newConfig.orientation);
        screenRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (isRotate) setRotate();
        if (followPalm) setPalmFollow(null);
        if (palmVideo) openPalmVideo(null);
        if (followPalm || followFBMode) returnCtrl();
    }

    private void setVideoPortrait(int orientation) {
        // Sets the GL size and layout for the display rotation: rotation 0 counts as portrait, and
        // landscape uses the rotated layout for a forward rotation of 90 and a square layout for
        // square frames. The camera's stored rotation is applied last.
        mStreamView1.setGLSize(dataWidth, dataHeight);
        screenRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        if (screenRotation == Surface.ROTATION_0) {
            isPortrait = true;
            if (isSecondCamera) {
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
            } else if (mApplication.getDeviceDesc().getPortrait_camera_state() == 1 && screenRotation != Surface.ROTATION_0) {
                mStreamView1.setAspectRatio(0);
                mStreamView1.setScreenMode(0);
            } else {
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(3);
            }
            if (isVr) vr(null);
        } else {
            //横屏
            if (mApplication.getDeviceDesc().getForward_rotation() == 90) { //横屏
                mStreamView1.setScreenRenderType(8);
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
            } else {//横屏
                if (dataWidth == dataHeight) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    isPortrait = false;
                    mStreamView1.setScreenRenderType(7);
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                }
            }
        }

        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            mStreamView1.setRotationMode(mApplication.getDeviceDesc().getRear_rotation());
        } else {
            mStreamView1.setRotationMode(mApplication.getDeviceDesc().getForward_rotation());
        }
    }

    private void setPortrait(int orientation) {
        setVideoPortrait(orientation);
        hideMenu();
        rokerOff();
        isRoker = false;
    }

    private void setRectView() {
        // Matches the box overlay to the video: surface height in portrait, full parent in
        // landscape.
        RelativeLayout.LayoutParams temp = (RelativeLayout.LayoutParams) mRectView.getLayoutParams();
        if (isPortrait) {
            temp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            temp.height = mStreamView1.getSurfaceHeight();
            mRectView.setLayoutParams(temp);
        } else {
            temp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            temp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mRectView.setLayoutParams(temp);
        }
    }

    @Override
    public void onBackPressed() {
        // A first press shows a hint; a second within 2 s closes the stream and leaves.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {

            ActivtyUtil.openToast(getApplicationContext(), (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
        } else {
            closeRTS(3);
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        // Stops recording, ends follow in both packet formats and stops receiving commands.
        super.onStop();
        stopLocalRecording();
        protocol1.setFollow(false);
        protocolHuiYuan.setFollow(false);
        CommandBus.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        // Undoes what onResume and the modes started: re-centres sticks, closes the UDP and video
        // streams, stops recording, ends vision modes and the download task, unregisters the
        // receiver and stops the sensors.
        super.onPause();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        protocol1.setLocalSpeed(mSpeed);

        if (clientGPS != null) clientGPS.closeRts();
        mIsBiZhang = false;
        Message message = new Message();
        message.what = 1;
        message.arg1 = 0;
        // arg1 0 re-centres all channels in hold mode on the work thread.
        workHandler.sendMessage(message);
        if (isVr) vr(null);
        closeRTS(4);
        isSwitchCamera = false;
        if (isRecording || isRecordPrepared) {
            stopLocalRecording();
            waitting.setVisibility(View.GONE);
        }
        isOnPause = true;
        if (followFBMode) setMode(null);
        // The listener is removed and the client dropped, so the next resume builds a new stream
        // client.
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
            mRealtimeStream = null;
        }
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }

        //注销广播
        unregisterReceiver(mReceiver);
        isRegistered = false;
        open_palmVideo.setImageResource(R.mipmap.bg_palm1); // 追随手势
        followPalm = false;
        palmVideo = false;
        followFBMode = false;
        palm_follow.setImageResource(R.mipmap.bg_palm); //姿态控制
        drawline = false;
        manualView.setDrawLineEnable(false);
        con_drawline.setImageResource(R.mipmap.bg_trail);
        mFuncNUm = -1;
        if (photoTask != null) {
            photoTask.tryToStopTask();
            if (selectedList != null) this.selectedList.clear();
            photoTask.release();
            photoTask.interrupt();
            photoTask.quit();
            photoTask = null;
        }
        mHandler.removeCallbacks(downloadRunnable);
        download_progress.setVisibility(View.GONE);
        //发送一个线程去获取缩略图
        if (bmpThumb != null) mHandler.post(thumRunnable);

        Dbug.i(tag, "ConnectionMSG:HD onPause isRegistered= " + isRegistered);
        if(isRegistered){
            unregisterReceiver(mReceiver);
            isRegistered = false;
        }

        manualView.uninitSensor();

    }

    @Override
    protected void onDestroy() {
        // Releases the player and bitmaps, clears every handler's queue before quitting the send
        // thread, and closes the UDP links and network callback.
        stopService(new Intent(HDManualCtrlActivity.this, HttpDownloadService.class));
        mWifiHelper.unregisterOnWifiCallback(this);
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        followPalm=false;
        palmVideo=false;
        isOnPause = false;
        releasePlayer();
        if (bmpThumb != null) {
            bmpThumb.recycle();
            bmpThumb = null;
        }
        if (sendHandler != null) {
            sendHandler.removeCallbacksAndMessages(null);
        }
        if (rcHandler != null) {
            rcHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
        if (isRecordPrepared && mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }

        // The queues were cleared first, so no send tick or reconnect is left waiting on the quit
        // thread.
        sendThread.getLooper().quit();
        sendThread.quit();
        if (mMediaScannerConnection != null) {
            mMediaScannerConnection.disconnect();
        }
        if (qzNetworkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(qzNetworkCallback);
            qzNetworkCallback = null;
        }
        closeGpsUdp();
        closeUdpVideo();
        super.onDestroy();
    }

    void switchCamera2(View view) {
        switchCamera(view);
    }

    void switchCamera(View view) {
        // Refused during follow, offline, without a rear camera or in VR; plane type 1 switches
        // through the UDP client and others post switchCameraRunnable.
        if (followFBMode) {
            ToastUtils.show(R.string.ismastermode);
            return;
        }
        if (followPalm) {
            ToastUtils.show(R.string.ismastermode);
            return;
        }
        if(!online){
            ToastUtils.show(R.string.pair_txt);
            return;
        }

        hd_ac.setImageResource(R.color.black);

        if (mApplication.PLANE_TYPE == 1) {
            if (mApplication.getDeviceDesc().getCamera_num() < 2) {
                ToastUtils.show(R.string.no_rearCamera);
                return;
            }
        } else if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
            ToastUtils.show(R.string.no_rearCamera);
            return;
        }


        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        mRectView.setVisibility(View.GONE);
        open_palmVideo.setImageResource(R.mipmap.bg_palm1);
        palm_follow.setImageResource(R.mipmap.bg_palm);
        mFuncNUm=-1;
        if (mApplication.PLANE_TYPE == 1) {
            if (clientGPS != null) {
                clientGPS.swRearRts();
            }
        } else {
            if (null != mHandler) {
                mHandler.post(this.switchCameraRunnable);
            }
        }
    }

    void rotationBtnClick(View view) {
        // Flips the requested orientation. Going to portrait clears isSecondCamera first, so with
        // a portrait camera the else branch asks for the second stream; only landscape chosen
        // while the second stream is open takes the first branch, which closes it and returns to
        // the front camera.
        if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//为竖屏时，切换为横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }else {//否则切换为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isSecondCamera=false;
        }

        if(mApplication.getDeviceDesc().getPortrait_camera_state() == 1) {
            if(isSecondCamera) {// 原来是第2路主码流的状态下
                con_rotation.setImageResource(R.mipmap.btn_qiehuan_p);
                mApplication.getDeviceSettingInfo().setCameraType(0);
                isSwitchCamera = true;
                closeRTS(5);
                isSecondCamera = false;
                isOpenSecondCamera=false;
            } else {//原来是第1路子码流的状态下
                con_rotation.setImageResource(R.mipmap.btn_qiehuan_p_pre);

                isOpenSecondCamera=true;
                closeRTS(6);
                isSecondCamera = true;
            }

        }

        drawline=false;
        manualView.setDrawLineEnable(false);
        con_drawline.setImageResource(R.mipmap.bg_trail);
    }

    void vr(View view) {
        // VR needs a connection, no picture-in-picture and the front camera. Entering clears the
        // transform and uses screen mode 1; leaving restores the layout for orientation, frame
        // shape and rotation.
        if(!online){
            ToastUtils.show(R.string.pair_txt);
            return;
        }

        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }

        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }

        if (followPalm) {
            setPalmFollow(null);

        }
        isVr = !isVr;
        if (isVr) {
            // 进入VR模式
            video_layout.setBackgroundColor(getResources().getColor(R.color.black, getTheme()));
            mStreamView1.setBackground(null);
            mStreamView1.setAspectRatio(3);
            mStreamView1.invalidate();
            hd_ac.setImageResource(R.color.black);
            videoAngle=0;

            if (isShowPtz) {
                showPtz();
            }

            resetRS();
            mStreamView1.setScreenMode(1);

        }else {
            // 退出VR模式
            video_layout.setBackgroundColor(getResources().getColor(R.color.tranlate, getTheme()));
            if (isPortrait) {
                if(isSecondCamera){
                    mStreamView1.setAspectRatio(3);
                }else{
                    mStreamView1.setAspectRatio(0);
                }
                mStreamView1.setScreenMode(0);
            } else{
                if(mApplication.getDeviceDesc().getForward_rotation() == 90){
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                }else if(dataWidth == dataHeight) {
                    // 正方形
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                }else{
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                }
            }
            mStreamView1.invalidate();
            visibleView(false);

        }
        mRectView.setVR(isVr,mApplication.screenWidth,mApplication.screenHeight);
    }

    void roll_center(View view) {
        roll(view);
    }
    void roll(View view) {
        // Arms a roll for 4 s; rcRunnable fires it when a stick is pushed far enough, otherwise
        // holdRunnable disarms it.
        if (!online) {
            return;
        }

        isRoll = true;
        rollView.setImageResource(R.mipmap.bg_roll_press);
        con_roll_center.setImageResource(R.mipmap.bg_roll_press);
        mHandler.postDelayed(holdRunnable, 4000);
    }

    void retrun(View view) {
        // Return home goes into the stick packet and the GPS packet; the flag is cleared 1 s
        // later.
        if (!online) {
            return;
        }

        protocol1.rth();
        protocolGPS.setGpsRth();
        con_return.setImageResource(R.mipmap.btn_return_home);
        mHandler.removeCallbacks(holdRunnable);
        mHandler.postDelayed(holdRunnable, 1000);

    }

    void chooseMode(View view) {
        // Flips between face and body follow; a detector running in body mode is retargeted,
        // otherwise setDetector starts it, or stops it when it runs in another mode.
        if(!isPlaying() && mApplication.PLANE_TYPE==0) {
            return;
        }
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }

        followFaceMode = !followFaceMode;

        if (followFaceMode) {
            con_face.setImageResource(R.mipmap.bg_face);
            followMode=1;
        }else {
            con_face.setImageResource(R.mipmap.bg_body);
            followMode=2;
        }

        if (detectorThread != null && detectorThread.isRunning() && detectorThread.isBody()) {
            detectorThread.init(followMode);
        }else {
            setDetector(followMode,true);
        }

    }

    void openPalmVideo(View view) {

        // Gesture photo needs a playing stream on plane type 0, no picture-in-picture and the
        // front camera; it always turns palm follow off.
        if(!isPlaying() && mApplication.PLANE_TYPE==0) {
            return;
        }
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }

        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }

        setRectView();
        palmVideo = !palmVideo;
        palm_follow.setImageResource(R.mipmap.bg_palm);
        followPalm = false;
        if (palmVideo) {
            mFuncNUm=2;
            mRectView.setLines(true);
            open_palmVideo.setImageResource(R.mipmap.bg_palm1_press);
            mRectView.setVisibility(View.VISIBLE);

            startPalmVideo();
        } else {
            mFuncNUm=-1;
            mRectView.setVisibility(View.GONE);
            open_palmVideo.setImageResource(R.mipmap.bg_palm1);
            stopDeteThread();
        }

    }

    void setPalmFollow(View view) {
        // Palm follow needs the same conditions plus no trail mode and no VR; on start it resets
        // the transform and leaves the pan view so the detector sees the plain frame.
        if(!isPlaying() && mApplication.PLANE_TYPE==0) {
            return;
        }
        if(drawline){
            ToastUtils.show(R.string.huaxian);
            return;
        }
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }

        if(isVr){
            ToastUtils.show(R.string.VRMode);
            return;
        }

        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }

        setRectView();
        open_palmVideo.setImageResource(R.mipmap.bg_palm1);
        palmVideo = false;
        followPalm = !followPalm;
        if (!followPalm) {
            mFuncNUm=-1;
            protocol1.setPalmFollow(false);
            protocolHuiYuan.setPalmFollow(false);
            mRectView.setVisibility(View.GONE);
            palm_follow.setImageResource(R.mipmap.bg_palm);
            stopDeteThread();
        } else {
            protocol1.setPalmFollow(true);
            protocolHuiYuan.setPalmFollow(true);
            mRectView.setLines(false);
            palm_follow.setImageResource(R.mipmap.bg_palm_pre);
            mFuncNUm=6;
            mRectView.setVisibility(View.VISIBLE);
            startPalmFollow();

            resetRS();
            if (isShowPtz) {
                showPtz();
            }
        }
    }
    private void openAlbum(View view) {
        // Scans the camera folder before the album opens, so new files are listed.
        if (mMediaScannerConnection == null) {
            mMediaScannerConnection = new MediaScannerConnection(this, null);
        }
        if (!mMediaScannerConnection.isConnected()) {
            mMediaScannerConnection.connect();
        }
        FileUtil.scanFile(mMediaScannerConnection, AppUtils.getCameraPath(), false);
        FileUtil.scanFile(mMediaScannerConnection,AppUtils.getCameraPath(),true);
        AlbumListActivity.start(this, true);
    }

    private void visibleMusic(boolean ret) {
        // Switches the controls between music video mode and flight mode; the render thread's
        // static flags follow the mode.
        if (ret) {
            if(online){
                hd_ac.setImageResource(R.color.black);
            }

            if (isRoker) {
                con_hide.setImageResource(R.mipmap.mv_game_pre);
            } else {
                con_hide.setImageResource(R.mipmap.mv_game);
            }

            RenderImageThread.iSMVmode = true;
            RenderImageThread.isRev = true;
            hideMenu();
            con_menu.setVisibility(View.INVISIBLE);
            calibration.setVisibility(View.INVISIBLE);
            con_hide.setVisibility(View.VISIBLE);
            con_file.setVisibility(View.INVISIBLE);
            switchCamera2.setVisibility(View.GONE);
            con_rockercon.setVisibility(View.INVISIBLE);
            con_music.setVisibility(View.INVISIBLE);
            con_backc.setVisibility(View.INVISIBLE);
            btn_speed.setVisibility(View.INVISIBLE);
            return_control.setVisibility(View.VISIBLE);
            con_filter.setVisibility(View.VISIBLE);
            con_file1.setVisibility(View.VISIBLE);
            con_music_select.setVisibility(View.VISIBLE);
            tvMusicName.setVisibility(View.VISIBLE);
            con_rotate.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);
            bat_warnning.setVisibility(View.INVISIBLE);
        } else {
            RenderImageThread.iSMVmode = false;
            RenderImageThread.isRev = false;
            hd_ac.setImageResource(R.color.black);
            con_menu.setVisibility(View.VISIBLE);
            calibration.setVisibility(View.VISIBLE);
            con_hide.setVisibility(View.GONE);
            con_file.setVisibility(View.VISIBLE);
            con_rockercon.setVisibility(View.VISIBLE);
            con_music.setVisibility(View.VISIBLE);
            con_backc.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
            return_control.setVisibility(View.GONE);
            con_filter.setVisibility(View.GONE);
            con_file1.setVisibility(View.GONE);
            con_music_select.setVisibility(View.INVISIBLE);
            tvMusicName.setVisibility(View.INVISIBLE);
            con_rotate.setVisibility(View.GONE);
            if (!menuShow && !isMVMode) {
                ptz_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    void hdRev(View view) {

        if(!online){
            ToastUtils.show(R.string.pair_txt);
        }

        // Plane type 1 flips through the UDP client. Otherwise a rear stream without flip support
        // is refused, picture-in-picture is refused, and the flip is requested with clickButton
        // set for the reply.
        if (mApplication.PLANE_TYPE == 1) {
            if (clientGPS != null) {
                clientGPS.revRts();
            }
            return;
        }
        if (isVga) {
            if(!isFix){
                if (!mApplication.getDeviceDesc().isRear_flip_state()) {
                    ToastUtils.show(R.string.rear_cmarea);
                    return;
                }
            }
        }
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        clickButton=true;
        DeviceClientCmd.getInstance().requstFlip();
    }

    void onHead(View view) {

        if(!online){
            ToastUtils.show(R.string.pair_txt);
            return;
        }

        nohead = !nohead;
        protocol1.noHead(nohead);
        // Devices whose description reports getHeadness_Cmd_10 as 0 also get the older headless
        // command.
        if(mApplication.getDeviceDesc().getHeadness_Cmd_10()==0){
            protocol1.noHead_old(nohead);
        }
        protocolHuiYuan.noHead(nohead);
        protocolGPS.setHeadness(nohead);
        if (nohead) {
            onhead.setImageResource(R.mipmap.btn_headless_mode_pre);
        } else {
            onhead.setImageResource(R.mipmap.btn_headless_mode);
        }

    }

    void setMenu(View view) {
        Dbug.i("连接test", "isConnected - " + ClientManager.getClient().isConnected());
        // The menu stays closed in follow mode.
        if (followFBMode) {
            menuShow = false;
            return;
        }
        menuShow = !menuShow;

        if (menuShow) {
            showMenu();
        } else {
            hideMenu();
        }
    }

    void takeoff(View view) {

        if(!online){
            ToastUtils.show(R.string.pair_txt);
            return;
        }

        // Takeoff is set in both stick formats and the GPS is unlocked, with the GPS takeoff sent
        // 500 ms later; the flags clear after 1 s.
        SoundPoolHelper.getInstance().playVoice(5);
        // With the sticks off the hint asks to turn them on: rcRunnable sends no frame until then.
        if (!isRoker) {
            ToastUtils.show(R.string.cali_msg);
        }

        canLand=true;

        protocol1.setOneKeyFly(true);
        protocolHuiYuan.setOneKeyFly(true);
        protocolGPS.setGpsUnlock();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                protocolGPS.setGpsTakeoff();
            }
        },500);

        con_takeoff.setVisibility(View.GONE);
        con_land.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(holdRunnable);
        mHandler.postDelayed(holdRunnable, 1000);
    }


    void land(View view) {
        if(!online){
            ToastUtils.show(R.string.pair_txt);
            return;
        }

        // Landing is set in both stick formats and the GPS packet; the flags clear after 1 s.
        SoundPoolHelper.getInstance().playVoice(4);
        if (!isRoker) {
            ToastUtils.show(R.string.cali_msg);
        }

        canLand=false;

        protocol1.setOneKeyDown(true);
        protocolHuiYuan.setOneKeyDown(true);
        protocolGPS.setGpsLand();
        con_takeoff.setVisibility(View.VISIBLE);
        con_land.setVisibility(View.GONE);
        mHandler.removeCallbacks(holdRunnable);
        mHandler.postDelayed(holdRunnable, 1000);

    }

    void setMode(View view) {
        // Toggles vision follow, debounced to 1 s. Leaving shows the flight controls and stops
        // detection; entering asks for confirmation, and only an accepted dialog starts body
        // follow.
        if(!isPlaying()){
            return;
        }

        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }

        if(isVr){
            ToastUtils.show(R.string.VRMode);
            return;
        }

        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }

        if(drawline){
            ToastUtils.show(R.string.huaxian);
            return;
        }

        setRectView();
        if (followPalm) {
            setPalmFollow(null);
        }

        if (palmVideo) {
            openPalmVideo(null);
        }
        if (!AppUtils.isFastDoubleClick(1000)) {
            flyMode = !flyMode;
            if (flyMode) {
                followFBMode = false;
                mRectView.setVisibility(View.GONE);
                btn_speed.setVisibility(View.VISIBLE);
                con_stop.setVisibility(View.VISIBLE);
                con_music.setVisibility(View.VISIBLE);
                con_face.setVisibility(View.GONE);

                protocol1.setFollow(false);
                protocolHuiYuan.setFollow(false);
                followPalm = false;
                palmVideo = false;
                rokerOn();
                mFuncNUm=-1;
                stopDeteThread();

            } else {

                new MasterHelpDialog(HDManualCtrlActivity.this, new MasterHelpDialog.DeleteDialogListener() {
                    @Override
                    public void on_delete_dialog_listener(boolean success) {
                        if (success) {
                            if (isShowPtz) {
                                showPtz();
                            }
                            btn_speed.setVisibility(View.INVISIBLE);
                            mRectView.setLines(false);
                            con_music.setVisibility(View.GONE);
                            btn_speed.setVisibility(View.INVISIBLE);
                            con_face.setVisibility(View.VISIBLE);
                            rokerOff();
                            hideMenu();
                            menuShow = false;
                            followFaceMode = false;
                            palmVideo = false;
                            con_menu.setVisibility(View.INVISIBLE);
                            return_control.setVisibility(View.VISIBLE);
                            con_music.setVisibility(View.GONE);
                            followMode=2;
                            startVisionFollow(followMode);
                            resetRS();
                            mFuncNUm=4;
                            followFBMode = true;
                        } else {
                            // A refused dialog keeps flight mode.
                            flyMode = true;
                            followFBMode = false;
                        }
                    }
                }).show();
            }
        }

    }

    void calibration(View view) {

        if (!this.online) {
            ToastUtils.show((int) R.string.pair_txt);
            return;
        }
        if (!this.isRoker) {
            ToastUtils.show((int) R.string.cali_msg);
        }
        this.calibration.setImageResource(R.mipmap.calibra_nomall_pre);

        // Calibration goes into all three packet builders and stays set for 940 ms before
        // holdRunnable clears it.
        this.protocol1.calibration();
        this.protocolHuiYuan.calibration();
        this.protocolGPS.calibrateAccelerometer();


        this.mHandler.postDelayed(this.holdRunnable, 940);
    }

    void changeFix(View view) {

        // In picture-in-picture it swaps front and back views at 1280 by 720 and records the new
        // camera type.
        if (isFix) {

            this.isFrontCamera = !this.isFrontCamera;
            DeviceClientCmd.getInstance().changeFixRTS(getRtsFormat(), 1280, 720, getVideoRate(0), getSampleRate(0), new SendResponse() {
                @Override
                public void onResponse(Integer integer) {

                }
            });

            if (this.isFrontCamera) {
                mApplication.getDeviceSettingInfo().setCameraType(0);
            } else {
                mApplication.getDeviceSettingInfo().setCameraType(1);
            }
        }


    }

    void openFix(View view) {


        // Toggles picture-in-picture, debounced to 800 ms, and always closes the stream; the close
        // reply reopens it, as a fixed stream when chooseFix is set. With no stream playing it
        // only closes with isSwitchCamera so the reply reopens it.
        if (this.isPortrait) {
            ToastUtils.show((int) R.string.func_msg_warn);
            return;
        }
        if (!AppUtils.isFastDoubleClick(800)) {

            if (this.palmVideo) {
                openPalmVideo(null);
            }
            if (this.followPalm) {
                setPalmFollow(null);
            }
            if (this.followFBMode) {
                ToastUtils.show((int) R.string.ismastermode);
                return;
            }

            if (this.isVr) {
                ToastUtils.show((int) R.string.VRMode);
                return;
            }

            if (!isPlaying()) {

                isSwitchCamera = true;
                closeRTS(7);
                isFrontCamera = true;
                return;
            }


            chooseFix = !chooseFix;
            closeRTS(7);
            isFrontCamera = true;
        }
    }

    void rockercon(View view) {

        // Toggles on-screen sticks; turning them on restarts the send loop after 200 ms.
        if (isPortrait) {
            ToastUtils.show((int) R.string.func_msg_warn);
            return;
        }

        if (drawline) {
            ToastUtils.show((int) R.string.lineMode);
            return;
        }

        if (this.followPalm) {
            setPalmFollow(null);
            this.return_control.setVisibility(View.GONE);
            this.con_menu.setVisibility(View.VISIBLE);
            this.con_music.setVisibility(View.VISIBLE);
        }

        if (this.isRoker) {

            this.isRoker = !this.isRoker;
            // Send a neutral rocker packet before the rocker is switched off
            if (this.clientGPS != null) {
                this.clientGPS.setRockerData(this.protocol1.packageOf0());
            }
            rokerOff();
            return;
        }

        this.isRoker = !this.isRoker;
        this.sendHandler.postDelayed(this.rcRunnable, 200);
        rokerOn();


    }

    public void rokerOn() {
        // Enables sending, shows the stick view and the trims when there is no rear camera, and
        // applies the hold throttle.
        this.isRokerSend = true;
        this.con_stop.setVisibility(View.VISIBLE);
        if (MainApplication.PLANE_TYPE == 1) {
            if (mApplication.getDeviceDesc().getCamera_num() < 2 && this.online) {
                this.ll_trim.setVisibility(View.VISIBLE);
                this.trim1.setVisibility(View.VISIBLE);
                this.trim2.setVisibility(View.VISIBLE);
                this.trim3.setVisibility(View.VISIBLE);
            }
        } else if (!mApplication.getDeviceSettingInfo().isExistRearView() && this.online) {
            this.ll_trim.setVisibility(View.VISIBLE);
            this.trim1.setVisibility(View.VISIBLE);
            this.trim2.setVisibility(View.VISIBLE);
            this.trim3.setVisibility(View.VISIBLE);
        }
        showFlyMode();
        this.con_rockercon.setImageResource(R.mipmap.off);
        this.con_hide.setImageResource(R.mipmap.mv_game_pre);
        this.manualView.setHold(!this.isHold);
        if (!this.isHold) {
            this.protocol1.setChannel3(0);
        } else {
            this.protocol1.setChannel3(128);
        }
    }

    public void rokerOff() {
        // Stops sending and hides the stick controls and trims.
        this.isRokerSend = false;
        this.con_stop.setVisibility(View.INVISIBLE);
        this.con_roll_center.setVisibility(View.INVISIBLE);
        this.trim3.setVisibility(View.INVISIBLE);
        this.trim4.setVisibility(View.INVISIBLE);
        this.ll_trim.setVisibility(View.INVISIBLE);
        hideFlyMode();
        this.con_rockercon.setImageResource(R.mipmap.on);
        this.con_hide.setImageResource(R.mipmap.mv_game);
    }

    void drawline(View view) {

        // Trail mode needs landscape and no running detector. On, it forces speed 2, turns sticks
        // on and restarts the loop after 500 ms; off, it restores mSpeed and re-centres the
        // channels.
        if (isPortrait) {
            ToastUtils.show((int) R.string.func_msg_warn);
            return;
        }
        if (this.detectorThread != null && this.detectorThread.isRunning()) {
            ToastUtils.show((int) R.string.func_msg_warn);
            return;
        }
        this.drawline = !this.drawline;
        if (!this.drawline) {

            this.protocol1.setLocalSpeed(mSpeed);

            if (this.isRoker) {
                rokerOn();
            }
            this.manualView.setDrawLineEnable(this.drawline);

            this.con_drawline.setImageResource(R.mipmap.bg_trail);

            mFuncNUm = -1;

            Message message = new Message();
            message.what = 1;
            message.arg1 = 0;
            workHandler.sendMessage(message);

            return;
        }

        this.protocol1.setLocalSpeed(2);

        if (!this.isRoker) {
            this.isRoker = true;
        }

        if (this.isMotion) {
            this.manualView.setMotionPress(false);
        }
        this.sendHandler.removeCallbacks(this.rcRunnable);
        this.sendHandler.postDelayed(this.rcRunnable, 500);

        hideFlyMode();
        this.manualView.setRight(rightmode);
        manualViewInit();
        this.manualView.setVisibility(View.VISIBLE);

        this.manualView.setDrawLineEnable(this.drawline);
        this.con_drawline.setImageResource(R.mipmap.bg_trail_pre);

        mFuncNUm = 10;

        this.manualView.setPosi();

        this.isRokerSend = true;

        this.zhongliBtn.setImageResource(R.mipmap.bg_motion);

        this.isMotion = false;
        this.isMotionEnable = false;


    }

    void back(View view) {

        // While recording it asks for the recording toggle, closes the stream and finishes after 1
        // s; otherwise it waits out a running merge.
        if (isRecordPrepared) {
            takeVideo(takevideo);
            closeRTS(8);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mHandler.obtainMessage(11).sendToTarget();
                }
            }, 1000);
        } else {
            if (waitting.getVisibility() == View.VISIBLE) {
                ToastUtils.show((int) R.string.wait_process);
                return;
            }


            finish();

        }


    }

    void stop(View view) {
        if (!this.online) {
            ToastUtils.show((int) R.string.pair_txt);
            return;
        }
        // Stop goes into all three packet builders and the takeoff button comes back; the flags
        // clear after 1 s.
        this.protocol1.stop();
        this.protocolHuiYuan.stop();
        this.protocolGPS.setGpsStop();
        this.con_takeoff.setVisibility(View.VISIBLE);
        this.con_land.setVisibility(View.GONE);
        this.mHandler.postDelayed(this.holdRunnable, 1000);
    }

    private void sendControlCmd() {
        // Puts the packed stick bytes as hex in a DRONE_DATA parameter over the control
        // connection; the format follows isQuanzhi.
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("FLIGHT_CONTROL");
        cmd.setOperation("PUT");
        cmd.setParams("DRONE_DATA", MainApplication.isQuanzhi ? BufChangeHex.toHex(this.protocolHuiYuan.packaging()) : BufChangeHex.toHex(this.protocol1.packaging()));
        ClientManager.getClient().tryToPut(cmd, this.sendResponse);
    }

    void takeVideo(View view) {

        if (!this.online) {
            ToastUtils.show((int) R.string.pair_txt);
            return;
        }

        // Debounced to 800 ms; the toggle itself runs in message 2560.
        if (!AppUtils.isFastDoubleClick(800)) {


            if (this.mHandler != null) {
                this.mHandler.removeMessages(2560);
                this.mHandler.sendEmptyMessage(2560);
            }
        }
    }

    void takePhoto(View view) {


        if (!this.online) {
            ToastUtils.show((int) R.string.pair_txt);
            return;
        }
        // Debounced to 800 ms; asks the device for a photo while streaming and makes the local one
        // 500 ms later, which a device download may replace.
        if (!AppUtils.isFastDoubleClick(800)) {
            if (isPlaying() || MainApplication.PLANE_TYPE == 1) {

                this.takeTestPhoto = true;
                if (this.mHandler != null) {
                    this.mHandler.removeMessages(2561);
                    this.mHandler.sendEmptyMessageDelayed(2561, 500);
                }
                if (isPlaying()) {
                    ClientManager.getClient().tryToTakePhoto(new SendResponse() {
                        public void onResponse(Integer integer) {
                            if (integer != 1) {
                                Dbug.i(HDManualCtrlActivity.this.tag, "ConnectionMSG:tryToTakePhoto - failed");
                            } else {
                                Dbug.i(HDManualCtrlActivity.this.tag, "ConnectionMSG:tryToTakePhoto - success :" + ClientManager.getClient().isConnected());
                            }
                        }
                    });
                }
            }
        }
    }

    private void setSpeed(int speed) {


        // The level goes to the stick view and all three packet builders at once.
        this.manualView.setSpeed(speed);
        this.protocol1.setLocalSpeed(speed);
        this.protocolHuiYuan.setLocalSpeed(speed);

        this.protocolGPS.setSpeed(speed);

    }

    void speed(View view) {


        // Steps 0 to 1 to 2 and back to 0, with button images for 60, 100 and 30.
        if (this.mSpeed == 0) {
            btn_speed.setImageResource(R.mipmap.btn_speed_60);
            setSpeed(1);
            this.mSpeed++;


        } else {

            if (this.mSpeed == 1) {
                btn_speed.setImageResource(R.mipmap.btn_speed_100);
                setSpeed(2);
                this.mSpeed++;
                return;
            }

            if (this.mSpeed == 2) {
                btn_speed.setImageResource(R.mipmap.btn_speed_30);
                setSpeed(0);
                this.mSpeed = 0;
                return;
            }
        }


    }

    void motionBtnClick(View view) {

        // Toggles motion control: on, it shows the stick view in motion mode and enables sending,
        // except in operating mode 1 where rokerOn is used; off, it restores the operating mode.
        if (this.isPortrait) {
            ToastUtils.show((int) R.string.func_msg_warn);
            return;
        }
        if (this.drawline) {
            ToastUtils.show((int) R.string.huaxian);
            return;
        }
        // Center the rudder that the motion control replaces
        if (this.rightmode) {
            this.manualView.setLeftRudderPoint(new Point(128, 128));
        } else {
            this.manualView.setRightRudderPoint(new Point(128, 128));
        }
        this.screenRotation = getWindowManager().getDefaultDisplay().getRotation();
        this.isMotion = !this.isMotion;
        if (this.isMotion) {
            this.zhongliBtn.setImageResource(R.mipmap.bg_motion_press);
            mFuncNUm = 0;
            if (this.operationgMode != 1) {
                this.manualView.setRight(this.rightmode);
                this.manualView.setMode(1);
                this.manualView.setVisibility(View.VISIBLE);
                this.con_stop.setVisibility(View.VISIBLE);
                if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                    this.ll_trim.setVisibility(View.VISIBLE);
                    this.trim1.setVisibility(View.VISIBLE);
                    this.trim2.setVisibility(View.VISIBLE);
                    this.trim3.setVisibility(View.VISIBLE);
                }
                this.isRoker = true;
                this.isRokerSend = true;
                this.con_rockercon.setImageResource(R.mipmap.off);
                this.con_hide.setImageResource(R.mipmap.mv_game_pre);
            } else {
                rokerOn();
            }
        } else {
            this.zhongliBtn.setImageResource(R.mipmap.bg_motion);
            mFuncNUm = -1;
            this.manualView.setMode(this.operationgMode);
            rokerOn();
        }
        this.manualView.setMotionPress(!this.isMotion);
    }

    /**
     * Loads saved settings from the private "data" file. Defaults: flight mode on, left-hand
     * layout, operating mode 2, hold mode on, roll off, trims not restored and reverse off.
     */
    private void getEditor() {
        // Editor and reader use the same private file, so what the trim callbacks commit is what
        // setTrim reads next time.
        this.editor = getSharedPreferences("data", 0).edit();
        SharedPreferences setting = getSharedPreferences("data", 0);
        this.flightMode = setting.getBoolean("flight", true);
        this.flyMode = this.flightMode;
        this.rightmode = setting.getBoolean("right", false);
        this.operationgMode = setting.getInt("operateMode", 2);
        this.isHold = setting.getBoolean("hold_mode", true);
        MainApplication.getApplication().isRollShow = setting.getBoolean("roll_mode", false);
        this.issave = setting.getBoolean("saveparam", false);
        this.isRev = setting.getBoolean("save_rev", false);

    }

    private void visibleTip() {
        // Shows the tip for the operating mode, none for mode 2, and hides it after 3 s.
        this.con_tips.setVisibility(View.VISIBLE);
        int mode = this.operationgMode;
        if (mode == 0) {
            this.tip_image1.setImageResource(R.mipmap.tips_top);
            this.tip_text1.setText(R.string.tips1);
        } else if (mode == 1) {
            this.tip_image1.setImageResource(R.mipmap.tips_top);
            this.tip_text1.setText(R.string.tips1);
            this.tip_text3.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            this.tip_text1.setVisibility(View.GONE);
            this.tip_image1.setVisibility(View.GONE);
        } else if (mode == 3) {
            this.tip_image1.setImageResource(R.mipmap.tips_top3);
            this.tip_text1.setText(R.string.tips4);
        }

        this.mHandler.sendEmptyMessageDelayed(29, 3000);
    }

    private void setTrim() {

        // Attaches the trim callbacks; with saving on, the views start from the stored values, 128
        // when missing, and the third and fourth both read trim4.
        this.trim1.onClickEvent(this.trim1CB);
        this.trim2.onClickEvent(this.trim2CB);
        this.trim3.onClickEvent(this.trim3CB);
        this.trim4.onClickEvent(this.trim4CB);
        SharedPreferences setting = getSharedPreferences("data", 0);

        if (this.issave && this.trim1 != null) {

            this.trim1.setPosition(setting.getInt("trim1", 128));
            this.trim2.setPosition(setting.getInt("trim2", 128));
            this.trim3.setPosition(setting.getInt("trim4", 128));
            this.trim4.setPosition(setting.getInt("trim4", 128));
        }


        if (this.rightmode) {
            this.manualView.setRight(true);
        }

    }

    private void showMenu() {


        // Re-lays out the video, then in portrait opens the function dialog instead; in landscape
        // it shows the menu buttons allowed by the device and app flags.
        this.screenRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (this.screenRotation == 0) {
            this.isPortrait = true;
            if (this.isSecondCamera) {
                this.mStreamView1.setAspectRatio(3);
                this.mStreamView1.setScreenMode(0);
            } else if (mApplication.getDeviceDesc().getPortrait_camera_state() != 1) {
                this.mStreamView1.setAspectRatio(3);
                this.mStreamView1.setScreenMode(3);
            } else {
                this.mStreamView1.setAspectRatio(0);
                this.mStreamView1.setScreenMode(0);
            }
        } else {
            this.isPortrait = false;
            if (mApplication.getDeviceDesc().getForward_rotation() == 90) {
                this.mStreamView1.setAspectRatio(3);
                this.mStreamView1.setScreenMode(0);
            } else if (this.dataWidth == this.dataHeight) {
                this.mStreamView1.setAspectRatio(3);
                this.mStreamView1.setScreenMode(3);

            } else {
                this.mStreamView1.setAspectRatio(3);
                this.mStreamView1.setScreenMode(0);

            }

        }


        if (this.isPortrait) {
            showFuncDialog();
            return;
        }
        if (mApplication.getDeviceDesc().isHeadness_state()) {
            this.onhead.setVisibility(View.VISIBLE);
        }
        this.con_drawline.setVisibility(View.VISIBLE);
        if (mApplication.isBodyFollowShow) {
            this.con_body.setVisibility(View.VISIBLE);
        }
        if (mApplication.isPalmFollowShow) {
            this.palm_follow.setVisibility(View.VISIBLE);
        }
        if (mApplication.isPanoShow) {
            this.con_panorama.setVisibility(View.VISIBLE);
        }
        if (mApplication.isGestureShow) {
            this.open_palmVideo.setVisibility(View.VISIBLE);
        }
        if (mApplication.isBzShow) {
            this.con_bizhang.setVisibility(View.VISIBLE);
        }

        this.con_rotation.setVisibility(View.VISIBLE);
        this.zhongliBtn.setVisibility(View.VISIBLE);
        this.ptz_layout.setVisibility(View.INVISIBLE);
        this.hd_con_rev.setVisibility(View.VISIBLE);
        if (mApplication.getDeviceDesc().isVr_state()) {
            this.vr.setVisibility(View.VISIBLE);
        }
        if (mApplication.isLightShow) {
            this.con_light.setVisibility(View.VISIBLE);
        } else {
            this.con_light.setVisibility(View.INVISIBLE);
        }
        if (MainApplication.PLANE_TYPE == 1) {
            if (mApplication.getDeviceDesc().getCamera_num() > 1) {
                if (mApplication.getDeviceDesc().isSwitch_rear_state()) {
                    this.switchCamera.setVisibility(View.VISIBLE);

                }
                if (this.hasFix && mApplication.isPipShow) {
                    this.con_fix.setVisibility(View.VISIBLE);
                }

                if (MainApplication.getApplication().isRollShow) {
                    this.rollView.setVisibility(View.VISIBLE);
                } else {
                    this.rollView.setVisibility(View.GONE);
                }
            } else if (MainApplication.getApplication().isRollShow) {
                this.rollView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mApplication.getDeviceSettingInfo().isExistRearView()) {
                if (mApplication.getDeviceDesc().isSwitch_rear_state()) {
                    this.switchCamera.setVisibility(View.VISIBLE);

                }
                if (this.hasFix && mApplication.isPipShow) {
                    this.con_fix.setVisibility(View.VISIBLE);
                }

                if (MainApplication.getApplication().isRollShow) {
                    this.rollView.setVisibility(View.VISIBLE);
                } else {
                    this.rollView.setVisibility(View.GONE);
                }
            } else if (MainApplication.getApplication().isRollShow) {
                this.rollView.setVisibility(View.VISIBLE);
            }
        }
        this.bat_warnning.setVisibility(View.INVISIBLE);
    }

    private void hideMenu() {
        // Closes the function dialog and hides every menu button, bringing the pan layout back
        // outside music mode.
        GpsFuncDialog gpsFuncDialog = this.gpsFuncDialog;
        if (gpsFuncDialog != null && gpsFuncDialog.isShowing()) {
            this.gpsFuncDialog.dismiss();
        }
        this.menuShow = false;
        this.con_panorama.setVisibility(View.GONE);
        this.open_palmVideo.setVisibility(View.GONE);
        this.con_fix.setVisibility(View.GONE);
        this.con_body.setVisibility(View.GONE);
        this.switchCamera.setVisibility(View.GONE);
        this.rollView.setVisibility(View.GONE);
        this.zhongliBtn.setVisibility(View.GONE);
        this.vr.setVisibility(View.GONE);
        this.onhead.setVisibility(View.GONE);
        this.con_return.setVisibility(View.GONE);
        this.palm_follow.setVisibility(View.GONE);
        this.hd_con_rev.setVisibility(View.GONE);
        this.con_drawline.setVisibility(View.GONE);
        if (!this.isMVMode) {
            this.ptz_layout.setVisibility(View.VISIBLE);
        }
        this.con_bizhang.setVisibility(View.GONE);
        this.con_light.setVisibility(View.GONE);
        this.con_rotation.setVisibility(View.GONE);

    }

    private void initFlyMode() {


        manualViewInit();

    }

    private void showFlyMode() {
        // Shows the stick view with the saved layout and mode and turns sending on.
        if (!this.followFBMode) {
            this.con_face.setVisibility(View.GONE);
        }
        this.manualView.setRight(this.rightmode);
        this.manualView.setMode(this.operationgMode);
        this.manualView.setVisibility(View.VISIBLE);
        this.isRokerSend = true;
    }

    private void hideFlyMode() {
        // Hides the stick view and resets the vision and motion buttons.
        this.con_face.setImageResource(R.mipmap.bg_body);
        this.palm_follow.setImageResource(R.mipmap.bg_palm);

        mFuncNUm = -1;
        this.open_palmVideo.setImageResource(R.mipmap.bg_palm1);
        this.manualView.setVisibility(View.INVISIBLE);

        this.zhongliBtn.setImageResource(R.mipmap.bg_motion);
        this.isMotion = false;
        this.manualView.setMotionPress(true);
    }

    public boolean getMotionReady() {
        // Motion control uses the stick opposite the layout: the left one in right-hand mode.
        return this.rightmode ? this.manualView.getLeftMotionReady() : this.manualView.getRightMotionReady();
    }


    private void syncRearCamera() {
        // Hides the switch button on the main thread when no rear view exists.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                    switchCamera.setVisibility(View.GONE);
                }
            }
        });
    }

    private void selsectMusic(View view) {
        // Request code 10086 matches the check in onActivityResult.
        MusicLibraryActivity.startForResult(this, 10086);
    }

    private void pushData(boolean isVideo, String savePath) {
        // Registers a saved file in the app's lists: videos with duration in seconds, photos in
        // the snapshot list, then asks for a media scan.
        if (savePath != null) {
            File file = new File(savePath);
            if (file.isFile()) {
                String format = TimeFormate.formatYMD_HMS(file.lastModified());
                long length = file.length();
                FileInfo fileInfo = new FileInfo(file.getName(), savePath,
                        isVideo, length, format, 1,
                        false, 1);
                if (isVideo) {
                    //设置时长
                    int duration = (int) VideoUitls.getDuration(fileInfo.getPath());
                    fileInfo.setDuration(duration/1000);
                    MainApplication.getApplication().record_list.add(fileInfo);
                } else {
                    MainApplication.getApplication().snapshot_list.add(fileInfo);
                }
                FileUtil.notifyUpdate(this, new File(savePath), "video/mp4");
            }
        }
    }

    private void mergeLocationVideo(Song mSong) {
        // Merges the song into the last recording as a new file; the waiting indicator stays until
        // onSuccess or onFailure sends message 17.
        String recPath = PathUtil.DCIM_PATH + "/" + REC_PREFIX
                + System.currentTimeMillis() + ".mp4";
        waitting.setVisibility(View.VISIBLE);
        VideoManager.getInstance(getApplicationContext(), this).mergeLocationVideo(mSong, oldVideoUrl, recPath, false);
    }

    @Override
    public void onSuccess(String composeVideoUrl, String outputVideoUrl) {
        Dbug.i("rxffmpeg", "composeVideoUrl= " + composeVideoUrl + " -outputVideoUrl= " + outputVideoUrl);
        mHandler.sendEmptyMessage(17);
        // A composed file replaces the original, which is deleted.
        if (composeVideoUrl != null && new File(composeVideoUrl).isFile()) {
            FileUtil.deleteFileWithPath(oldVideoUrl);
            pushData(true, composeVideoUrl);
        }
        pushData(true, outputVideoUrl);
    }

    @Override
    public void onFailure() {
        // On failure the unmerged recording is kept and registered.
        mHandler.sendEmptyMessage(17);
        pushData(true, oldVideoUrl);

    }

    private void showOrHideSelectedMuisc(boolean isShow) {
        // The song choice cannot change while recording.
        if (isRecordPrepared) {
            return;
        }

        if (!isShow) {//取消选择音乐
            selectedMusic = false;
            tvMusicName.setText(R.string.select_music);
            tvMusicName.setFocusable(false);
            MAX_VID_DURATION = 0;
            if (tvMusicName.getVisibility() == View.VISIBLE) {
                con_music_select.setVisibility(View.VISIBLE);
            }
            ivMusicDel.setVisibility(View.GONE);
        } else if (song != null) {
            selectedMusic = true;
            MAX_VID_DURATION = song.duration;
            if (MAX_VID_DURATION > 100000)
                MAX_VID_DURATION -= 15000;
            tvMusicName.setText(
                    TextUtils.isEmpty(song.songName) ? "" : song.songName);
            tvMusicName.setSelected(true);
            tvMusicName.setFocusable(true);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                tvMusicName.setFocusable(View.FOCUSABLE);
            }

            ivAddMusic.setVisibility(View.GONE);
            con_music_select.setVisibility(View.GONE);
            if (tvMusicName.getVisibility() == View.VISIBLE) {
                ivMusicDel.setVisibility(View.VISIBLE);
            }

        }
    }


    @Override
    public void onConnected(WifiInfo wifiInfo) {
        // When the control client is not in state 2 and the Wi-Fi has a name and address, the
        // first device subnet marks the app online and restores the layout, and the second subnet
        // connects after 500 ms.
        String SSID = WifiHelper.formatSSID(wifiInfo.getSSID());
        if (ClientManager.getClient().getState() != 2 && !TextUtils.isEmpty(SSID)) {
            String ip = WifiHelper.getWifiIP(wifiInfo);
            if (ip != null && !TextUtils.isEmpty(ip)) {
                boolean hasEnableWifi = mWifiHelper.isWifiOpened();
                if (hasEnableWifi) {
                    if (ip.contains("192.168.80.")) {
                        online = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                visibleView(true);
                            }
                        });
                    } else if (ip.contains("192.168.28.")) {
                        online = true;
                        mHandler.removeMessages(42);
                        mHandler.sendEmptyMessageDelayed(42, 500);
                    }
                }
            }
        }
    }

    @Override
    public void onError(int error) {
        // Both codes close the UDP video; the first also closes the control client.
        switch (error) {
            case 61172:
                ClientManager.getClient().close();
                closeUdpVideo();
                break;
            case 61173:
                closeUdpVideo();
                break;
            default:
                break;
        }
    }

    private void startTimer() {
        // Counts down the music length in 1 s steps and shows the progress views.
        if (mCountdown == null) {
            mCountdown = new Countdown(MAX_VID_DURATION, 1000);
        }
        musicProgress.setVisibility(View.VISIBLE);
        total_time.setVisibility(View.VISIBLE);
        current_time.setVisibility(View.VISIBLE);
        mCountdown.start();
    }

    private void cancelTimer() {
        // Hides the progress views and drops the timer so the next song builds a new one.
        if (mCountdown != null) {
            musicProgress.setVisibility(View.GONE);
            total_time.setVisibility(View.GONE);
            current_time.setVisibility(View.GONE);
            mCountdown.cancel();
            mCountdown = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 10086 && data != null) {
                if (data.getParcelableExtra("data") != null) {
                    song = (Song) data.getParcelableExtra("data");
                    showOrHideSelectedMuisc(true);
                }
            }
        }
    }

    private void download(FileInfo fileInfo) {
        // Queues a device photo download into the version folder under a new name, unless that
        // file already exists.
        if (mApplication.getUUID() != null) {
            if (TextUtils.isEmpty(downloadDir)) {
                downloadDir = AppUtils.splicingFilePath(PathUtil.VERSION_PATH,
                        AppUtils.checkCameraDir(fileInfo), "Download", null);
            }
        }

        String savePath = PathUtil.VERSION_PATH + File.separator + AppUtils.getLocalPhotoName("te");
        if (!AppUtils.checkFileExist(savePath)) {
            downloadFileInfo = fileInfo;
            fileOp = 163;
            handlerTaskList(false, savePath);
        }
    }

    private void handlerTaskList(boolean isCrop, String savePath) {
        // Starts the media task if it is missing or interrupted; its UI handler is mHandler, so
        // results arrive as message 83.
        if (photoTask == null || photoTask.isInterrupted()) {
            Dbug.i("handlerTask", "handlerTaskList-null: ");
            photoTask = new MediaTask(this, "photo_task");
            photoTask.setUIHandler(mHandler);
            photoTask.start();
        }
        if (downloadFileInfo == null) return;
        if (photoTask != null) {
            MediaTaskInfo mediaTaskInfo = new MediaTaskInfo();
            mediaTaskInfo.setInfo(downloadFileInfo);
            mediaTaskInfo.setOp(fileOp);
            photoTask.setSavePath(savePath);
            photoTask.tryToStartTask(mediaTaskInfo);

        }
    }

    private void showWaitingDialog(String title) {
        // Builds the waiting dialog once and updates its text when one is given.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog();
            waitingDialog.setCancelable(false);
            waitingDialog.setNotifyContent(title);
            waitingDialog.setOnWaitingDialog(new WaitingDialog.OnWaitingDialog() {
                @Override
                public void onCancelDialog() {
                }
            });
        }
        if (!TextUtils.isEmpty(title)) {
            waitingDialog.updateNotifyContent(title);
        }
        if (!waitingDialog.isShowing())
            waitingDialog.showToastShort("wait_dialog");
    }


    private void cancelLoading() {
        // Deletes the partial download of the first selected file.
        if (selectedList != null && selectedList.size() > 0) {
            FileInfo fileInfo = selectedList.get(0);
            if (mApplication.getUUID() != null) {
                if (TextUtils.isEmpty(downloadDir)) {
                    downloadDir = AppUtils.splicingFilePath(PathUtil.VERSION_PATH,
                            AppUtils.checkCameraDir(fileInfo), "Download", null);
                }
            }

            String mDownloadFile = downloadDir + File.separator + AppUtils.getDownloadFilename(fileInfo);
            if (AppUtils.checkFileExist(mDownloadFile)) {
                File file = new File(mDownloadFile);
                if (file.exists())
                    file.delete();
            }
        }
    }
    private void pano() {
        // Panorama needs a connection, no picture-in-picture, no VR and the front camera, and
        // opens its dialog only when no panorama runs.
        if (!online ||isFix) {

            return;
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (isVga) {
            ToastUtils.show(R.string.rear_cmarea);
            return;
        }
        if(panoN <= 0) {
            if(AppUtils.isFastDoubleClick(1000))
                return;

            EditDialog e = new EditDialog(this);
            e.setOnclickListener(getString(R.string.cancel), getString(R.string.submit), new EditDialog.OnclickListener() {
                @Override
                public void onNoClick() {
                    isPanorama = false;

                }

                @Override
                public void onYesClick(String s) {
                    // Starts the send loop, arms capture and begins the turn through message 35,
                    // with a 12-step progress bar.
                    sendHandler.post(rcRunnable);
                    isPanorama = true;
                    if (isPanorama) {
                        initVideoC();
                        mVideoCapture.setPano(true);
                        // an empty entry falls back to the default speed of 25
                        if (s.isEmpty()) {
                            s = "25";
                        }
                        panoSpeed = Integer.parseInt(s) + 150;
                        mHandler.sendEmptyMessage(35);
                        ToastUtils.show(R.string.pano_tip);
                        showDownload(12);
                    } else {
                        if (mVideoCapture != null) {
                            mVideoCapture.setPano(false);
                        }
                        CyvoRo.stitchImageRelease();
                    }
                    Dbug.i("ggppptime", "onYesClick" + s + " , " + panoSpeed);
                }
            });

            e.setTitle(getString(R.string.pano_camera));

            e.setMessage("0 - 50");
            e.setDefaultNum("25");
            e.setRange(0, 50);
            e.show();

        }
    }

    private void bizhang() {
        // Obstacle mode needs the front camera; turning on asks for confirmation and starts the
        // send loop if the sticks are off.
        if(mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        if (!mBiZhang) {
            GpsDialog gpsDialog = new GpsDialog(this, new GpsDialog.DialogListener() {
                @Override
                public void on_dialog_listener(boolean result) {
                    if (result) {
                        if (!isRoker) {
                            sendHandler.postDelayed(rcRunnable, 200);
                        }
                        mBiZhang = true;
                        followFaceMode = false;
                        palmVideo = false;
                        startDetectionBiZhang();
                        con_bizhang.setImageResource(R.mipmap.bizhang_pre);
                        mFuncNUm = 12;
                        protocolHuiYuan.setOV(true);
                    }
                }
            });
            gpsDialog.setdMessage(R.string.bz_msg);
            gpsDialog.show();
        } else {
            mFuncNUm = -1;
            followPalm = false;
            palmVideo = false;
            mBiZhang = false;
            mIsBiZhang = false;
            con_bizhang.setImageResource(R.mipmap.bizhang);
            tip_bizhang.setVisibility(View.GONE);
            protocolHuiYuan.setOV(false);
            startDetectionBiZhang();
        }

    }

    private void returnCtrl() {
        // Leaves follow and palm follow, stops recording, and outside music mode also clears
        // music, filter and rotation and restores flight controls.
        if (followFBMode)
            setMode(null);
        if (followPalm) {
            setPalmFollow(null);
        }

        if (isRecording || isRecordPrepared) {
            stopLocalRecording();
        }
        if (!isMVMode) {
            cancelMusicFun();
            visibleMusic(false);
        }
    }

    //取消视频和音乐
    private void cancelMusicFun() {

        // Turns rotate mode off and clears the song, filter and split.
        if (isRotate) {
            isRotate = false;
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
            resetRS();
        }

        isMVMode = false;
        isFilter = false;
        showOrHideSelectedMuisc(false);
        filterNumber = 0;
        splitNumber = 0;
        mStreamView1.setFilter(0);
        con_filter.setImageResource(R.mipmap.bg_filter_select);

    }

    @Override
    public void onClick(View view) {
        // Dispatches every registered view by its id.
        switch (view.getId()) {
            case R.id.con_calibration:
                calibration(view);
                break;
            case R.id.con_body:
                setMode(null);
                break;
            case R.id.con_face:
                chooseMode(view);
                break;
            case R.id.con_light:
                ToastUtils.show(R.string.func_mode_light_tip);
                isLightOn = !isLightOn;
                if (isLightOn) {
                    con_light.setImageResource(R.mipmap.btn_light_on);
                } else {
                    con_light.setImageResource(R.mipmap.btn_light_off);
                }
                protocol1.setLightState(isLightOn);
                break;
            case R.id.con_music:
                // Music mode refuses trail mode, VR and an active recording; on 1920 streams it
                // only warns.
                if (MainApplication.STREAM_SIZE == 1920) {
                    ToastUtils.show(R.string.nosupport);
                }
                if (drawline) {
                    ToastUtils.show(R.string.lineMode);
                    return;
                }

                if (isVr) {
                    ToastUtils.show(R.string.VRMode);
                    return;
                }

                if (isRecordPrepared) {
                    break;
                }
                isMVMode = true;
                visibleMusic(true);
                break;
            case R.id.con_hide:
                rockercon(null);
                break;
            case R.id.con_file:
            case R.id.con_file1:
                openAlbum(view);
                break;
            case R.id.tv_music_name:
            case R.id.iv_add_music:
                selsectMusic(null);
                break;
            case R.id.con_music_select:
                if(!selectedMusic)
                    break;
                // a selected song is removed, as with the delete button
            case R.id.iv_music_del:
                showOrHideSelectedMuisc(false);

                break;
            case R.id.con_return_control:
                isMVMode = false;
                returnCtrl();

                break;
            case R.id.con_backc://return back
                back(view);

                break;
            case R.id.con_bizhang:
                bizhang();
                break;

            case R.id.con_fix:
                openFix(view);
                break;
            case R.id.con_drawline:
                drawline(view);
                break;

            case R.id.know:
            case R.id.know1:
                mHandler.removeMessages(29);
                mHandler.sendEmptyMessage(29);
                break;
            case R.id.con_rotation:
                rotationBtnClick(view);
                break;

            case R.id.con_rotate:
                // Rotate mode needs pixel readback, landscape and the front camera.
                if (!MainApplication.hasReadPixel) {
                    ToastUtils.show(R.string.recordtip);
                    return;
                }
                if (isPortrait) {
                    ToastUtils.show(R.string.func_msg_warn);
                    return;
                }
                if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
                    ToastUtils.show(R.string.isrear);
                    return;
                }

                setRotate();
                break;
            case R.id.con_land:
                land(view);
                break;

            case R.id.con_zhongli:
                motionBtnClick(view);
                break;

            case R.id.con_menu:
                //menu
                setMenu(view);
                break;

            case R.id.con_takeoff:
                //takeoff
                takeoff(view);
                break;
            case R.id.con_return:
                retrun(view);
                break;
            case R.id.con_speed:
                speed(view);
                break;
            case R.id.con_nohead:
                onHead(view);
                break;
            case R.id.con_palm:
                openPalmVideo(view);
                break;
            case R.id.con_palm_follow:
                setPalmFollow(view);
                break;
            case R.id.con_panorama:
                pano();
                break;
            case R.id.hd_con_rev:
                hdRev(view);
                break;
            case R.id.hd_con_vga:
            case R.id.hd_con_vga2:
                switchCamera(view);
                break;

            case R.id.con_filter:
                if (!MainApplication.hasReadPixel) {
                    ToastUtils.show(R.string.recordtip);
                    return;
                }
                RenderDialog filterD = new RenderDialog(HDManualCtrlActivity.this, filterNumber, splitNumber, new RenderDialog.FilterCallback() {
                    @Override
                    public void onFilteSuccess(int mFilterNumber) {
                        filterNumber = mFilterNumber;
                        if (filterNumber != 0) {
                            con_filter.setImageResource(R.mipmap.bg_filter_select_press);
                            isFilter = true;
                        } else {
                            con_filter.setImageResource(R.mipmap.bg_filter_select);
                            isFilter = false;
                        }
                        mStreamView1.setFilter(filterNumber);
                    }

                    @Override
                    public void onSplitSuccess(int mSplitNumber) {
                        splitNumber = mSplitNumber;
                    }
                });
                filterD.show();
                break;
            case R.id.con_stop:
                //stop
                stop(view);
                break;
            case R.id.con_vr:
                vr(view);
                break;
            case R.id.con_rockercon:
                rockercon(view);
                break;
            case R.id.con_roll:
                roll(view);
                break;
            case R.id.con_roll_center:
                roll_center(view);
                break;
            case R.id.ptz_picture:
            case R.id.ptz:
                if (isVr) {
                    ToastUtils.show(R.string.VRMode);
                    return;
                }
                showPtz();
                break;
            case R.id.con_video:
                takeVideo(view);
                //video
                break;
            case R.id.con_takephoto:
                //photo
                takePhoto(view);
                break;
            case R.id.change_fix:
                //change
                changeFix(view);
                break;
            case R.id.video_test_update:
                //测试
                Intent intentS = new Intent(this, HttpDownloadService.class);
                startService(intentS);
                if (clientGPS != null) {
                    String url = "http://" + WifiHelper.getWifiIP(this) + ":8080/download";
                    clientGPS.updateDev(url);
                }
                break;
            case R.id.video_stab_enable:
                // Toggles the stabiliser and shows its state.
                if (stabThread != null) {
                    stabThread.setStabEnable(!stabThread.getStabEnable());
                    if (stabThread.getStabEnable())
                        video_stab_enable.setText("防抖开启");
                    else
                        video_stab_enable.setText("防抖关闭");
                }
                break;
            default:
                break;
        }
    }

    private void showPtz() {
        // Toggles the pan view: on, it zooms to 3 and shows the pan stick with its position reset;
        // off, it resets the transform.
        IMediaGles mediaGles=mStreamView1.getVideoTextureRenderer();
        isShowPtz=!isShowPtz;
        if(isShowPtz) {
            rudderLessX=0f;
            rudderLessY=0f;
            if ((mediaGles instanceof VideoTextureRenderer)) {
                VideoTextureRenderer videoTextureRenderer=(VideoTextureRenderer) mediaGles;
                videoTextureRenderer.getTouchRenderHelper().setScale(3.0f,!isRotate);
            }else if ((mediaGles instanceof BitmapSurfaceTexture)) {
                BitmapSurfaceTexture  videoTextureRenderer=(BitmapSurfaceTexture) mediaGles;
                videoTextureRenderer.getTouchRenderHelper().setScale(3.0f,!isRotate);
            }
            ptz_picture.setVisibility(View.VISIBLE);
            tranRudder.setVisibility(View.VISIBLE);
        }else{
            if ((mediaGles instanceof VideoTextureRenderer)) {
                VideoTextureRenderer videoTextureRenderer=(VideoTextureRenderer) mediaGles;
                videoTextureRenderer.getTouchRenderHelper().reset();
            }else if ((mediaGles instanceof BitmapSurfaceTexture)) {
                BitmapSurfaceTexture  videoTextureRenderer=(BitmapSurfaceTexture) mediaGles;
                videoTextureRenderer.getTouchRenderHelper().reset();
            }
            ptz_picture.setVisibility(View.GONE);
            tranRudder.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * 旋转镜像模式
     */
    private void setRotate() {
        // Captures the surface size for the rotation centre, turns sticks off when entering, stops
        // the spin when leaving and resets the transform either way.
        mWidthBase = mStreamView1.getSurfaceWidth();
        mHeightBase =  mStreamView1.getSurfaceHeight();
        isRotate = !isRotate;
        if (isRotate) {
            if(isRoker) {
                isRoker = false;
                rokerOff();
                con_hide.setImageResource(R.mipmap.mv_game);
            }
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate_press);
            if (firstRotate) {
                firstRotate = false;
                mHandler.sendEmptyMessageDelayed(29, 3000);
            }
        }else{
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
        }
        resetRS();
    }

    private void startGpsUdp() {
        // Creates the shared UDP client once, then starts it toward the gateway of whichever
        // device subnet this phone is on and restarts the send loop after 200 ms; other networks
        // leave it as it was.
        if (clientGPS == null) {
            clientGPS = UDPClientGPS.getInstance();
            clientGPS.registerGpsUdpListener(iGpsListener);
            clientGPS.setUpdate(false);
        }
        String selfAddress = WifiHelper.getLocalIpAddress();
        if (selfAddress.contains("192.168.80.")) {
            try {
                clientGPS.startGpsUdp(150, "192.168.80.1");
                clientGPS.resume();
                sendHandler.postDelayed(rcRunnable, 200);
            } catch (Exception e) {

            }
        } else if (selfAddress.contains("192.168.28.")) {
            try {
                clientGPS.startGpsUdp(150, "192.168.28.1");
                clientGPS.resume();
                sendHandler.postDelayed(rcRunnable, 200);
            } catch (Exception e) {

            }
        }
    }

    private void closeGpsUdp() {
        // Stops updates and pauses the client, then removes its listeners.
        if (clientGPS != null) {
            clientGPS.setUpdate(false);
            clientGPS.pause();
            clientGPS.unregisterGpsUdpListener(iGpsListener);
            clientGPS.releaseListener();
        }
    }
    private void unpackRXData(byte[] buffer) {
        // Parses one F-H frame by its type byte 3, then recurses when another F-H frame follows in
        // the same buffer. Buffers shorter than 7 bytes are dropped.
        if (buffer == null || buffer.length < 7) {
            return;
        }
        int key = BufChangeHex.byteToInt(buffer[3]);
        switch (key) {
            // Type 100 needs 18 bytes; byte 4 of 0x10 marks the device verified and keeps its ID
            // from bytes 14 to 17. The GPS protocol then leaves its start-up state either way.
            case 100:
                if (buffer.length < 18) {
                    break;
                }
                if (buffer[4] == 0x10) {
                    protocolGPS.verify = true;
                    protocolGPS.rxID0 = buffer[14];
                    protocolGPS.rxID1 = buffer[15];
                    protocolGPS.rxID2 = buffer[16];
                    protocolGPS.rxID3 = buffer[17];
                    Dbug.i("ReceiveDataGps0", "onGpsResult:0x64 100  true");
                } else {
                    protocolGPS.verify = false;
                    Dbug.i("ReceiveDataGps0", "onGpsResult:0x64 100  false");
                }
                Dbug.i("ReceiveDataGps0", "hw_Version= " + BufChangeHex.byteToInt(buffer[7],buffer[6])+",checkSum_Version= "+BufChangeHex.byteToInt(buffer[9],buffer[8])+",sw_devVersion= "+ BufChangeHex.byteToInt(buffer[11],buffer[10])
                        +" ,sw= "+BufChangeHex.toHex(new byte[]{buffer[13],buffer[12],buffer[11],buffer[10]}));
                protocolGPS.needInitialized = false;
                protocolGPS.needNormalCmd = false;
                break;
            // Type 101 is flight data for the GPS protocol.
            case 101:
                protocolGPS.needInitialized = false;
                protocolGPS.setPlaneData(buffer);
                break;
            // Type 102 reports calibration: 0x10 running, 0x11 success, 0x12 failure.
            case 102:
                switch (BufChangeHex.byteToInt(buffer[6])) {
                    case 0x10:
                        ToastUtils.show(getString(R.string.calibration));
                        break;
                    case 0x11:
                        ToastUtils.show(getString(R.string.calibration_success));
                        break;
                    case 0x12:
                        ToastUtils.show(getString(R.string.calibration_fail));
                        break;
                    default:
                        break;
                }
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x66 ");
                break;
            case 107:
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x6B ");
                break;
            case 109:
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x6D ");
                break;
            case 110:
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x6E ");
                break;
            // Type 160 carries a media key in byte 6, with start and stop acting only in the
            // opposite recording state.
            case 160://0xA0
                int subType = BufChangeHex.byteToInt(buffer[6]);//子命令参数
                switch (subType) {
                    case 0x01: //take picture
                        takePhoto(null);
                        break;
                    case 0x02:
                        if (!isRecordPrepared) {
                            takeVideo(null);
                        }
                        break;
                    case 0x04: //stop recording Video
                        if (isRecordPrepared) {
                            takeVideo(null);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 112:
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x70 ");
                break;
            case 113:
                BufChangeHex.byteToInt(buffer[6]);
                break;
            default:
                break;
        }

        // The frame length is the value from bytes 5 and 4 plus 7 header bytes; when bytesToInt
        // gives 11 the next frame would start at 18, and it is parsed only if bytes 18 and 19 are
        // F and H.
        int dataLength = BufChangeHex.bytesToInt(new byte[]{buffer[5], buffer[4]}) + 7;//包含协议头的字节长度
        // 后面紧跟着以 "FH" 开头的下一帧
        if (dataLength >= 7 && dataLength + 1 < buffer.length && buffer[dataLength] == 70 && buffer[dataLength + 1] == 72) {
            Dbug.i("HDManualCtrlActivityTAG", "unpack data RX dataLength = " + dataLength);
            int nextLength = buffer.length - dataLength;
            byte[] tmpData = new byte[nextLength];
            System.arraycopy(buffer, dataLength, tmpData, 0, nextLength);
            unpackRXData(tmpData);
        }
    }
    private void initVideoViewRecord() {
        // Gives the view the saved video size and the callback used for rendered-surface photos
        // and GL recording.
        mStreamView1.setVideoDstSize(mApplication.videoWidthSave, mApplication.videoHeightSave);
        mStreamView1.setRecordCallback(new RecordingCallback() {
            @Override
            public void onBuffer(IntBuffer pixelBuffer) {
                // One rendered frame becomes a photo on a new thread.
                if (isTakeOnMediaPhoto) {
                    isTakeOnMediaPhoto = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Dbug.i("HDManualCtrlActivityTAG", " 拍照 onBuffer");
                            String photoPName, photoLPath;
                            photoPName = AppUtils.getLocalPhotoName();
                            photoLPath = AppUtils.getCameraPath() + File.separator + photoPName;
                            Bitmap bmpSave = Bitmap.createBitmap(mStreamView1.getSurfaceWidth(), mStreamView1.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
                            IntBuffer intBufferCopyShot = pixelBuffer.duplicate();
                            intBufferCopyShot.rewind();
                            bmpSave.copyPixelsFromBuffer(intBufferCopyShot);
                            Dbug.i("HDManualCtrlActivityTAG", "isTakeOnMediaPhoto w=" + bmpSave.getWidth() + " ,h=" + bmpSave.getHeight());
                            Bitmap bmpFilp;
                            // In portrait or on the second stream the thumbnail is made 144 by 256
                            // and turned by -90 degrees, and the photo uses swapped width and
                            // height.
                            if (isSecondCamera|| screenRotation==0) {
                                Bitmap bmpFilpOld = BitmapUtil.getBitmapSizeByC(bmpSave, 144, 256, true);
                                bmpThumb = BitmapUtil.setRotationByC(bmpFilpOld, -90);
                                bmpFilp=BitmapUtil.adjustBitmapSizeByC(bmpSave,pictureHeight,pictureWidth,-pivotoldX,-pivotoldY,(int) videoAngle, videoScale, null,true);
                                photoPName = AppUtils.getLocalPhotoPName();
                                photoLPath = AppUtils.getCameraPath() + File.separator + photoPName;
                            } else {
                                bmpThumb = BitmapUtil.getBitmapSizeByC(bmpSave, 256, 144, true);
                                bmpFilp=BitmapUtil.adjustBitmapSizeByC(bmpSave,pictureWidth,pictureHeight,-pivotoldX,-pivotoldY,(int) videoAngle, videoScale, null,true);
                            }
                            mHandler.sendEmptyMessage(38);
                            if (AppUtils.bitmapToFile(mApplication.getApplicationContext(), bmpFilp, photoLPath, photoPName, 99)) {
                                if (!bmpFilp.isRecycled()) {
                                    bmpFilp.recycle();
                                }
                            }
                            System.gc();
                            FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(photoLPath), "image/jpeg");
                        }
                    }).start();
                }
            }

            @Override
            public void onTextureID(int textureID) {
                if (mRecorderSurfaceTexture != null) {
                    mRecorderSurfaceTexture.setTextureID(textureID);
                    // The first texture after recording starts sizes the recorder, swapped in
                    // portrait, and starts its EGL on the view's context; later textures are
                    // written as frames.
                    if (mRecorderSurfaceTexture.isRecording()) {
                        if (!mRecorderSurfaceTexture.isRunning()) {
                            IMediaGles mediaGles=mStreamView1.getVideoTextureRenderer();
                            if(mediaGles!=null) {
                                Dbug.i("HDManualCtrlActivityTAG", "onSizeChange-videoWidthSave= " + mApplication.videoWidthSave + " ,videoHeightSave= " + mApplication.videoHeightSave);
                                Dbug.i("HDManualCtrlActivityTAG", "onSizeChange-rVideoHeight= " + rVideoWidth + " ," +
                                        "rVideoHeight= " + rVideoHeight + " ,sameSize=" + takeFromScreen);
                                mRecorderSurfaceTexture.setVideoSize(mStreamView1.getSurfaceWidth(),mStreamView1.getSurfaceHeight());
                                if (isSecondCamera|| screenRotation==0) {
                                    mRecorderSurfaceTexture.onSizeChange(rVideoHeight, rVideoWidth);
                                } else {//横屏录像
                                    mRecorderSurfaceTexture.onSizeChange(rVideoWidth, rVideoHeight);
                                }
                                if ((mediaGles instanceof VideoTextureRenderer)) {
                                    VideoTextureRenderer videoTextureRenderer=(VideoTextureRenderer) mediaGles;
                                    mRecorderSurfaceTexture.startEgl(videoTextureRenderer.getEglContext());
                                }else if ((mediaGles instanceof BitmapSurfaceTexture)) {
                                    BitmapSurfaceTexture  videoTextureRenderer=(BitmapSurfaceTexture) mediaGles;
                                    mRecorderSurfaceTexture.startEgl(videoTextureRenderer.getEglContext());
                                }
                            }
                        } else {
                            mRecorderSurfaceTexture.setTextureFrame();
                            videoFPS++;
                            // When writing falls behind elapsed time times videoRate, up to three
                            // extra copies go out at gaps of 2, 8 and 16: at 4 s and 25 fps the
                            // target is 100, and a count of 85 after the first write gets two
                            // more, reaching 87.
                            int sr = 1;
                            if (videoFPS < secondCountFloat * videoRate - 2) {
                                mRecorderSurfaceTexture.setTextureFrame();
                                videoFPS++;
                                sr++;
                            }
                            if (videoFPS < secondCountFloat * videoRate - 8) {
                                mRecorderSurfaceTexture.setTextureFrame();
                                videoFPS++;
                                sr++;
                            }
                            if (videoFPS < secondCountFloat * videoRate - 16) {
                                mRecorderSurfaceTexture.setTextureFrame();
                                videoFPS++;
                                sr++;
                            }
                            Dbug.i("HDManualCtrlActivityTAG", " 录像 onBuffer= "+sr+" ,videoFPS= " + videoFPS+" ,videoRate= " +secondCountFloat * videoRate);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                // A message containing failed shows the hint; recording stops on the main thread.
                if (error.contains("failed")) {
                    ToastUtils.show(R.string.recordtip);
                    waitting.setVisibility(View.GONE);
                }
                if (isRecordPrepared) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLocalRecording();
                        }
                    });
                }
                if (mHandler != null)
                    mHandler.sendEmptyMessage(25);
            }
        }, false);
    }
    private void initRecordFBO() {
        // Creates the raw encoder once with callbacks for music merge or registration.
        if (mRecordEncoder == null) {
            mRecordEncoder = new CameraRecordEncoder2();
            mRecordEncoder.setCallback(new RecordOpenGLCallback() {
                @Override
                public void onSuccess(final String videoPath) {
                    if (selectedMusic && song != null && song.getPath() != null) {//需要视频合成
                        mHandler.removeMessages(28);
                        mHandler.sendEmptyMessageDelayed(28, 1000);
                    } else {//不合成音频
                        pushData(true, videoPath);
                    }
                }
                @Override
                public void onFailed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String tips = getString(R.string.take_video_open_failed);
                            if (ContextCompat.checkSelfPermission(
                                    getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                tips = tips + "--" + getString(R.string.request_sdcard_permission);
                            }
                            ToastUtils.show(tips);
                            stopLocalRecording();
                        }
                    });
                }
            });
            recording = mRecordEncoder.isRecording();
        }
    }

    private void startShareRecording() {
        // Starts GL recording unless it already runs: the bit rate is width * height * rate, 1280
        // * 720 * 25 = 23040000, and portrait or the second stream swaps width and height.
        if (mRecorderSurfaceTexture == null) {
            mRecorderSurfaceTexture = new RecorderSurfaceTexture(this);
            mRecorderSurfaceTexture.setRecordOpenGLCallback(new RecordOpenGLCallback() {
                @Override
                public void onSuccess(String url) {
                    if (selectedMusic && song != null && song.getPath() != null) {
                        oldVideoUrl = url;
                        mHandler.removeMessages(28);
                        mHandler.sendEmptyMessageDelayed(28, 1000);
                    } else {
                        FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(url), "video/mp4");
                    }
                }

                @Override
                public void onFailed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = "录像失败";
                            if (ContextCompat.checkSelfPermission(mApplication, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                msg += "--" + getString(R.string.request_sdcard_permission);
                            }
                            ToastUtils.show(msg);
                        }
                    });
                }
            });
        }

        if (mRecorderSurfaceTexture != null && !mRecorderSurfaceTexture.isRunning()) {
            recordSrcData = false;
            isRecordPrepared = true;
            videoFPS = 0;
            String url = PathUtil.DCIM_PATH + "/" + REC_PREFIX + System.currentTimeMillis() + ".mp4";
            oldVideoUrl = url;
            Dbug.i("HDManualCtrlActivityTAG", "startRecording-videoWidthSave= " + mApplication.videoWidthSave + " ,videoHeightSave= " + mApplication.videoHeightSave);
            int bitRate = rVideoHeight * rVideoWidth * videoRate;
            if (isSecondCamera || screenRotation == 0) {
                mRecorderSurfaceTexture.startRecording(rVideoHeight, rVideoWidth, bitRate, url, videoRate);
            } else {
                if (mApplication.getDeviceDesc().getForward_rotation() == 90) {
                    mRecorderSurfaceTexture.startRecording(rVideoWidth, rVideoHeight, bitRate, url, videoRate);
                } else {
                    mRecorderSurfaceTexture.startRecording(rVideoWidth, rVideoHeight, bitRate, url, videoRate);
                }
            }
            showVideoUI();
        }
    }

    private void stopShareRecording() {
        // Ends and stops the GL recorder and clears the recording flag.
        if (mRecorderSurfaceTexture != null) {
            mRecorderSurfaceTexture.endRecording();
        }
        isRecordPrepared = false;
        if (mRecorderSurfaceTexture != null) {
            mRecorderSurfaceTexture.stopRecording();
        }
    }

    @Override
    public void onProgress() {

    }

    /**
     * Music recording timer: each tick shows the time left and elapsed seconds; at the end it
     * stops recording through takeVideo.
     */
    private class Countdown extends CountDownTimer {

        public Countdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUtilFinish) {
            tvRecTime.setText(DateUtil.getTime((int) millisUtilFinish));
            // Elapsed time is MAX_VID_DURATION minus the time left, so 185000 - 180000 shows 5 s.
            int musicTime = MAX_VID_DURATION - (int) millisUtilFinish;
            musicProgress.setProgress(Math.round(musicTime / 1000f));
            String time = Common.intToTime2(Math.round(musicTime / 1000f));
            frameTotalEnd = musicTime / frameRateTime;
            current_time.setText("" + time);
        }

        @Override
        public void onFinish() {
            musicProgress.setVisibility(View.GONE);
            total_time.setVisibility(View.GONE);
            current_time.setVisibility(View.GONE);
            tvRecTime.setText("00:00");
            //自动停止录像
            takeVideo(null);
        }
    }

    private void startUDPVideo(String host) {
        // Builds the UDP video receiver once; each datagram is decoded as an image, sized, turned
        // 180 degrees when isRev is set, copied for the detector and drawn on the main thread.
        Dbug.i("HDManualCtrlActivityTAG", "startUDPVideo");
        if (udpClientVideo == null) {
            udpClientVideo = UDPClientVideo.getInstance();
            udpClientVideo.registerListener(new IGpsListener() {
                @Override
                public void onGpsResult(byte[] data) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) return;

                    if (takeTestPhoto) {
                        String name = "Log_" + Calendar.getInstance().getTimeInMillis();
                        AppUtils.bytesToFile(data, PathUtil.VERSION_PATH + File.separator + name);
                        takeTestPhoto = false;
                    }

                    dataWidth = bitmap.getWidth();
                    dataHeight = bitmap.getHeight();

                    mStreamView1.setGLSize(dataWidth, dataHeight);

                    if (isRev) bitmap = BitmapUtil.adjustPhotoRotationByC(bitmap, 180);

                    if (detectorThread != null && detectorThread.isRunning()) {
                        Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        detectorThread.addData(bitmap2);
                    }

                    final Bitmap drawBitmap = bitmap;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mStreamView1.drawBitmap(drawBitmap);
                        }
                    });
                }

                @Override
                public void onError(int code, String msg) {

                }
            });
        }
        udpClientVideo.startUdp(host, 7070);
    }

    private void closeUdpVideo() {
        // Releases the receiver, stops the view's drawing and drops the reply server.
        if (udpClientVideo != null) {
            udpClientVideo.closeUdp();
            udpClientVideo.releaseListener();
            udpClientVideo = null;
        }
        mStreamView1.stopRunning(false);
        closeUdpServer();
    }

    private void initPlayer(String ip) {
    }

    private void initUdpVideo(final String ip, final int port) {
        // A receiver whose socket is down is dropped so the next call builds a new one; the view
        // is reset to a 640 by 480 frame.
        if (udpClientVideo == null) {
            Dbug.i("HDManualCtrlActivityTAG", "initUdpVideo null");
            startUDPVideo(ip);
        } else {
            Dbug.i("HDManualCtrlActivityTAG", "initUdpVideo");
            if (!udpClientVideo.getSocketState()) {
                udpClientVideo = null;
            } else {
                udpClientVideo.startUdp(ip, port);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStreamView1.initGLSize((int) MainApplication.screenWidth, (int) MainApplication.screenHeight);

                mStreamView1.setGLSize(640, 480);
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
                mStreamView1.setMode(0);
                mStreamView1.setFilter(filterNumber);
                mStreamView1.setFrameRate(getVideoRate(mApplication.getDeviceSettingInfo().getCameraType()));
                if (clientGPS != null) clientGPS.openRts();
            }
        });
    }

    private void closeUdpServer() {
        // Drops the reply server so initUdpServer makes a new one.
        if (udpServerGPS != null) {
            udpServerGPS.releaseListener();
            udpServerGPS = null;
        }
    }

    private void initUdpServer(String ip, int port) {
        // A server whose socket is down is dropped, and the next call builds a new one.
        if (udpServerGPS == null) {
            udpServerGPS = UDPServerGPS.getInstance();
            udpServerGPS.registerListener(iGpsListener);
            udpServerGPS.startUdp(ip, port);
        } else {
            if (!udpServerGPS.getSocketState()) {
                udpServerGPS = null;
            } else {
                udpServerGPS.registerListener(iGpsListener);
                udpServerGPS.startUdp(ip, port);
            }
        }
    }

    private void showFuncDialog() {
        // Portrait function dialog: any result but -1 clears the highlight, and several functions
        // refuse portrait.
        if (gpsFuncDialog == null) {
            gpsFuncDialog = new GpsFuncDialog(this, new GpsDialogListener() {
                @Override
                public void on_gps_dialog_listener(int result, int position) {
                    Dbug.i("HDManualCtrlActivityTAG", "gpsFuncDialog return= " + result);
                    if (result != -1) mFuncNUm = -1;
                    switch (result) {
                        case 0: { //体感操作
                            motionBtnClick(null);
                            break;
                        }
                        case 2: { //手掌视频
                            if (isPortrait) {
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            openPalmVideo(null); //手掌视频
                            break;
                        }
                        case 3: { //切换相机
                            if (isSecondCamera) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            switchCamera(null); //切换相机
                            break;
                        }
                        case 4: { //修改模式
                            setMode(null); // 修改模式
                            break;
                        }
                        case 5: { //打开定点模式
                            openFix(null); //打开定点模式
                            break;
                        }
                        case 6: { //手掌跟随
                            if (isPortrait) {
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            setPalmFollow(null); //手掌跟随
                            break;
                        }
                        case 7: { //全景
                            if (isPortrait) {
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            pano(); //全景
                            break;
                        }
                        case 8: { //VR
                            if (isPortrait) {
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            vr(null); //VR
                            break;
                        }
                        case 9: { //姿态
                            onHead(null); //姿态
                            break;
                        }
                        case 10: { //画框
                            drawline(null); //画框
                            break;
                        }
                        case 11: { //画面翻转
                            hdRev(null); //画面翻转
                            break;
                        }
                        case 12: { //避障
                            bizhang(); //避障
                            break;
                        }
                        case 13: { //灯光
                            ToastUtils.show(R.string.func_mode_light_tip);
                            isLightOn = !isLightOn;
                            if (isLightOn) {
                                con_light.setImageResource(R.mipmap.btn_light_on);
                            } else {
                                con_light.setImageResource(R.mipmap.btn_light_off);
                            }
                            protocol1.setLightState(isLightOn);
                            break;
                        }
                        case 14: { //旋转
                            rotationBtnClick(null);
                            break;
                        }
                    }
                    menuShow = false;
                }
            }, 1);
        }

        // The rear option needs a second camera or rear view plus rear switching support.
        boolean rearExit;
        if (MainApplication.PLANE_TYPE == 1) {
            rearExit = mApplication.getDeviceDesc().getCamera_num() > 1;
        } else {
            rearExit = mApplication.getDeviceSettingInfo().isExistRearView();
        }
        rearExit = rearExit && mApplication.getDeviceDesc().isSwitch_rear_state();
        gpsFuncDialog.setRearExit(rearExit);
        gpsFuncDialog.setPIPExit(hasFix && mApplication.isPipShow);
        gpsFuncDialog.setPanoExit(mApplication.isPanoShow);
        gpsFuncDialog.setBodyFollowMode(mApplication.isBodyFollowShow);
        gpsFuncDialog.setPalmFollowMode(mApplication.isPalmFollowShow);
        gpsFuncDialog.setPalmMode(mApplication.isGestureShow);
        gpsFuncDialog.setBizhangMode(mApplication.isBzShow);
        gpsFuncDialog.setNoHeadMode(mApplication.getDeviceDesc().isHeadness_state());
        gpsFuncDialog.setVRMode(mApplication.getDeviceDesc().isVr_state());
        gpsFuncDialog.setRotationMode(true);
        gpsFuncDialog.show(mFuncNUm);
    }

    private void connectQZ(String msg) {
        // Requests the device Wi-Fi, which has no internet; when it appears the process is bound
        // to it and UDP starts. If registering fails, UDP starts on the current network.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        Dbug.i(tag, "ConnectionMSG- ConnectivityManager");
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Dbug.i(tag, "ConnectionMSG- onAvailable.... ");
                // bind the process to the Wi-Fi network without internet
                if (connectivityManager != null) {
                    // The callback removes itself on first use, so one request binds only once.
                    if (qzNetworkCallback == this) qzNetworkCallback = null;
                    connectivityManager.unregisterNetworkCallback(this);
                    connectivityManager.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
                initQZ(msg);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onLinkPropertiesChanged(final @NonNull Network network, final @NonNull LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
            }

            @Override
            public void onBlockedStatusChanged(Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
            }
        };
        if (connectivityManager != null) {
            try {
                if (qzNetworkCallback != null) connectivityManager.unregisterNetworkCallback(qzNetworkCallback);
                qzNetworkCallback = networkCallback;
                connectivityManager.registerNetworkCallback(request, networkCallback);
            } catch (Exception e) {
                qzNetworkCallback = null;
                initQZ(msg);
            }
        }
    }

    private void initQZ(String msg) {
        // Starts the UDP client, the reply server on port 7081 and video on port 7070.
        startGpsUdp();
        initUdpServer(msg, 7081);
        initUdpVideo(msg, 7070);
    }
}
