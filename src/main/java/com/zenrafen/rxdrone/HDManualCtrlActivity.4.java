package com.zenrafen.rxdrone;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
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
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.Dbug;
import com.fh.util.Protocol1;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.daldanex.utils.VideoManager;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MicroTrimView;
import com.zenrafen.widget.MyProgressBar;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.TranRockerBgView;
import com.zenrafen.widget.media.VideoTextureRenderer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions,
        VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {
    ImageView bat_warnning;
    ImageView btn_speed;
    private float cBodyWidth;//自动跟随控制时，全身自动跟随时的系数
    private float cPalmWidth;//自动跟随控制时，掌心自动跟随时的系数
    ImageView calibration;
    Button change_fix;
    ImageView con_backc;
    ImageView con_bizhang;
    ImageView con_body;
    ImageView con_drawline;//开启手势控制
    ImageView con_face;
    ImageView con_file;
    ImageView con_file1;//浏览照片
    ImageView con_filter;
    Button con_fix;
    ImageView con_hide;
    ImageView con_land;
    ImageView con_light;
    ImageView con_menu;
    ImageView con_music;
    ImageView con_music_select;
    ImageView con_panorama;
    ImageView con_return;
    ImageView con_rockercon;
    ImageView con_roll_center;
    ImageView con_rotate;
    ImageView con_rotation;
    ImageView con_stop;
    ImageView con_takeoff;
    RelativeLayout con_tips;
    RelativeLayout con_tips1;
    TextView current_time;
    private MyProgressBar download_progress;
    private EditText editText;
    ImageView gesture_thum;
    ImageView hd_ac;
    ImageView hd_con_rev;
    ImageView img_baterry;
    ImageView ivAddMusic;
    ImageView ivMusicDel;
    TextView know;
    TextView know1;
    LinearLayout linear_bat;//电量布局
    LinearLayout ll_trim;
    private GestureDetector mGestureDetector;
    ProgressBar mLoadingView;
    private RectView mRectView;
    private ScaleGestureDetector mScaleGestureDetector;
    public IjkVideoView mStreamView1;
    ManualView manualView;
    private SeekBar musicProgress;
    ImageView onhead;
    ImageView open_palmVideo;
    ImageView palm_follow;
    TextView ptz;
    RelativeLayout ptz_layout;
    ImageView ptz_picture;//手持云台
    ImageView record_flag;
    ImageView return_control;
    RelativeLayout rl_rec_time;
    ImageView rollView;
    TextView scale_num;
    ImageView switchCamera;
    ImageView switchCamera2;
    ImageView takephoto;//拍照
    ImageView takevideo;//录像
    LinearLayout tip_bizhang;
    ImageView tip_image1;
    ImageView tip_image2;
    TextView tip_text1;
    TextView tip_text2;
    TextView tip_text3;
    TextView total_time;
    TranRockerBgView tranRudder;
    MicroTrimView trim1;
    MicroTrimView trim2;
    MicroTrimView trim3;
    MicroTrimView trim4;
    private TextView tvFPS;
    TextView tvMusicName;
    TextView tvRecTime;
    TextView tv_bat_warnning;
    TextView tv_baterry;//电量百分比
    TextView tv_height;
    ImageView tv_time;
    LinearLayout video_layout;
    TextView video_stab_enable;
    TextView video_test_update;
    ImageView vr;
    TextView waitting;
    private Handler workHandler;
    ImageView zhongliBtn;
    private Protocol1 protocol1;
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener;
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
    private int screenMianji;
    private boolean firstChoose;
    private boolean firstFollow;
    private int firstCenterW;
    private boolean isAdjustResolution;//是否在调整分辨率
    private SurfaceHolder.Callback callback;
    private boolean menuShow;
    private boolean isRoker;//是否显示摇杆
    private boolean isMVMode;

    /**
     * Turns a tracked target box into stick channels and queues sends on workHandler. It does
     * nothing if workHandler is null. width and height are the frame size the box is measured in.
     * Each flag adds one axis: isFollow for forward/back (channel 2), isGuide for up/down (channel
     * 3) and isRoker for left/right (channel 4).
     */
    public void sendFollowData(Rect newRect, boolean isFollow, boolean isGuide, boolean isRoker, boolean isBody, float width, float height) {
        if (workHandler != null) {
            int height1 = (newRect.bottom - newRect.top);
            int width1 = (newRect.right - newRect.left);
            int s = width1 * height1;
            // A box is used only if its area is at most screenMianji, its left and right are not
            // both 0, and its height is not 0. Any other box is dropped before any state changes.
            if (!(s <= screenMianji && (newRect.right != 0 || newRect.left != 0)) || height1 == 0) {
                return;
            }
            // The coefficients are set once, from the width passed on the first accepted call. For
            // example, width 1280 gives cBodyWidth 341.3 and cPalmWidth 78 when isGuangJiao is
            // set, or 346.7 and 128 when it is not.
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
            // The first box after firstChoose is set becomes the reference centre. Follow mode
            // then gates sending until the target moves away from it.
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
                // Once cleared, the gate stays open for all later boxes until firstChoose is set
                // again.
                firstFollow = false;
            }
            int channel2 = 0;
            int channel3 = 0;
            int channel4 = 0;
            float initWidth2 = 0;

            if (isBody) {
                y_temp = newRect.top + height1 / 2;//中心点y轴坐标
                // The body centre is raised by 50 only when that keeps it at 0 or above.
                if (y_temp >= 50) {
                    y_temp -= 50;
                }
                initWidth2 = cBodyWidth + 25;//周边圈距离--全身
            } else {
                y_temp = newRect.top + height1 / 2;//中心点y轴坐标
                initWidth2 = cPalmWidth - 4;//周边圈距离--掌心
            }
            // Pending sends from the previous box are cancelled, so a fast stream of boxes keeps
            // pushing the send back. Only the latest channel values go out.
            workHandler.removeMessages(1);
            if (isFollow) {
                float xx = initWidth2 - 8;
                float xx1 = initWidth2 + 8;
                // The band initWidth2 ± 8 holds the value at 128. For example, with initWidth2 =
                // 100, width 50 gives (92 - 50) * 128 / 72 + 128 = 202, and width 150 gives (108 -
                // 150) * 128 / 92 + 128 = 69. Width exactly 20 takes this branch, not the "<= 20"
                // one.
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
                // Every result is clamped to 60..206, so the 255 and 0 extremes above end up as
                // 206 and 60.
                if (channel2 > 206) {
                    channel2 = 206;
                } else if (channel2 < 60) {
                    channel2 = 60;
                }
                protocol1.setChannel2(channel2, 7.0);

            }
            if (isGuide) {
                float h2 = height / 2;
                int alpha;
                // A dead band of ±30 around mid-height gives 128. For example, with height 720, y
                // = 555 gives (720 - 555) * 128 / 330 = 64, and y = 165 gives 256 - 165 / 330 *
                // 128 = 192. A target higher in the frame gives a larger value.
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
            if (isRoker) {
                int x;
                // A dead band of ±50 around mid-width gives 128. Outside it the value is x * 256 /
                // width. For example, with width 1280, x = 320 gives 64 and x = 1000 gives 200.
                if ((x_temp < (width / 2 - 50) && x_temp > 0) ||
                        (x_temp > (width / 2 + 50) && x_temp < width)) {
                    channel4 = (int) ((x_temp * 256) / width);
                    x = channel4;
                } else {
                    channel4 = 128;
                    x = channel4;
                }
                // Values just off centre are pushed out to 103 or 153, so any turn outside the 128
                // point is at least 25 away from it. For example, 110 becomes 103 and 140 becomes
                // 153.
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

    /**
     * Binds the first group of views and makes this activity their click handler. It must run
     * before initView, which registers clicks on several of these views, such as con_panorama and
     * tvMusicName.
     */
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

        // Returning true consumes every event, so the rect view keeps getting the MOVE and UP
        // events of a gesture after DOWN.
        mRectView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                rectTouch(v, event);
                return true;
            }
        });
        mStreamView1.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Dbug.i("HDManualCtrlActivityTAG", "onPrepared");
                initVideoViewRecord();

            }
        });
        // callback is passed as it stands at this point, so it must be set before initView runs.
        mStreamView1.setmSurfaceHolderCallback(callback);
        // Every touch goes to the scale detector first, then to the gesture detector. The listener
        // returns true so the whole gesture keeps arriving here.
        mStreamView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTextureRenderer = mStreamView1.getVideoTextureRenderer() instanceof VideoTextureRenderer;
                mScaleGestureDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // The detectors are created after the touch listener is registered. They are only used
        // once a touch arrives. mSimpleOnGestureListener must already be set here, because
        // GestureDetector rejects a null listener. mOnScaleGestureListener is stored as it stands
        // at this point.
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

    /**
     * Only a true argument restores the rocker button, music and PTZ controls and turns the rocker
     * off. con_fix is hidden when WIFI_Name is 1 whatever the argument.
     */
    private void visibleView(boolean visible) {
        if (visible == true) {
            con_rockercon.setVisibility(View.VISIBLE);
            if(!isMVMode) {
                // With no device description, or with music state off, the music button is
                // INVISIBLE, so it still keeps its layout space.
                DeviceDesc deviceDesc = mApplication.getDeviceDesc();
                if (deviceDesc != null && deviceDesc.isMusic_state()) {
                    con_music.setVisibility(View.VISIBLE);
                } else {
                    con_music.setVisibility(View.INVISIBLE);
                }
            }
            // The PTZ layout comes back only while the menu is closed and MV mode is off.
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

    /**
     * A null command is ignored. Commands with an empty topic and keep-alive commands are dropped
     * before the error check, so they never clear isAdjustResolution.
     */
    @Override
    public void onCommand(CmdInfo cmdInfo) {
        if (cmdInfo != null) {
            String topic = cmdInfo.getTopic();
            if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE"))
                return;
            int errorType = cmdInfo.getErrorType();
            // Any non-zero error type ends resolution adjustment before the error is handled. Only
            // commands with error type 0 reach handleCommand.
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

}
