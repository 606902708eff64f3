package com.zenrafen.rxdrone;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.fh.hdutil.IActions;
import com.fh.hdutil.PathUtil;
import com.fh.util.Common;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.Protocol1;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.ViewUtils;
import com.valtetor.view.annotation.ViewInject;
import com.daldanex.bean.Song;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.VideoManager;
import com.zenrafen.widget.LeftRockerBgView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MicroTrimView;
import com.zenrafen.widget.MjpegView;
import com.zenrafen.widget.MyProgressBar;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.RockerBgView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manual flight screen. It shows the live video, lays out the stick controls chosen by
 * operationgMode (0 classic, 1 gun grip, 2 selfie stick, 3 hidden classic), steers the drone from
 * face, palm or body tracking, and records video with optional music.
 */
public class ManualCtrlActivity extends AppCompatActivity implements IConstants, IActions,
        ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {

    @ViewInject(R.id.con_palm)
    private ImageView open_palmVideo;//手掌视频
    @ViewInject(R.id.con_music)
    private ImageView con_music;//歌曲选择
    @ViewInject(R.id.con_palm_follow)
    private ImageView palm_follow;//手掌追随

    @ViewInject(R.id.jpegview)
    private MjpegView mjpegView;// 视频显示
    @ViewInject(R.id.ptz_layout)
    private RelativeLayout ptz_layout;
    @ViewInject(R.id.con_tips)
    RelativeLayout con_tips;// 引导tips

    @ViewInject(R.id.con_face)
    private ImageView con_face;// 人脸识别
    @ViewInject(R.id.con_body)
    private ImageView con_body;// 人体识别

    private boolean mDetectionFace;// 是否开启人脸检测
    private boolean mDetectionHand;// 是否开启手掌检测
    @ViewInject(R.id.con_speed)
    private ImageView btn_speed;

    private boolean followFaceMode;
    private boolean followPalm;
    private boolean palmVideo;
    private boolean flyMode;
    private boolean flightMode = true;
    private boolean isManual = true;

    private Protocol1 protocol1 = new Protocol1();

    @ViewInject(R.id.con_nohead)
    private ImageView onhead;// 无头模式
    @ViewInject(R.id.con_return)
    private ImageView con_return;// 返航
    @ViewInject(R.id.con_rev)
    private ImageView con_rev;

    @ViewInject(R.id.con_drawline)
    private ImageView con_drawline;//画线功能


    private float cPalmWidth;
    private float cBodyWidth;
    private float initHeight;

    private boolean issave;// 是否已经保存微调数据
    private int operationgMode;// 操作模式

    @ViewInject(R.id.con_fix)
    private Button con_fix;// 平衡

    @ViewInject(R.id.trim_1)
    private MicroTrimView trim1;
    @ViewInject(R.id.trim_2)
    private MicroTrimView trim2;
    @ViewInject(R.id.trim_3)
    private MicroTrimView trim3;
    @ViewInject(R.id.trim_4)
    private MicroTrimView trim4;// 微调

    @ViewInject(R.id.con_vr)
    private ImageView vr;// vr模式
    @ViewInject(R.id.con_vga)
    private ImageView switchCamera;// 分辨率切换

    @ViewInject(R.id.tip_text1)
    TextView tip_text1;// 操作提示1
    @ViewInject(R.id.tip_text3)
    TextView tip_text3;// 操作提示3
    @ViewInject(R.id.tip_image1)
    ImageView tip_image1;// 操作提示图片

    @ViewInject(R.id.con_video)
    private ImageView takevideo;// 录像

    private MyProgressBar download_progress;// 下载进度

    @ViewInject(R.id.classic_left_layout_ma)
    private RelativeLayout classicLeft;//经典左
    @ViewInject(R.id.classic_right_layout_ma)
    private RelativeLayout classicRight;//经典右
    @ViewInject(R.id.righthand_classic_left_layout_ma)
    private RelativeLayout rightClassicLeft;//镜像左
    @ViewInject(R.id.righthand_classic_right_layout_ma)
    private RelativeLayout rightClassicRight;//镜像右
    @ViewInject(R.id.motion_left_ma)
    private Button leftmotion;//体感左
    @ViewInject(R.id.motion_right_ma)
    private Button rightmotion;//体感右
    private boolean rightmode;// 左右手切换
    @ViewInject(R.id.manualView_ma)
    private ManualView manualView;
    @ViewInject(R.id.topRudder_ma)
    private LeftRockerBgView topRudder;
    @ViewInject(R.id.rl_manualview_ma)
    private RelativeLayout rl_manual;
    private RockerBgView rightRudder_hide;//侧边摇杆
    private RockerBgView leftRudder_hide;
    @ViewInject(R.id.rocker_hide)
    private RelativeLayout rocker_hide;
    private LinearLayout hide_layout;

    @ViewInject(R.id.mode_layout)
    private ImageView mode_layout;
    @ViewInject(R.id.text_mode)
    private TextView modeText;

    private RectView mRectView;// 人脸跟踪标志，手掌追踪标志

    private float pScreenWidth;// 人脸跟踪追随数据处理

    private CommandHub mCommandHub;
    private Handler mHandler;
    private boolean menuShow = false;


    private Handler workHandler;// 追随模式指令延时handler
    private HandlerThread sendThread;// 追随模式发送线程
    private long aa;// 上次发送追随数据的时间

    private boolean hasFix = false;

    private SeekBar musicProgress;//歌曲进度条
    @ViewInject(R.id.current_time)
    TextView current_time;//当前播放时间
    @ViewInject(R.id.total_time)
    TextView total_time;
    @ViewInject(R.id.rl_rec_time)
    private RelativeLayout rl_rec_time;//录像时间
    private Handler hRecFlag;//红点计时
    private Handler hRecTime;//视频录制时间计时
    Song song;//选中歌曲
    String recordDir;//拍照视频路径

    Runnable recTimeThread;
    Runnable recFlagThread;

    private Runnable masterRunnable = new Runnable() {//自拍杆模式
        @Override
        public void run() {
            colorG = "R";
            initOpencvMode(2);
            mRectView.setVisibility(View.VISIBLE);
            con_face.setVisibility(View.VISIBLE);

        }
    };

    View.OnTouchListener viewTouch;

    View.OnTouchListener onRectTouch;

    private void visibleTip() {// 提示
        con_tips.setVisibility(View.VISIBLE);
        // Mode 2 hides tip_text1 and tip_image1, and no branch here makes them visible again. The
        // tip is dismissed by message 29 after 4 s.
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
        trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim3.onClickEvent(trim3CB);
        trim4.onClickEvent(trim4CB);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "data", MODE_PRIVATE);
        // Saved trim positions are only restored when issave is set. Otherwise each trim keeps its
        // own position, and 128 is the default when a key is missing.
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

    private MicroTrimView.ICallBack trim1CB;
    private MicroTrimView.ICallBack trim3CB;
    private MicroTrimView.ICallBack trim4CB;
    private MicroTrimView.ICallBack trim2CB;

    private void showMenu() {// 左上角菜单显示
        // The follow, body, camera switch and fix buttons are offered only when WIFI_Name is not
        // 3. Fix also needs hasFix and WIFI_Name other than 1.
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


    public void showMode() {
        mCommandHub.sendCommand("3", "068", "1");
        mCommandHub.sendCommand("3", "0129", "1");
        // Flight mode clears every detection and follow flag so no tracking data keeps arriving.
        // Master mode clears them except for starting face detection again below.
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
            // Master mode first starts OpenCV mode 1. After 1.5 s masterRunnable switches to mode
            // 2 and shows the rect view and face button, so mode 2 always follows mode 1.
            mHandler.postDelayed(masterRunnable, 1500);
            startDetectionFace();
        }
    }


    /**
     * Sets up controls for the current operationgMode. Mode 2 needs no setup here, and showFlyMode
     * initialises its manual view itself.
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
            // java.util.Timer runs this on its own background thread, not the UI thread. Every
            // call creates a new Timer. The isManual check is read when it fires one second later,
            // not when it is scheduled.
            final TimerTask reset = new TimerTask() {// 体感模式重置
                @Override
                public void run() {
                    if (isManual) {
                        setZhongli();
                    }
                }
            };

            new Timer().schedule(reset, 1000);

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

    private boolean classicalSend;

    /**
     * Resets the follow buttons to their off icons and hides every control layout for the current
     * operationgMode.
     */
    private void hideFlyMode() {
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
     * Turns a tracked rect into channel values on protocol1. Horizontal offset drives channel 4,
     * rect width drives channel 2 (non-palm only) and vertical offset drives channel 3. The
     * workHandler messages then send them after short delays.
     */
    private void sendFollowData(Rect rect) {
        if (workHandler == null && sendThread.getLooper() != null) {
            return;
        }
        // aa only feeds this interval log, the time since the previous follow frame.
        Dbug.i("akaka", "sendFollowData: " + (System.currentTimeMillis() - aa));
        aa = System.currentTimeMillis();

        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;


        // 矩形过小或过大时不发送
        if ((width < 20 && height < 20) || ((width * 1.0f > MainApplication.screenWidth *
                3.0f / 4.0f) && (height * 1.0f > MainApplication.screenHeight * 3.0f / 4.0f))) {
            return;
        }

        // Drops the sends still pending from the previous rect, so only the newest rect's channel
        // values get scheduled. Every call reschedules them.
        workHandler.removeMessages(1);
        workHandler.removeMessages(20);
        workHandler.removeMessages(21);
        workHandler.removeMessages(22);
        workHandler.removeMessages(23);

        int x = rect.left + width / 2;// X轴中间点
        int y;

//    rect为跟随矩形，width，height分别代表矩形的宽和高
        Dbug.i("dgpdgp", "sendFollowData: " + rect.toString() + " " + width);

        if (flyMode || followFaceMode) {
            y = rect.top + height / 2; // 如果是人脸或者手掌，Y轴中间点就是矩形的中点
        } else {
            // Body rects aim 80 px above their centre. If that lands within 50 px of the top, the
            // plain centre is used so y stays on screen.
            y = rect.top + height / 2 - 80;//　　如果是人体模式，Y轴中点需要在矩形中点的基础上上移80个像素点
            if (y < 50) {
                y = rect.top + height / 2;
            }
        }

        // Reference width for the forward/back calculation. Palm and face use cPalmWidth, and body
        // uses cBodyWidth.
        float widthRect = (flyMode || followFaceMode) ? cPalmWidth : cBodyWidth;// 前后距离的基准宽度

        if (flyMode) {
            if (x < pScreenWidth - 80 && x > 0) {
                // Maps x onto 0..255 across the screen width. With width 1280 and x 960, the value
                // is 192. Positions within 80 px of pScreenWidth send the neutral 128 instead.
                protocol1.setChannel4((int) (x * 256 / (float) MainApplication.screenWidth), 7d);
            } else if (x > pScreenWidth + 80 && x < MainApplication.screenWidth) {
                protocol1.setChannel4((int) (x * 256 / (float) MainApplication.screenWidth), 7d);
            } else {
                protocol1.setChannel4(128, 7d);
            }
            workHandler.sendEmptyMessageDelayed(1, 100);
        } else {
            // Non-palm modes use a narrower 70 px dead zone around pScreenWidth than palm mode's
            // 80 px.
            if (x < pScreenWidth - 70 && x > 0) {
                protocol1.setChannel4((int) (x * 256 / (float) MainApplication.screenWidth), 6d);//判断左右(旋转)
            } else if (x > pScreenWidth + 70 && x < MainApplication.screenWidth) {
                protocol1.setChannel4((int) (x * 256 / (float) MainApplication.screenWidth), 6d);
            } else {
                protocol1.setChannel4(128, 6d);
            }

            int finalWidth = 128;// 前后距离数据，128为不动
            // Widths within 30 of the reference width fall through every branch and keep 128, so
            // small size jitter sends no forward/back input.
            if (width < widthRect - 30 && width > 50) {// 矩形小于基准宽度
                // With reference width 300 and rect width 150: (300-150)*128/300+128 = 192.
                // Smaller rect means the target is farther, so the value rises above 128 and is
                // capped at 255 for widths of 50 or less.
                finalWidth = (int) ((widthRect - width) * 128.0f / widthRect + 128.0f);
            } else if (width > widthRect + 30 && width < 2 * widthRect) {// 矩形大于基准宽度
                // With reference width 300 and rect width 450: 128-(450-300)*128/300 = 64. Widths
                // of twice the reference or more are pinned to 1 rather than 0.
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

        if (y > initHeight + 30 && y < MainApplication.screenHeight) {
            // Below the reference height the value drops from 128 toward 0. With screen height
            // 720, initHeight 360 and y 555: 128*165/330 = 64.
            protocol1.setChannel3((int) (128 * (MainApplication.screenHeight -
                    y) / (MainApplication.screenHeight - initHeight - 30)), 5d);
        } else if (y < initHeight - 30 && y > 0) {
            // Above the reference height the value rises toward 256. With initHeight 360 and y
            // 165: 256-165/330*128 = 192. initHeight is a float, so this division is not
            // truncated.
            protocol1.setChannel3((int) (256 - (y / (initHeight - 30) * 128)), 5d);
        } else {
            Dbug.i("gestureData上下Reset", y + " " + initHeight + "= Reset");
            protocol1.setChannel3(128, 5d);
        }
        workHandler.sendEmptyMessageDelayed(22, 100);

    }


    private void initView() {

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

    private void initFile() {
        // All photos and recordings go under this folder. It is created on first use if absent.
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
        rl_rec_time.setVisibility(View.VISIBLE);
        hRecFlag.post(recFlagThread);
        takevideo.setImageResource(R.drawable.btn_video_start);
        if (selectedMusic) {
            // Progress bar units are seconds. A 95,000 ms song gives a max of 95.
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
        takevideo.setImageResource(R.drawable.btn_video_suspended);
        rl_rec_time.setVisibility(View.GONE);
        hRecFlag.removeCallbacks(recFlagThread);
        secondCount = 0;
        // Must take the same branch as showVideoUI. If selectedMusic changes between start and
        // stop, the other timer keeps running.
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
        String destPath = PathUtil.DCIM_PATH + "/" + "REC_" + System.currentTimeMillis() + "" + ".mp4";
        waitting.setVisibility(View.VISIBLE);

        // Recording stays blocked from here until VideoManager reports back through its callback.
        canRecord = false;
        VideoManager.getInstance(getApplicationContext(), this).mergeLocationVideo(song, oldVideoUrl, destPath, false);
    }

    private void videoChangeResolutionRatio(String s) {
        // The suffix and timestamp keep this output name distinct from merged and saved recordings
        // made in the same folder.
        String destPath = PathUtil.DCIM_PATH + "/" + "REC_" + System.currentTimeMillis() + "" + "1080P" + ".mp4";
        waitting.setVisibility(View.VISIBLE);
        canRecord = false;
        VideoManager.getInstance(getApplicationContext(), this).exec(s, destPath);
    }

    private void saveVideoToMP4(String videoUrl) {
        // A null or empty URL saves nothing.
        if (TextUtils.isEmpty(videoUrl)) return;
        Uri uri = Uri.parse(videoUrl);
        Dbug.i("uri", "saveVideoToMP4: " + uri);
        String destPath = PathUtil.DCIM_PATH + "/" + "REC_" + System.currentTimeMillis() + "" + "dp" + ".mp4";
        VideoManager.getInstance(getApplicationContext(), this).saveVideo(uri, destPath);
    }


    // 启动倒计时并显示歌曲进度
    private void startTimer() {
        // One Countdown is created on first use and reused afterwards, ticking every 1000 ms up to
        // MAX_VID_DURATION.
        if (mCountdown == null) {
            mCountdown = new Countdown(MAX_VID_DURATION, 1000);
        }
        musicProgress.setVisibility(View.VISIBLE);
        total_time.setVisibility(View.VISIBLE);
        current_time.setVisibility(View.VISIBLE);
        mCountdown.start();
    }
}
