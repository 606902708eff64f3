package com.zenrafen.rxdrone;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.Util.UDPClientGPS;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.BufChangeHex;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfGPS;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.daldanex.activity.MusicLibraryActivity;
import com.daldanex.utils.VideoManager;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.dialog.GpsFuncDialog;
import com.zenrafen.widget.DetectorThread;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MicroTrimView;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {
    ImageView bat_warnning;
    ImageView btn_speed;
    ImageView calibration;
    private UDPClientGPS clientGPS;
    ImageView con_bizhang;
    ImageView con_body;
    ImageView con_drawline;
    ImageView con_face;
    Button con_fix;
    ImageView con_hide;
    ImageView con_land;
    ImageView con_light;
    ImageView con_menu;
    ImageView con_music;
    ImageView con_panorama;
    ImageView con_return;
    ImageView con_rockercon;
    ImageView con_roll_center;
    ImageView con_rotation;
    ImageView con_stop;
    ImageView con_takeoff;
    RelativeLayout con_tips;
    DetectorThread detectorThread;
    private boolean drawline;
    private SharedPreferences.Editor editor;
    private boolean flightMode;
    private GpsFuncDialog gpsFuncDialog;
    ImageView hd_con_rev;
    private boolean isHold;
    private boolean isMotion;
    private boolean isMotionEnable;
    private boolean isSwitchCamera;
    private boolean issave;
    LinearLayout ll_trim;
    public IjkVideoView mStreamView1;
    ManualView manualView;
    ImageView onhead;
    private boolean online;
    ImageView open_palmVideo;
    private int operationgMode;
    ImageView palm_follow;
    RelativeLayout ptz_layout;
    ImageView return_control;
    private boolean rightmode;
    ImageView rollView;
    private Handler sendHandler;
    ImageView switchCamera;
    boolean takeTestPhoto;
    ImageView takevideo;
    ImageView tip_image1;
    TextView tip_text1;
    TextView tip_text3;
    MicroTrimView trim1;
    MicroTrimView trim2;
    MicroTrimView trim3;
    MicroTrimView trim4;
    ImageView vr;
    TextView waitting;
    private Handler workHandler;
    ImageView zhongliBtn;
    private boolean isPortrait = false;
    private int screenRotation = 1;
    private int dataWidth;
    private int dataHeight;
    private boolean hasFix;
    private Protocol1 protocol1;
    private ProtocolOfQuanzhi protocolHuiYuan;
    private ProtocolOfGPS protocolGPS;
    private boolean isRecordPrepared;
    private Runnable rcRunnable;
    Runnable holdRunnable;
    private final Handler mHandler;
    private boolean isSecondCamera;
    private boolean chooseFix;
    private boolean isVr;
    private boolean followFBMode;
    private boolean palmVideo;
    private boolean followPalm;
    private boolean isRev;
    private boolean menuShow;
    private boolean flyMode;
    private boolean isFrontCamera;
    private boolean isFix;
    private boolean isRoker;
    private boolean isRokerSend;
    private MicroTrimView.ICallBack trim1CB;
    private MicroTrimView.ICallBack trim2CB;
    private MicroTrimView.ICallBack trim3CB;
    private MicroTrimView.ICallBack trim4CB;
    private boolean isMVMode;
    private int mFuncNUm;

    /**
     * Requires a connection. With the rocker off it only shows a hint and still calibrates. The
     * same request goes through all three protocols, because which one the device understands is
     * not fixed here. holdRunnable then runs after 940 ms.
     */
    void calibration(View view) {

        if (!this.online) {
            ToastUtils.show((int) R.string.pair_txt);
            return;
        }
        if (!this.isRoker) {
            ToastUtils.show((int) R.string.cali_msg);
        }
        this.calibration.setImageResource(R.mipmap.calibra_nomall_pre);

        this.protocol1.calibration();
        this.protocolHuiYuan.calibration();
        this.protocolGPS.calibrateAccelerometer();


        this.mHandler.postDelayed(this.holdRunnable, 940);
    }

    /**
     * Acts only while isFix is set. Each call flips the front/rear camera, asks for a 1280x720
     * stream and records the choice as camera type 0 for front and 1 for rear.
     */
    void changeFix(View view) {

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

    /**
     * Portrait mode, follow mode and VR mode refuse the switch. Palm video and palm follow are
     * toggled off first, because both handlers toggle their own state.
     */
    void openFix(View view) {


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

            // With no stream playing, isSwitchCamera is set so the switch can be picked up once
            // the stream closes. chooseFix is left untouched on this path.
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

    /**
     * Toggles the on-screen rocker. Draw-line mode and portrait orientation refuse the toggle, and
     * palm follow is turned off before the rocker changes state.
     */
    void rockercon(View view) {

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

            // isRoker flips before the neutral packet goes out, so rokerOff() runs with the flag
            // already false.
            this.isRoker = !this.isRoker;
            // Send a neutral rocker packet before the rocker is switched off
            if (this.clientGPS != null) {
                this.clientGPS.setRockerData(this.protocol1.packageOf0());
            }
            rokerOff();
            return;
        }

        this.isRoker = !this.isRoker;
        // Turning on queues rcRunnable 200 ms later. The draw-line path uses 500 ms instead.
        this.sendHandler.postDelayed(this.rcRunnable, 200);
        rokerOn();


    }

    /**
     * Shows the sticks and the trims. Trims appear only while online, and only on a single-camera
     * device (PLANE_TYPE 1) or on a device with no rear view.
     */
    public void rokerOn() {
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
        // Channel 3 is sent as 0 when hold mode is off and as 128 when it is on.
        if (!this.isHold) {
            this.protocol1.setChannel3(0);
        } else {
            this.protocol1.setChannel3(128);
        }
    }

    /**
     * Hides the rocker UI and stops marking rocker data for sending. Unlike hideFlyMode(), this
     * clears isRokerSend.
     */
    public void rokerOff() {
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

    /**
     * Toggles draw-line mode. While it is on, protocol1 is forced to speed 2, the rocker is forced
     * on and motion control is cleared. Turning it off restores protocol1 to mSpeed, so mSpeed
     * must still hold the user's level when draw-line ends.
     */
    void drawline(View view) {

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

            // Turning draw-line off notifies workHandler with what=1, arg1=0.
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
        // The pending rcRunnable is removed before reposting so that only one delayed run is
        // queued, even if the rocker had already scheduled one.
        this.sendHandler.removeCallbacks(this.rcRunnable);
        this.sendHandler.postDelayed(this.rcRunnable, 500);

        hideFlyMode();
        this.manualView.setRight(rightmode);
        manualViewInit();
        this.manualView.setVisibility(View.VISIBLE);

        this.manualView.setDrawLineEnable(this.drawline);
        this.con_drawline.setImageResource(R.mipmap.bg_trail_pre);

        // mFuncNUm is 10 while draw-line is active, 0 while motion control is active and -1 when
        // neither is.
        mFuncNUm = 10;

        this.manualView.setPosi();

        this.isRokerSend = true;

        this.zhongliBtn.setImageResource(R.mipmap.bg_motion);

        this.isMotion = false;
        this.isMotionEnable = false;


    }

    /**
     * While a recording is prepared, back stops it through the same toggle as the record button,
     * closes the stream and sends message 11 after one second. Otherwise it refuses while the
     * waiting indicator is visible.
     */
    void back(View view) {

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

    /**
     * Sends stop on all three protocols, brings back the takeoff button and runs holdRunnable
     * after one second.
     */
    void stop(View view) {
        if (!this.online) {
            ToastUtils.show((int) R.string.pair_txt);
            return;
        }
        this.protocol1.stop();
        this.protocolHuiYuan.stop();
        this.protocolGPS.setGpsStop();
        this.con_takeoff.setVisibility(View.VISIBLE);
        this.con_land.setVisibility(View.GONE);
        this.mHandler.postDelayed(this.holdRunnable, 1000);
    }

    /**
     * Builds one FLIGHT_CONTROL PUT whose DRONE_DATA param is a hex string of the current control
     * packet. MainApplication.isQuanzhi picks whether the packet comes from protocolHuiYuan or
     * protocol1. The reply is passed to sendResponse, which ignores it.
     */
    private void sendControlCmd() {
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

        if (!AppUtils.isFastDoubleClick(800)) {


            // Any queued 2560 is removed first, so quick repeated taps collapse into a single
            // record toggle.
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
        if (!AppUtils.isFastDoubleClick(800)) {
            // PLANE_TYPE 1 starts the delayed 2561 handling even without a playing stream. The
            // device photo request is sent only while a stream is playing.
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

    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer integer) {
        }
    };
    private int mSpeed;

    /**
     * Applies one speed level to the stick view and to every protocol, so they all report the same
     * level.
     */
    private void setSpeed(int speed) {


        this.manualView.setSpeed(speed);
        this.protocol1.setLocalSpeed(speed);
        this.protocolHuiYuan.setLocalSpeed(speed);

        this.protocolGPS.setSpeed(speed);

    }

    /**
     * Cycles the speed level 0 -> 1 -> 2 -> 0, and each step sets the icon for the level it moves
     * to. Any mSpeed outside 0..2 leaves everything unchanged, so only speed() and its own steps
     * should write mSpeed.
     */
    void speed(View view) {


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

    /**
     * Toggles motion control. Portrait and draw-line modes refuse it. The current display rotation
     * is captured before the toggle.
     */
    void motionBtnClick(View view) {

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
            // Unless the saved operating mode is 1, the stick view is forced into mode 1 and the
            // rocker state is set directly. Leaving motion control restores the saved mode.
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
        // The motion press flag is the inverse of isMotion, matching hideFlyMode() passing true
        // when it clears motion.
        this.manualView.setMotionPress(!this.isMotion);
    }

    /**
     * Loads saved settings from the private "data" file. Defaults: flight mode on, left-hand
     * layout, operating mode 2, hold mode on, trims not restored and reverse off.
     */
    private void getEditor() {
        this.editor = getSharedPreferences("data", 0).edit();
        SharedPreferences setting = getSharedPreferences("data", 0);
        this.flightMode = setting.getBoolean("flight", true);
        this.flyMode = this.flightMode;
        this.rightmode = setting.getBoolean("right", false);
        this.operationgMode = setting.getInt("operateMode", 2);
        this.isHold = setting.getBoolean("hold_mode", true);
        this.issave = setting.getBoolean("saveparam", false);
        this.isRev = setting.getBoolean("save_rev", false);

    }

    /**
     * Shows the tip for the saved operating mode. Mode 2 hides the tip text and image. Message 29
     * is sent after 3 s.
     */
    private void visibleTip() {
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

    /**
     * Trim callbacks are attached on every call. Saved trim positions, with 128 as the default,
     * are applied only when saveparam is set.
     */
    private void setTrim() {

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

    /**
     * Display rotation 0 counts as portrait. Portrait shows the function dialog instead of the
     * side menu buttons. The stream's aspect and screen mode are picked from camera state, forward
     * rotation and whether the stream is square.
     */
    private void showMenu() {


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

    /**
     * Dismisses the GPS dialog if it is open and hides the menu buttons. The PTZ layout comes back
     * only when MV mode is off.
     */
    private void hideMenu() {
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
        if (!this.followFBMode) {
            this.con_face.setVisibility(View.GONE);
        }
        this.manualView.setRight(this.rightmode);
        this.manualView.setMode(this.operationgMode);
        this.manualView.setVisibility(View.VISIBLE);
        this.isRokerSend = true;
    }

    /**
     * Hides the sticks and clears motion and mFuncNUm. isRokerSend is left as it was.
     */
    private void hideFlyMode() {
        this.con_face.setImageResource(R.mipmap.bg_body);
        this.palm_follow.setImageResource(R.mipmap.bg_palm);

        mFuncNUm = -1;
        this.open_palmVideo.setImageResource(R.mipmap.bg_palm1);
        this.manualView.setVisibility(View.INVISIBLE);

        this.zhongliBtn.setImageResource(R.mipmap.bg_motion);
        this.isMotion = false;
        this.manualView.setMotionPress(true);
    }

    /**
     * Reads the motion-ready flag of the stick opposite the rudder layout: the left stick when
     * rightmode is set, otherwise the right stick.
     */
    public boolean getMotionReady() {
        return this.rightmode ? this.manualView.getLeftMotionReady() : this.manualView.getRightMotionReady();
    }


    /**
     * Posted to the UI thread because it changes a view. It only ever hides the switch button and
     * never shows it.
     */
    private void syncRearCamera() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                    switchCamera.setVisibility(View.GONE);
                }
            }
        });
    }

    private void selsectMusic(View view) {
        MusicLibraryActivity.startForResult(this, 10086);
    }
}
