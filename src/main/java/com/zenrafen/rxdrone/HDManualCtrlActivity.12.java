package com.zenrafen.rxdrone;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.Util.FileUtil;
import com.Util.UDPClientGPS;
import com.Util.UDPClientVideo;
import com.Util.UDPServerGPS;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.listener.GpsDialogListener;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.fh.util.Protocol1;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.task.IGpsListener;
import com.daldanex.bean.Song;
import com.daldanex.utils.DateUtil;
import com.daldanex.utils.VideoManager;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.dialog.GpsFuncDialog;
import com.zenrafen.widget.DetectorThread;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.media.RecorderSurfaceTexture;
import com.yang.camera.RecordOpenGLCallback;
import java.io.File;
import java.util.Calendar;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {

    public IjkVideoView mStreamView1;

    private UDPClientGPS clientGPS;
    private UDPClientVideo udpClientVideo;
    boolean takeTestPhoto;
    private UDPServerGPS udpServerGPS;
    boolean selectedMusic;
    private int mFuncNUm;

    private GpsFuncDialog gpsFuncDialog;
    private RecorderSurfaceTexture mRecorderSurfaceTexture;
    private int frameRateTime;
    private int frameTotalEnd;
    private int videoRate;

    private Protocol1 protocol1;
    private int dataWidth;
    private int dataHeight;
    private boolean isLightOn;

    private boolean isRev;
    private boolean isPortrait = false;

    TextView total_time;
    ImageView con_light;
    TextView current_time;
    DetectorThread detectorThread;
    private boolean drawline;
    private SeekBar musicProgress;
    String oldVideoUrl;
    Song song;
    ImageView switchCamera;
    TextView tvRecTime;
    private int videoFPS;
    ImageView vr;
    private int screenRotation = 1;
    private int rVideoWidth;
    private int rVideoHeight;
    public int MAX_VID_DURATION;
    private boolean hasFix;
    private boolean recordSrcData;
    private int filterNumber;
    private boolean menuShow;
    private IGpsListener iGpsListener;

    private final Handler mHandler;
    private boolean isSecondCamera;

    private void startShareRecording() {
        if (mRecorderSurfaceTexture == null) {
            mRecorderSurfaceTexture = new RecorderSurfaceTexture(this);
            mRecorderSurfaceTexture.setRecordOpenGLCallback(new RecordOpenGLCallback() {
                @Override
                public void onSuccess(String url) {
                    // With music selected, message 28 is queued a second later and any pending one
                    // is removed first, so only one is ever pending; oldVideoUrl points the
                    // handler at the file just written.
                    if (selectedMusic && song != null && song.getPath() != null) {
                        oldVideoUrl = url;
                        mHandler.removeMessages(28);
                        mHandler.sendEmptyMessageDelayed(28, 1000);
                    } else {
                        // Without music the finished file goes straight to the media scanner as
                        // video/mp4.
                        FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(url), "video/mp4");
                    }
                }

                @Override
                public void onFailed() {
                    // The toast is posted to the UI thread, whatever thread the recorder reports
                    // failure on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = "录像失败";
                            // The storage-permission hint is added only when write access is
                            // currently denied.
                            if (ContextCompat.checkSelfPermission(mApplication, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                msg += "--" + getString(R.string.request_sdcard_permission);
                            }
                            ToastUtils.show(msg);
                        }
                    });
                }
            });
        }

        // A recording already running is left alone, so repeated calls do not start a second file.
        if (mRecorderSurfaceTexture != null && !mRecorderSurfaceTexture.isRunning()) {
            recordSrcData = false;
            isRecordPrepared = true;
            videoFPS = 0;
            // File name is the record prefix plus the current epoch milliseconds, so names are
            // unique per start.
            String url = PathUtil.DCIM_PATH + "/" + REC_PREFIX + System.currentTimeMillis() + ".mp4";
            oldVideoUrl = url;
            Dbug.i("HDManualCtrlActivityTAG", "startRecording-videoWidthSave= " + mApplication.videoWidthSave + " ,videoHeightSave= " + mApplication.videoHeightSave);
            // Bit rate is height × width × frame rate, e.g. 1280 × 720 × 25 = 23,040,000 bit/s; an
            // unset size or rate gives 0.
            int bitRate = rVideoHeight * rVideoWidth * videoRate;
            // The second camera and screenRotation 0 get width and height swapped, so the encoder
            // is given the portrait frame size.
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
        if (mRecorderSurfaceTexture != null) {
            mRecorderSurfaceTexture.endRecording();
        }
        // isRecordPrepared is cleared even when no recorder was ever created; endRecording always
        // runs before stopRecording.
        isRecordPrepared = false;
        if (mRecorderSurfaceTexture != null) {
            mRecorderSurfaceTexture.stopRecording();
        }
    }

    @Override
    public void onProgress() {

    }

    private class Countdown extends CountDownTimer {

        public Countdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUtilFinish) {
            tvRecTime.setText(DateUtil.getTime((int) millisUtilFinish));
            // Remaining time is turned into elapsed time, e.g. MAX_VID_DURATION 60000 with 45000
            // left gives 15000 ms, shown as 15 s.
            int musicTime = MAX_VID_DURATION - (int) millisUtilFinish;
            musicProgress.setProgress(Math.round(musicTime / 1000f));
            String time = Common.intToTime2(Math.round(musicTime / 1000f));
            // frameRateTime must be non-zero or this division throws; with 40 ms per frame, 15000
            // ms gives 375 frames.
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

    private boolean isRecordPrepared;

    private void startUDPVideo(String host) {
        Dbug.i("HDManualCtrlActivityTAG", "startUDPVideo");
        // The listener is registered only once per client; closeUdpVideo nulls the client so the
        // next start registers a fresh one.
        if (udpClientVideo == null) {
            udpClientVideo = UDPClientVideo.getInstance();
            udpClientVideo.registerListener(new IGpsListener() {
                @Override
                public void onGpsResult(byte[] data) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Frames that do not decode are dropped without touching the view or the
                    // detector.
                    if (bitmap == null) return;

                    // Exactly one raw frame is written per request, then the flag is cleared.
                    if (takeTestPhoto) {
                        String name = "Log_" + Calendar.getInstance().getTimeInMillis();
                        AppUtils.bytesToFile(data, PathUtil.VERSION_PATH + File.separator + name);
                        takeTestPhoto = false;
                    }

                    dataWidth = bitmap.getWidth();
                    dataHeight = bitmap.getHeight();

                    // The GL size follows every decoded frame, replacing the 640×480 set in
                    // initUdpVideo.
                    mStreamView1.setGLSize(dataWidth, dataHeight);

                    if (isRev) bitmap = BitmapUtil.adjustPhotoRotationByC(bitmap, 180);

                    if (detectorThread != null && detectorThread.isRunning()) {
                        // The detector gets its own immutable ARGB_8888 copy, separate from the
                        // bitmap being drawn.
                        Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        detectorThread.addData(bitmap2);
                    }

                    final Bitmap drawBitmap = bitmap;
                    // Drawing is posted to mHandler so the view is touched from the handler's
                    // thread, not the receive callback.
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
        // The first start always uses port 7070, whatever port initUdpVideo was given.
        udpClientVideo.startUdp(host, 7070);
    }

    private void closeUdpVideo() {
        if (udpClientVideo != null) {
            udpClientVideo.closeUdp();
            udpClientVideo.releaseListener();
            udpClientVideo = null;
        }
        mStreamView1.stopRunning(false);
        // Closing video also releases the GPS server listener.
        closeUdpServer();
    }

    private void initPlayer(String ip) {
    }

    private void initUdpVideo(final String ip, final int port) {
        if (udpClientVideo == null) {
            Dbug.i("HDManualCtrlActivityTAG", "initUdpVideo null");
            startUDPVideo(ip);
        } else {
            Dbug.i("HDManualCtrlActivityTAG", "initUdpVideo");
            // A client whose socket state is false is dropped here without restarting; the next
            // call creates a new one.
            if (!udpClientVideo.getSocketState()) {
                udpClientVideo = null;
            } else {
                udpClientVideo.startUdp(ip, port);
            }
        }
        // Called from the network callback thread, so view setup is moved to the UI thread.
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
                // RTS is opened only when a GPS client already exists.
                if (clientGPS != null) clientGPS.openRts();
            }
        });
    }

    private void closeUdpServer() {
        if (udpServerGPS != null) {
            udpServerGPS.releaseListener();
            udpServerGPS = null;
        }
    }

    private void initUdpServer(String ip, int port) {
        if (udpServerGPS == null) {
            udpServerGPS = UDPServerGPS.getInstance();
            udpServerGPS.registerListener(iGpsListener);
            udpServerGPS.startUdp(ip, port);
        } else {
            // A server whose socket state is false is dropped; otherwise the listener is
            // registered again before restarting.
            if (!udpServerGPS.getSocketState()) {
                udpServerGPS = null;
            } else {
                udpServerGPS.registerListener(iGpsListener);
                udpServerGPS.startUdp(ip, port);
            }
        }
    }

    private void showFuncDialog() {
        // The dialog is built once and reused, so the feature flags below are refreshed on every
        // show.
        if (gpsFuncDialog == null) {
            gpsFuncDialog = new GpsFuncDialog(this, new GpsDialogListener() {
                @Override
                public void on_gps_dialog_listener(int result, int position) {
                    Dbug.i("HDManualCtrlActivityTAG", "gpsFuncDialog return= " + result);
                    // Any real selection resets mFuncNUm to -1; a result of -1 keeps the previous
                    // value for the next show.
                    if (result != -1) mFuncNUm = -1;
                    switch (result) {
                        case 0: { //体感操作
                            motionBtnClick(null);
                            break;
                        }
                        case 2: { //手掌视频
                            // Portrait-blocked items return before menuShow is cleared, so
                            // menuShow keeps its value after the warning.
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
                            // The light state is flipped locally first, then the icon and the
                            // command sent to the device follow it.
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

        boolean rearExit;
        // PLANE_TYPE 1 reads the rear camera from the camera count, other types from the settings
        // flag; either way the rear switch state must also be set.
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
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for a Wi-Fi network even without internet capability, so an access point with no
        // internet still matches.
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
                    // Unregistering on the first match makes initQZ run only once; binding the
                    // process routes its sockets over this Wi-Fi even when mobile data is the
                    // default.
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
                connectivityManager.registerNetworkCallback(request, networkCallback);
            } catch (Exception e) {
                // If the callback cannot be registered, the streams are started at once on the
                // current default network.
                initQZ(msg);
            }
        }
    }

    private void initQZ(String msg) {
        // Start order is GPS UDP, then the server on 7081, then video on 7070.
        startGpsUdp();
        initUdpServer(msg, 7081);
        initUdpVideo(msg, 7070);
    }

}
