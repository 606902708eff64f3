/*
 * Runs the manual flight screen. It opens a socket player for the device's live MJPEG stream and
 * draws each frame into mjpegView, and into mjpegView1 in VR mode. Touch sticks, on-screen
 * buttons, the phone's motion sensor and face, body or palm detection all become channel, trim and
 * flag values in protocol1, with some mirrored into protocolHuiYuan. A HandlerThread named
 * sendData carries two handlers: rcRunnable on sendHandler packs and sends the protocol every 40
 * ms, and workHandler's messages 1 and 20 to 23 pull channels back to 128 after a touch or
 * tracking update. DeviceBroadcastReceiver reacts to device replies by opening, resizing or
 * switching the stream and finishing photo or video tasks that waited for a mode change. onCreate
 * must run its setup before onResume, because onResume builds sendHandler on the looper of the
 * thread that onCreate starts.
 */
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
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import com.fh.beans.StreamInfo;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;
import com.libyuv.util.YuvUtil;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.opencv.core.CvType;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import com.Util.FileUtil;
import com.fh.hdutil.AppUtils;
import com.fh.util.MyApplication;
import com.fh.util.ZoomJpgThread;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.valtetor.ViewUtils;
import com.nortavel.openCVJni;
import com.zenrafen.service.CommunicationService;
import java.io.File;
import java.util.concurrent.Executors;
import org.opencv.android.Utils;
import org.opencv.imgproc.Imgproc;
import android.content.IntentFilter;
import android.os.Build;
import com.fh.listener.RudderListener;
import com.fh.util.MsgCallback;
import android.content.res.Configuration;
import android.view.KeyEvent;
import com.fh.util.ActivtyUtil;
import com.valtetor.view.annotation.event.OnClick;
import com.zenrafen.dialog.MasterHelpDialog;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.Util.SoundPoolHelper;
import com.daldanex.activity.AlbumListActivity;
import com.zenrafen.dialog.EditDialog;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import com.fh.hdutil.BitmapUtil;
import com.fh.util.StorageUtil;
import com.fh.util.TimeFormater;
import android.net.Uri;
import com.fh.hdutil.PathUtil;
import com.daldanex.utils.MusicControlUtils;
import java.util.Timer;
import java.util.TimerTask;
import com.fh.util.TimeFormate;
import com.daldanex.activity.MusicLibraryActivity;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.dialog.RenderDialog;
import io.microshow.rxffmpeg.VideoUitls;
import android.content.BroadcastReceiver;
import android.os.CountDownTimer;
import com.jieli.lib.stream.beans.StateInfo;
import com.valtetor.util.PreferencesHelper;
import com.daldanex.utils.DateUtil;
import com.zenrafen.widget.MyCountTimer;

/**
 * Manual flight control screen.
 *
 * Screen for manual flight. It draws the live stream into two MjpegViews, feeds frames and audio
 * to the recorder, and keeps stick and trim values in protocol1, with some trims mirrored into
 * protocolHuiYuan.
 *
 * This is the manual flight screen. It has button-driven channel control over Protocol1, an MJPEG
 * preview, photo capture and local AVI recording.
 *
 * Manual flight screen. It shows the live video, lays out the stick controls chosen by
 * operationgMode (0 classic, 1 gun grip, 2 selfie stick, 3 hidden classic), steers the drone from
 * face, palm or body tracking, and records video with optional music.
 *
 * Manual control screen that shows the MJPEG preview, reacts to device state broadcasts and drives
 * photo and video capture.
 */
public class ManualCtrlActivity extends AppCompatActivity implements IConstants, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {

    private static final String TAG = "PreviewActivityTAG";
    // 追随模式发送线程
    //----------摇杆控制------------
    private HandlerThread sendThread; // 创建线程
    /**
     * Created once in onResume on sendThread's looper and used only to post rcRunnable. Callers
     * remove pending copies before posting, so only one send loop runs. onDestroy clears its queue
     * before the looper quits.
     */
    private Handler sendHandler; // 消息队列
    //拍照视频路径
    String recordDir;
    /**
     * Path of the last file the AvcEncoder reported as saved. mergeLocationVideo reads it as the
     * merge source, and onSuccess deletes that file once a merged copy exists.
     */
    String oldVideoUrl;

    @ViewInject(R.id.con_return_control)
    private ImageView return_control;

    // 人体识别
    @ViewInject(R.id.con_body)
    private ImageView con_body;
    /**
     * Distance of the first finger from the screen centre at ACTION_DOWN, from
     * AppUtils.spacingCenter. In rotate mode viewTouch scales the picture by how much later moves
     * change this distance.
     */
    private double down2CenterDistance;
    private double move2CenterDistance;
    /**
     * Holds either a decoded panorama frame or the small ARGB_4444 copy of the last saved photo
     * used as a thumbnail. thumRunnable and onDestroy recycle it and set it to null, so any code
     * reading it must check for null first.
     */
    private Bitmap bmp;

    @ViewInject(R.id.con_back)
    private ImageView con_back;
    @ViewInject(R.id.con_hide)
    private ImageView con_hide;

    @ViewInject(R.id.con_file1)
    private ImageView con_file1;
    // 引导tips
    @ViewInject(R.id.con_tips)
    RelativeLayout con_tips;
    // Tip
    @ViewInject(R.id.con_tips1)
    RelativeLayout con_tips1;
    /**
     * When set, the next video frame is converted once with YuvUtil.ARGBToNV12 only to log the
     * time taken; the flag clears itself on that frame.
     */
    private boolean yuvtest;
    //当前播放时间
    @ViewInject(R.id.current_time)
    TextView current_time;
    @ViewInject(R.id.total_time)
    TextView total_time;
    @ViewInject(R.id.waitting)
    TextView waitting;
    //手掌追随
    @ViewInject(R.id.con_palm_follow)
    private ImageView palm_follow;

    // 人脸识别
    @ViewInject(R.id.con_face)
    private ImageView con_face;
    @ViewInject(R.id.con_filter)
    private ImageView con_filter;
    @ViewInject(R.id.ptz_picture)
    private ImageView ptz_picture;
    @ViewInject(R.id.ptz_layout)
    private RelativeLayout ptz_layout;
    /**
     * Current angle in degrees of the spin animation run by xuanRunnable. viewTouch seeds it with
     * the finger's angle at the end of a swipe, and xuanRunnable sets it back to 0 when it stops.
     */
    private int degreeSelf;
    /**
     * Current scale of the spin animation. xuanRunnable moves it by 0.07 per step and turns around
     * when it passes 0.1 or 1.3, so the picture pulses while it spins.
     */
    private float scaleSelf;
    /**
     * Gates sending in rcRunnable. rockercon sets it when the stick overlay opens and clears it
     * when it closes, and onDestroy clears it. The loop keeps reposting while it is false.
     */
    private boolean sendData = true;
    /**
     * Time of the latest ACTION_DOWN on the video. viewTouch copies the previous value into
     * mLastTime first, so two downs less than 300 ms apart count as a double tap.
     */
    private long mCurTime;
    //连续点击某个键的时间间隔
    private long mLastTime;
    /**
     * Time of the last back press that showed the exit toast. A second press within 2 s is passed
     * on to the default handler.
     */
    private long mExitTime;
    // 上次发送追随数据的时间
    private long aa;

    /***************************************
     * OSD
     ***************************************/
    @ViewInject(R.id.scale_num)
    TextView scale_num;
    @ViewInject(R.id.con_menu)
    private ImageView con_menu;
    boolean stop;
    public MainApplication mApplication;
    /**
     * Spin direction for xuanRunnable: true adds to degreeSelf and false subtracts. viewTouch
     * picks it from the half of the screen the swipe started in and whether the finger moved down
     * or up.
     */
    private boolean rotationSense = true;
    /**
     * true grows scaleSelf and false shrinks it. xuanRunnable flips it when the scale falls below
     * 0.1 or rises above 1.3.
     */
    private boolean scaleSense = false;
    /**
     * Swipe speed in pixels per millisecond, set at ACTION_UP. Each animation step turns 2 + 3 ×
     * speed degrees, so a 600 px swipe in 150 ms (4 px/ms) turns 14 degrees per step.
     */
    private double rotationSpeed;
    /**
     * Spin animation posted on mHandler every 60 ms after a fast swipe in rotate mode. Each step
     * turns the preview and pulses its scale. Once the angle reaches ±720 degrees (two turns) it
     * stops and resets rotation to 0 and scale to 1. With rotationSpeed 0 a step is 2 degrees, so
     * a spin that starts at 0 takes 360 steps, about 21.6 s.
     */
    private Runnable xuanRunnable = new Runnable() {
        @Override
        public void run() {
            if (rotationSense) {
                degreeSelf += 2 + rotationSpeed * 3;
            } else {
                degreeSelf -= 2 + rotationSpeed * 3;
            }
            // The scale only changes while the spin is still inside its two-turn window, so the
            // final reset is always to scale 1.
            if (-720 < degreeSelf && degreeSelf < 720) {
                if (scaleSelf < 0.1) {
                    scaleSense = true;
                } else if (scaleSelf > 1.3) {
                    scaleSense = false;
                }
                if (scaleSense) scaleSelf += 0.07;
                else scaleSelf -= 0.07;
                // Goes through setScaleOfIjk so the value is clamped to 0.2..4.0 and recorded in
                // oldScaleWidth. The PTZ pan limits and the next gesture then start from what is
                // on screen.
                setScaleOfIjk(scaleSelf);
                mjpegView.setRotation(degreeSelf);
                mHandler.postDelayed(this, 60);
            } else if (degreeSelf >= 720) {
                // Both ends of the range stop the same way. removeCallbacks matters because this
                // run has not yet posted itself again, and it also drops any copy that viewTouch
                // posted.
                mHandler.removeCallbacks(xuanRunnable);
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
    /**
     * Created once and registered on the application context by registerBroadcastReceiver;
     * onDestroy unregisters the same instance.
     */
    private DeviceBroadcastReceiver mReceiver;
    /**
     * Offset between the touch point and the hidden left wheel's origin, set on ACTION_DOWN as x
     * minus the wheel radius. Move events subtract it, so the spot where the finger first landed
     * maps to the wheel centre at (radius, radius).
     */
    private float xLeftEvent;
    /**
     * check the button is hold or not.
     */
    private boolean isHold;
    private float yLeftEvent;
    /**
     * Half the screen height, set on the first frame. sendFollowData treats a target whose centre
     * lies within 30 px of it as level, and measures climb or descent from it.
     */
    private float initHeight;
    private float initWidth;
    private float xRightEvent;
    private float yRightEvent;
    // 左右手切换
    private boolean rightmode;
    /**
     * Finger spacing when the second finger lands. A pinch adds three times the change in spacing,
     * divided by the screen width, to the scale at that moment.
     */
    private double twoPointDistance;
    /**
     * Largest pan offset allowed at the current zoom: half of the extra width the zoom adds,
     * recomputed on each PTZ stick update. At scale 2 with a 1280×720 stream it is 640, and maxH
     * is 360.
     */
    float maxW;
    float maxH;
    /**
     * Screen pixels per stream pixel, computed on the first frame. Detection rectangles are
     * multiplied by these ratios and touch points divided by them. A 1920×1080 screen with a
     * 1280×720 stream gives 1.5 for both.
     */
    private float mHeightRatio;
    private float mWidthRatio;
    //多指触屏
    public static final float SCALE_MAX = 4.0f;
    /**
     * Zoom bounds; setScaleOfIjk applies the same 0.2 and 4.0 as literals.
     */
    private static final float SCALE_MIN = 0.2f;
    private PackageInfo info;
    private SharedPreferences sp;
    /**
     * Editor on the "data" preferences, obtained in getEditor. The trim callbacks commit through
     * it only when issave is set.
     */
    private SharedPreferences.Editor editor;

    //选中歌曲
    Song song;
    @ViewInject(R.id.tv_music_name)
    private TextView tvMusicName;
    @ViewInject(R.id.iv_music_del)
    private ImageView ivMusicDel;
    //进度条
    //歌曲进度条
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
    /**
     * Hidden-mode wheels. initView looks them up by id because they are not injected. Each stays
     * invisible until a touch in hidden classic mode places it under the finger, and it is hidden
     * again when the finger lifts.
     */
    private RockerBgView leftRudder_hide;
    //侧边摇杆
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

    // 是否已经保存微调数据
    private boolean issave;

    /**
     * Pool of five threads, created lazily by startZoomJpegThread for JPEG upscaling jobs.
     */
    private ExecutorService mExecutorService;
    /**
     * Copied from the "online" intent extra. Most flight and capture buttons return at once when
     * it is false, and rcRunnable only sends while it is true.
     */
    private boolean online;
    @ViewInject(R.id.rocker_hide)
    private RelativeLayout rocker_hide;

    @ViewInject(R.id.text_mode)
    private TextView modeText;

    // 摇杆控制与重力感应控制切换按钮
    @ViewInject(R.id.con_zhongli)
    private ImageView motionBtn;

    // 体感板
    @ViewInject(R.id.motionView)
    private MotionView motionView;

    @ViewInject(R.id.con_music_select)
    private ImageView con_music_select;

    //歌曲选择
    @ViewInject(R.id.con_music)
    private ImageView con_music;

    /**
     * Lock state toggled by the arm button and handed to protocol1.setLock.
     */
    private boolean arm;
    /**
     * Name of the last file given to startZoomJpegThread. A request with the same name again is
     * skipped.
     */
    private String lastFileName;

    // 分辨率切换
    @ViewInject(R.id.con_vga)
    private ImageView switchCamera;

    @ViewInject(R.id.con_vga2)
    private ImageView switchCamera2;


    @ViewInject(R.id.con_file_ma)
    private ImageView con_file;


    @ViewInject(R.id.con_takephoto)
    private ImageView takephoto;

    // 录像
    @ViewInject(R.id.con_video)
    private ImageView takevideo;

    //经典左
    @ViewInject(R.id.classic_left_layout_ma)
    private RelativeLayout classicLeft;

    //经典右
    @ViewInject(R.id.classic_right_layout_ma)
    private RelativeLayout classicRight;

    //体感左
    @ViewInject(R.id.motion_left_ma)
    private Button leftmotion;

    /**
     * Name and folder of the photo being saved. The photo thread sets them and the upscale success
     * toast shows the name.
     */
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
    //体感右
    @ViewInject(R.id.motion_right_ma)
    private Button rightmotion;

    @ViewInject(R.id.gesture_thum)
    private ImageView gesture_thum;
    //镜像左
    @ViewInject(R.id.righthand_classic_left_layout_ma)
    private RelativeLayout rightClassicLeft;

    //镜像右
    @ViewInject(R.id.righthand_classic_right_layout_ma)
    private RelativeLayout rightClassicRight;

    @ViewInject(R.id.rl_manualview_ma)
    private RelativeLayout rl_manual;

    // 摇杆;罗轮
    @ViewInject(R.id.manualView_ma)
    private ManualView manualView;

    // 视频显示
    //---------------播放-------------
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
    //画线功能
    @ViewInject(R.id.con_drawline)
    private ImageView con_drawline;
    // 返航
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
    // 无头模式
    @ViewInject(R.id.con_nohead)
    private ImageView onhead;
    //手掌视频
    @ViewInject(R.id.con_palm)
    private ImageView open_palmVideo;
    @ViewInject(R.id.con_roll)
    private ImageView rollView;
    //倒计时
    @ViewInject(R.id.con_time)
    private ImageView tv_time;
    // vr模式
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
    // 微调
    @ViewInject(R.id.trim_4)
    private MicroTrimView trim4;

    // 操作提示图片
    @ViewInject(R.id.tip_image1)
    ImageView tip_image1;
    @ViewInject(R.id.tip_image2)
    ImageView tip_image2;
    // 操作提示1
    @ViewInject(R.id.tip_text1)
    TextView tip_text1;
    @ViewInject(R.id.tip_text2)
    TextView tip_text2;
    // 操作提示3
    @ViewInject(R.id.tip_text3)
    TextView tip_text3;

    //录像时间
    @ViewInject(R.id.rl_rec_time)
    private RelativeLayout rl_rec_time;
    @ViewInject(R.id.tvRecTime)
    private TextView tvRecTime;
    //------------------------
    private TextView tvFPS;

    private View view;

    private boolean hasFix = false;

    // 确定手势操控的控制区域
    private float cPalmWidth;
    // 确定体感操控的控制区域
    private float cBodyWidth;
    private boolean isFill = true;
    private int mTransMode = 1;// 不同的变换模式
    /**
     * Holds the stick channels, trims and one-shot command flags that rcRunnable packs. UI
     * handlers, touch threads, the sensor callback, the detection threads and workHandler all
     * write into it.
     */
    private Protocol1 protocol1 = new Protocol1();
    /**
     * Second packet format. rcRunnable uses it when MainApplication.isQuanzhi is set or the device
     * protocol version is "2". Only the four stick channels are copied from protocol1 before each
     * send; buttons set some trims and flags on it directly.
     */
    private ProtocolOfQuanzhi protocolHuiYuan = new ProtocolOfQuanzhi();
    /**
     * true while the touch sticks drive the channels and false while the motion sensor does.
     * onDestroy stops the sensor only when it is false.
     */
    private boolean isManual = true;
    ProtocolCallback pcb = new ProtocolCallback();
    /**
     * Mode read from the "flight" preference. showMode uses it to pick flight or master layout at
     * resume, while flyMode tracks the toggles made on this screen.
     */
    private boolean flightMode = true;
    //画线
    private boolean drawline;
    /**
     * Headless state toggled by onHead and passed to both setter variants of protocol1 and to
     * protocolHuiYuan.
     */
    private boolean nohead;
    private boolean isRev;
    /**
     * true from confirming the panorama dialog until the stitch ends. While it is set,
     * downloadRunnable does not repost itself, because saveMergePicture posts it once per captured
     * frame.
     */
    private boolean isPanorama;
    /**
     * Armed by message 35 after each turn between shots. The next video frame is decoded, added to
     * the stitch, and clears the flag, so exactly one frame is taken per cycle.
     */
    private boolean isPanoramaA;
    /**
     * Panorama frames captured so far. On reaching 10 the stitch runs and the count returns to 0.
     * panoImage refuses to start while it is above 0.
     */
    private int panoN;
    /**
     * Channel 4 value used while turning between panorama shots: the dialog value plus 150, so the
     * default 30 gives 180.
     */
    private int panoSpeed;
    /**
     * Speed step index. speed() adds 1 before testing and sets it to -1 after step 2, so presses
     * from the start value 0 go 1, 2, 0, 1 and so on.
     */
    private int speed;
    private CyvoRo cyvoRo;

    private boolean isRecOn = false;
    int time;
    /**
     * Counts sensor updates while the board is pressed and the phone is not moving up. At 70 the
     * count restarts and channel 2 is recentred.
     */
    int mStep;
    /**
     * Last parameter of the 3100 status reply. rev() sends 1 when it is 0 and 0 otherwise, so each
     * press asks for the opposite of the known state.
     */
    private int mState;
    /**
     * Stream frame size taken from params 3 and 4 of the 0050 reply. It stays 1280×720 until a
     * reply arrives, and it also sizes the MjpegViews and the pan limits.
     */
    private int dataWidth = 1280;
    private int dataHeight = 720;
    /**
     * Size recordings are meant to be saved at; the 0050 reply picks it from the stream size and
     * size index.
     */
    private int videoSaveWidth = 1280;
    private int videoSaveHeight = 720;
    /**
     * Size saved photos are scaled to. The 0050 reply first picks it from the stream size and then
     * always replaces it with MainApplication.PICTURE_WIDTH and PICTURE_HEIGHT.
     */
    private int photoSaveWidth = 1280;
    private int photoSaveHeight = 720;
    /**
     * Image level passed to the MjpegViews together with the frame size. The 0057 reply updates it
     * only with values from 0 to 16.
     */
    private int light = 0;
    /**
     * Frames per second, computed from the frame interval in microseconds in the 0050 reply.
     */
    private int frameRate = 15;
    /**
     * Cap on local AVI recording in 100 MB units. startNoCardRecording lowers it to four fifths of
     * free space when free space is below the cap.
     */
    private int noCardRecordMax = 30;
    private int deviceVideoTime = 0;
    private boolean isViewMode = false;
    // 没有SDK卡录像
    // 没卡录像
    //是否正在录制
    private boolean noCardRecording = false;
    /**
     * Tracks whether the last front frame had type 4 (true) or type 5 (false). A change hides and
     * shows mjpegView once so it redraws with the new frame type.
     */
    private boolean cameraType = true;
    /**
     * When set, stream audio is written to mjpegView for playback.
     */
    private boolean isRTSVoiceOpen = false;
    /**
     * Set by onPhoto. The next video frame then resizes both MjpegViews to the stream size on the
     * UI thread and is itself dropped.
     */
    private boolean isPhotoStyle = false;
    //是否准备录像完成
    private boolean isVideoTask = false;
    //是否准备拍照完成
    private boolean isPhotoTask = false;
    private boolean isInitData = false;
    /**
     * Also sent as the size argument when a stream is reopened after a resolution switch.
     */
    //选择分辨率的下标
    private int currentSizePosition = 1;

    /**
     * Singleton that sends commands and status requests to the device. mHandler fetches it again
     * if it is still null when a message arrives.
     */
    private CommandHub mCommandHub;
    /**
     * Cache of the last reported device status per command number. Empty values are turned into
     * "-403" by callers and treated as not yet known.
     */
    private CommandManager mCommandManager;
    /**
     * Local AVI writer created in initComm with this activity as its record listener. Video is
     * added as type 2 and audio as type 1.
     */
    private AVIStreamer mAVIStreamer;
    /**
     * Encoder created anew on each recording start. mjpegView queues frames into its MATQueue, and
     * it reports the saved file path through H264CallBack.
     */
    private AvcEncoder avcCodec;
    /**
     * Palm gesture detector, initialised in onCreate and used only by the startDetection thread.
     */
    private ZHThinkjoyGesture mGesture;
    //控制是否绘制体感板曲线
    private boolean grayFlag;
    /**
     * RGBA and gray buffers sized to the first frame. The face thread converts mBitmap into mMat
     * and then into mMatGray before calling the native detector.
     */
    private Mat mMat;
    private Mat mMatGray;
    private MatOfRect mObject;
    /**
     * Decode options for every frame bitmap. onCreate sets ARGB_8888 so decoded frames have four
     * channels, matching the CV_8UC4 buffer.
     */
    private BitmapFactory.Options mOptions;
    // 人脸跟踪标志，手掌追踪标志
    private RectView mRectView;

    public static long PBStartTime;
    public static long PBStopTime;

    @ViewInject(R.id.con_panorama)
    ImageView con_panorama;
    /**
     * Repeating send loop on sendThread. Every 40 ms while online and sendData hold, it packs the
     * active protocol into bytes, converts them to uppercase hex with toHex, and sends them as
     * command 0139 of type 3. For the second format only the four stick channels are copied from
     * protocol1, so both packets carry the same stick position.
     */
    Runnable rcRunnable = new Runnable() {
        @Override
        public void run() {
            //当飞机在线的时候，通过协议打包命令，发送给设备
            if (online && sendData) {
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
            // Reposts even while offline or with the sticks off, so sending resumes by itself as
            // soon as online (and sendData) turns true.
            sendHandler.postDelayed(rcRunnable, 40);
        }
    };

    /**
     * Blocks whatever thread runs it for one second, then sets shace back to true.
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
    /**
     * Current step of download_progress. totalTimeD, 10, is both the bar maximum and the number of
     * panorama frames.
     */
    int downTIme = 0;
    int totalTimeD = 10;
    // 下载进度
    private MyProgressBar download_progress;

    /**
     * Milliseconds between progress steps when downloadRunnable reposts itself; showDownload
     * resets it to 750.
     */
    private int downloadSpeed = 750;
    /**
     * Advances the progress bar by one step. At totalTimeD it hides the bar, shows the saved toast
     * and clears the thumbnail through thumRunnable. Below that it reposts itself every
     * downloadSpeed ms unless a panorama is running. In that case saveMergePicture sets the step
     * from panoN and posts it once per frame.
     */
    Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            downTIme++;
            if (downTIme >= totalTimeD) {
                mHandler.removeCallbacks(downloadRunnable);
                download_progress.setVisibility(View.GONE);
                ToastUtils.show(R.string.savesuccess);

                mHandler.removeCallbacks(thumRunnable);
                mHandler.post(thumRunnable);

            } else {
                download_progress.setProgress(downTIme);
                if (!isPanorama) {
                    mHandler.postDelayed(this, downloadSpeed);
                }
            }
        }
    };

    /**
     * Posted on holdHandler one second after a one-shot command such as arm, stop, roll, land,
     * take-off, calibrate or return. It clears protocol1's two flag groups and protocolHuiYuan's
     * first, so at the 40 ms send rate a flag goes out in about 25 packets. It also puts the
     * pressed button images back.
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

    //红点计时
    private Handler hRecFlag;

    private LayoutInflater inflater;
    // 操作模式
    private int operationgMode;
    // 人脸跟踪追随数据处理
    // 确定体感操控的控制区域
    private float pScreenWidth;

    /**
     * Upscaling thread used when isNeedZoomImg is set. Its results arrive in mIActionListener,
     * which writes them into the AVI streamer.
     */
    private ZoomImageThread mZoomImageThread;
    /**
     * Latest decoded frame for the detectors. The first frame sets it, and later frames replace it
     * while hand or face detection runs. onDestroy recycles it.
     */
    private Bitmap mBitmap;
    private boolean isVr;
    private LinearLayout hide_layout;
    @ViewInject(R.id.record_flag)
    private ImageView record_flag;
    //视频录制时间计时
    private Handler hRecTime;
    /**
     * Same value as the 43971 case in mHandler, which reads an int from msg.obj.
     */
    private static final int MSG_UPDATE_RECORDING_UI = 43971;
    private AVPlayer mAVPlayer;
    /**
     * Toggled by vga(). false selects size index 0 and true index 1. true also blocks mode
     * switching, camera switching and panoramas, and makes recordings 1280×720 at 25 fps.
     */
    private boolean isVga;

    @ViewInject(R.id.mode_layout)
    private ImageView mode_layout;

    private static final int DEFAULT_INTERVAL_TIME = 600;
    private static final long DEFAULT_VIDEO_SIZE = 100 * 1024 * 1024;
    /**
     * Message codes handled by mHandler; its switch uses the same numbers as literals, so changing
     * a constant here alone changes nothing.
     */
    private static final int MSG_TAKE_PHOTO = 43969;
    private static final int MSG_TAKE_VIDEO = 43968;
    private static final int MSG_BROWSE_FILE = 43970;
    private boolean sendFlag;

    /**
     * Digit table for hex output; appendHex indexes the same text as a literal.
     */
    private static final String HEX = "0123456789ABCDEF";


    private long bb;

    /**
     * Display metrics filled in motionViewInit.
     */
    private DisplayMetrics dm;
    // 平衡
    @ViewInject(R.id.con_fix)
    private Button con_fix;


    int mvalue;
    // 追随模式指令延时handler
    private Handler workHandler;
    //自拍杆模式
    private Runnable masterRunnable = new Runnable() {
        @Override
        public void run() {

            // Posted 1.5 s after entering master mode. It resets colorG, switches the native
            // detector to model 2, and shows the rectangle overlay and the face/body toggle.
            // Leaving master mode through setMode removes it if it has not run yet.
            colorG = "R";
            initOpencvMode(2);
            mRectView.setVisibility(View.VISIBLE);
            con_face.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Hides the photo thumbnail and recycles bmp. It is posted 1.8 s after a photo is saved and
     * when the panorama progress bar finishes; earlier pending copies are removed first.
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
	private final int MSG_NET_RECONNECT = 0xf1;
	/**
	 * Runs on sendThread through workHandler. Message 1 recentres all four channels and 20 to 23
	 * recentre channel 1 to 4 alone, all to 128 and only when not in hold mode. sendFollowData
	 * posts them with short delays, so a tracking correction lasts only until the next update;
	 * stick releases post them to let go. 11 closes the screen and 2 closes the application
	 * socket.
	 */
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
					case 1: /* 取消方向杆 */
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel1(128);
							protocol1.setChannel2(128);
							protocol1.setChannel3(128);
							protocol1.setChannel4(128);
						}
						break;
					case 20:
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel1(128);
						}
						break;
					case 21:
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel2(128);
						}
						break;
					case 22:
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel3(128);
						}
						break;
					case 23:
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel4(128);
						}
						break;

					case 9:
						ClientManager client = ClientManager.getClient();
						client.isConnected();
						break;
					case 11:
						finish();
						break;
					case 2:
						Dbug.i("PreviewActivityTAG", "ConnectionMSG:SERVICE_CMD_DISCONNECT_CTP-HD");
						if (null != mApplication) {
							mApplication.CloseSocket();
						}
						break;
					default:
						break;
				}
			}
			return false;
		}
	};
	/* 人脸识别 */
	// 是否开启人脸检测
	//是否人脸检测
	/* 指尖启动 */
	// 是否开启手掌检测
	//是否手势检测
	private boolean  mDetectionHand, mDetectionFace;

    /**
     * Attached after a successful stream open and detached when a stream closes outside a
     * resolution switch.
     */
	//player callback
	private final OnRTStreamListener onRTStreamListener = new OnRTStreamListener() {
		// Called for each video frame. The first frame after a reset sizes everything: screen
		// size, screen-to-frame ratios, tracking reference widths and OpenCV buffers. Later steps
		// feed panorama capture, detection and local recording in that order. Only then is the
		// frame drawn, with the target chosen by stream direction and frame type. A pending photo
		// resize returns early and skips drawing.
		@Override
		public void onVideo(byte[] data, int type, int aviStreamType) {
			// vga() sets mFirst again, so a resolution switch recomputes every value below from
			// the new frame size.
			if (mFirst) {
				mFirst = false;
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						mOptions);
				Display display = getWindowManager().getDefaultDisplay();
				Point outSize = new Point();
				display.getSize(outSize);

				if (mBitmap == null){
				    return;
                }

				int dstW = mBitmap.getWidth();
				int dstH = mBitmap.getHeight();

                mApplication.screenHeight = outSize.y;
				mApplication.screenWidth = outSize.x;
				// A 2340×1080 screen with a 1280×720 frame gives ratios of about 1.83 and 1.5.
				mWidthRatio = outSize.x / (dstW + 0.0f);
				mHeightRatio = outSize.y / (dstH + 0.0f);
				initHeight = mApplication.screenHeight / 2.0f;
				// cBodyWidth is four thirteenths of the screen width and cPalmWidth a tenth;
				// sendFollowData compares target widths with them. Integer division happens before
				// the float store, so 2340 px gives 720 and 234.
				cBodyWidth = (outSize.x * 4) / 13;
				cPalmWidth = outSize.x / 10;
				pScreenWidth = outSize.x / 2;
				mMat = new Mat(dstH, dstW, CvType.CV_8UC4);
                mMatGray = new Mat(dstH, dstW, CvType.CV_8UC1);

                mjpegView.setJpegWidthAndHeightAndLevel(dstW, dstH, light);
            }
				if (yuvtest) {
					yuvtest = false;

					long time = System.currentTimeMillis();
					byte[] outarary = new byte[dataWidth * dataWidth * 3 / 2];
					YuvUtil.ARGBToNV12(data, outarary, dataWidth,
							dataWidth, dataHeight);
					Dbug.i("yuv耗时测试", "onVideo: " + (System.currentTimeMillis() - time));
				}


			//全景
			if (isPanoramaA){
			    isPanoramaA = false;
			    mHandler.sendEmptyMessageDelayed(35, 1000);
			    protocol1.setChannel4(panoSpeed);
                int nSize = data.length;
                byte[] in = new byte[nSize];
                System.arraycopy(data, 0, in, 0, data.length);
                bmp = BitmapFactory.decodeByteArray(in, 0, nSize, mOptions);
                saveMergePicture(bmp);
            }

			// The detection threads only read mBitmap, so it is refreshed from every frame only
			// while one of them runs.
			if (mDetectionHand || mDetectionFace) {
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						mOptions);
			}

			// A device photo just arrived. Both views are resized to the stream size on the UI
			// thread and this frame is dropped; the hide and show makes mjpegView pick up the
			// size.
			if (isPhotoStyle){
                isPhotoStyle = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.GONE);
                        mjpegView.setJpegWidthAndHeightAndLevel(dataWidth,dataHeight,light);
                        mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth,dataHeight,light);
                        mjpegView.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }

			// While recording locally, a copy of the frame goes to the zoom thread when upscaling
			// is needed, otherwise straight to the AVI streamer as video (type 2).
			if (noCardRecording){
                int nSize = data.length;
                byte[] in = new byte[nSize];
                System.arraycopy(data, 0, in, 0, data.length);
                if (isNeedZoomImg){
                    StreamInfo info = new StreamInfo(2,dataWidth,dataHeight,in);
                    addZoomData(info);
                }else {
                    if (mAVIStreamer != null) {
                        if (data != null) {
                            mAVIStreamer.addData(2, in, nSize);
                        }
                    }
                }

            }

			// Front stream frames (aviStreamType 1) of types 2, 4 and 5 are drawn. Type 4 draws
			// only the main view, while 2 and 5 also draw the VR twin. Rear frames (aviStreamType
			// 2) of types 6 and 7 draw both.
			if (mAVPlayer.isFrontStreamPlaying() && aviStreamType == 1) {
				switch (type) {
					case 2:
						if (mjpegView != null) {
							mjpegView.drawBitmap(data,true);
                            mjpegView1.drawBitmap(data,true);
                        }
						break;
					case 4:
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Visibility changes must run on the UI thread, so the type switch
								// is posted. The cameraType test makes the refresh happen only
								// once per change of type.
								if (!cameraType){
									cameraType = true;
									mjpegView.setVisibility(View.GONE);
									mjpegView.setVisibility(View.VISIBLE);
								}
							}
						});
						if (mjpegView != null) {
							mjpegView.drawBitmap(data,true);
						}
						break;
					case 5:
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (cameraType){
									cameraType = false;
									mjpegView.setVisibility(View.GONE);
									mjpegView.setVisibility(View.VISIBLE);
								}
							}
						});
						if (mjpegView != null) {
							mjpegView.drawBitmap(data,true);
							mjpegView1.drawBitmap(data,true);
						}
						break;
				}
			} else if (2 == aviStreamType
					&& mAVPlayer.isRearStreamPlaying()) {
				switch (type) {
					case 6:
					case 7:
						if (mjpegView != null) {
							mjpegView.drawBitmap(data,true);
							mjpegView1.drawBitmap(data,true);
                        }
						break;
				}
			}

		}

		// Audio goes to the AVI streamer as type 1 while recording locally, and to mjpegView for
		// playback when voice is on; both can happen for the same buffer.
		@Override
		public void onAudio(byte[] audio) {
            if (noCardRecording) {
                if (mAVIStreamer != null) {
                    mAVIStreamer.addData(1, audio, audio.length);
                }
            }
			if (isRTSVoiceOpen) {
				if (mjpegView != null) {
					mjpegView.writeAudioData(audio);
				}
			}

		}

        // A photo from the device is drawn as a thumbnail. isPhotoStyle makes the next video frame
        // restore the views to stream size.
        @Override
        public void onPhoto(byte[] data) {
            if (!isPhotoStyle){
                isPhotoStyle = true;
            }
            if (mjpegView != null) {
                mjpegView.drawThumbnail(data);
            }
        }
    };

	/**
	 * Seconds shown by the recording timer. recTimeThread advances it and hideVideoUI sets it back
	 * to 0.
	 */
	private int secondCount = 0; // 秒数

	private boolean mRefreshData = false;
	private boolean bFirstFrame_video = true;
	/**
	 * true until the first frame of a stream has been handled; vga() sets it again before
	 * reopening the stream.
	 */
	private boolean mFirst = true;

	Lock lock_Gesture = new ReentrantLock();
	/**
	 * Results list reused by the gesture detector. It is cleared before each call, and only the
	 * first entry drives the action.
	 */
	List<GestureInfo> mGestureInfos = new ArrayList<GestureInfo>();
	/**
	 * Face or body rectangles drawn by mRectView, rebuilt from each native detector reply.
	 */
	List<Rect> mRects = new ArrayList<Rect>();
	Rect mRect = new Rect();
	Rect palmRect = new Rect(0, 0, 0, 0);
	/**
	 * Tag of the last face rectangle from the native detector. "G" marks the target that is
	 * followed.
	 */
	String color = "";
	/**
	 * Becomes "G" once a rectangle tagged G is seen. After that, untagged rectangles are no longer
	 * drawn and instead schedule a recentre. Mode changes set it back to "R".
	 */
	String colorG = "R";

	private int mCount = 0;
	//多手势操作下的控制语句
	private boolean candete = true;

	/**
	 * The four touch listeners forward to the methods of the same names and always report the
	 * event as consumed.
	 */
	View.OnTouchListener onRectTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			rectTouch(view, event);
			return true;
		}
	};

	View.OnTouchListener onRudderLTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			rudderLTouch(view, event);
			return true;
		}
	};

	View.OnTouchListener onRudderRTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			rudderRTouch(view, event);
			return true;
		}
	};

	View.OnTouchListener viewTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			viewTouch(view, event);
			return true;
		}
	};

	private int isTracker = 0;
	//多指操作的手指数量
	private int point_num = 0;
	/**
	 * Where the first finger landed on the video. ACTION_UP uses it to pick the spin direction and
	 * the angle for a double-tap reset, then zeroes it.
	 */
	private float downX = 0;
	private float downY = 0;
	/**
	 * Set by a double tap. The following ACTION_UP then resets zoom and sets rotation to 0 or 180
	 * by the side tapped.
	 */
	private boolean resetRotaton = false;
	/**
	 * Half the width of the hidden wheels, measured in onWindowFocusChanged. Until then 636 is
	 * used for the edge margins and wheel layout.
	 */
	private int mWheelRadius = 636;
	boolean shace = true;
	private Handler timeHandler = new Handler();
	// 每毫秒累加一次计时
	Runnable timerunnable = new Runnable() {
		@Override
		public void run() {
			// Adds 1 to time and reposts itself with a 1 ms delay, so time counts main-thread
			// ticks while it runs.
			time++;
			timeHandler.postDelayed(timerunnable, 1);
		}
	};
	/**
	 * Shows the elapsed recording time once a second from secondCount. hideVideoUI removes it when
	 * recording stops.
	 */
	Runnable recTimeThread = new Runnable() {
		@Override
		public void run() {
			String s = Common.intToTime(secondCount++);
			tvRecTime.setText(s);
			hRecTime.postDelayed(recTimeThread, 1000);
		}
	};
	private boolean isFlagShow = false;
	/**
	 * Blinks the red recording dot by swapping between no background and the time stamp image
	 * every 300 ms.
	 */
	Runnable recFlagThread = new Runnable() {

		@Override
		public void run() {
			if (isFlagShow)
				record_flag.setBackgroundResource(0);
			else
				record_flag.setBackgroundResource(R.mipmap.time_stamp);
			isFlagShow = !isFlagShow;
			hRecFlag.postDelayed(recFlagThread, 300);
		}
	};

	/**
	 * Set by take-off and cleared by land. visibleMusic reads it to show the land button instead
	 * of take-off when the flight buttons return.
	 */
	boolean canLand = false;
	private final int face_model = 1;
	private final int body_model = 2;
	private final int unknow_model = -1;
	private final int plam_model = 4;
	private final int v_plam_model = 5;
	/**
	 * true in flight mode and false in master (tracking) mode. It is loaded from the "flight"
	 * preference and toggled by setMode. sendFollowData also reads it to choose dead bands and
	 * reference widths.
	 */
	private boolean flyMode = false;
	/**
	 * true while the palm gesture thread steers the drone through sendFollowData.
	 */
	private boolean followPalm = false;
	/**
	 * true while the stick overlay is on; rockercon toggles it. While it is set, two-finger zoom
	 * on the video is ignored.
	 */
	private boolean isRoker = false;
	/**
	 * Speed step 0, 1 or 2 applied to the motion-sensor stick values through
	 * AppUtils.changeXonSpeed.
	 */
	private int isSpeed = 0;
	boolean isfull = true;
	/**
	 * While set, palm gestures start a countdown to a photo or a video instead of steering.
	 */
	private boolean palmVideo = false;
	/**
	 * In master mode, true tracks faces (detector model 1) and false tracks bodies (model 2).
	 * sendFollowData then uses the palm or the body reference width and y offset.
	 */
	private boolean followFaceMode = false;
	/**
	 * true from start to stop of the AvcEncoder recording.
	 */
	private boolean isRecording = false;
	/**
	 * false while an encoded file is being finished or merged with music. Recording, the album and
	 * the MV layout wait until it is true again.
	 */
	private boolean canRecord = true;
	//是否正在录像
	private boolean Recording = false;
	/**
	 * Receives upscaled frames from ZoomImageThread and writes each as video. A frame the streamer
	 * refuses is only logged. Error code 1580 while the streamer records stops it and reports the
	 * file saved.
	 */
	private IActionListener<StreamInfo> mIActionListener = new IActionListener<StreamInfo>() {
		@Override
		public void onSuccess(StreamInfo info) {
			if (info!=null){
				if (mAVIStreamer != null) {
					if (!mAVIStreamer.addData(2,info.getData(),info.getData().length)) {
						Dbug.i("PreviewActivityTAG", "zoom add data failed : " + frameCount
								+ ", type : " + info.getType() + ", data size : "
								+ info.getData().length);
						return;
					}
					frameCount++;
					ToastUtils.show(R.string.wait);
					zoomRecording = true;
				}
				Dbug.i("PreviewActivityTAG", "zoom image success.seq : " + frameCount
						+ ", type : " + info.getType() + ", data size : "
						+ info.getData().length);
			}else {
				Dbug.i("52gggg", "stopRecording: ");
			}
		}

		@Override
		public void onError(int errorCode, String errorMsg) {
			Dbug.e("PreviewActivityTAG", "zoom image failed. code : " + errorCode + ", message : " + errorMsg);
			if (errorCode == 1580 && mAVIStreamer != null && mAVIStreamer.isRecording()) {
				ToastUtils.show(R.string.savesuccess);
				Dbug.e("PreviewActivityTAG", "停止录像");
				zoomRecording = false;
				mAVIStreamer.stopRecording();
			}
		}
	};

	/**
	 * Bounded queue of up to 1000 frames that runnable_save_video drains.
	 */
	private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<byte[]>(1000);

	// 将缓存的视频帧写入录像文件
	private Runnable runnable_save_video = new Runnable() {

		// Drains mBufList on its own thread. Without local recording it writes whatever is queued,
		// through the zoom thread when needed, and stops the streamer. With local recording it
		// writes batches of 30 frames. It sleeps 450 ms whenever fewer than 30 are waiting, so a
		// batch only goes out once a full 30 have gathered.
		@Override
		public void run() {
			Recording = true;
			while (Recording) {
				boolean noCard = noCardRecording;
				int i = 0;
				if (!noCard) {
					while (!mBufList.isEmpty()) {
						if (mAVIStreamer == null) {
							mBufList.clear();
							break;
						}
						Recording = false;
						if (isNeedZoomImg) {
							StreamInfo info = new StreamInfo();
							info.setData(mBufList.poll());
							info.setType(2);
							addZoomData(info);
							continue;
						}
						byte[] frame = mBufList.poll();
						if (!mAVIStreamer.addData(2, frame, frame.length)) {
							com.fh.util.Dbug.e("PreviewActivityTAG", "Write video failed");
						}
					}
					if (mAVIStreamer != null) {
						mAVIStreamer.stopRecording();
					}
				} else if (!mBufList.isEmpty() && mBufList.size() >= 30) {
					// Exactly 30 frames are taken per batch; the size check above guarantees that
					// many are queued.
					for (; i < 30; i++) {
						if (isNeedZoomImg) {
							StreamInfo info = new StreamInfo();
							info.setData(mBufList.poll());
							info.setType(2);
							addZoomData(info);
						} else if (mAVIStreamer != null) {
							byte[] frame = mBufList.poll();
							mAVIStreamer.addData(2, frame, frame.length);
						}
					}
				}
				if (mBufList.size() < 30) {
					try {
						SystemClock.sleep(450);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	//是否需要放大录像
	private boolean isNeedZoomImg = false;
    //-------------------录像--------------------
    private int frameCount = 0;
    /**
     * Set when the zoom thread hands back a frame that the streamer accepts, and cleared when
     * error 1580 stops recording.
     */
    private boolean zoomRecording = false;
	/**
	 * Frames accepted by the zoom thread; startZoomImgThread resets it to 0.
	 */
	private int addFrameCount = 0;

    /**
     * Trim callback for the first slider. In right-handed mode it writes protocol trim1, otherwise
     * trim4. The position is stored in preferences only when issave is set.
     */
    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {
		@Override
		public void onClickButton(int paramInt) {
			if (issave) {
				if (rightmode) {
					editor.putInt("trim2", paramInt);
				} else {
					editor.putInt("trim1", paramInt);
				}
				editor.commit();
			}

			if (rightmode)
				protocol1.setTrim1(paramInt);
			else
				protocol1.setTrim4(paramInt);
		}
	};

	/**
	 * Trim callback for the second slider. It writes trim4 in right-handed mode and trim1
	 * otherwise, to both protocols. Like the first, it stores the position only when issave is
	 * set.
	 */
	private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {
		@Override
		public void onClickButton(int paramInt) {
			if (issave) {
				if (rightmode) {
					editor.putInt("trim1", paramInt);
				} else {
					editor.putInt("trim2", paramInt);
				}
				editor.commit();
			}

			if (rightmode) {
				protocol1.setTrim4(paramInt);
				protocolHuiYuan.setTrim4(paramInt);
			} else {
				protocol1.setTrim1(paramInt);
				protocolHuiYuan.setTrim1(paramInt);

			}
		}
	};

	/**
	 * The third and fourth sliders both drive protocol trim2 and store under the trim4 key;
	 * setTrim restores both sliders from that key.
	 */
	private MicroTrimView.ICallBack trim3CB = new MicroTrimView.ICallBack() {
		@Override
		public void onClickButton(int paramInt) {
			if (issave) {
				editor.putInt("trim4", paramInt);
				editor.commit();
			}
			Dbug.i("trimT", "trim3CB == " + issave + ", pos = " + paramInt);
			protocol1.setTrim2(paramInt);
		}
	};

	private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {
		@Override
		public void onClickButton(int paramInt) {
			if (issave) {
				editor.putInt("trim4", paramInt);
				editor.commit();
			}
			protocol1.setTrim2(paramInt);
			protocolHuiYuan.setTrim2(paramInt);
		}
	};
	/**
	 * Main-thread handler for device capture and UI timers. 43968 and 43969 start a device video
	 * or photo; when the device is in the other mode (status 0001), they send a mode change and
	 * set isVideoTask or isPhotoTask. The broadcast receiver resends the message once the 0001
	 * reply confirms the mode. 28 merges music, 29 hides tips, 17 hides the waiting label, and 35
	 * ends a panorama turn.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null) {
				if (mCommandHub == null) {
					mCommandHub = CommandHub.getInstance();
				}
				switch (msg.what) {
					case 28:
						mergeLocationVideo(song);
						break;
					case 43968: { // 处理录像
						String devMode = mCommandManager
								.getDeviceStatus("0001");
						Dbug.w("PreviewActivityTAG", "TEST : MSG_TAKE_VIDEO >> devMode = "
								+ devMode);
						// In video mode, status 0027 decides. "0" sends 0014, any other known
						// value sends 0015, and an unknown value asks the device for 0027 again so
						// the next press can act.
						if ("0".equals(devMode)) {
							String devState = mCommandManager
									.getDeviceStatus("0027");
							Dbug.w("PreviewActivityTAG", "TEST : MSG_TAKE_VIDEO >> devState = "
									+ devState);
							if ("0".equals(devState)) {
								mCommandHub.sendCommand("1", "0014", "1");
								break;
							}
							if (!TextUtils.isEmpty(devState) && !"-1".equals(devState)) {
								mCommandHub.sendCommand("1", "0015", "1");
								break;
							}
							mCommandHub.requestStatus("1", "0027");
						} else {
							mCommandHub.sendCommand("1", "0001", "0");
							isVideoTask = true;
						}
						break;
					}
					case 43969: { // 处理拍照
						// 获取当前的工作模式 - 录像 or 相机
						String devMode1 = mCommandManager
								.getDeviceStatus("0001");
						Dbug.w("PreviewActivityTAG", "TEST :MSG_TAKE_PHOTO >> devMode = "
								+ devMode1);
						// In photo mode, status 0009 decides. "0" sends 0013, "1" does nothing,
						// and any other value asks for 0009 again.
						if ("1".equals(devMode1)) {
                            String devState = mCommandManager
                                    .getDeviceStatus("0009");
                            Dbug.w("PreviewActivityTAG",
                                    "TEST :MSG_TAKE_PHOTO >> devState = "
                                            + devState);
                            if ("0".equals(devState)) {
                                mCommandHub.sendCommand("1", "0013", "1");
                                break;
                            }
                            if ("1".equals(devState)) {
                                break;
                            }
                            mCommandHub.requestStatus("1", "0009");
                            break;
                        }

                        // In video mode with 0027 at "1", the photo request is dropped instead of
                        // switching the device to photo mode.
                        if ("0".equals(devMode1)
                                && "1".equals(mCommandManager.getDeviceStatus("0027"))) {
                            return false;
                        }

						mCommandHub.sendCommand("1", "0001", "1");
						isPhotoTask = true;
						break;
					}
					case 43971:
						int newLight = (int) msg.obj;
						break;
					case 29:
						con_tips.setVisibility(View.GONE);
						con_tips1.setVisibility(View.GONE);
						tip_text3.setVisibility(View.GONE);
						break;
					case 17:
						waitting.setVisibility(View.GONE);
						break;
					// Ends a panorama turn. Channel 4 goes back to centre, duplicate 35 messages
					// are dropped, the UI thread blocks 300 ms, and isPanoramaA is armed so
					// onVideo captures the next frame.
					case 35:
						protocol1.setChannel4(128);
						mHandler.removeMessages(35);
						SystemClock.sleep(300);
						isPanoramaA = true;
						break;
					default:
						break;
				}
			}
			return false;
		}
	});

    private boolean booleanConnect = false;
    /**
     * true while a classic direction button is held. The repeat thread in LongTouchSendCmd keeps
     * writing its value until this clears.
     */
    private boolean longPress = false;
    // 判断体感板是否触摸屏幕
    private boolean motionPress = false;
    /**
     * Stick values sent while a classic button is held, against the centre 128. 165 is used for
     * up, right and forward, and 85 for down, left and back.
     */
    private int channel1 = 165;
    private int channel2 = 85;
    //经典模式;
    private boolean classicalSend = true;

    /**
     * Song length in milliseconds when music is chosen, otherwise 0. It sets the Countdown length,
     * so a music video stops when the song ends.
     */
    public int MAX_VID_DURATION = 0;

    /**
     * true when a song is chosen. Recording then plays the song, runs the countdown, and merges
     * the song into the saved file.
     */
    boolean selectedMusic = false;

    /**
     * Scale at the start of the current gesture. Pinch and rotate-mode scaling add their change to
     * it; a double tap, a reset or selectRotate put it back to 1.
     */
    float scaleWidth = 1.0f;
    /**
     * Last scale actually applied by setScaleOfIjk, already clamped. It is the zoom used for the
     * PTZ pan limits.
     */
    float oldScaleWidth = 1;
    float oldAngleWidth = 0;

    /**
     * Filter chosen in RenderDialog; 0 turns filter mode off. returnControl and onPause set it
     * back to 0.
     */
    private int filterNumber = 0;
	private int splitNumber = 0;

	/**
	 * true in the music video layout; onResume re-applies that layout when it is set.
	 */
	private boolean isMVMode = false;
	//图传镜像
	private boolean isRotate = false;
    /**
     * The rotate tip is shown only the first time rotate mode is turned on during this screen's
     * life.
     */
    boolean firstRotate = true;
	private boolean isFilter = false;

	/**
	 * Accumulated pan offset from the PTZ stick, kept within ±maxW and ±maxH.
	 */
	private float rudderLessX = 0;
	private float rudderLessY = 0;
	/**
	 * true while the PTZ view is open. Most mode changes call showPtz to close it first.
	 */
	private boolean isShowPtz = false;

	/**
	 * Base pan position. pivotoldX and pivotoldY hold the clamped offset last passed to
	 * mjpegView.setTranslate.
	 */
	private float pivotX = 0;
	private float pivotY = 0;
	private float pivotoldX = 0;
	private float pivotoldY = 0;

    /**
     * Starts the ten-step progress bar at 750 ms per step. During a panorama only the first step
     * is timed; the rest come from saveMergePicture.
     */
    private void showDownload() {
        downTIme = 0;
        download_progress.setVisibility(View.VISIBLE);
        download_progress.setMax(totalTimeD);
        download_progress.setProgress(0);
        downloadSpeed = 750;
        mHandler.postDelayed(downloadRunnable, downloadSpeed);
    }

    /**
     * Applies an SD card state. "1" marks the card present and shows a toast, and "0" marks it
     * absent. Card presence decides whether the photo and video buttons also ask the device to
     * capture.
     */
    public void onMountState(String action, String message) {
        switch (action) {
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

    /**
     * Remembers which stream is playing so syncDeviceStatus asks for the same one on the next
     * visit.
     */
    private void savePlayState() {
        if (mAVPlayer != null) {
            mApplication.setFrontLastState(mAVPlayer.isFrontStreamPlaying());
            mApplication.setRearLastState(mAVPlayer.isRearStreamPlaying());
        }
    }

    /**
     * Queues an upscale of one JPEG on the pool. Empty names and a repeat of the previous name are
     * ignored. On success the file is added to the media store and its name is toasted on the main
     * thread.
     */
    private void startZoomJpegThread(byte[] jpegData, String savePath, String fileName, int width, int height) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(5);
        }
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

    /**
     * Stops any earlier thread first, so the null check that follows always passes and both
     * counters restart at 0.
     */
    private void startZoomImgThread(int width, int height) {
        stopZoomImgThread();
        if (mZoomImageThread == null) {
            mZoomImageThread = new ZoomImageThread(width, height, mIActionListener);
            frameCount = 0;
            addFrameCount = 0;
            mZoomImageThread.start();
        }
    }

    /**
     * Only frames the thread accepted are counted. Null info, null data or no thread are ignored.
     */
    private void addZoomData(StreamInfo info) {
        if (null != info && null != info.getData()
                && null != mZoomImageThread) {
            if (mZoomImageThread.addData(info)) {
                ++addFrameCount;
            }
            Dbug.w("PreviewActivityTAG", "zoom addZoomData : addFrameCount =" + addFrameCount);
        }
    }

    private void stopZoomImgThread() {
        if (null != mZoomImageThread) {
            mZoomImageThread.stopThread();
            mZoomImageThread = null;
        }
    }

    /**
     * Starts the drain thread unless one is already running, since runnable_save_video sets
     * Recording as soon as it starts.
     */
    public void saveVideo() {
        if (!Recording) {
            //如果在录像时，无法再启动录像
            new Thread(runnable_save_video).start();
        }
    }

    /**
     * Starts one background thread for palm gestures; mDetectionHand guards it, so a second call
     * while it runs does nothing. Each pass runs the detector on the latest frame and scales the
     * first result's corners to screen pixels. Type 1 can start a video countdown and steers in
     * palm follow, type 2 only steers, type 3 can start a photo countdown, and other types clear
     * the box. Clearing mDetectionHand ends the loop, which then clears the overlay.
     */
    private void startDetection() {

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

                                    mRect.set((int) (gestureInfo.gestureRectangle[0].x * mWidthRatio), (int) (gestureInfo.gestureRectangle[0].y * mHeightRatio), (int) (gestureInfo.gestureRectangle[1].x * mWidthRatio), (int) (gestureInfo.gestureRectangle[1].y * mHeightRatio));

                                    // candete blocks repeat triggers until the countdown's finish
                                    // broadcast sets it again. isFastDoubleClick(1000) also drops
                                    // a trigger that comes within a second of the last.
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
                                        // Drops the pending full recentre so it cannot cancel the
                                        // correction that sendFollowData is about to make.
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
                                default:
                                    mRect.set(0, 0, 0, 0);
                                    break;
                            }
                        } else {
                            mRect.set(0, 0, 0, 0);
                        }

                        // mRectView is a view, so the box is handed to it on the UI thread; mRect
                        // is shared and may change again before that runs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mRectView.setValue(mRect);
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

    /**
     * Face and body detection on its own thread. It waits for a frame and buffers, and pauses 2 s
     * while the camera type is not 0. It converts the frame to gray and reads the native
     * detector's reply as text: entries split by "---", each "x:y:w:h:tag" in frame pixels. With
     * ratios of 1.5, "100:50:40:60:G" becomes the box 150,75 to 210,165 and is followed.
     */
    private void startDetectionFace() {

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

                        if (Rects == null)
                            continue;

                        mRects.clear();
                        if (!Rects.isEmpty()) {

                            Dbug.i("Rects", "Rects-" + Rects);
                            String[] facesStrings = Rects.split("---");
                            String[] face;
                            for (int i = 0; i < facesStrings.length; i++) {

                                face = facesStrings[i].split(":");
                                Rect rect = new Rect();
                                rect.set((int) (Integer.parseInt(face[0]) * mWidthRatio), (int) (Integer.parseInt(face[1]) * mHeightRatio),
                                        (int) ((Integer.parseInt(face[0]) + Integer.parseInt(face[2])) * mWidthRatio), (int) ((Integer.parseInt(face[1]) + Integer.parseInt(face[3])) * mHeightRatio));
                                Dbug.i("Rects", "Rects--" + rect.toString());
                                color = face[4];
                                if (color.equals("G")) {
                                    colorG = "G";
                                    mRects.add(rect);
                                    sendFollowData(rect);

                                } else {
                                    // Before any G is seen, every box is drawn. After that, other
                                    // boxes only schedule a recentre 10 ms later, so the drone
                                    // holds still when the target is not matched.
                                    if (!colorG.equals("G")) {
                                        mRects.add(rect);
                                    } else {
                                        workHandler.sendEmptyMessageDelayed(0x01, 10);
                                    }
                                }
                            }

                        } else {
                            // No detection: recentre after 180 ms and draw an empty box so the old
                            // one disappears.
                            workHandler.sendEmptyMessageDelayed(0x01, 180);
                            mRects.add(new Rect(0, 0, 0, 0));
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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


    /**
     * Asks CommunicationService to connect (command 1) only when the command hub is not already
     * active.
     */
    public void initSocket() {
        if (!CommandHub.getInstance().isActive()) {

            sendCommandToService(1);

        }
    }

    public void sendCommandToService(int command) {
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", command);
        MainApplication.sendToService(this, intent);
    }

    /**
     * Order matters here. Window flags come before setContentView, the player binds port 2224
     * before the views are wired, and the command hub exists before initComm asks for status.
     * sendThread starts before workHandler uses its looper, and onResume later builds sendHandler
     * on the same looper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_ctrl);
        MyApplication.getInstance().addActivity(this);
        ViewUtils.inject(this);
        getEditor();
        online = getIntent().getBooleanExtra("online", false);
        // Defaults to true. In hold mode channel 3 starts at 0 instead of 128, and the workHandler
        // recentre messages leave every channel alone.
        isHold = getIntent().getBooleanExtra("hold_mode", true);
        if (online) {
            initSocket();
        }

        mApplication = ((MainApplication) getApplication());

        //播放器初始化
        mAVPlayer = new AVPlayer();
        Dbug.openOrCloseDebug(false);// 为true时，在SDK内部会打印一些调试信息
        // The player socket listens on port 2224. If it cannot be created only a toast is shown,
        // and no stream frames arrive.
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
        // workHandler shares sendThread with sendHandler, so recentre messages and packet sends
        // run one after another on the same thread.
        workHandler = new Handler(sendThread.getLooper(), handlerCallback);
        mGesture = ZHThinkjoyGesture.getInstance(this);
        mGesture.init();
        mOptions = new BitmapFactory.Options();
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

    /**
     * In master mode a tap on the overlay is converted back to frame pixels and given to the
     * native detector as a starting point. With ratios of 1.5, a tap at 300,150 sends 200,100.
     */
    public boolean rectTouch(View v, MotionEvent event) {


        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!flyMode) {
                    openCVJni.SetInixy((int) (event.getX() * 1d / mWidthRatio), (int) (event.getY() * 1d / mHeightRatio));
                    Dbug.i("PreviewActivityTAG", "myTouch_one====" + ": x:" + (int) (event.getX() * 1d / mWidthRatio) + ",y:" + (int) (event.getY() * 1d / mHeightRatio));
                }
                break;
            case MotionEvent.ACTION_UP:
                Dbug.d("ACTION_UP", "结束位置one：(" + event.getX() + "," + event.getY());
                break;

        }
        return true;
    }

    /**
     * Hidden left wheel. In hidden classic mode (3), a down away from the top and bottom edges
     * places the wheel under the finger. Later moves feed it finger positions relative to that
     * spot. Lifting recentres the pair it drives, 3 and 4 normally or 1 and 2 in right-handed
     * mode, and hides it.
     */
    public boolean rudderLTouch(View v, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                  Dbug.i("PreviewActivityTAG", "rudderLTouch_D: x:" + event.getX() + ",y:" + event.getY());

                if (flyMode)
                    if (operationgMode == 3) {
                        Dbug.i("PreviewActivityTAG", "rudderLTouch_D11: x:" + event.getX() + ",y:" + event.getY());
                        // A down within two thirds of a radius of the top or bottom edge is
                        // ignored; with the start radius of 636 that margin is 424 px.
                        if (event.getY() > mWheelRadius*2/3 && event.getY() < MainApplication.screenHeight-mWheelRadius*2/3 ) {
                            if (event.getX() > mWheelRadius*2/3 && event.getX() > mWheelRadius*2/3) {
                                  Dbug.i("PreviewActivityTAG", "rudderLTouch_D111: x:" + event.getX() + ",y:" + event.getY());
                                setLeftWheelPosition(event.getX(), event.getY());
                                xLeftEvent = event.getX() - mWheelRadius;
                                yLeftEvent = event.getY() - mWheelRadius;
                            }
                        }
                    }
                break;
            }
            case MotionEvent.ACTION_UP: {
                Dbug.d("ACTION_UP", "rudderLTouch_U：(" + event.getX() + "," + event.getY());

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
                leftRudder_hide.onTouchHide(event.getX() - xLeftEvent, event.getY() - yLeftEvent);
                break;
            }
        }

        return true;
    }


    /**
     * Clamps to 0.2..4.0 before applying and stores the clamped value in oldScaleWidth. Later
     * gestures and the PTZ pan limits then start from what is on screen; a request of 5.0 is
     * applied and stored as 4.0.
     */
    private void setScaleOfIjk(float f) {
        if (f >= 0.2f && f <= 4.0f) {
            mjpegView.setSize(f, f);
        } else if (f < 0.2f) {
            mjpegView.setSize(0.2f, 0.2f);
            f = 0.2f;
        } else if (f > 4.0f) {
            mjpegView.setSize(4.0f, 4.0f);
            f = 4.0f;
        } else {
            mjpegView.setSize(1.0f, 1.0f);
        }
        oldScaleWidth = f;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Creates the UI handlers and sendHandler once, which needs the sendThread from onCreate. It
     * then resyncs device status, re-applies the flight or master layout, and resets channel 3 by
     * hold mode: 0 with hold, 128 without.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (hRecTime == null) {
            hRecTime = new Handler();
        }
        if (hRecFlag == null) {
            hRecFlag = new Handler();
        }
        if (holdHandler == null) {
            holdHandler = new Handler();
        }
        if (sendHandler == null) {
            sendHandler = new Handler(sendThread.getLooper(), null);
        }
        syncDeviceStatus();
        if (!isMVMode) {
            showMode();
        } else {
            showMode();
            visibleMusic(true);
        }
        manualView.setHold(isHold);
        if (isHold) {
            protocol1.setChannel3(0);
        } else {
            protocol1.setChannel3(128);
        }
    }

    /**
     * Runs once views have sizes. Both hidden wheels share one radius, which ends up as half the
     * left wheel's width.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mWheelRadius = rightRudder_hide.getWidth() / 2;
        mWheelRadius = leftRudder_hide.getWidth() / 2;
        Dbug.i("PreviewActivityTAG", "showFlyMode: " + rightRudder_hide.getWidth() + " " + leftRudder_hide.getWidth());
    }

    /**
     * Asks for the initial device statuses, creates the AVI streamer once with this activity as
     * record listener, and registers for device broadcasts.
     */
    private void initComm() {
        mCommandManager = CommandManager.getInstance();
        mCommandHub.requestStatus("1", "0056");
        mCommandHub.requestStatus("1", "0057");
        mCommandHub.requestStatus("1", "0052");
        mCommandHub.requestStatus("1", "0027");
        mCommandHub.requestStatus("1", "0009");
        mCommandHub.requestStatus("3", "0136");
        mCommandHub.requestStatus("1", "3100");

        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(this);
        }
        registerBroadcastReceiver();
    }

    /**
     * Registers on the application context, so delivery does not depend on the activity's own
     * registration; onDestroy unregisters it. gesture_take and gesture_takevideo are sent by
     * startDetection in this same class.
     */
    private void registerBroadcastReceiver() {
        if (mReceiver == null) {
            mReceiver = new DeviceBroadcastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter("com.jieli.dv.running2_special_data");
        intentFilter.addAction("com.jieli.dv.running2_device_language_changed");
        intentFilter.addAction("com.jieli.dv.running2_init_ctp_socket_success");
        intentFilter.addAction("com.jieli.dv.running2_sdcard_online");
        intentFilter.addAction("com.jieli.dv.running2_sdcard_state");
        intentFilter.addAction("com.jieli.dv.running2_generic_data");
        intentFilter.addAction("com.jieli.dv.running2_modify_flash_setting");
        intentFilter.addAction("com.jieli.dv.running2_device_connection_error");
        intentFilter.addAction("com.jieli.dv.running2_flying_data");
        intentFilter.addAction("gesture_take");
        intentFilter.addAction("gesture_takevideo");
        intentFilter.addAction("time_finish");
        intentFilter.addAction("time_finish_video");
        if (Build.VERSION.SDK_INT >= 26) {
            getApplication().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplication().registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Asks the device for any status the manager does not yet know, with empty values turned into
     * "-403" as the not-known marker. In video mode (0001 is "0") it checks 0027, in photo mode
     * ("1") 0009, and with the mode unknown or "-1" it asks for 0001. It then asks for the stream
     * that was playing last time, or for both when neither was saved.
     */
    private void syncDeviceStatus() {
        Dbug.i("PreviewActivityTAG", "syncDeviceStatus is start!");
        String data;
        data = mCommandManager.getDeviceStatus("0001");
        if (TextUtils.isEmpty(data)) {
            data = "-403";
        }
        switch (data) {
            case "0":
                data = mCommandManager.getDeviceStatus("0027");
                if (TextUtils.isEmpty(data)) {
                    data = "-403";
                }
                switch (data) {
                    case "-403":
                        mCommandHub.requestStatus("1", "0027");
                        break;
                }
                break;
            case "1":
                data = mCommandManager.getDeviceStatus("0009");
                if (TextUtils.isEmpty(data)) {
                    data = "-403";
                }
                switch (data) {
                    case "-403":
                        mCommandHub.requestStatus("1", "0009");
                        break;
                }
                break;
            case "-403":
            case "-1":
                mCommandHub.requestStatus("1", "0001");
                break;
        }

        data = mCommandManager.getDeviceStatus("0012");
        if (TextUtils.isEmpty(data)) {
            data = "-403";
        }
        switch (data) {
            case "-1":
            case "-403":
                mCommandHub.requestStatus("1", "0012");
                break;

        }
        data = mCommandManager.getDeviceStatus("0054");
        if (TextUtils.isEmpty(data)) {
            data = "-403";
        }
        switch (data) {
            case "-1":
            case "-403":
                mCommandHub.requestStatus("1", "0054");
                break;
        }

        mCommandHub.requestStatus("1", "0031");

        boolean isFront = mApplication.getFrontLastState(); //上次是否保存过前置摄像头模式
        boolean isRear = mApplication.getRearLastState();  //上次是否保存过后置摄像头模式

        Dbug.w("PreviewActivityTAG", "-syncDeviceStatus- isFront : " + isFront + " , isRear : " + isRear);
        if (isRear) {
            mCommandHub.requestStatus("1", "0061");  //保存过后置模式即在后置模式下运行
        }
        if (isFront) {
            mCommandHub.requestStatus("1", "0050");  //保存过前置模式即在前置模式下运行
        }
        if (!isFront && !isRear) {
            mCommandHub.requestStatus("1", "0061");
            mCommandHub.requestStatus("1", "0050");
        }
    }

    public void playInit() {
        setVideoShowRect(isFill);
    }

    public void viewInit() {
        rl_rec_time.setVisibility(View.GONE);
        manualViewInit();

    }

    /**
     * Shows the touch sticks, centres the right stick at 128,128, and copies the four channels
     * from ManualView's message 131078 into protocol1.
     */
    public void manualViewInit() {
        isManual = true;
        manualView.setVisibility(View.VISIBLE);
        motionView.setVisibility(View.GONE);
        manualView.setRightRudderPoint(
                new Point(128, 128)
        );
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                if (msg.what == 131078) {
                    Bundle bundle = msg.getData();
                    protocol1.setChannel1(bundle.getInt("Channel1"));
                    protocol1.setChannel2(bundle.getInt("Channel2"));
                    protocol1.setChannel3(bundle.getInt("Channel3"));
                    protocol1.setChannel4(bundle.getInt("Channel4"));
                }
            }

            @Override
            public void onReset(Message msg) {
            }
        });
    }

    /**
     * Wires the hidden-mode wheels. Each listener writes channels only while its wheel is visible.
     * The left wheel drives channels 3 and 4 from y and x, the right wheel 2 and 1, and
     * right-handed mode swaps the pairs.
     */
    public void hideRockerInit() {
        left_layout_hide.setOnTouchListener(onRudderLTouch);
        right_layout_hide.setOnTouchListener(onRudderRTouch);
        rightRudder_hide.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id, Point point) {
                Dbug.i("ddggpp", "thread29:" + Thread.currentThread().getName() + " "
                        + Thread.currentThread().getId()+",main:"+getMainLooper().getThread().getName()+" "+getMainLooper().getThread().getId());
                if (rightRudder_hide.getVisibility() == View.VISIBLE) {
                    if (rightmode) {
                        protocol1.setChannel3(point.y);
                        protocol1.setChannel4(point.x);
                    } else {
                        protocol1.setChannel2(point.y);
                        protocol1.setChannel1(point.x);
                    }
                }
            }
        });
        leftRudder_hide.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id, Point point) {
                Dbug.i("ddggpp", "thread28:" + Thread.currentThread().getName() + " "
                        + Thread.currentThread().getId()+",main:"+getMainLooper().getThread().getName()+" "+getMainLooper().getThread().getId());
                if (leftRudder_hide.getVisibility() == View.VISIBLE) {
                    if (rightmode) {
                        protocol1.setChannel2(point.y);
                        protocol1.setChannel1(point.x);
                    } else {
                        protocol1.setChannel3(point.y);
                        protocol1.setChannel4(point.x);
                    }
                }
            }
        });
    }

    /**
     * Right-hand counterpart of rudderLTouch. When the wheel is placed, x is shifted by half the
     * screen width. The finger's offset is kept so moves are measured from the point where it
     * landed.
     */
    public boolean rudderRTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Dbug.i("PreviewActivityTAG", "rudderRTouch_D: x:" + event.getX() + ",y:" + event.getY());
                if (flyMode && operationgMode == 3) {
                    //操作摇杆之后除去中心以及边框过小的区域  ，解决杆量不足的问题
                    if ((event.getY() > mWheelRadius * 2 / 3 && event.getY() < MainApplication.screenHeight - mWheelRadius * 2 / 3)) {
                        if ((event.getX() < MainApplication.screenWidth - mWheelRadius * 2 / 3 && event.getX() > mWheelRadius * 2 / 3)) {

                            xRightEvent = event.getX() - mWheelRadius;
                            yRightEvent = event.getY() - mWheelRadius;
                            setRightWheelPosition(event.getX() + MainApplication.screenWidth / 2f, event.getY());
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_MOVE:
                Dbug.i("PreviewActivityTAG", "实时位置R：(" + event.getX() + "," + event.getY());
                rightRudder_hide.onTouchHide(event.getX() - xRightEvent, event.getY() - yRightEvent);
                break;
            case MotionEvent.ACTION_UP:
                Dbug.d("ACTION_UP", "rudderRTouch_U：(" + event.getX() + "," + event.getY());
                // Message 1 recentres all four channels; the pair messages that follow repeat it
                // for the channels this wheel drives.
                workHandler.sendEmptyMessage(1);
                if (rightmode) {
                    workHandler.sendEmptyMessage(22);
                    workHandler.sendEmptyMessage(23);
                } else {
                    workHandler.sendEmptyMessage(20);
                    workHandler.sendEmptyMessage(21);
                }
                rightRudder_hide.setVisibility(View.INVISIBLE);

                break;
            default:

                break;
        }
        return true;
    }

    /**
     * Touch handling on the video. A second tap within 300 ms resets zoom and rotation. With one
     * finger in rotate mode, distance from the centre scales and the finger's angle turns the
     * picture. Two fingers outside VR, rotate and stick modes pinch-zoom. Lifting after a fast,
     * long swipe in rotate mode starts the spin animation.
     */
    public boolean viewTouch(View v, MotionEvent e) {


        switch (e.getActionMasked()) {
            //第一个手指按下屏幕
            case MotionEvent.ACTION_DOWN:
                mHandler.removeCallbacks(xuanRunnable);//移除之前的线程
                point_num = 1;
                downX = e.getX();
                downY = e.getY();
                mLastTime = mCurTime;
                down2CenterDistance = AppUtils.spacingCenter(e);
                mCurTime = System.currentTimeMillis();
                resetRotaton = false;
                if (mCurTime - mLastTime < 300 && point_num == 1) {
                    resetRotaton = true;
                    mjpegView.setSize(1f, 1f);
                    mjpegView.setRotation(0);
                    mHandler.removeCallbacks(xuanRunnable);
                    return true;
                }
                Dbug.i("PreviewActivityTAG", "rudderLTouch_D: x:" + e.getX() + ",y:" + e.getY());
                break;
            // Falls through to ACTION_MOVE so the new finger's spacing is applied at once.
            case MotionEvent.ACTION_POINTER_DOWN:
                twoPointDistance = AppUtils.spacing(e);
                scaleWidth = oldScaleWidth;
                point_num++;
            case MotionEvent.ACTION_MOVE:
                Dbug.i("PreviewActivityTAG", "实时位置L：(" + e.getX() + "," + e.getY());
                if (point_num == 1) {
                    if (isRotate) {
                        double newDistance = AppUtils.spacingCenter(e);
                        // Moving 100 px further from the centre on a 1920 px wide screen adds 6 ×
                        // 100 / 1920, about 0.31, to the scale.
                        setScaleOfIjk((float) (scaleWidth + (newDistance - down2CenterDistance) * 6 / MainApplication.screenWidth));
                        float degree = AppUtils.computeCurrentAngle(e.getX(), e.getY(), MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                        oldAngleWidth = degree;
                        mjpegView.setRotation(degree);
                    }
                } else if (point_num == 2) {
                    if (isVr) {
                        return false;
                    } else {
                        if (isRotate || isRoker) {
                            return true;
                        }
                        // 显示缩放倍数
                        scale_num.setVisibility(View.VISIBLE);
                        // 计算 两指操作的距离
                        double newDistance = AppUtils.spacing(e) - twoPointDistance;
                        // Pinch adds 3 × spacing change / screen width to the starting scale.
                        // Results below 1 are skipped, and the label caps at 4.0x. From 1.0,
                        // spreading 640 px on a 1920 px screen gives 2.0x.
                        float newDistance2 = (float) (scaleWidth + 3 * newDistance / MainApplication.screenWidth);
                        if (newDistance2 < 1) {
                            break;
                        }
                        int scaleStringTemp = (int) (newDistance2 * 10);
                        scaleStringTemp = (scaleStringTemp >= 40) ? 40 : scaleStringTemp;
                        float ff = scaleStringTemp / 10f;
                        scale_num.setText(ff + "x");
                        setScaleOfIjk(newDistance2);
                        mjpegView.setTranslate(0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                scale_num.setVisibility(View.GONE);
                point_num--;
                break;
            case MotionEvent.ACTION_UP:
                long upTime = System.currentTimeMillis() - mCurTime;
                double disposableDistance = AppUtils.getDistance(e.getY(), downY);
                // Only a swipe in rotate mode that is under 200 ms and longer than a third of the
                // screen height counts as a spin. Any other lift only finishes a pending
                // double-tap reset.
                if (!isRotate || upTime >= 200 || disposableDistance <= MainApplication.screenHeight / 3f) {
                    if (resetRotaton) {
                        if (downX >= MainApplication.screenWidth / 2f) {
                            mjpegView.setRotation(0);
                        } else {
                            mjpegView.setRotation(180);
                        }
                        mjpegView.setSize(1f, 1f);
                        scaleWidth = 1f;
                        mHandler.removeCallbacks(xuanRunnable);
                    }
                } else {
                    // On the right half, a downward swipe spins one way and an upward swipe the
                    // other; the left half is the mirror image.
                    if (downX > MainApplication.screenWidth / 2f) {
                        if (e.getY() > downY) {
                            rotationSense = true;
                        } else {
                            rotationSense = false;
                        }
                    } else {
                        if (e.getY() > downY) {
                            rotationSense = false;
                        } else {
                            rotationSense = true;
                        }
                    }
                    scaleWidth = oldScaleWidth;
                    // Distance over time in pixels per millisecond; xuanRunnable turns by 2 + 3 ×
                    // this per step.
                    rotationSpeed = disposableDistance / upTime;
                    Dbug.i("rrrrr", "viewTouch: " + rotationSpeed);
                    degreeSelf = AppUtils.computeCurrentAngle(e.getX(), e.getY(), MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                    mHandler.removeCallbacks(xuanRunnable);
                    mHandler.post(xuanRunnable);
                }
                point_num = 0;
                downX = 0;
                downY = 0;
                break;
            default:
                break;
        }
        return true;

    }

    private double distance(MotionEvent event) {
        float a = event.getX(0) - event.getX(1);
        float b = event.getY(0) - event.getY(1);

        double c = Math.sqrt(Math.abs(a * a + b * b));
        return c;
    }


    /**
     * Lays the wheel out as a square of side 2 × radius centred on the point. Radius 200 at
     * 500,400 gives left 300, top 200, right 700, bottom 600.
     */
    public void setLeftWheelPosition(float centerX, float centerY) {
        //设置手指在x,y轴位置
        int x = (int) centerX;
        int y = (int) centerY;
        leftRudder_hide.setVisibility(View.VISIBLE);
        Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " + leftRudder_hide.isShown());
        int l = x - mWheelRadius;
        int r = x + mWheelRadius;
        int t = y - mWheelRadius;
        int d = y + mWheelRadius;
        leftRudder_hide.layout(l, t, r, d);
        rocker_hide.invalidate();
    }


    public void setRightWheelPosition(float centerX, float centerY) {
        //设置手指在x,y轴位置
        int x = (int) centerX;
        int y = (int) centerY;
        rightRudder_hide.setVisibility(View.VISIBLE);
        Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " + rightRudder_hide.isShown());
        int l = x - mWheelRadius;
        int r = x + mWheelRadius;
        int t = y - mWheelRadius;
        int d = y + mWheelRadius;
        rightRudder_hide.layout(l, t, r, d);
        rocker_hide.invalidate();
    }


    /**
     * While the top stick is visible, its x writes channel 4.
     */
    private void topRudderInit() {
        topRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id, Point point) {
                System.out.println("toproker的位置" + point.x + "y的值" + point.y);
                Dbug.i("ddggpp", "thread30:" + Thread.currentThread().getName() + " "
                        + Thread.currentThread().getId() + ",main:" + getMainLooper().getThread().getName() + " " + getMainLooper().getThread().getId());
                if (topRudder.getVisibility() == View.VISIBLE) {
                    protocol1.setChannel4(point.x);
                }
            }
        });
    }

	/**
	 * Drives the sticks from the phone's motion sensor. Each update masks x to 0..255, inverts y,
	 * and passes the sensor angle on as data. While the sensor board is pressed and curve drawing
	 * is on, both values are scaled by the speed step into channels 1 and 2 and shown on the
	 * matching on-screen stick. Without a press those channels are left as they were.
	 */
	public void motionViewInit() {
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		motionView.startSensor();
		motionView.setMsgCallback(new MsgCallback() {
			@Override
			public void onCallback(Message msg) {
				if (msg.what == 131077){
					int vX;
					int vY;
					Bundle data = msg.getData();
					int x = 0xff & data.getInt("Channel1");
					// y is inverted: a raw 55 gives 200 and a raw 255 gives 0.
					int y = 0xff & (255 - data.getInt("Channel2"));
					int degreeCurrent = data.getInt("degreeCurrent");
					boolean upWard = data.getBoolean("step");
					protocol1.setData(degreeCurrent);
					protocolHuiYuan.setData(degreeCurrent);
					if (manualView.getMotionPress() && grayFlag) {
						vX = AppUtils.changeXonSpeed(x, isSpeed);
						vY = AppUtils.changeXonSpeed(y, isSpeed);
						if(rightmode){
							if (motionPress) {
								protocol1.setChannel1(vX);//左横向x
								protocol1.setChannel2(vY);//左纵向y
								manualView.setLeftRudderPoint(new Point(x, 255 - y));
							}
						}else{
							if (motionPress) {
								protocol1.setChannel1(vX);//右横向x
								protocol1.setChannel2(vY);//右纵向y
								manualView.setRightRudderPoint(new Point(x, 255 - y));
							}
						}
					}else{
						vX = 128;
						vY = 128;
					}
					Dbug.i("PreviewActivityTAG", "motionView,x: "+x+",y:" +y+",vx:" +vX +",vy:" +vY);

					// Pressed but not moving up: channel 1 is held at centre, and every 70 such
					// updates channel 2 is recentred too.
					if(!upWard && manualView.getMotionPress()){
						protocol1.setChannel1(128);
						mStep++;
						if(mStep == 70){
							mStep = 0;
							protocol1.setChannel2(128); //跟随中值;
							System.out.println("跟随中值");
						}
					}
					// An upward move sets channel 2 by y band: above 190 gives 200, 171 to 190
					// gives 170, 0 to 50 gives 80, anything else 128. The packet is then sent 140
					// times at once on this callback's thread, outside rcRunnable.
					if (upWard) {
						mStep = 0;
						System.out.println("\u8ddf\u968f\u7684\u503c==================="+y);
						if(y > 190 && y <= 255 ){
							protocol1.setChannel2(200);
						}else if(y > 170 && y <= 190 ){
							protocol1.setChannel2(170);
						}else if (y>=0 && y <= 50){
							protocol1.setChannel2(80);
						}else{
							protocol1.setChannel2(128);
						}
						for(int i = 0 ;i < 140; i++){
							if(MainApplication.isQuanzhi){
                                mCommandHub.sendCommand("3", "0139", toHex(protocolHuiYuan.packaging()));
                            }else{
                               mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
                            }
						}
					}
				}
			}

			@Override
			public void onReset(Message msg) {

			}
		});
	}


	public void setVideoShowRect(boolean isFill) {
		Rect rect = new Rect();
		rect.left = 0;
		rect.right = getWindowManager().getDefaultDisplay().getWidth();
		rect.top = 0;
		rect.bottom = getWindowManager().getDefaultDisplay().getHeight();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setVideoShowRect(isFill);
	}

	public String getCurSysDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date());
	}


	/**
	 * Back needs two presses within 2 s. The first shows a toast and is consumed, and the second
	 * goes to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - mExitTime) > 2 * 1000) {
				ActivtyUtil
						.openToast(getApplicationContext(),
								(String) getText(R.string.id_doubleClickToExit));
				mExitTime = currentTime;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}


	/**
	 * A running recording is toggled off through takeVideo. Filter and rotate state return to
	 * their defaults, so the screen resumes with a plain picture.
	 */
	@Override
	protected void onPause() {
		if (noCardRecording ||isRecording) {
			takeVideo(null);
		}
		con_filter.setBackgroundResource(R.mipmap.bg_filter_select);
		mjpegView.setFilterMode(false);
		mjpegView.setFilter(0);
		filterNumber = 0;
		mHandler.removeCallbacks(xuanRunnable);
		mjpegView.setRotation(0);// 设置旋转角度
        mjpegView.setRotateMode(false);
        con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
        isRotate = false;
		super.onPause();
	}


	/**
	 * Recentres the sticks through message 1, stops palm detection and following, and turns off
	 * the stick overlay and line drawing. The screen comes back in plain flight mode.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		workHandler.sendEmptyMessage(1);
		open_palmVideo.setImageResource(R.mipmap.bg_palm1);
		mDetectionHand = false;  //手势识别
		followPalm = false;
		palmVideo = false;
		palm_follow.setImageResource(R.mipmap.bg_palm);
		modeText.setText(R.string.flight_mode);
		rokerOff();
		isRoker = false;
		drawline = false;
		manualView.setDrawLineEnable(false);
		con_drawline.setImageResource(R.mipmap.bg_trail);
	}

	// 销毁初始化
	@Override
	protected void onDestroy() {
		// Teardown runs in order: stop the sensor, ask the device to close its streams, destroy
		// the player, clear every loop flag, unregister the receiver, clear the handlers and
		// recycle bitmaps. sendThread quits last, once nothing more is posted to its looper.
		if(!isManual){
			motionView.finishSensor(); //关闭体感板
		}
		tryToStop();
		// Frees the player's socket (port 2224) and listener, so the next screen can bind it.
		try {
			mAVPlayer.destroy();
		} catch (AVPlayerException e) {
			e.printStackTrace();
		}
		Recording = false;
		sendFlag =false;
		sendData = false;
		mDetectionHand = false; //手势识别
		mDetectionFace = false; //人脸识别
		classicalSend =false;   //发送数据包
		getApplication().unregisterReceiver(mReceiver);
		if (sendHandler != null) {
			sendHandler.removeCallbacksAndMessages(null);
		}
		if (holdHandler != null) {
			holdHandler.removeCallbacksAndMessages(null);
		}
		if (workHandler != null) {
			workHandler.removeCallbacksAndMessages(null);
			workHandler = null;
		}
		if(timeHandler != null){
			timeHandler.removeCallbacksAndMessages(null);
			timeHandler = null;
		}

		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		sendThread.getLooper().quit();
		sendThread.quit();

		super.onDestroy();
	}


	/** 手动模式按钮点击事件 */
	@OnClick(R.id.con_zhongli)
	private void manualBtnClick(View v) {
		setZhongli();
	}

	/** 手动与重力切换控制 */
	private void setZhongli() {
		// Switches between touch and motion control. Entering motion turns on sensor curve
		// drawing. Leaving it recentres the stick that the sensor moved and re-wires the touch
		// sticks through manualViewInit.
		if(isManual){
			motionBtn.setImageResource(R.mipmap.bg_motion_press);
			grayFlag = true;
			motionView.setGrayFlagr(isManual); //绘制体感曲线;
			isManual = false;
		}else{
			grayFlag = false;
			motionView.setGrayFlagr(isManual); //关闭绘制体感曲线;
			isManual = true;
			if (rightmode) { // 右手模式;
				manualView.setLeftRudderPoint(new Point(128, 128));
			} else {
				manualView.setRightRudderPoint(new Point(128, 128));
			}
			motionBtn.setImageResource(R.mipmap.bg_motion_press);
			manualViewInit();
		}
	}

	/** 飞机解锁*/
	@OnClick(R.id.con_arm)
	private void setArm(View v) {
		// The lock state flips on each press. holdRunnable runs a second later to clear the flag
		// groups and button images.
		arm = !arm;
		protocol1.setLock(arm);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	/** 飞机紧急停止 */
	@OnClick(R.id.con_stop)
	private void stop(View v) {
		// Emergency stop goes to both protocols and shows take-off again; holdRunnable clears the
		// flags after a second.
		protocol1.stop();
		protocolHuiYuan.stop();
		con_takeoff.setVisibility(View.VISIBLE);
		con_land.setVisibility(View.GONE);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	// 飞机自动翻滚
	@OnClick(R.id.con_roll)
	private void roll(View v) {
		if (!online) { // 没有连接设备
			return;
		}
		// The roll flag is set on both protocols with a pressed image; holdRunnable clears both a
		// second later.
		protocol1.roll();
		protocolHuiYuan.roll();
		rollView.setImageResource(R.mipmap.bg_roll_press);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	// 一键降落
	@OnClick(R.id.con_land)
	private void land(View v) {
		if (!online ) { // 没有连接设备
			return;
		}
		// Clearing canLand makes visibleMusic show take-off again.
		canLand = false;
		protocol1.setOneKeyDown(true);
		protocolHuiYuan.setOneKeyDown(true);
		con_takeoff.setVisibility(View.VISIBLE);
		con_land.setVisibility(View.GONE);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	// 切换飞行模式
	@OnClick(R.id.mode_layout)
	private void setMode(View v) {
		// Toggles flight and master mode; 0129 is sent on every press, before the checks. The rear
		// camera, VR and line drawing each block the toggle, and the send loop restarts after 1 s.
		// Entering flight mode stops all detection. Entering master mode goes through
		// MasterHelpDialog. On confirm it closes the PTZ view, stick overlay, palm modes and menu,
		// starts face detection, and schedules masterRunnable; cancel puts flyMode back.
		Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " +mode_layout.isShown());
			mCommandHub.sendCommand("3", "0129", "1");
		if (isVga) {
			ToastUtils.show(R.string.isrear);
			return;
		}
		if (isVr) {
			ToastUtils.show(R.string.VRMode);
			return;
		}

		if (drawline) {
			ToastUtils.show(R.string.huaxian);
			return;
		}

		// A second press rejected by AppUtils.isFastDoubleClick(1000) does nothing.
		if (online && !AppUtils.isFastDoubleClick(1000)) {
			flyMode = !flyMode;
			sendHandler.removeCallbacks(rcRunnable);
			sendHandler.postDelayed(rcRunnable, 1000);
			colorG = "R";
			if (flyMode) {
				mRectView.setVisibility(View.GONE);
				btn_speed.setVisibility(View.VISIBLE);
				con_music.setVisibility(View.VISIBLE);
				initOpencvMode(-1);
				mDetectionFace = false;
				mDetectionHand = false;
				followPalm = false;
				palmVideo = false;
				showFlyMode();
				mRectView.setLines(true);
				mode_layout.setImageResource(R.mipmap.btn_flight_mode);
				modeText.setText(R.string.flight_mode);
				colorG = "R";
				mHandler.removeCallbacks(masterRunnable);
			} else {

				MasterHelpDialog masterHelpDialog = new MasterHelpDialog(ManualCtrlActivity.this,new MasterHelpDialog.DeleteDialogListener() {
					@Override
					public void on_delete_dialog_listener(boolean isOK) {
						if (isOK) {
							if (isShowPtz) { // 隐藏云台
								showPtz();
							}
							btn_speed.setVisibility(View.INVISIBLE);
							initOpencvMode(2);
							mRectView.setLines(false);
							hideFlyMode();
							if (isRoker) { // 摇杆关闭
								rockercon(null);
							}
							if (followPalm) { // 手掌跟随
								setPalmFollow(null);
							}
							if (palmVideo) {  // 手势视屏;
								openPalmVideo(null);
							}
							hideMenu();
							menuShow = false;
							mDetectionHand = false;
							followFaceMode = false;
							palmVideo = false;
							startDetectionFace();
							mode_layout.setImageResource(R.mipmap.btn_master_mode);
							modeText.setText(R.string.master_mode);
							con_menu.setVisibility(View.INVISIBLE);
							return_control.setVisibility(View.VISIBLE);
							con_music.setVisibility(View.GONE);
							initOpencvMode(1);
							mHandler.postDelayed(masterRunnable, 1500);
						} else {
							flyMode = true; //取消
						}
					}
				});
				masterHelpDialog.show();
			}
		}
	}

	// 校准
	@OnClick(2131296421)
	private void calibration(View v) {
		// Calibration is sent once at once as well as through the send loop; holdRunnable clears
		// it after a second.
		if (!online) { // 没有连接设备
			return;
		}
		protocol1.calibration();
		protocolHuiYuan.calibration();
		calibration.setImageResource(R.mipmap.calibra_nomall_pre);
		if(MainApplication.isQuanzhi){
			mCommandHub.sendCommand("3", "0139", toHex(protocolHuiYuan.packaging()));
		}else{
			mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
		}
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	// 菜单显示与隐藏
	@OnClick(2131296434)
	private void mMenu(View v) {
		// The menu only opens in flight mode; in master mode the flag is forced false.
		if (!flyMode) {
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

	// 手掌跟随
	@OnClick(2131296440)
	private void setPalmFollow(View v) {
		// Camera type 1 shows a toast and refuses. Turning palm follow on also turns palm video
		// off and starts the gesture thread. Turning it off stops the thread and hides the
		// overlay.
		if (online) {
			if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
				ToastUtils.show(R.string.isrear);
				return;
			}
			open_palmVideo.setImageResource(R.mipmap.bg_palm1);
			palmVideo = false;
			followPalm = !followPalm;
			if (!followPalm) { // 关闭手掌跟随
				mRectView.setLines(true);
				modeText.setText(R.string.flight_mode);
				mRectView.setVisibility(View.GONE);
				palm_follow.setImageResource(R.mipmap.bg_palm);
				mDetectionHand = false;
				return;
			}
			modeText.setText(R.string.hand_mode);
			mRectView.setLines(false);
			palm_follow.setImageResource(R.mipmap.bg_palm_pre);
			mRectView.setVisibility(View.VISIBLE);
			if (!mDetectionHand) {
				startDetection();
			}
			if (isShowPtz) {
				showPtz();
			}
		}
	}

	// 切换摄像头
	@OnClick(2131296445)
	private void rev(View v) {
		// Asks for 3100 and sends the opposite of the cached mState; the reply updates mState for
		// the next press.
		if (isVga) {
			Toast.makeText(getApplicationContext(), R.string.rear_cmarea, Toast.LENGTH_SHORT).show();
			return;
		}
		mCommandHub.requestStatus("1", "3100");
		if (mState == 0) {
			mCommandHub.sendCommand("1", "3100", "1");
		} else {
			mCommandHub.sendCommand("1", "3100", "0");
		}
	}

	// 摇杆启动
	@OnClick(R.id.con_rockercon)
	private void rockercon(View v) {
		// Toggles the stick overlay; line drawing blocks it. Turning it on sends 068 and 0129,
		// enables sending and restarts the send loop after 1 s, while turning it off only stops
		// sending. If face detection runs, returnControl also goes back to the flight layout.
		if(drawline){
			return;
		}
		isRoker = !isRoker;
			if (isRoker) {
				mCommandHub.sendCommand("3", "068", "1");
				mCommandHub.sendCommand("3", "0129", "1");
				sendData = true;
				sendHandler.removeCallbacks(rcRunnable);
				sendHandler.postDelayed(rcRunnable, 1000);
				rokerOn();
			} else {
				sendData = false;
				rokerOff();
			}
		if(mDetectionFace){
			returnControl(null);
		}
	}

	/**
	 * The trim sliders are shown only when MainApplication.WIFI_Name is 3. Channel 3 is reset by
	 * hold mode, as in onResume.
	 */
	public void rokerOn() {
		con_stop.setVisibility(View.VISIBLE);
		if (MainApplication.WIFI_Name == 3) {
			ll_trim.setVisibility(View.VISIBLE);
			trim1.setVisibility(View.VISIBLE);
			trim2.setVisibility(View.VISIBLE);
			trim3.setVisibility(View.VISIBLE);
		}
		this.showFlyMode();
		con_rockercon.setImageResource(R.mipmap.off);
		con_hide.setBackgroundResource(R.mipmap.mv_game_pre);
		manualView.setHold(isHold);
		if (isHold) {
			protocol1.setChannel3(0);
		} else {
			protocol1.setChannel3(128);
		}
	}

	public void rokerOff() {
		con_stop.setVisibility(View.INVISIBLE);
		trim3.setVisibility(View.GONE);
		ll_trim.setVisibility(View.GONE);
		this.hideFlyMode();
		con_rockercon.setImageResource(R.mipmap.on);
		con_hide.setBackgroundResource(R.mipmap.mv_game);
	}

	/**
	 * Headless mode is sent through both protocol1 setters and protocolHuiYuan, with the button
	 * image showing the state.
	 */
	@OnClick(R.id.con_nohead)
	private void onHead(View v) {
		if (!online) {
			return;
		}
		nohead = !nohead;
		if (nohead) {
			onhead.setImageResource(R.mipmap.btn_headless_mode_pre);
			protocol1.noHead(nohead);
			protocol1.noHead_old(nohead);
			protocolHuiYuan.noHead(nohead);
		} else {
			onhead.setImageResource(R.mipmap.btn_headless_mode);
			protocol1.noHead(nohead);
			protocol1.noHead_old(nohead);
			protocolHuiYuan.noHead(nohead);
		}
	}

	/**
	 * Any pending holdRunnable is removed first, so the return flag always stays set for a full
	 * second.
	 */
	@OnClick(R.id.con_return)
	private void retrun(View v) {
		if (!online) {
			return;
		}
		protocol1.rth();
		con_return.setImageResource(R.mipmap.btn_return_home);
		holdHandler.removeCallbacks(holdRunnable);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	/**
	 * Line drawing replaces the flight layout with ManualView in draw mode; the top stick also
	 * shows in mode 1. Turning it off restores the layout and recentres the sticks through message
	 * 1.
	 */
	@OnClick(R.id.con_drawline)
	private void drawline(View v) {
		drawline = !drawline;
		if (drawline) {
			this.hideFlyMode();
			manualView.setRight(rightmode);
			rocker_hide.setVisibility(View.GONE);
			manualViewInit();
			if (operationgMode == 1) {
				topRudder.setVisibility(View.VISIBLE);
			}
			manualView.setVisibility(View.VISIBLE);
			rl_manual.setVisibility(View.VISIBLE);
			manualView.setDrawLineEnable(drawline);
			con_drawline.setImageResource(R.mipmap.bg_trail_pre);
			manualView.setPosi();
		} else {
			this.showFlyMode();
			manualView.setDrawLineEnable(drawline);
			con_drawline.setImageResource(R.mipmap.bg_trail);
			workHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Each press moves to the next speed step and applies it to ManualView, both protocols and the
	 * sensor scaling.
	 */
	@OnClick(R.id.con_speed)
	private void speed(View v) {
		speed++;
		if (speed == 0) {
			btn_speed.setImageResource(R.mipmap.btn_speed_30);
			manualView.setSpeed(0);
			protocol1.setLocalSpeed(0);
			protocolHuiYuan.setLocalSpeed(0);
			isSpeed =0;
		} else if (speed == 1) {
			btn_speed.setImageResource(R.mipmap.btn_speed_60);
			manualView.setSpeed(1);
			protocol1.setLocalSpeed(1);
			protocolHuiYuan.setLocalSpeed(1);
			isSpeed =1;
		} else if (speed == 2) {
			btn_speed.setImageResource(R.mipmap.btn_speed_100);
			manualView.setSpeed(2);
			protocol1.setLocalSpeed(2);
			protocolHuiYuan.setLocalSpeed(2);
			isSpeed =2;
			speed=-1;
		}
	}

	@OnClick(R.id.con_back)
	private void back(View v) {
		finish();
	}

	@OnClick(R.id.con_palm)
	private void openPalmVideo(View view) {
		// Camera type 1 shows a toast and refuses. Turning palm video on turns palm follow off and
		// starts the gesture thread if needed, and turning it off stops the thread.
		if (online) {
			if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
				ToastUtils.show(R.string.isrear);
				return;
			}
			palmVideo = !palmVideo;
			palm_follow.setImageResource(R.mipmap.bg_palm);
			followPalm = false;
			modeText.setText(R.string.flight_mode);
			if (!palmVideo) {
				mRectView.setVisibility(View.GONE);
				open_palmVideo.setImageResource(R.mipmap.bg_palm1);
				mDetectionHand = false;
			} else {
				mRectView.setLines(true);
				open_palmVideo.setImageResource(R.mipmap.bg_palm1_press);
				mRectView.setVisibility(View.VISIBLE);
				if (!mDetectionHand) {
					startDetection();
				}
			}
		}
	}
	@OnClick(R.id.con_face)
	private void chooseMode(View v) {
		// Switches master mode between face (model 1) and body (model 2) tracking. colorG is reset
		// now and again 500 ms later on sendThread, so a G found by the detection loop in between
		// is discarded.
		if (!online) {
			return;
		}
		followFaceMode = !followFaceMode;
		mDetectionHand = false;
		if (followFaceMode) {
			con_face.setImageResource(R.mipmap.bg_face);
			isTracker=0;
			initOpencvMode(1);
		} else {
			isTracker=0;
			initOpencvMode(2);
			con_face.setImageResource(R.mipmap.bg_body);
		}
		colorG = "R";
		workHandler.postDelayed(new Runnable() {
			public void run() {
				colorG = "R";
			}
		}, 500);
	}
	@OnClick(R.id.con_file_ma)
	private void openAlbum(View v) {
		// The album only opens when no recording is being finished.
		if (canRecord) {
			AlbumListActivity.start(this,true);
		}else {
			ToastUtils.show(R.string.wait);
		}
	}
	@OnClick(R.id.con_vga2)
	private void vga2(View v) {
		vga(v);
	}

	@OnClick(R.id.con_vga)
	private void vga(View v) {
		// Switches stream resolution. It flips isVga, picks size index 0 or 1, and marks the
		// switch so the stream close reply reopens at that size. mFirst is set so the next frame
		// re-sizes everything; master mode blocks this.
		Dbug.i("PreviewActivityTAG", "isFrontStreamPlaying: "+mAVPlayer.isFrontStreamPlaying()+",isRearStreamPlaying:"+mAVPlayer.isRearStreamPlaying());
		if (!online) {
			return;
		}
		if (!flyMode) {
			ToastUtils.show(R.string.ismastermode);
			return;
		}
		isSelectRTSLevel = true;
		isVga = !isVga;
		if (!isVga) {
			currentSizePosition = 0;
		} else {
			currentSizePosition = 1;
		}
		mFirst = true;
		CommunicationService.isVga=isVga;
		tryToStop();
		mjpegView.setVisibility(View.GONE);
	}
	/**
	 * Sends the close command for whichever stream is playing and asks for its status; the close
	 * replies are handled in DeviceBroadcastReceiver.
	 */
	private void tryToStop() {
		if (mAVPlayer.isFrontStreamPlaying()) {
			System.out.println("关闭流");
					mCommandHub.sendCommand("1", "0051", "1");
					mCommandHub.requestStatus("1", "0050");
		}
		if (mAVPlayer.isRearStreamPlaying()) {
			System.out.println("关闭流1");
					mCommandHub.sendCommand("1", "0062", "1");
					mCommandHub.requestStatus("1", "0061");
		}
	}


	@OnClick(R.id.con_vr)
	private void vr(View v) {
		// VR mode shows the twin view and resets both views to unpanned, 1× and without
		// background; the PTZ view is closed first. Leaving VR hides the twin.
		if (!online) {
			return;
		}
		isVr = !isVr;
		if (isVr) {
			mjpegView1.setVisibility(View.VISIBLE);
			mjpegView.setTranslate(0,0);
			mjpegView1.setTranslate(0,0);
			mjpegView1.setVr(true);
			mjpegView.setVr(true);
			mjpegView.clearCanvas();
			mjpegView1.clearCanvas();
			mjpegView.setBackground(null);
			mjpegView1.setBackground(null);
			h_ac.setBackground(null);
			if (isShowPtz) {
				showPtz();
			}
			mjpegView.setSize(1f, 1f);
			mjpegView1.setSize(1f, 1f);
		} else {
			mjpegView.setVr(false);
			mjpegView1.setVr(false);
			mjpegView1.setVisibility(View.GONE);
		}

	}
	@OnClick(R.id.con_takeoff)
	private void takeoff(View v) {
		// canLand makes visibleMusic show the land button later. holdRunnable clears the take-off
		// flag after a second.
		if (!online) {
			return;
		}
		canLand = true;
		protocol1.setOneKeyFly(true);
		protocolHuiYuan.setOneKeyFly(true);
		con_takeoff.setVisibility(View.GONE);
		con_land.setVisibility(View.VISIBLE);
		holdHandler.postDelayed(holdRunnable,1000);
	}
	/**
	 * Uppercase hex with two digits per byte: bytes 0x0A and 0xFF give "0AFF". null gives an empty
	 * string.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuffer ret = new StringBuffer(2 * bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			appendHex(ret, bytes[i]);
		}
		return ret.toString();
	}

	/**
	 * The mask after the shift keeps the index in 0..15 for negative bytes: (byte) 0xFF >> 4 is
	 * -1, and & 0x0f makes it 15.
	 */
	private static void appendHex(StringBuffer sb, byte b) {
		sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f));
		sb.append("0123456789ABCDEF".charAt(b & 0x0f));
	}
	/**
	 * Toggles local recording from the preview. It is ignored offline, while the last file is
	 * still finishing, or within 1.5 s of the last press. Start sets the record size (1280×720 at
	 * 25 fps in VGA mode), connects mjpegView's frames to a new AvcEncoder, and shows the timer or
	 * music UI. Stop ends the encoder and waits for its callback.
	 */
	@OnClick(R.id.con_video)
	private void takeVideo(View v) {
		if (!online) {
			return;
		}
		if (!canRecord) {
			ToastUtils.show(R.string.wait);
			return;
		}
		if (AppUtils.isFastDoubleClick(1500)) {
			return;
		}
		// With a card the device records too (message 43968 sends 0014 or 0015 by its state).
		if (mApplication.isSdcardExist() && mHandler != null) {
			mHandler.sendEmptyMessage(43968);
		}
		// Stopping clears canRecord. It becomes true again when the encoder reports a failure or a
		// success without a music track; with a track, it stays false while message 28 is handled.
		if (isRecording) {
			isRecording = false;
			avcCodec.StopThread();
			mjpegView.stopRecord();
			hideVideoUI();
			canRecord =false;
		} else {
			isRecording = true;
			Dbug.i("PreviewActivityTAG", "mjpegView-startRecord frameRate: "+frameRate);
			if (!isVga) {
				mjpegView.setRecordSize(mApplication.videoWidthSave, mApplication.videoHeightSave);
				avcCodec = new AvcEncoder(mApplication.videoWidthSave, mApplication.videoHeightSave, 15,9000000);
			}else{
				mjpegView.setRecordSize(1280, 720);
				avcCodec = new AvcEncoder(1280, 720, 25,9000000);
			}
			mjpegView.setVideoCallback(new IActionListener<Mat>() {
				@Override
				public void onSuccess(Mat data) {
					// Each frame mjpegView records is queued as a Mat for the encoder thread.
					avcCodec.MATQueue.add(data);
				}

				@Override
				public void onError(int errorCode, String msg) {

				}
			});
			avcCodec.setJpeg(true);
			avcCodec.setH264CallBack(new AvcEncoder.H264CallBack() {
				@Override
				public void onSuccess(String path) {
					oldVideoUrl = path;
					Dbug.i("rxffmpeg", "onSuccess: "+path);
					// Without music the file is reported saved and listed now. With a song,
					// message 28 merges it, and the merge callback lists the result and re-enables
					// recording.
					if (!selectedMusic) {
						ToastUtils.show(R.string.savesuccess);
					}
					mHandler.sendEmptyMessage(17);
					if (selectedMusic && song!=null && song.getPath()!=null) {
						canRecord=false;
						mHandler.sendEmptyMessageDelayed(28,100);
					}else {
						pushData(true,path);
						canRecord=true;
					}
				}

				@Override
				public void onFailed() {
					canRecord=true;
					ToastUtils.show("Save failed");
				}

				@Override
				public void onFrame(byte[] bytes) {

				}

				@Override
				public void onRate() {

				}
			});
			mjpegView.startRecord();
			avcCodec.StartThread();
			showVideoUI();
		}
		// The sound plays on every accepted press, start or stop.
		SoundPoolHelper.getInstance().play(2);

	}

	@OnClick(R.id.know1)
	private void knowIt1(View v) {
		// Both know buttons hide the tips at once and drop the pending automatic hide.
		mHandler.removeMessages(29);
		mHandler.sendEmptyMessage(29);
	}
	@OnClick(R.id.know)
	private void knowIt(View v) {
		mHandler.removeMessages(29);
		mHandler.sendEmptyMessage(29);
	}
	@OnClick(R.id.con_panorama)
	private void panoImage(View v) {
		// Starts a ten-shot panorama after a speed dialog (0 to 100, default 30). It is ignored
		// offline, within 1.2 s, in VR or VGA mode, and while an earlier panorama has frames
		// pending. Confirming sets panoSpeed to value + 150 and sends message 35, which arms the
		// first capture.
		if (!online) {
			return;
		}
		if (AppUtils.isFastDoubleClick(1200)) {
			return;
		}
		if (isVr||isVga) {
			return;
		}
		if (panoN>0){
			return;
		}
		final EditDialog dialog = new EditDialog(ManualCtrlActivity.this);
		dialog.setOnclickListener(getString(R.string.cancel), getString(R.string.submit),
				new EditDialog.OnclickListener() {
					@Override
					public void onNoClick() {
						isPanorama = false;
					}
					@Override
					public void onYesClick(String date) {
						isPanorama = true;
						if (isPanorama) {
							// An empty entry counts as the default 30, giving a turn speed of 180.
							if (date.isEmpty()) {
								date="30";
							}
							int i = Integer.parseInt(date);
							panoSpeed = i + 150;
							mHandler.sendEmptyMessage(35);
							ToastUtils.show(R.string.pano_tip);
							showDownload();
						}else {
							CyvoRo.stitchImageRelease();
						}
						com.fh.util.Dbug.i("ggppptime", "onYesClick"+panoSpeed);
					}
				});
		dialog.setTitle("全景拍照");
		dialog.setMessage("选择速度范围 0 - 100");
		dialog.setDefaultNum("30");
		dialog.setRange(0,100);
		dialog.show();
	}

	private void saveMergePicture( Bitmap bitmap) {
		// Called on the stream thread for each captured frame. It counts the frame and advances
		// the progress bar. Below 10 frames it adds the bitmap to the stitcher. At 10 it stops the
		// turn cycle, recentres the sticks, and stitches on a new thread, saving and announcing
		// the JPEG. The stitcher is released and the panorama state reset whether stitching
		// succeeds or not.
		if (cyvoRo == null){
			cyvoRo=new CyvoRo();
		}
		downTIme=panoN;
		panoN=downTIme + 1;
		com.fh.util.Dbug.i("ggppptime", "全景图片数量"+ panoN);
		mHandler.post(downloadRunnable);
		if (panoN>=10){
			mHandler.removeMessages(35);
			mHandler.sendEmptyMessage(17);
			workHandler.sendEmptyMessage(1);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Dbug.i("ggppptime", "线程-MergePicture: "+ Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
						Bitmap bitmap1;
						String QJpictureName = AppUtils.getQJPhotoName();
						String QJpictureFilePath = AppUtils.getCameraPath() + File.separator + QJpictureName;
						Dbug.i("ggppptime", "MergePicture-pro: ");
						bitmap1 =cyvoRo.finishStitcher(mApplication.getApplicationContext(),QJpictureFilePath,QJpictureName,0,1,10);
						if (bitmap1 != null) {
							AppUtils.bitmapToFile(mApplication.getApplicationContext(), bitmap1, QJpictureFilePath, QJpictureName, 100);
							FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(QJpictureFilePath), "image/jpeg");
							Dbug.i("ggppptime", "MergePicture-拍照保存成功: ");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									ToastUtils.show("全景拍照保存成功");
								}
							});
                            CyvoRo.stitchImageRelease();
							isPanorama=false;
							panoN=0;
						}else {
							com.fh.util.Dbug.i("ggppptime", "MergePicture-拍照合成失败: ");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									ToastUtils.show("合成失败");
								}
							});
							CyvoRo.stitchImageRelease();
							isPanorama=false;
							panoN=0;
						}
						mHandler.sendEmptyMessage(17);
					}
				}).start();
		}else {
			cyvoRo.setImage(bitmap,1,true);
		}
	}

    @OnClick(R.id.con_takephoto)
    private void takePhoto(View view) {
        // Takes a photo from the preview and also asks the device to shoot when a card is present.
        // mjpegView grabs a frame and hands it to the callback. On a new thread that keeps a small
        // ARGB_4444 copy for the thumbnail, scales the frame to the photo save size, saves it at
        // quality 90 and announces it. The thumbnail shows for 1.8 s.
        SoundPoolHelper.getInstance().play(1);
        if (!online) {
            return;
        }

        if (mApplication.isSdcardExist()) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(43969);
            }

        }


        if(noCardTaking){
            Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
            return;
        }
        mjpegView.setPhotoCallback(new IActionListener<Bitmap>() {

            @Override
            public void onError(int errorCode, String message) {

            }

            @Override
            public void onSuccess(final Bitmap bitmap) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String dirPath = AppUtils.getCameraPath();
                        if (TextUtils.isEmpty(dirPath)) {
                            Dbug.e("PreviewActivityTAG", "Record dir is null");
                            return;
                        }
                        // The copy is kept apart from the bitmap being saved because thumRunnable
                        // recycles bmp once the thumbnail hides.
                        ManualCtrlActivity.this.bmp=bitmap.copy(Bitmap.Config.ARGB_4444,true);
                        savePhotoPath = dirPath;
                        savePhotoName = "JPG_" + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
                        final String savePath = savePhotoPath + File.separator + savePhotoName;
                        boolean result = AppUtils.bitmapToFile(getApplicationContext(), BitmapUtil.getBitmapSizeByC(bitmap, photoSaveWidth, photoSaveHeight, false), savePhotoPath, savePhotoName, 90);
                        if (result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bmp!=null){
                                        gesture_thum.setVisibility(View.VISIBLE);
                                        gesture_thum.setImageBitmap(bmp);
                                        mHandler.removeCallbacks(thumRunnable);
                                        mHandler.postDelayed(thumRunnable,1800);
                                        ToastUtils.show(savePath);
                                    }
                                }
                            });
                            FileUtil.notifyUpdate(ManualCtrlActivity.this, new File(savePath),"image/jpeg");// 图片保存成功的时候，刷新到系统相册
                        }
                    }
                }).start();
            }
        });
        mjpegView.startShot();
    }


    /**
     * Both button sets use the same command numbers: 0 and 1 raise and lower (channel 3), 2 and 3
     * go left and right (channel 1), 4 and 5 go forward and back (channel 2), and 6 marks the
     * motion buttons as pressed. The pressed image is set on every touch event and restored on
     * release.
     */
    private void initClassicalBtn() {
        leftmotion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LongTouchSendCmd(ManualCtrlActivity.this, 6, event);
                return true;
            }
        });
        rightmotion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LongTouchSendCmd(ManualCtrlActivity.this, 6, event);
                return true;
            }
        });
        leftUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftUp.setBackgroundResource(R.drawable.btn_on1_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 0, event); //上升
                return true;
            }
        });
        leftDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftDown.setBackgroundResource(R.drawable.btn_under_the1_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 1, event); //下降
                return true;
            }
        });
        leftRLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftRLeft.setBackgroundResource(R.drawable.btn_left_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 2, event);
                return true;
            }
        });
        leftRRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftRRight.setBackgroundResource(R.drawable.btn_right_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 3, event);
                return true;
            }
        });
        leftRUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftRUp.setBackgroundResource(R.drawable.btn_on2_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 4, event); //前进
                return true;
            }
        });
        leftRDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftRDown.setBackgroundResource(R.drawable.btn_under_the_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 5, event); //后退
                return true;
            }
        });

        rightUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightUp.setBackgroundResource(R.drawable.btn_on1_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 0, event); //上升
                return true;
            }
        });
        rightDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightDown.setBackgroundResource(R.drawable.btn_under_the1_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 1, event); //下降
                return true;
            }
        });
        rightLLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightLLeft.setBackgroundResource(R.drawable.btn_left_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 2, event);
                return true;
            }
        });
        rightLRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightLRight.setBackgroundResource(R.drawable.btn_right_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 3, event);
                return true;
            }
        });
        rightLUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightLUp.setBackgroundResource(R.drawable.btn_on2_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 4, event); //前进
                return true;
            }
        });
        rightLDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightLDown.setBackgroundResource(R.drawable.btn_under_the_pre);
                LongTouchSendCmd(ManualCtrlActivity.this, 5, event); //后退
                return true;
            }
        });
    }

    /**
     * On down, a thread starts that writes the button's value every 100 ms while classicalSend and
     * longPress hold. Release clears longPress, so the thread recentres the on-screen stick and
     * exits. Release also returns the affected channels to 128 and restores every button image.
     * hideFlyMode clears classicalSend, which ends the thread without the recentre.
     */
    private void LongTouchSendCmd(final Activity act, final int command, MotionEvent event) {

        Dbug.i("ddggpp", "thread38:" + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + ",main:" + getMainLooper().getThread().getName() + " " + getMainLooper().getThread().getId());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPress = true;
                classicalSend = true;
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        while (classicalSend) {
                            if (longPress) {
                                switch (command) {
                                    case 0:
                                        Dbug.i("PreviewActivityTAG", "发送0");
                                        protocol1.setChannel3(channel1);
                                        break;
                                    case 1:
                                        Dbug.i("PreviewActivityTAG", "发送1");
                                        protocol1.setChannel3(channel2);
                                        break;
                                    case 2:
                                        Dbug.i("PreviewActivityTAG", "发送2");
                                        protocol1.setChannel1(channel2);
                                        break;
                                    case 3:
                                        Dbug.i("PreviewActivityTAG", "发送3");
                                        protocol1.setChannel1(channel1);
                                        break;
                                    case 4:
                                        Dbug.i("PreviewActivityTAG", "发送4");
                                        protocol1.setChannel2(channel1);
                                        break;
                                    case 5:
                                        Dbug.i("PreviewActivityTAG", "发送5");
                                        protocol1.setChannel2(channel2);
                                        break;
                                    case 6:
                                        Dbug.i("PreviewActivityTAG", "发送6");
                                        motionPress = true;
                                        break;
                                    case 7:
                                        Dbug.i("PreviewActivityTAG", "发送7");
                                        break;
                                }
                                SystemClock.sleep(100);
                            } else {
                                motionPress=false;
                                if(rightmode){
                                    manualView.setLeftRudderPoint(new Point(128, 128));
                                }else{
                                    manualView.setRightRudderPoint(new Point(128, 128));
                                }
                                break;
                            }
                        }
                    }
                }.start();
                break;
            case MotionEvent.ACTION_UP:
                longPress = false;
                motionPress = false;
                if(command==0||command==1){
                    protocol1.setChannel3(128);
                }else{
                    protocol1.setChannel1(128);
                    protocol1.setChannel2(128);
                }
                if(rightmode){
                    manualView.setLeftRudderPoint(new Point(128, 128));
                }else{
                    manualView.setRightRudderPoint(new Point(128, 128));
                }
                leftUp.setBackgroundResource(R.drawable.btn_on1);
                leftDown.setBackgroundResource(R.drawable.btn_under_the1);
                leftRLeft.setBackgroundResource(R.drawable.btn_left);
                leftRRight.setBackgroundResource(R.drawable.btn_right);
                leftRUp.setBackgroundResource(R.drawable.btn_on2);
                leftRDown.setBackgroundResource(R.drawable.btn_under_the);

                rightUp.setBackgroundResource(R.drawable.btn_on1);
                rightDown.setBackgroundResource(R.drawable.btn_under_the1);
                rightLLeft.setBackgroundResource(R.drawable.btn_left);
                rightLRight.setBackgroundResource(R.drawable.btn_right);
                rightLUp.setBackgroundResource(R.drawable.btn_on2);
                rightLDown.setBackgroundResource(R.drawable.btn_under_the);

                break;
        }

    }

    private void setEditor(boolean isAuto){
        editor.putBoolean("flight", isAuto);
        editor.commit();
    }
    /**
     * Loads the "data" preferences: handedness, operating mode (default 2), whether trims persist,
     * and the flight flag, which also seeds flyMode.
     */
    private void getEditor() {
        SharedPreferences preferences = getSharedPreferences("data",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        //get the init data
        rightmode = preferences.getBoolean("right", false);
        operationgMode = preferences.getInt("operateMode", 2);
        AppUtils.getAppLanguage();
        issave = preferences.getBoolean("saveparam", false);
        flightMode = flyMode = preferences.getBoolean("flight", true);
    }

    /**
     * Clears the flag first so onVideo and onAudio stop feeding. The zoom thread is stopped when
     * upscaling is in use, and the streamer is stopped directly otherwise.
     */
    private void  stopNoCardRecording(){
        noCardRecording=false;
        if (mAVIStreamer != null) {
            if (mAVIStreamer.isRecording()) {
                if (isNeedZoomImg) {
                    stopZoomImgThread();
                } else {
                    mAVIStreamer.stopRecording();
                }
            }
        } else {
            Dbug.i("PreviewActivityTAG", "stopNoCardRecording Already stop recording=");
        }
    }
    private void initAVIStreamer(int width, int higth, int fps, int delayTime) {
        Dbug.i("PreviewActivityTAG", "initAVIStreamer frameRate=" + width);
        // Does nothing without a device UUID. A camera folder that cannot be created throws
        // IllegalAccessError.
        if (TextUtils.isEmpty(mApplication.getDeviceUUID())){
            Dbug.e("PreviewActivityTAG", "initAVIStreamer UUID is null");
            return;
        }
        Environment.getExternalStorageDirectory();
        String dirPath =AppUtils.getCameraPath()+ File.separator;
        if (TextUtils.isEmpty(dirPath)) {
            Dbug.e("PreviewActivityTAG", "Record dir is null");
            return;
        }
        File file = new File(dirPath);
        if (!file.exists()) {
            if (!file.mkdir()) {
                throw new IllegalAccessError("Create " + dirPath + " failure.");
            }
        }
        Dbug.i("PreviewActivityTAG", "initAVIStreamer dirPath = " + dirPath);
        // 初始化录像模块,参数表示视频帧率大小和传递中音频的采样率
        if (mAVIStreamer != null) {
            //设置音频参数,参数表示(音频采样率，采样的大小，声道数)
            mAVIStreamer.configureAudio(8000, 16, 1);
            //设置视频参数（视频帧率，图片的宽，图片的高）
            mAVIStreamer.configureVideo(width, higth, fps);
            //设置视频保存的路径
            mAVIStreamer.setFilePath(dirPath);
            //设置视频的分割大小时长
            mAVIStreamer.setDuration(delayTime);
        }
    }
    /**
     * Starts only with external storage mounted and more than 50 MB free. When free space is below
     * noCardRecordMax × 100 MB, the cap becomes four fifths of free space in 100 MB units; 2000 MB
     * free gives 16.
     */
    private void  startNoCardRecording(){
        if (mAVIStreamer != null && !mAVIStreamer.isRecording()) {
            if ("mounted".equals(Environment.getExternalStorageState())) {
                long space = StorageUtil.getSdCardFreeBytes();
                if (space > 1024 * 1024 * 50) {
                    if (space < 1024L * 1024 * 100 * noCardRecordMax) {
                        noCardRecordMax = (int) (space / 5 * 4 / (1024 * 1024 * 100));
                    }
                    Dbug.e("PreviewActivityTAG", "startNoCardRecording startRecording=");
                    mAVIStreamer.startRecording();
                    Dbug.i("52gggg", "startNoCardRecording22: ");
                    noCardRecording = true;
                    showVideoUI();
                }
            }
        } else {
            Dbug.i("PreviewActivityTAG", "startNoCardRecording Already start recording=");
        }
    }
    private void startNoCardTaking() {
        // Only prepares a local photo: it checks space, creates the folder, picks the name and
        // marks noCardTaking, which the device's 0001 and card online replies clear again.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            long space = StorageUtil.getSdCardFreeBytes();
            if (space > 1024 * 1024 * 50) {
                Environment.getExternalStorageDirectory();
                String dirPath = AppUtils.getCameraPath()+File.separator;
                if (TextUtils.isEmpty(dirPath)) {
                    Dbug.e("PreviewActivityTAG", "Record dir is null");
                    return;
                }
                File file = new File(dirPath);
                if (!file.exists()) {
                    if (!file.mkdir()) {
                        throw new IllegalAccessError("Create " + dirPath + " failure.");
                    }
                }
                savePhotoPath = dirPath;
                savePhotoName = "JPG_" + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
                Dbug.i("52gggg", "savePhotoPath: " + savePhotoPath);
                Dbug.w("PreviewActivityTAG", "-startNoCardTaking- isOpenFlash = " + isOpenFlash);
                noCardTaking = true;
            } else {

                Toast.makeText(getApplicationContext(), R.string.phone_space_inefficient, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "no sdcard", Toast.LENGTH_LONG).show();
        }
    }
    private boolean menuShow = false;

    /**
     * Shows the guide for the current operating mode and hides it after 4 s through message 29.
     */
    private void visibleTip() {// 提示
        con_tips.setVisibility(View.VISIBLE);
        if (operationgMode == 0) {
            tip_image1.setImageResource(R.mipmap.tips_top);
            tip_text1.setText(R.string.tips1);
        } else if (operationgMode == 1) {
            tip_image1.setImageResource(R.mipmap.tips_top);
            tip_text1.setText(R.string.tips1);
            tip_text3.setVisibility(View.VISIBLE);
        } else if (operationgMode == 2) {
            tip_text1.setVisibility(View.GONE);
            tip_image1.setVisibility(View.GONE);
        } else if (operationgMode == 3) {
            tip_image1.setImageResource(R.mipmap.tips_top3);
            tip_text1.setText(R.string.tips4);
        }
        mHandler.sendEmptyMessageDelayed(29, 4000);
    }

    private void setTrim() {// 左上角微调
        // Registers the trim callbacks first, so restored positions go through them. When trims
        // persist, positions are read from preferences with 128 as the default.
        trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim3.onClickEvent(trim3CB);
        trim4.onClickEvent(trim4CB);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "data", MODE_PRIVATE);
        if (issave) {
            if (trim1 != null) {
                trim1.setPosition(sharedPreferences.getInt("trim1", 128));
                trim2.setPosition(sharedPreferences.getInt("trim2", 128));
                trim3.setPosition(sharedPreferences.getInt("trim4", 128));
                trim4.setPosition(sharedPreferences.getInt("trim4", 128));
            }
        }
        if (rightmode) {
            manualView.setRight(true);
        }
    }

    private void showMenu() {// 左上角菜单显示
        // Palm follow, body, camera switch and, when WIFI_Name is not 1 and hasFix is set, the
        // balance button show only when WIFI_Name is not 3; the rest always show.
        if (MainApplication.WIFI_Name != 3) {
            palm_follow.setVisibility(View.VISIBLE);
            mode_layout.setVisibility(View.GONE);
            con_body.setVisibility(View.VISIBLE);
            switchCamera.setVisibility(View.VISIBLE);
            if (MainApplication.WIFI_Name != 1) {
                if (hasFix) {
                    con_fix.setVisibility(View.VISIBLE);
                }
            }
        }
        open_palmVideo.setVisibility(View.VISIBLE);
        vr.setVisibility(View.VISIBLE);
        onhead.setVisibility(View.VISIBLE);
        con_rev.setVisibility(View.VISIBLE);
        con_drawline.setVisibility(View.VISIBLE);
    }

    private void hideMenu() {// 左上角菜单隐藏
        menuShow = false;
        open_palmVideo.setVisibility(View.GONE);
        con_fix.setVisibility(View.GONE);
        con_body.setVisibility(View.GONE);
        switchCamera.setVisibility(View.GONE);
        vr.setVisibility(View.GONE);
        onhead.setVisibility(View.GONE);
        con_return.setVisibility(View.GONE);
        palm_follow.setVisibility(View.GONE);
        con_rev.setVisibility(View.GONE);
        con_drawline.setVisibility(View.GONE);
    }


    /**
     * Applies the saved mode when the screen resumes, sending 068 and 0129 first. Flight mode
     * stops all detection. Master mode hides the flight UI, starts face detection and schedules
     * masterRunnable.
     */
    public void showMode() {
        mCommandHub.sendCommand("3", "068", "1");
        mCommandHub.sendCommand("3", "0129", "1");
        if (flightMode) {
            mDetectionFace = false;
            mDetectionHand = false;
            followPalm = false;
            palmVideo = false;
            mRectView.setLines(true);
            mRectView.setVisibility(View.GONE);
            mode_layout.setImageResource(R.mipmap.btn_flight_mode);
            modeText.setText(R.string.flight_mode);
            con_music.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
        } else {
            menuShow = false;
            hideMenu();
            hideFlyMode();
            mRectView.setLines(false);

            palmVideo = false;
            mDetectionHand = false;
            followFaceMode = false;

            mode_layout.setImageResource(R.mipmap.btn_master_mode);
            modeText.setText(R.string.master_mode);
            con_music.setVisibility(View.GONE);
            btn_speed.setVisibility(View.INVISIBLE);
            initOpencvMode(1);
            mHandler.postDelayed(masterRunnable, 1500);
            startDetectionFace();
        }
    }


    /**
     * Wires the controls for the operating mode: mode 0 uses classic buttons and the top stick,
     * mode 1 adds the motion sensor, and mode 3 uses the hidden wheels. Mode 2 needs only
     * ManualView, set up first.
     */
    private void initFlyMode() {
        manualViewInit();
        if (operationgMode == 0) {//经典模式
            initClassicalBtn();
            topRudderInit();
        } else if (operationgMode == 1) {//枪托手柄模式
            topRudderInit();
            initClassicalBtn();
            motionViewInit();
        } else if (operationgMode == 3) {//隐藏经典模式
            hideRockerInit();
        }
    }

    private void showFlyMode() {
        // Shows the controls for the operating mode and hides the face/body toggle. Mode 1 also
        // arranges a switch to motion control one second later.
        con_face.setVisibility(View.GONE);
        if (operationgMode == 0) {//经典模式
            rocker_hide.setVisibility(View.GONE);
            topRudder.setVisibility(View.VISIBLE);
            rl_manual.setVisibility(View.INVISIBLE);
            manualView.setVisibility(View.INVISIBLE);
            if (rightmode) {
                rightClassicLeft.setVisibility(View.VISIBLE);
                rightClassicRight.setVisibility(View.VISIBLE);
            } else {
                classicLeft.setVisibility(View.VISIBLE);
                classicRight.setVisibility(View.VISIBLE);
            }
        } else if (operationgMode == 1) {//枪托手柄模式
            rocker_hide.setVisibility(View.GONE);
            topRudder.setVisibility(View.VISIBLE);
            rl_manual.setVisibility(View.VISIBLE);
            manualView.setVisibility(View.VISIBLE);

            if (rightmode) {
                leftmotion.setVisibility(View.VISIBLE);
                rightmotion.setVisibility(View.GONE);
            } else {
                leftmotion.setVisibility(View.GONE);
                rightmotion.setVisibility(View.VISIBLE);
            }
            manualView.setRight(rightmode);
            // java.util.Timer fires this on its own background thread, which cancels the timer and
            // hands the work to the UI thread. Every call creates a new Timer. The isManual check
            // is read when it fires one second later, not when it is scheduled.
            final Timer resetTimer = new Timer();
            final TimerTask reset = new TimerTask() {// 体感模式重置
                @Override
                public void run() {
                    resetTimer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isManual) {
                                setZhongli();
                            }
                        }
                    });
                }
            };

            resetTimer.schedule(reset, 1000);

        } else if (operationgMode == 2) {//自拍杆模式
            rocker_hide.setVisibility(View.GONE);
            manualViewInit();
            topRudder.setVisibility(View.GONE);
            rl_manual.setVisibility(View.VISIBLE);
            manualView.setVisibility(View.VISIBLE);
        } else if (operationgMode == 3) {//隐藏经典模式
            rl_manual.setVisibility(View.INVISIBLE);
            manualView.setVisibility(View.INVISIBLE);
            topRudder.setVisibility(View.GONE);
            hide_layout.setVisibility(View.VISIBLE);
            rocker_hide.setVisibility(View.VISIBLE);
        }
    }

    private void hideFlyMode() {
        // classicalSend false ends any classic button thread. Every mode then hides its own
        // controls.
        classicalSend = false;
        con_face.setImageResource(R.mipmap.bg_body);
        palm_follow.setImageResource(R.mipmap.bg_palm);
        open_palmVideo.setImageResource(R.mipmap.bg_palm1);
        rl_manual.setVisibility(View.INVISIBLE);
        manualView.setVisibility(View.INVISIBLE);
        leftmotion.setVisibility(View.GONE);
        rightmotion.setVisibility(View.GONE);
        if (operationgMode == 0) {//经典模式
            topRudder.setVisibility(View.INVISIBLE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            classicLeft.setVisibility(View.GONE);
            classicRight.setVisibility(View.GONE);
        } else if (operationgMode == 1) {

            topRudder.setVisibility(View.INVISIBLE);
            leftmotion.setVisibility(View.GONE);
            rightmotion.setVisibility(View.GONE);
        } else if (operationgMode == 2) {//自拍杆模式
            topRudder.setVisibility(View.GONE);
        } else if (operationgMode == 3) {//隐藏经典模式
            topRudder.setVisibility(View.GONE);
            rocker_hide.setVisibility(View.INVISIBLE);
            hide_layout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Turns a tracked box in screen pixels into channel values. Boxes under 20×20, or wider and
     * taller than three quarters of the screen, are ignored. Pending recentre messages are dropped
     * first so they cannot undo this update. Each channel is then set with a weight argument and
     * given a delayed recentre. Yaw uses the centre x, distance uses box width in master mode, and
     * height uses the centre y.
     */
    private void sendFollowData(Rect rect) {
        if (workHandler == null || sendThread.getLooper() == null) {
            return;
        }
        Dbug.i("akaka", "sendFollowData: " + (System.currentTimeMillis() - aa));
        aa = System.currentTimeMillis();

        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;


        // 矩形过小或过大时不发送
        if ((width < 20 && height < 20) || ((width * 1.0f > MainApplication.screenWidth *
                3.0f / 4.0f) && (height * 1.0f > MainApplication.screenHeight * 3.0f / 4.0f))) {
            return;
        }

        workHandler.removeMessages(1);
        workHandler.removeMessages(20);
        workHandler.removeMessages(21);
        workHandler.removeMessages(22);
        workHandler.removeMessages(23);

        int x = rect.left + width / 2;// X轴中间点
        int y;

//    rect为跟随矩形，width，height分别代表矩形的宽和高
        Dbug.i("dgpdgp", "sendFollowData: " + rect.toString() + " " + width);

        // In body mode the aim point sits 80 px above the box centre, unless that would put it
        // above y 50.
        if (flyMode || followFaceMode) {
            y = rect.top + height / 2; // 如果是人脸或者手掌，Y轴中间点就是矩形的中点
        } else {
            y = rect.top + height / 2 - 80;//　　如果是人体模式，Y轴中点需要在矩形中点的基础上上移80个像素点
            if (y < 50) {
                y = rect.top + height / 2;
            }
        }

        float widthRect = (flyMode || followFaceMode) ? cPalmWidth : cBodyWidth;// 前后距离的基准宽度

        if (flyMode) {
            if (x < pScreenWidth - 80 && x > 0) {
                // x maps linearly to 0..256 across the screen, outside an 80 px dead band around
                // the middle; x 1500 on a 1920 px screen gives 200.
                protocol1.setChannel4((int) (x * 256 / (float) MainApplication.screenWidth), 7d);
            } else if (x > pScreenWidth + 80 && x < MainApplication.screenWidth) {
                protocol1.setChannel4((int) (x * 256 / (float) MainApplication.screenWidth), 7d);
            } else {
                protocol1.setChannel4(128, 7d);
            }
            workHandler.sendEmptyMessageDelayed(1, 100);
        } else {
            if (x < pScreenWidth - 70 && x > 0) {
                protocol1.setChannel4((int) (x * 256 / (float) MainApplication.screenWidth), 6d);//判断左右(旋转)
            } else if (x > pScreenWidth + 70 && x < MainApplication.screenWidth) {
                protocol1.setChannel4((int) (x * 256 / (float) MainApplication.screenWidth), 6d);
            } else {
                protocol1.setChannel4(128, 6d);
            }

            int finalWidth = 128;// 前后距离数据，128为不动
            // Width against the reference width. More than 30 px smaller gives values above 128,
            // up to 255 for boxes of 50 px or less; more than 30 px larger gives values below 128,
            // down to 1. With reference 234, width 100 gives about 201 and width 400 about 37.
            if (width < widthRect - 30 && width > 50) {// 矩形小于基准宽度
                finalWidth = (int) ((widthRect - width) * 128.0f / widthRect + 128.0f);
            } else if (width > widthRect + 30 && width < 2 * widthRect) {// 矩形大于基准宽度
                finalWidth = (int) (128.0f - (width - widthRect) * 128.0f / widthRect);
            } else if (width <= 50) {
                finalWidth = 255;
            } else if (width >= 2 * widthRect) {
                finalWidth = 1;
            }

            protocol1.setChannel2(finalWidth, 7d);
            workHandler.sendEmptyMessageDelayed(20, 90);
            workHandler.sendEmptyMessageDelayed(21, 180);
            workHandler.sendEmptyMessageDelayed(23, 120);
        }

        // Height from the aim point's y, with a 30 px dead band around initHeight. Below the band
        // the value falls from 128 toward 0 at the bottom, and above it rises from 128 toward 256
        // at the top. With height 1080, y 800 gives 70 and y 200 gives 205.
        if (y > initHeight + 30 && y < MainApplication.screenHeight) {
            protocol1.setChannel3((int) (128 * (MainApplication.screenHeight -
                    y) / (MainApplication.screenHeight - initHeight - 30)), 5d);
        } else if (y < initHeight - 30 && y > 0) {
            protocol1.setChannel3((int) (256 - (y / (initHeight - 30) * 128)), 5d);
        } else {
            Dbug.i("gestureData上下Reset", y + " " + initHeight + "= Reset");
            protocol1.setChannel3(128, 5d);
        }
        workHandler.sendEmptyMessageDelayed(22, 100);

    }


    private void initView() {

        // Views without an injection annotation are looked up by id here. The touch listeners are
        // attached to the video and the detection overlay.
        ViewUtils.inject(this);

        mRectView = (RectView) findViewById(R.id.rect_view_ma);
        hide_layout = (LinearLayout) findViewById(R.id.hide_layout);
        leftRudder_hide = (RockerBgView) findViewById(R.id.leftRudder_hide);
        rightRudder_hide = (RockerBgView) findViewById(R.id.rightRudder_hide);
        musicProgress = (SeekBar) findViewById(R.id.music_player_progress);
        mjpegView.setOnTouchListener(viewTouch);
        mRectView.setOnTouchListener(onRectTouch);

        download_progress = (MyProgressBar) findViewById(R.id.download_progress);

    }

    private void visibleView() {
        ptz_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the external storage Camera folder, with parents, when it is missing.
     */
    private void initFile() {
        recordDir = Environment.getExternalStorageDirectory().getPath() + "/Camera";
        File recordPath = new File(recordDir);
        if (!recordPath.exists()) {
            recordPath.mkdirs();
        }
    }


    /**
     * 显示录制视频UI
     */
    private void showVideoUI() {
        // With music, the song length sets the progress bar in seconds, the countdown starts and
        // the song plays. Otherwise the elapsed timer runs. The blinking dot runs in both cases.
        rl_rec_time.setVisibility(View.VISIBLE);
        hRecFlag.post(recFlagThread);
        takevideo.setImageResource(R.drawable.btn_video_start);
        if (selectedMusic) {
            musicProgress.setMax(song.getDuration() / 1000);//以秒为单位
            String duration = Common.intToTime2(song.getDuration() / 1000);
            total_time.setText("" + duration);
            current_time.setText("00:00");
            musicProgress.setProgress(0);
            startTimer();
            MusicControlUtils.getInstance().cmd_start(this, song.path);
        } else {
            hRecTime.post(recTimeThread);
        }
    }

    /**
     * 隐藏录制视频UI
     */
    private void hideVideoUI() {
        // Stops whichever timer showVideoUI started and stops the song; the elapsed count goes
        // back to 0.
        takevideo.setImageResource(R.drawable.btn_video_suspended);
        rl_rec_time.setVisibility(View.GONE);
        hRecFlag.removeCallbacks(recFlagThread);
        secondCount = 0;
        if (selectedMusic) {
            cancelTimer();
            MusicControlUtils.getInstance().cmd_stop(this);
        } else {
            hRecTime.removeCallbacks(recTimeThread);
        }
    }

    /**
     * 合成音乐
     */
    private void mergeLocationVideo(Song song) {
        // Merges the chosen song with the last recorded file into a new MP4 under DCIM named by
        // the current time. canRecord stays false until VideoManager calls onSuccess or onFailure.
        String destPath = PathUtil.DCIM_PATH + "/" + "REC_" + System.currentTimeMillis() + "" + ".mp4";
        waitting.setVisibility(View.VISIBLE);

        canRecord = false;
        VideoManager.getInstance(getApplicationContext(), this).mergeLocationVideo(song, oldVideoUrl, destPath, false);
    }

    private void videoChangeResolutionRatio(String s) {
        // Hands a command string to VideoManager for a new file whose name ends in 1080P; like the
        // merge, it blocks recording until a callback arrives.
        String destPath = PathUtil.DCIM_PATH + "/" + "REC_" + System.currentTimeMillis() + "" + "1080P" + ".mp4";
        waitting.setVisibility(View.VISIBLE);
        canRecord = false;
        VideoManager.getInstance(getApplicationContext(), this).exec(s, destPath);
    }

    private void saveVideoToMP4(String videoUrl) {
        // Saves the video at the given URL through VideoManager into a new DCIM MP4; an empty URL
        // is ignored.
        if (TextUtils.isEmpty(videoUrl)) return;
        Uri uri = Uri.parse(videoUrl);
        Dbug.i("uri", "saveVideoToMP4: " + uri);
        String destPath = PathUtil.DCIM_PATH + "/" + "REC_" + System.currentTimeMillis() + "" + "dp" + ".mp4";
        VideoManager.getInstance(getApplicationContext(), this).saveVideo(uri, destPath);
    }


    // 启动倒计时并显示歌曲进度
    private void startTimer() {
        // Countdown of MAX_VID_DURATION ms ticking every second. It is created once and reused
        // until cancelTimer drops it, so a new song length takes effect only after a cancel.
        if (mCountdown == null) {
            mCountdown = new Countdown(MAX_VID_DURATION, 1000);
        }
        musicProgress.setVisibility(View.VISIBLE);
        total_time.setVisibility(View.VISIBLE);
        current_time.setVisibility(View.VISIBLE);
        mCountdown.start();
    }

    private void cancelTimer() {
        if (mCountdown != null) {
            musicProgress.setVisibility(View.GONE);
            total_time.setVisibility(View.GONE);
            current_time.setVisibility(View.GONE);
            mCountdown.cancel();
            mCountdown = null;
        }
    }

    /**
     *
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10086 is the music library started by selsectMusic. A returned song is
        // shown and becomes the recording limit.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 10086) {
                if (data != null && data.getParcelableExtra("data") != null) {
                    song = (Song) data.getParcelableExtra("data");
                    showOrHideSelectedMuisc(true);
                    return;
                }
            }
        }


    }

    @Override
    public void onStart(String path) {

    }

    /**
     * VideoManager finished the merge. The waiting label is hidden and recording is allowed again.
     * If the merged file exists, the unmerged source from the field is deleted and the merged file
     * listed. The final pushData uses the oldVideoUrl parameter passed in, not the field.
     */
    @Override
    public void onSuccess(String path, String oldVideoUrl) {
        mHandler.sendEmptyMessage(17);
        canRecord = true;
        if (path != null) {
            Dbug.i("rxffmpeg", "视频删除");
            if (new File(path).isFile()){
                FileUtil.deleteFileWithPath(this.oldVideoUrl);
                Dbug.i("rxffmpeg", "视频删除:" + this.oldVideoUrl);
                pushData(true, path);
            }
        }

        pushData(true, oldVideoUrl);
    }

    /**
     * The merge failed. The unmerged recording is kept and listed, and recording is allowed again.
     */
    @Override
    public void onFailure() {
        mHandler.sendEmptyMessage(17);
        canRecord = true;
        pushData(true, oldVideoUrl);
    }

    @Override
    public void onProgress() {
        Dbug.i("rxffmpeg", "onProgress");
    }

    @Override
    public void onCompletion(String path, boolean isVideo, boolean isSuccess) {

    }

    @Override
    public void onError(int errorId, String errMessage) {

    }

    private void pushData(boolean isVideo, String path) {
        if (path != null) {
            File file = new File(path);
            if (file.isFile()) {
                String time = TimeFormate.formatYMD_HMS(file.lastModified());
                FileInfo fileInfo = new FileInfo(file.getName(), path, isVideo, file.length(), time, 1, false, 1);
                if (isVideo) {
                    int duration = (int) VideoUitls.getDuration(fileInfo.getPath()) / 1000;
                    fileInfo.setDuration(duration);
                    MainApplication.getApplication().record_list.add(fileInfo);
                } else {
                    MainApplication.getApplication().snapshot_list.add(fileInfo);
                }
                FileUtil.notifyUpdate(ManualCtrlActivity.this, new File(path), "video/*");
            }
        }
    }

    /**
     * Switches between the music video controls and the flight controls.
     * @param musicNewUI true to show the music video controls
     */
    private void visibleMusic(boolean musicNewUI) {
        // The music layout hides the flight, mode and file buttons and shows the music, filter,
        // rotate and return buttons. The PTZ view is closed if it was open. The flight layout
        // shows land or take-off by canLand.
        if (musicNewUI) {
            hideMenu();
            con_menu.setVisibility(View.INVISIBLE);
            calibration.setVisibility(View.GONE);
            con_hide.setVisibility(View.VISIBLE);
            con_file.setVisibility(View.GONE);
            switchCamera2.setVisibility(View.GONE);
            con_takeoff.setVisibility(View.GONE);
            con_land.setVisibility(View.GONE);
            mode_layout.setVisibility(View.GONE);
            modeText.setVisibility(View.GONE);
            con_rockercon.setVisibility(View.GONE);
            con_land.setVisibility(View.GONE);
            con_music.setVisibility(View.INVISIBLE);
            con_back.setVisibility(View.INVISIBLE);
            btn_speed.setVisibility(View.INVISIBLE);
            return_control.setVisibility(View.VISIBLE);
            con_filter.setVisibility(View.VISIBLE);
            con_file1.setVisibility(View.VISIBLE);
            con_music_select.setVisibility(View.VISIBLE);
            tvMusicName.setVisibility(View.VISIBLE);
            con_rotate.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);


            if (isShowPtz) {
                showPtz();
            }

        } else {
            con_menu.setVisibility(View.VISIBLE);
            calibration.setVisibility(View.VISIBLE);
            con_hide.setVisibility(View.GONE);
            con_file.setVisibility(View.VISIBLE);
            if (canLand) {
                con_land.setVisibility(View.VISIBLE);
            } else {
                con_takeoff.setVisibility(View.VISIBLE);
            }
            con_rockercon.setVisibility(View.VISIBLE);
            con_music.setVisibility(View.VISIBLE);
            con_back.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
            return_control.setVisibility(View.GONE);
            con_filter.setVisibility(View.GONE);
            con_file1.setVisibility(View.GONE);
            con_music_select.setVisibility(View.GONE);
            tvMusicName.setVisibility(View.GONE);
            con_rotate.setVisibility(View.GONE);
            ptz_layout.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(2131296436)
    private void selectMusic(final View view) {
        // Song choice is blocked while recording.
        if (isRecording) return;
        selsectMusic(null);
    }

    private void selsectMusic(View view) {
        MusicLibraryActivity.startForResult(ManualCtrlActivity.this, 10086);
    }

    private void showOrHideSelectedMuisc(boolean showOrHide) {
        // Ignored during local AVI recording. Hiding clears the song choice and MAX_VID_DURATION.
        // Showing needs a song and sets the recording limit to its duration.
        if (noCardRecording) return;
        if (!showOrHide) {
            selectedMusic = false;
            tvMusicName.setText(R.string.select_music);
            MAX_VID_DURATION = 0;
            con_music_select.setVisibility(View.VISIBLE);
            ivMusicDel.setVisibility(View.GONE);
        } else {
            if (song != null) {
                selectedMusic = true;
                MAX_VID_DURATION = song.duration;
                tvMusicName.setText(TextUtils.isEmpty(song.songName) ? "" : song.songName);
                tvMusicName.setSelected(true);
                con_music_select.setVisibility(View.GONE);
                ivMusicDel.setVisibility(View.VISIBLE);
            }
        }
    }

    @OnClick(2131296644)
    private void deleteMusic(View view) {
        // The song can only be removed while nothing is recording or being finished.
        if (isRecording || !canRecord) return;
        showOrHideSelectedMuisc(false);
    }

    @OnClick(2131297216)
    private void toMusicAc(View view) {
        if (isRecording)
            return;
        selsectMusic(null);
    }

    @OnClick(2131296430)
    private void conHide(View view) {

        // Toggles the stick overlay and mirrors its state in the MV layout's button image.
        rockercon(null);

        if (isRoker) {
            con_hide.setBackgroundResource(R.mipmap.mv_game_pre);
        } else {
            con_hide.setBackgroundResource(R.mipmap.mv_game);
        }
    }


    @OnClick(2131296420)
    private void conbody(View view) {
        // The body button runs the same mode toggle as the mode button.
        setMode(null);
    }

    @OnClick(2131296426)
    private void openFile(View view) {
        if (!canRecord) {
            ToastUtils.show(R.string.wait);
            return;
        }
        openAlbum(view);
    }

    @OnClick(2131296435)
    private void toMVmode(View view) {
        // Enters the music video layout only when nothing is recording or finishing and no
        // tracking, line drawing or VR is active.
        if (isRecording || !canRecord) {
            ToastUtils.show(mApplication.getString(R.string.wait_process));
            return;
        }

        if (followPalm || mDetectionHand || mDetectionFace) {
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (drawline) {
            ToastUtils.show(R.string.lineMode);
            return;
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }

        isMVMode = true;

        ToastUtils.show("Mobile phone performance affects video fluency and video recording");
        visibleMusic(true);
    }


    @OnClick(2131296444)
    private void returnControl(View view) {
        // Leaves the music video layout. It returns to flight mode, stops any recording and undoes
        // rotate mode. Filter and rotate are switched off in mjpegView, the song is cleared, and
        // the flight buttons come back.
        if (!flyMode)
            setMode(null);

        if (isRecording)
            /* 停止本地录像 */
            takeVideo(null);

        if (isRotate) {
            isRotate = false;
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
            resetRotaton = true;
            mjpegView.setSize(1.0f, 1.0f);
            mjpegView.setRotation(0.0f);
            mHandler.removeCallbacks(xuanRunnable);
        }

        mjpegView.setRotateMode(false);
        mjpegView.setFilterMode(false);

        isMVMode = false;
        showOrHideSelectedMuisc(false);
        visibleMusic(false);
        filterNumber = 0;
        splitNumber = 0;
        con_filter.setBackgroundResource(R.mipmap.bg_filter_select);
    }

    @OnClick(2131296450)
    private void selectRotate(View view) {
        // Rotate mode lets one finger scale and turn the video and enables spins. Turning it off
        // resets scale, rotation and any running spin.
        isRotate = !isRotate;
        if (isRotate) {
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate_press);
            mjpegView.setRotateMode(true);

            if (firstRotate) {
                firstRotate = false;
                con_tips1.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(29, 3000);
            }

        } else {
            mjpegView.setSize(1.0f, 1.0f);
            scaleWidth = 1;
            mHandler.removeCallbacks(xuanRunnable);
            mjpegView.setRotation(0.0f);
            mjpegView.setRotateMode(false);
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
        }
    }

    @OnClick(2131296428)
    private void selectFilter(View view) {
        // The dialog opens with the current filter and split. A chosen filter other than 0 turns
        // filter mode on, and 0 turns it off.
        isFilter = !isFilter;
        new RenderDialog(this, filterNumber, splitNumber, new RenderDialog.FilterCallback() {
            @Override
            public void onFilteSuccess(int filterNumber) {
                ManualCtrlActivity.this.filterNumber = filterNumber;
                if (ManualCtrlActivity.this.filterNumber != 0) {
                    con_filter.setBackgroundResource(R.mipmap.bg_filter_select_press);

                    mjpegView.setFilterMode(true);
                } else {
                    con_filter.setBackgroundResource(R.mipmap.bg_filter_select);

                    mjpegView.setFilterMode(false);
                }

                Dbug.i("RenderGL", "onFilteSuccess: " + ManualCtrlActivity.this.filterNumber);

                mjpegView.setFilter(filterNumber);
            }

            @Override
            public void onSplitSuccess(int splitNumber) {
                ManualCtrlActivity.this.splitNumber = splitNumber;
            }
        }).show();
    }

    @OnClick(2131296901)
    private void showPtz(View view) {
        // The PTZ view is refused in VR and while any tracking runs.
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (followPalm || mDetectionHand || mDetectionFace) {
            ToastUtils.show(R.string.dete_mode);
            return;
        }

        showPtz();
    }

    private void showPtz() {
        // Opening zooms to 2× and shows the pan stick, starting from no offset. Closing zooms back
        // to 1× and recentres the picture.
        isShowPtz = !isShowPtz;

        if (isShowPtz) {
            rudderLessX = 0;
            rudderLessY = 0;
            setScaleOfIjk(2.0f);

            ptz_picture.setVisibility(View.VISIBLE);
            tranRudder.setVisibility(View.VISIBLE);
        } else {
            setScaleOfIjk(1.0f);
            setSelfPivot(0.0f, 0.0f);
            ptz_picture.setVisibility(View.INVISIBLE);
            tranRudder.setVisibility(View.INVISIBLE);
        }
    }

    private void tranRudderInit() {
        tranRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point stickPoint) {
                // Each stick update moves the pan offset by a quarter of the stick's distance from
                // 128, with x inverted. Stick x 200 moves the offset by −18.
                if (tranRudder.getVisibility() == View.VISIBLE) {
                    com.fh.util.Dbug.i("ttta", "onSteeringWheelChanged:x-" + " " + stickPoint.x
                            + "-y-" + stickPoint.y);

                    // integer division of the stick offset, as in the original
                    float lessX = rudderLessX
                            - (stickPoint.x - 128)
                            / 4;
                    float lessY = rudderLessY
                            + (stickPoint.y - 128)
                            / 4;

                    com.fh.util.Dbug.i("lawwingLog", "viewTouch-lessX: " + lessX + " y:"
                            + lessY);

                    // The limits are recomputed from the current zoom on every update, so a zoom
                    // change takes effect at the next stick move.
                    maxW = (oldScaleWidth * dataWidth - dataWidth) / 2;
                    maxH = (oldScaleWidth * dataHeight - dataHeight) / 2;

                    if (lessX > maxW) {
                        rudderLessX = maxW;
                    } else if (lessX < -maxW) {
                        rudderLessX = -maxW;
                    } else {
                        rudderLessX = lessX;
                    }

                    if (lessY > maxH) {
                        rudderLessY = maxH;
                    } else if (lessY < -maxH) {
                        rudderLessY = -maxH;
                    } else {
                        rudderLessY = lessY;
                    }

                    setSelfPivot(rudderLessX, rudderLessY);

                }

            }
        });
    }

    /**
     * Adds the offset to the base position and clamps it to ±maxW and ±maxH before translating the
     * view. With pivotX 0 and maxW 640, an offset of 700 gives 640.
     */
    private void setSelfPivot(float offsetX, float offsetY) {
        float pivotoldX = pivotX + offsetX;
        float pivotoldY = pivotY + offsetY;

        if (pivotoldX <= -maxW) {
            this.pivotoldX = -maxW;
        } else if (pivotoldX > maxW) {
            this.pivotoldX = maxW;
        } else {
            this.pivotoldX = pivotoldX;
        }

        if (pivotoldY <= -maxH) {
            this.pivotoldY = -maxH;
        } else if (pivotoldY > maxH) {
            this.pivotoldY = maxH;
        } else {
            this.pivotoldY = pivotoldY;
        }

        Dbug.i("lawwingLog", "setSelfPivot00: " + this.pivotoldX + "++"
                + this.pivotoldY);

        mjpegView.setTranslate(this.pivotoldX, this.pivotoldY);

    }
    //是否正在拍照
    private boolean noCardTaking = false; // 没有SDK卡拍照

    /**
     * Read from preferences when the flash setting broadcast arrives; here it is only logged.
     */
    private boolean isOpenFlash = false; // 是否远程开启闪光灯

    /**
     * true after a stream open (0050) is sent and before its reply, so repeated replies do not
     * send it again. Reply param3 of "0" or "1", or a failed open, clears it.
     */
    private boolean isCmdSend = false; //Rts命令是否已发送
    private boolean isSelectRTSLevel = false; //是否是切换视频时调用的（先关后开）
    private boolean is720PFirst = false; //是否已收到过1280*720的流
    private boolean is25RFirst = false; //是否已收到过非66666的帧间隔
    private String deviceRTSize = "0"; //请求流分辨率，默认请求640*480，后面再更具实际的流参数调整
    private String deviceDefinition = "5"; //请求流清晰度

    /**
     * Dispatches device and in-app broadcasts on the main thread. Generic data only updates mState
     * from 3100. Special data carries a command number and params. 0001 confirms the device mode
     * for waiting photo or video tasks, 0013 to 0015 report capture results, 0050 and 0061 open
     * and size the front and rear streams, and 0051 or 0062 handle stream closing. The later cases
     * cover browse mode, image level, SD card, socket, gesture and timer broadcasts.
     */
    private class DeviceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String cmdNumber;
            switch (intent.getAction()) {
                case "com.jieli.dv.running2_generic_data": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("generic_state");
                    if (stateInfo == null) {
                        Dbug.e("PreviewActivityTAG", "error:stateInfo is null");
                        return;
                    }

                    String param1 = stateInfo.getParam()[0];
                    cmdNumber = stateInfo.getCmdNumber();

                    // Every 3100 reply refreshes mState, which rev() reads on the next press.
                    if (cmdNumber.equals("3100")) {
                        mState = Integer.valueOf(param1);
                    }

                    Dbug.i("PreviewActivityTAG", "ACTION_GENERIC_DATA:stateInfo cmdResult=" + stateInfo.getCmdNumber() + ", param1=" + param1);
                    cmdNumber = TextUtils.isEmpty(cmdNumber) ? "-403" : cmdNumber;

                    switch (cmdNumber) {
                        case "1000": {
                            break;
                        }
                        case "1003": {
                            break;
                        }
                        case "1004": {
                            break;
                        }
                        case "1005": {
                            break;
                        }
                        case "2000": {
                            break;
                        }
                    }
                    break;
                }

                case "com.jieli.dv.running2_flying_data": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("special_state");
                    String params[] = stateInfo.getParam();
                    if (params != null && params.length > 0) {
                        Dbug.i("PreviewActivityTAG", "收到航拍命令数据：\n" + stateInfo.toString());
                    }
                    break;
                }

                case "com.jieli.dv.running2_special_data": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("special_state");
                    String params[] = stateInfo.getParam();
                    if (params != null && params.length > 0) {
                        String param1 = stateInfo.getParam()[0];
                        cmdNumber = stateInfo.getCmdNumber();
                        Dbug.i("52123", "ACTION_GENERIC_DATA11:stateInfo cmdResult=" + stateInfo.getCmdNumber() + ",stateInfo: " + stateInfo.toString() + ",cmdResult: " + cmdNumber);
                        String cmdResult = TextUtils.isEmpty(cmdNumber) ? "-403" : cmdNumber;
                        switch (cmdResult) {
                            case "-403": {
                                Dbug.e("PreviewActivityTAG", "error:cmdResult= " + cmdNumber);
                                break;
                            }
                            case "0001": {
                                // When the device confirms mode "0" or "1", the waiting video or
                                // photo message is sent again and its flag cleared. Any confirmed
                                // mode also ends local recording and local photo flags.
                                if (!"-1".equals(param1)) {
                                    switch (param1) {
                                        case "0": {
                                            //录像准备完成
                                            if (isVideoTask) {
                                                isVideoTask = false;
                                                if (mHandler != null) {
                                                    mHandler.sendEmptyMessage(43968);
                                                }
                                            }
                                            break;
                                        }
                                        case "1": {
                                            //拍照准备完成
                                            if (isPhotoTask) {
                                                isPhotoTask = false;
                                                if (mHandler != null) {
                                                    mHandler.sendEmptyMessage(43969);
                                                }
                                            }
                                            break;
                                        }
                                        case "2":
                                        case "10":
                                            break;
                                    }
                                    if (noCardRecording) {
                                        noCardRecording = false;
                                    }
                                    if (noCardTaking) {
                                        noCardTaking = false;
                                    }
                                }
                                break;
                            }
                            case "0012": {
                                switch (param1) {
                                    case "0":
                                    case "1":
                                    case "2":
                                    case "3":
                                    case "4":
                                        break;
                                }
                                break;
                            }
                            case "0013": {
                                // "0" 代表远程拍照成功
                                if ("0".equals(param1)) {
                                    if (stateInfo.getParam().length > 1) {
                                        String message = stateInfo.getParam()[1];
                                        if (!TextUtils.isEmpty(message)) {
                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    break;
                                }
                                // Failure text joins params 1 to n with spaces and puts them into
                                // the localized failure string; nothing is shown without extra
                                // params.
                                String error = "";
                                if (stateInfo.getParam().length > 1) {
                                    for (int i = 1; i < stateInfo.getParam().length; i++) {
                                        error += stateInfo.getParam()[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(error)) {
                                        error = String.format(getString(R.string.take_photo_failed), error);
                                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            }
                            case "0014": {
                                if ("1".equals(param1)) {
                                    if (stateInfo.getParam().length > 1) {
                                        String message = stateInfo.getParam()[1];
                                        if (!TextUtils.isEmpty(message)) {
                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    break;
                                }
                                String error = "";
                                if (stateInfo.getParam().length > 1) {
                                    for (int i = 1; i < stateInfo.getParam().length; i++) {
                                        error += stateInfo.getParam()[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(error)) {
                                        error = String.format(getString(R.string.take_video_open_failed), error);
                                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            }
                            case "0015": {
                                // On success, the hub is asked again for whichever stream is
                                // playing.
                                if ("0".equals(param1)) {
                                    if (mAVPlayer.isFrontStreamPlaying()) {
                                        Dbug.i("52123", "CMD_RT_STREAM_OPEN: ");
                                        mCommandHub.requestStatus("1", "0050");
                                    }
                                    if (mAVPlayer.isRearStreamPlaying()) {
                                        Dbug.i("52123", "CMD_REAR_RTS_OPEN: ");
                                        mCommandHub.requestStatus("1", "0061");
                                    }
                                    break;
                                }
                                String error = "";
                                if (stateInfo.getParam().length > 1) {
                                    for (int i = 1; i < stateInfo.getParam().length; i++) {
                                        error += stateInfo.getParam()[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(error)) {
                                        error = String.format(getString(R.string.take_video_close_failed), error);
                                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            }
                            case "0024": {
                                switch (param1) {
                                    case "0":
                                    case "1":
                                    case "2":
                                        break;
                                }
                                break;
                            }
                            case "0027": {
                                switch (param1) {
                                    case "0":
                                    case "1":
                                        break;
                                }
                                break;
                            }
                            case "0050": {
                                Dbug.i("52123", "打开流CMD_RT_STREAM_OPEN: ");
                                // A front stream reply is ignored while the rear stream plays.
                                if (mAVPlayer.isRearStreamPlaying()) {
                                    Dbug.w("PreviewActivityTAG", "Rear view is playing.");
                                    return;
                                }
                                mjpegView.setVisibility(View.VISIBLE);
                                if (isVr) {
                                    mjpegView1.setVisibility(View.VISIBLE);
                                } else {
                                    mjpegView1.setVisibility(View.GONE);
                                }

                                // On success the params are read in order, and a missing one stops
                                // processing there. Param 1 must exist before the listener is
                                // attached, param 2 chooses the follow-up, params 3 to 5 give
                                // width, height and level, and param 6 the frame interval.
                                if ("0".equals(param1)) {
                                    Dbug.i("52123", "打开流ARGS_RT_STREAM_OPEN_SUCCESS: ");
                                    if (stateInfo.getParam().length <= 1) {
                                        Dbug.e("PreviewActivityTAG", "param2 not exit");
                                        return;
                                    }
                                    String param2 = stateInfo.getParam()[1];
                                    Dbug.i("PreviewActivityTAG", "CMD_RT_STREAM_OPEN success...................param2=" + param2);

                                    if (TextUtils.isEmpty(param2)) {
                                        Dbug.e("PreviewActivityTAG", "param2 not exit");
                                        return;
                                    }

                                    switch (param2) {
                                        case "CMD_NOT_REALIZE":
                                        case "-1":
                                            break;
                                    }

                                    if (mAVPlayer != null) {
                                        try {
                                            mAVPlayer.clearCache();
                                        } catch (AVPlayerException e) {
                                        }
                                        Dbug.i("52123", "setOnRTStreamListener: ");
                                        mAVPlayer.setOnRTStreamListener(onRTStreamListener);
                                    }

                                    if (stateInfo.getParam().length <= 2) {
                                        Dbug.e("PreviewActivityTAG", "param3 not exit");
                                        return;
                                    }
                                    String param3 = stateInfo.getParam()[2];
                                    if (TextUtils.isEmpty(param3)) {
                                        Dbug.e("PreviewActivityTAG", "param3 is empty!");
                                        return;
                                    }
                                    // Param 3 of "1" also ends a resolution switch and asks for
                                    // 0054.
                                    switch (param3) {
                                        case "0":
                                            isCmdSend = false;
                                            break;
                                        case "1":
                                            isCmdSend = false;
                                            isSelectRTSLevel = false;
                                            mCommandHub.requestStatus("1", "0054");
                                            break;
                                    }

                                    if (stateInfo.getParam().length >= 6) {
                                        dataWidth = Integer.parseInt(stateInfo.getParam()[3]);
                                        dataHeight = Integer.parseInt(stateInfo.getParam()[4]);
                                        light = Integer.parseInt(stateInfo.getParam()[5]);
                                        Dbug.e("PreviewActivityTAG", " isRTSOpening = " + mAVPlayer.isFrontStreamPlaying() + " ,w=" + dataWidth + ", h=" + dataHeight + ", l=" + light);
                                        if (mAVPlayer.isFrontStreamPlaying()) {

                                            int w = mjpegView.getContrastCompressWidth();
                                            int h = mjpegView.getContrastCompressHeight();
                                            mjpegView.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                                            mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);

                                            // The view is redrawn only when it was hidden or the
                                            // reported size differs from the one it uses. Hiding
                                            // and showing it again makes it take the new size.
                                            if (mjpegView.getVisibility() == View.GONE) {
                                                Dbug.w("PreviewActivityTAG", " mSurfaceView visible");
                                                mjpegView.setVisibility(View.VISIBLE);
                                            } else if (w != dataWidth || h != dataHeight) {
                                                Dbug.w("PreviewActivityTAG", " ====mSurfaceView==========");
                                                mjpegView.setVisibility(View.GONE);
                                                mjpegView.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                                                mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                                                mjpegView.setVisibility(View.VISIBLE);

                                            }
                                        }
                                        // Size table. A 1280×720 stream saves at 1920×1080 with
                                        // size index 1 and leaves the sizes as they were with
                                        // index 0. 640×480 always saves at 1280×720. Other sizes
                                        // save at 1920×1080 or 1280×720 by index. deviceRTSize
                                        // becomes "1", except for 640×480 before any 720p stream.
                                        if (dataWidth == 1280 && dataHeight == 720) {
                                            deviceRTSize = "1";
                                            is720PFirst = true;

                                            if (currentSizePosition == 1) {
                                                videoSaveWidth = 1920;
                                                videoSaveHeight = 1080;
                                                photoSaveWidth = 1920;
                                                photoSaveHeight = 1080;
                                                isNeedZoomImg = false;
                                            } else {
                                                isNeedZoomImg = false;
                                            }
                                        } else if (dataWidth == 640 && dataHeight == 480) {
                                            if (!is720PFirst) {
                                                deviceRTSize = "0";
                                            }

                                            isNeedZoomImg = false;

                                            if (currentSizePosition == 1) {
                                                videoSaveWidth = 1280;
                                                videoSaveHeight = 720;
                                                photoSaveWidth = 1280;
                                                photoSaveHeight = 720;
                                            } else {
                                                videoSaveWidth = 1280;
                                                videoSaveHeight = 720;
                                                photoSaveWidth = 1280;
                                                photoSaveHeight = 720;
                                            }
                                        } else {
                                            deviceRTSize = "1";
                                            if (currentSizePosition == 1) {
                                                videoSaveWidth = 1920;
                                                videoSaveHeight = 1080;
                                                photoSaveWidth = 1920;
                                                photoSaveHeight = 1080;
                                                isNeedZoomImg = false;
                                            } else {
                                                videoSaveWidth = 1280;
                                                videoSaveHeight = 720;
                                                photoSaveWidth = 1280;
                                                photoSaveHeight = 720;
                                                isNeedZoomImg = false;
                                            }
                                        }

                                        // The photo size from the table is always replaced by the
                                        // application's fixed picture size.
                                        photoSaveWidth = MainApplication.PICTURE_WIDTH;
                                        photoSaveHeight = MainApplication.PICTURE_HEIGHT;
                                        Dbug.i("52gggg", "onReceive:w = " + dataWidth + ",h = " + dataHeight + ",rate:" + (stateInfo.getParam().length >= 7 ? stateInfo.getParam()[6] : ""));

                                        // 第7个参数为帧间隔（微秒）
                                        if (stateInfo.getParam().length >= 7) {
                                            // The interval is in microseconds, so 40000 gives 25
                                            // fps and 66666 gives 15 fps. 66666 is applied only
                                            // until another interval has been seen.
                                            int obj = Integer.parseInt(stateInfo.getParam()[6]);
                                            if (obj != 66666) {
                                                is25RFirst = true;
                                                frameRate = 1000000 / obj;
                                            } else if (!is25RFirst) {
                                                frameRate = 1000000 / obj;
                                            }
                                        }
                                    }

                                    // If the front stream is not playing yet, one open request
                                    // with definition and size is sent. Once it plays, the state
                                    // is saved for the next visit.
                                    if (!mAVPlayer.isFrontStreamPlaying()) {
                                        if (!isCmdSend) {
                                            isCmdSend = true;
                                            mCommandHub.sendCommand("1", "0050", deviceDefinition, deviceRTSize);
                                            Dbug.i("PreviewActivityTAG", "deviceDefinition: " + deviceDefinition + ",deviceRTSize:" + deviceRTSize);
                                        }
                                    } else {
                                        Dbug.i("PreviewActivityTAG", "deviceDefinition:-- " + deviceDefinition + ",deviceRTSize:" + deviceRTSize);
                                        savePlayState();
                                    }
                                } else {
                                    isCmdSend = false;
                                }
                                mjpegView.setBackground(null);
                                mjpegView1.setBackground(null);
                                break;
                            }
                            case "0061": {
                                Dbug.i("52123", "打开流CMD_REAR_RTS_OPEN: ");
                                // param1 is compared as text with "0". If the rear stream already
                                // plays, the listener is attached and the view resized from params
                                // 3 to 5 as for 0050. Otherwise, unless the front plays, the rear
                                // stream is reopened with a size code from param 3.
                                if (!TextUtils.isEmpty(param1) && (param1.compareTo("0") >= 0)) {
                                    mjpegView.setVisibility(View.VISIBLE);
                                    if (isVr) {
                                        mjpegView1.setVisibility(View.VISIBLE);
                                    } else {
                                        mjpegView1.setVisibility(View.GONE);
                                    }
                                    if (mAVPlayer.isRearStreamPlaying()) {
                                        Dbug.i("52123", "mAVPlayer.isRearStreamPlaying: ");
                                        if (mAVPlayer != null) {
                                            try {
                                                mAVPlayer.clearCache();
                                            } catch (AVPlayerException e) {
                                            }
                                            mAVPlayer.setOnRTStreamListener(onRTStreamListener);
                                            Dbug.i("52123", "setOnRTStreamListener00: ");
                                        }
                                        int w = Integer.parseInt(stateInfo.getParam()[3]);
                                        int h = Integer.parseInt(stateInfo.getParam()[4]);
                                        int l = Integer.parseInt(stateInfo.getParam()[5]);

                                        int contrastW = mjpegView.getContrastCompressWidth();
                                        int contrastH = mjpegView.getContrastCompressHeight();
                                        mjpegView.setJpegWidthAndHeightAndLevel(w, h, l);
                                        if (mjpegView.getVisibility() == View.GONE) {
                                            Dbug.w("PreviewActivityTAG", " rear view visible");
                                            mjpegView.setVisibility(View.VISIBLE);
                                        } else if (contrastW != w || contrastH != h) {
                                            Dbug.w("PreviewActivityTAG", " ====update rear view==========");
                                            mjpegView.setVisibility(View.GONE);
                                            mjpegView.setJpegWidthAndHeightAndLevel(w, h, l);
                                            mjpegView.setVisibility(View.VISIBLE);
                                        }
                                        savePlayState();
                                    } else {
                                        Dbug.i("52123", "mAVPlayer.isRearStreamPlaying-not: ");
                                        if (mAVPlayer.isFrontStreamPlaying()) {
                                            Dbug.w("PreviewActivityTAG", "Front view is playing.");
                                            return;
                                        }
                                        int value = Integer.parseInt(stateInfo.getParam()[3]);
                                        Dbug.w("PreviewActivityTAG", "resolution = " + value);
                                        String resolution = "0";
                                        // Param 3 of 720 gives "1"; 640, 480 and any other value
                                        // give "0".
                                        switch (value) {
                                            case 640:
                                            case 480:
                                                resolution = "0";
                                                break;
                                            case 720:
                                                resolution = "1";
                                                break;
                                        }
                                        dataHeight = Integer.parseInt(stateInfo.getParam()[4]);
                                        mCommandHub.sendCommand("1", "0061", stateInfo.getParam()[1], resolution);//后置镜像画面
                                    }

                                    mjpegView.setBackground(null);
                                    mjpegView1.setBackground(null);

                                }
                                break;
                            }
                            case "0054": {
                                if ("0".equals(param1)) {

                                    if (stateInfo.getParam().length <= 1) {
                                        Dbug.e("PreviewActivityTAG", "param2 not exit");
                                        return;
                                    }

                                    String param2 = stateInfo.getParam()[1];
                                    switch (param2) {
                                        case "0":
                                            break;
                                        case "1":
                                            break;
                                    }
                                } else {
                                    Dbug.e("PreviewActivityTAG", "CMD_CONTROL_RTS_VOICE failed!");
                                }
                                break;
                            }
                            case "0051":
                            case "0062": {
                                Dbug.i("52123", "关闭流CMD_RT_STREAM_OPEN: ");
                                if ("0".equals(param1)) {
                                    // During a resolution switch the close reply triggers one
                                    // reopen with definition 5 and the new size index. Outside a
                                    // switch the listener is detached, so no more frames are
                                    // drawn.
                                    if (isSelectRTSLevel) {
                                        Dbug.i("52123", "切换:isCmdSend = " + isCmdSend + ",currentSizePosition = " + currentSizePosition);
                                        if (!isCmdSend) {
                                            isCmdSend = true;
                                            mCommandHub.sendCommand("1", "0050", "5", currentSizePosition + "");
                                        }

                                    } else {
                                        if (mAVPlayer != null) {
                                            mAVPlayer.setOnRTStreamListener(null);
                                        }
                                    }
                                } else {
                                    Dbug.w("PreviewActivityTAG", "CMD_RT_STREAM_CLOSE fail");
                                }
                                break;
                            }
                            case "0031": {
                                if (!TextUtils.isEmpty(param1)) {
                                    int errorId;
                                    try {
                                        errorId = Integer.parseInt(param1);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        errorId = -1;
                                    }
                                    // A positive error id forbids browse mode; zero, a negative
                                    // value or text that does not parse allows it.
                                    if (errorId > 0) {
                                        mApplication.setAllowEnterBrowseMode(false);
                                    } else {
                                        mApplication.setAllowEnterBrowseMode(true);
                                    }
                                }
                                break;

                            }

                            case "0032": {
                                Dbug.i("PreviewActivityTAG", "CMD_EXIT_BROWSING_MODE------------------:");
                                // Leaving browse mode allows it again and re-syncs status, but
                                // only if it had been forbidden.
                                if (!mApplication.isAllowEnterBrowseMode()) {
                                    mApplication.setAllowEnterBrowseMode(true);

                                    syncDeviceStatus();
                                }
                                break;
                            }
                            case "0057": {
                                if (stateInfo.getParam().length >= 1) {
                                    int value = Integer.parseInt(stateInfo.getParam()[0]);
                                    // Only levels 0 to 16 are taken; the view is updated with the
                                    // current level either way.
                                    if (0 <= value && value <= 16) {
                                        if (light != value) {
                                            light = value;
                                        }
                                    }
                                    mjpegView.updateLightLevel(light);
                                }
                                break;
                            }
                        }

                    }
                    break;
                }

                case "com.jieli.dv.running2_sdcard_state": {

                    String type = "-403";
                    String mount_state = null;
                    StateInfo sdcardState = (StateInfo) intent.getSerializableExtra("sdcard_state");
                    Dbug.i("52123", "ACTION_SDCARD_STATE: " + sdcardState);
                    // The card broadcast carries the type in param 0 and, when present, the mount
                    // state in param 1.
                    if (sdcardState != null) {
                        if (sdcardState.getParam().length >= 2) {
                            type = sdcardState.getParam()[0];
                            mount_state = sdcardState.getParam()[1];
                        } else if (sdcardState.getParam().length == 1) {
                            type = sdcardState.getParam()[0];
                        }
                    }
                    // A wrong-card state for photo or video runs the photo or video button handler
                    // again.
                    if (mount_state != null) {
                        if (mount_state.equals("PHOTO_SD_found_wrong")) {
                            takePhoto(takephoto);
                        }
                        if (mount_state.equals("VIDEO_SD_found_wrong")) {
                            takeVideo(takevideo);
                        }
                    }

                    onMountState(type, mount_state);
                    break;
                }
                case "com.jieli.dv.running2_sdcard_online": {
                    if (noCardRecording) {
                        noCardRecording = false;
                    }
                    if (noCardTaking) {
                        noCardTaking = false;
                    }
                    break;
                }
                case "com.jieli.dv.running2_init_ctp_socket_success": {

                    Dbug.i("PreviewActivityTAG", "ACTION_INIT_CTP_SOCKET_SUCCESS:");
                    Dbug.i("52123", "ACTION_INIT_CTP_SOCKET_SUCCESS: ");
                    // A new control socket clears pending task flags and local recording, then
                    // asks for the base statuses and re-syncs.
                    noCardRecording = false;
                    isPhotoTask = false;
                    isVideoTask = false;
                    CommandHub.getInstance().requestStatus("1", "0056");
                    CommandHub.getInstance().requestStatus("1", "0057");//请求画面亮度
                    CommandHub.getInstance().requestStatus("1", "0052");
                    CommandHub.getInstance().requestStatus("1", "0027");
                    CommandHub.getInstance().requestStatus("1", "0009");

                    syncDeviceStatus();
                    break;
                }
                case "com.jieli.dv.running2_device_language_changed": {
                    CommandHub.getInstance().requestStatus("1", "0001");
                    break;
                }
                case "com.jieli.dv.running2_device_connection_error": {
                    intent.getIntExtra("device_connection_error", -1);
                    break;
                }
                case "com.jieli.dv.running2_modify_flash_setting": {
                    SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(mApplication);
                    isOpenFlash = sharedPreferences.getBoolean("take_photo_flash_setting", false);
                    break;
                }
                case "time_finish"://拍照倒计时完成
                {
                    // The countdown finished, so gestures may trigger again; the photo runs
                    // through the button handler.
                    candete = true;
                    takePhoto(takephoto);
                    mjpegView.setIsGesture(false);
                    break;
                }
                case "time_finish_video"://录像倒计时完成
                {
                    // Same as the photo countdown, but toggles recording.
                    candete = true;
                    takeVideo(takevideo);
                    mjpegView.setIsGesture(false);
                    break;
                }
                case "gesture_take": {
                    // A countdown of about 3 s in 1 s ticks shown in tv_time; true goes with the
                    // photo gesture and false with the video gesture.
                    new MyCountTimer(ManualCtrlActivity.this, 3050, 1000, tv_time, "", true).start();
                    break;
                }
                case "gesture_takevideo": {
                    new MyCountTimer(ManualCtrlActivity.this, 3050, 1000, tv_time, "", false).start();
                    break;
                }
            }

        }
    }

    /**
     * Counts down the song length during a music recording. Each tick shows the remaining time and
     * moves the progress bar by elapsed seconds; 180000 ms in total with 60000 ms left shows 2:00
     * done. Finishing hides the progress and calls takeVideo to stop the recording.
     */
    private class Countdown extends CountDownTimer {
        public Countdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            Dbug.i("rxffmpeg", "onTick：" + millisUntilFinished);
            //显示剩余录制时间
            tvRecTime.setText(DateUtil.getTime((int) millisUntilFinished));
            //更新进度条进度
            int time = MAX_VID_DURATION - (int) (millisUntilFinished);
            musicProgress.setProgress(Math.round((float) (time) / 1000));

            String pro_time = Common.intToTime2(Math.round((float) (time) / 1000));

            current_time.setText("" + pro_time);


        }

        @Override
        public void onFinish() {
            Dbug.v("rxffmpeg", "onFinish：");
            musicProgress.setVisibility(View.GONE);
            total_time.setVisibility(View.GONE);
            current_time.setVisibility(View.GONE);
            tvRecTime.setText("00:00");
            takeVideo(null);
        }
    }
}
