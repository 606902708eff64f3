package com.zenrafen.rxdrone;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Util.FileUtil;
import com.Util.SoundPoolHelper;
import com.Util.UDPClientGPS;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfGPS;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.daldanex.activity.AlbumListActivity;
import com.daldanex.utils.VideoManager;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.dialog.MasterHelpDialog;
import com.zenrafen.service.hdservice.HttpDownloadService;
import com.zenrafen.widget.DetectorThread;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.RenderImageThread;

/**
 * Manual flight screen: shows the drone's video stream and sends flight commands over three
 * protocol objects (protocol1, protocolHuiYuan, protocolGPS), which most buttons update together.
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions,
        VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {
    ImageView bat_warnning;
    private Bitmap bmpThumb;
    ImageView btn_speed;
    ImageView calibration;
    private UDPClientGPS clientGPS;
    ImageView con_backc;
    ImageView con_drawline;
    ImageView con_face;
    ImageView con_file;
    ImageView con_file1;
    ImageView con_filter;
    ImageView con_hide;
    ImageView con_land;
    ImageView con_menu;
    ImageView con_music;
    ImageView con_music_select;
    ImageView con_return;
    ImageView con_rockercon;
    ImageView con_roll_center;
    ImageView con_rotate;
    ImageView con_rotation;
    ImageView con_stop;
    ImageView con_takeoff;
    DetectorThread detectorThread;
    private boolean drawline;
    ImageView hd_ac;
    private boolean isOpenSecondCamera;
    private boolean isSwitchCamera;
    private VideoRecord mRecordVideo;
    private RectView mRectView;
    public IjkVideoView mStreamView1;
    private VideoCapture mVideoCapture;
    ManualView manualView;
    ImageView onhead;
    private boolean online;
    ImageView open_palmVideo;
    ImageView palm_follow;
    RelativeLayout ptz_layout;
    private Handler rcHandler;
    ImageView return_control;
    ImageView rollView;
    private Handler sendHandler;
    private HandlerThread sendThread;
    ImageView switchCamera;
    ImageView switchCamera2;
    TextView tvMusicName;
    LinearLayout video_layout;
    ImageView vr;
    private Handler workHandler;
    private boolean isPortrait = false;
    private boolean followFBMode;
    private boolean isRoll;

    private int dataWidth;
    private int dataHeight;

    private Protocol1 protocol1;
    private ProtocolOfQuanzhi protocolHuiYuan;
    private ProtocolOfGPS protocolGPS;

    /*录像是否初始化成功*/
    private boolean isRecordPrepared;
    /*视频角度*/
    private float videoAngle;

    /**
     * 1 follows a face, 2 follows a body; the vision follow started from setMode always uses 2.
     */
    private int followMode;

    /***是否第二路***/
    private boolean isSecondCamera;
    private boolean isOnPause;

    private boolean isVr;
    private boolean followFaceMode;/***人脸/身体***/
    private boolean palmVideo;
    private boolean followPalm;
    private boolean isVga;

    private Runnable switchCameraRunnable;
    /***功能框显示隐藏***/
    private boolean menuShow;

    private boolean flyMode;
    private boolean isFix;
    private boolean isRoker;
    private boolean isMVMode;
    private boolean isShowPtz;
    /**
     * Active function code as set here: -1 none, 2 palm video, 4 vision follow, 6 palm follow.
     */
    private int mFuncNUm;
    Runnable holdRunnable;
    /**
     * Set true by takeoff and false by land.
     */
    boolean canLand;
    private final Handler mHandler;

    @Override
    protected void onDestroy() {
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
        // Queues are cleared before the send looper quits and before super.onDestroy, so a pending
        // holdRunnable, switchCameraRunnable or the delayed GPS takeoff from takeoff() cannot run
        // against released views or sockets.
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
        // The recorder is closed only when it finished preparing; otherwise the reference is left
        // as is.
        if (isRecordPrepared && mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }

        // sendThread is dereferenced without a null check, so it must have been created before
        // this activity can be destroyed.
        sendThread.getLooper().quit();
        sendThread.quit();
        closeGpsUdp();
        closeUdpVideo();
        super.onDestroy();
    }

    void switchCamera2(View view) {
        switchCamera(view);
    }

    void switchCamera(View view) {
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

        // PLANE_TYPE 1 reads the camera count from the device description; other types ask the
        // settings for a rear view. Both paths switch only when a second camera exists.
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
        // Switching cameras ends any palm overlay, so its icons and mFuncNUm are reset.
        mRectView.setVisibility(View.GONE);
        open_palmVideo.setImageResource(R.mipmap.bg_palm1);
        palm_follow.setImageResource(R.mipmap.bg_palm);
        mFuncNUm=-1;
        // PLANE_TYPE 1 switches through the GPS client; other types post switchCameraRunnable on
        // the main handler.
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
        if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//为竖屏时，切换为横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }else {//否则切换为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isSecondCamera=false;
        }

        // Going to portrait has just cleared isSecondCamera, so that path always opens the second
        // stream (closeRTS(6)); only going back to landscape while on the second stream takes the
        // closeRTS(5) branch and sets camera type 0.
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

        // This runs before isVr is toggled, so setPalmFollow still sees VR off and its VR guard
        // does not block turning palm follow off on the way into VR.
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
            // In portrait the second stream keeps ratio 3 and the first uses ratio 0.
            if (isPortrait) {
                if(isSecondCamera){
                    mStreamView1.setAspectRatio(3);
                }else{
                    mStreamView1.setAspectRatio(0);
                }
                mStreamView1.setScreenMode(0);
            } else{
                // Leaving VR in landscape always uses aspect ratio 3; a stream rotated 90 degrees
                // uses screen mode 0, a square stream (dataWidth == dataHeight, e.g. 720x720) uses
                // mode 3, anything else mode 0.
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
        // The overlay is given the VR state and screen size after every toggle so its drawing
        // matches the new layout.
        mRectView.setVR(isVr,mApplication.screenWidth,mApplication.screenHeight);
    }

    void roll_center(View view) {
        roll(view);
    }
    void roll(View view) {
        if (!online) {
            return;
        }

        isRoll = true;
        rollView.setImageResource(R.mipmap.bg_roll_press);
        con_roll_center.setImageResource(R.mipmap.bg_roll_press);
        // Nothing is removed first, so each tap schedules its own holdRunnable run 4 s later.
        mHandler.postDelayed(holdRunnable, 4000);
    }

    void retrun(View view) {
        if (!online) {
            return;
        }

        protocol1.rth();
        protocolGPS.setGpsRth();
        con_return.setImageResource(R.mipmap.btn_return_home);
        // Removing before posting keeps a single pending holdRunnable, so repeated taps restart
        // the 1 s timer instead of stacking runs.
        mHandler.removeCallbacks(holdRunnable);
        mHandler.postDelayed(holdRunnable, 1000);

    }

    void chooseMode(View view) {
        // Only PLANE_TYPE 0 needs a playing stream here; other types go on without one.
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

        // A detector already running in body mode is reinitialised in place; otherwise a new one
        // is set up for the chosen mode.
        if (detectorThread != null && detectorThread.isRunning() && detectorThread.isBody()) {
            detectorThread.init(followMode);
        }else {
            setDetector(followMode,true);
        }

    }

    void openPalmVideo(View view) {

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
        // Palm video and palm follow exclude each other: turning either one on clears the other
        // flag and resets its icon.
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
        // Turning palm follow off sends false to both protocols before detection stops.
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

            // Starting palm follow resets and hides the PTZ panel, as VR and vision follow also
            // do.
            resetRS();
            if (isShowPtz) {
                showPtz();
            }
        }
    }

    private MediaScannerConnection mMediaScannerConnection;
    private void openAlbum(View view) {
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
        if (ret) {
            if(online){
                hd_ac.setImageResource(R.color.black);
            }

            if (isRoker) {
                con_hide.setImageResource(R.mipmap.mv_game_pre);
            } else {
                con_hide.setImageResource(R.mipmap.mv_game);
            }

            // MV mode sets the static flags on RenderImageThread, so they apply to every render
            // thread, not only this screen.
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
            // The PTZ panel comes back only when neither the menu nor MV mode is covering it.
            if (!menuShow && !isMVMode) {
                ptz_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean clickButton;

    void hdRev(View view) {

        if(!online){
            ToastUtils.show(R.string.pair_txt);
        }

        // PLANE_TYPE 1 flips through the GPS client and returns before the VGA and PIP checks.
        if (mApplication.PLANE_TYPE == 1) {
            if (clientGPS != null) {
                clientGPS.revRts();
            }
            return;
        }
        // A VGA stream outside PIP can be flipped only when the device reports rear flip support.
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

    private boolean nohead;

    void onHead(View view) {

        if(!online){
            ToastUtils.show(R.string.pair_txt);
            return;
        }

        nohead = !nohead;
        protocol1.noHead(nohead);
        // Devices reporting Headness_Cmd_10 == 0 also get the older headless command on protocol1.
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
        // While in follow mode the menu is kept hidden and the tap is ignored.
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

        SoundPoolHelper.getInstance().playVoice(5);
        // The calibration hint only informs; takeoff and landing still go ahead with the rocker
        // off.
        if (!isRoker) {
            ToastUtils.show(R.string.cali_msg);
        }

        canLand=true;

        protocol1.setOneKeyFly(true);
        protocolHuiYuan.setOneKeyFly(true);
        protocolGPS.setGpsUnlock();
        // GPS unlock goes out at once and the takeoff command 500 ms later on mHandler; clearing
        // mHandler in onDestroy cancels a takeoff that is still pending.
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
        // Each call toggles its flag, so they are made only while the mode is on, which turns it
        // off.
        if (followPalm) {
            setPalmFollow(null);
        }

        if (palmVideo) {
            openPalmVideo(null);
        }
        // Taps within 1000 ms of the previous one leave flyMode unchanged, but the palm modes
        // above are already switched off by then.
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

                // Follow mode is entered only after the dialog confirms; until then flyMode is
                // false while followFBMode is still false.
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
                            // Cancelling the dialog restores manual flight, since flyMode was
                            // flipped to false before the dialog was shown.
                            flyMode = true;
                            followFBMode = false;
                        }
                    }
                }).show();
            }
        }

    }

}
