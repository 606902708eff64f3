package com.zenrafen.rxdrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import com.Util.LiveStreamManager;
import com.Util.PreferencesHelper;
import com.Util.UDPClientGPS;
import com.Util.json.JSonManager;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.Protocol1;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.utils.Code;
import com.daldanex.utils.VideoManager;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.device.cmd.CommandBus;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.service.hdservice.CommunicationService;
import com.zenrafen.widget.ManualView;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, VideoManager.Callback,
        OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {

    private boolean clickButton;
    private UDPClientGPS clientGPS;
    Button con_fix;
    private Handler hRecFlag;
    private Handler hRecTime;
    private boolean isHold;
    private boolean isOpenSecondCamera;
    boolean isRearCamrea;
    private boolean isSwitchCamera;
    private boolean isTakeOnMediaPhoto;
    private RealtimeStream mRealtimeStream;
    ManualView manualView;
    private boolean online;
    ImageView open_palmVideo;
    ImageView palm_follow;
    private int playbackMode;
    private Handler rcHandler;
    private int revstate;
    private boolean rtsOpenFailed;
    private Handler sendHandler;
    private HandlerThread sendThread;
    ImageView takephoto;
    ImageView takevideo;
    private Handler workHandler;
    private int screenRotation = Surface.ROTATION_90;
    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer code) {
        }
    };
    private int dataWidth;
    private int dataHeight;
    private boolean hasFix;
    private Protocol1 protocol1;
    private int mCameraType;
    private int filterNumber;
    boolean isRegistered;
    private final BroadcastReceiver mReceiver;
    private int recordStatus;
    private boolean isAdjustResolution;
    private final Handler mHandler;
    private boolean isSecondCamera;
    private boolean isSecondCameraExit;
    private boolean chooseFix;
    private boolean takeFromScreen;
    boolean firstFrame;
    private OnRealTimeListener realtimePlayerListener;
    private boolean isOnPause;
    private boolean followFBMode;
    private boolean isFix;
    private boolean isMVMode;
    private int mFuncNUm;

    private void handleCommand(CmdInfo dcmdInfo) {
        // becomes 2225 when the stream was opened through the pull stream
        int openPort = 2224;
        switch (dcmdInfo.getTopic()) {
            case "VIDEO_FINISH": {// 视频录像视频完成
                if (dcmdInfo.getParams() == null) return;
                String video_file_status = dcmdInfo.getParams().get("status");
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

            // Fall-through: a fixed-stream close sets hasFix and then runs the same close handling
            // as the second, main and pull stream closes.
            case "CLOSE_FIX_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-CLOSE_FIX_RT_STREAM: ");
                hasFix = true;
            case "CLOSE_SECOND_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-CLOSE_SECOND_RT_STREAM: ");
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
                if (dcmdInfo.getParams() != null) {
                    String status = dcmdInfo.getParams().get("status");
                    boolean state = "1".equals(status);
                    Dbug.i("HDManualCtrlActivityTAG", "close rt stream result : " + state + ", isRTPlaying : " + isPlaying());
                    // A stream is reopened only when the close succeeded and a resolution change,
                    // camera switch, second-camera open or fix choice is pending. Only the first
                    // two flags are cleared here; the others are cleared once the reopened stream
                    // reports OPEN_RT_STREAM.
                    if (state && (isAdjustResolution || isSwitchCamera || isOpenSecondCamera || chooseFix)) {
                        if (isAdjustResolution) isAdjustResolution = false;
                        if (isSwitchCamera) isSwitchCamera = false;
                        Dbug.e("HDManualCtrlActivityTAG", " ");
                        int protocol = mApplication.getDeviceDesc().getNetMode();
                        int port;
                        // Net mode 1 uses 2224 for the front camera or a second-camera open and
                        // 2225 otherwise. Any other net mode always uses 2229.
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
                // A photo taken with filter 0 while isTakeOnMediaPhoto is set is not downloaded.
                // Non-empty desc is required in every case.
                if (TextUtils.isEmpty(photoDesc) || (isTakeOnMediaPhoto && filterNumber == 0)) {
                    return;
                }
                photoDesc = photoDesc.replaceAll("\\\\", "");
                Dbug.w("HDManualCtrlActivityTAG", "-PHOTO_CTRL- photoDesc = " + photoDesc);
                // With filter 0, the pending 2561 message is cancelled because this reply has
                // arrived.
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
                // The flip reply is handled only once per button press. The flag is cleared before
                // the params check, so a reply without params still uses it up.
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

            // Fall-through chain: a pull-stream open sets the port marker to 2225, and every open
            // topic below ends in the shared OPEN_RT_STREAM handling.
            case "OPEN_PULL_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-OPEN_REAR_RTS: ");
                openPort = 2225;
            case "OPEN_SECOND_RT_STREAM":
                Dbug.i(tag, "ConnectionMSG:onNotify-OPEN_SECOND_RT_STREAM: ");
                // The second-camera flag is set only when this case is entered directly, since a
                // pull-stream open has already changed the port marker.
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
                // Only a non-empty, digits-only value replaces the stored size. Otherwise the
                // previous width or height is kept.
                if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w)) {
                    dataWidth = Integer.parseInt(w);
                }
                if (!TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
                    dataHeight = Integer.parseInt(h);
                }
                firstFrame = true;
                mRealtimeStream = LiveStreamManager.getInstance(mApplication.getDeviceDesc().getNetMode());
                // Only format 0 sets a resolution, taken from the saved view info with a default
                // of 640x480. Other formats leave the stream's resolution as it was.
                int live_v_format = sp.getInt("live_v_format", 0);
                if (live_v_format == 0) {
                    int live_v_width = sp.getInt("live_v_width", 640);
                    int live_v_height = sp.getInt("live_v_height", 480);
                    mRealtimeStream.setResolution(live_v_width, live_v_height);
                }

                // The device's fps is stored as both the front and the rear rate, but the stream's
                // own frame rate below comes from preferences (default 30).
                if (!TextUtils.isEmpty(rate_fps) && TextUtils.isDigitsOnly(rate_fps)) {
                    int frameRate = Integer.parseInt(rate_fps);
                    mApplication.getDeviceSettingInfo().setFrontRate(frameRate);
                    mApplication.getDeviceSettingInfo().setRearRate(frameRate);
                }
                int live_v_fps = sp.getInt("live_v_fps", 30);
                mRealtimeStream.setFrameRate(live_v_fps);
                int live_a_sample = sp.getInt("live_a_sample", 8000);
                mRealtimeStream.setSampleRate(live_a_sample);

                // Equal sides select taking the picture from the screen. Both fields start at 0,
                // so if neither w nor h has ever been parsed, 0 == 0 also selects it.
                if (dataWidth == dataHeight) {
                    takeFromScreen = true;
                } else {
                    takeFromScreen = false;
                }
                initPlayer1("tcp://127.0.0.1:6789");

                isRearCamrea = !isFront;

                // These pending-operation flags are consumed once a stream has opened, so a later
                // close does not trigger another reopen.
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
                if ("1".equals(msg)) {//已链接后视
                    String key = AppUtils.getRearCameraKey(mApplication);
                    boolean isExistRearCamera = PreferencesHelper.getSharedPreferences(mApplication).getBoolean(key, false);
                    // The rear-view check runs 100 ms later on workHandler. Without workHandler,
                    // the case just breaks and syncRearCamera is not called.
                    if (workHandler != null) {
                        workHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                                    Dbug.w("HDManualCtrlActivityTAG", "is playing " + isPlaying() + ", mCameraType=" + mCameraType);
                                    // If the rear view is gone while it is playing, the stream is
                                    // closed and message 7 is re-posted after 500 ms. Any earlier
                                    // message 7 is dropped first.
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

    /**
     * Reacts to device error replies by error type. Types without their own case are only logged,
     * with VIDEO_CYC_SAVEFILE and MULTI_COVER_FIGURE logged separately.
     */
    private void handleCommandError(CmdInfo dcmdInfo) {
        Dbug.e(tag, "handleCommandError " + dcmdInfo);
        switch (dcmdInfo.getErrorType()) {
            case 6:
                // Error 6 on a fixed-stream close hides the fix button and clears hasFix, undoing
                // what the close notification set.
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
            // Error 16 means the rear camera is unsupported, so the camera type falls back to 0
            // (front).
            case 16:
                ToastUtils.show(R.string.no_rearCamera);
                syncRearCamera();
                mApplication.getDeviceSettingInfo().setCameraType(0);
                Dbug.w(tag, "The device does not support rear camera");
                break;
            // Error 17 marks the open as failed. A failed second-stream open rotates the view back
            // and records that the second camera is not present. Any other failed open closes the
            // stream with 2.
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

    /**
     * Caches the device camera type in mCameraType so the rear-view check compares against the
     * last opened stream.
     */
    private void checkCameraType() {
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        if (mCameraType != cameraType) {
            mCameraType = cameraType;
        }
    }

    private void updateModeUI(final int mode) {
        if (playbackMode != mode) {
            playbackMode = mode;
        }
        syncRearCamera();
        screenRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // The second camera is requested only in ROTATION_0 when the device reports portrait
        // camera state 1.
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
        // Unlike the close handler, this choice ignores isOpenSecondCamera: 2224 for camera type
        // 0, 2225 for others in net mode 1, and 2229 otherwise.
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
        if (!ClientManager.getClient().isConnected()) {
            Dbug.i(tag, "ConnectionMSG:HDconnectDevice: ");
            Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
            intent.putExtra("service_command", 1);
            // The IP extra is added only when non-empty. The service is started only if the client
            // is not already connected.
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
        // The guard keeps repeated onResume calls from registering the receiver twice.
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
            // The three-argument overload with an exported flag exists from API 26. It lets
            // broadcasts from other apps reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mReceiver, intentFilter);
            }
            isRegistered = true;
        }
    }

    private boolean isPlaying() {
        // Returns false before any stream has been obtained.
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        registerBroadcast();
        Dbug.i(tag, "ConnectionMSG:HD onResume isRegistered= " + isRegistered + " ,playing " + isPlaying());
        if (hRecTime == null) {
            hRecTime = new Handler();
        }
        if (hRecFlag == null) {
            hRecFlag = new Handler();
        }

        if (rcHandler == null) {
            rcHandler = new Handler();
        }
        // sendThread must already be started here, because getLooper on an unstarted thread does
        // not return its looper.
        if (sendHandler == null) {
            sendHandler = new Handler(sendThread.getLooper(), null);
        }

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

        // initComm runs on workHandler's looper instead of inline in onResume.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                initComm();
            }
        });

        // The view's hold state is the inverse of isHold. Channel 3 is 0 when not held and 128
        // when held.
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

    /**
     * Device setup runs only while connected: watermark off, photo quality 2, a fix-stream check,
     * then the mode update that opens the stream. GPS over UDP is started separately, only when
     * online.
     */
    private void initComm() {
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
        // A negative net mode aborts before any stream is obtained.
        int protocol = mApplication.getDeviceDesc().getNetMode();
        if (protocol < 0) {
            Dbug.e("HDManualCtrlActivityTAG", "Unknown protocol:" + protocol);
            return;
        }

        mRealtimeStream = LiveStreamManager.getInstance(protocol);
        mRealtimeStream.registerStreamListener(realtimePlayerListener);
        Dbug.i("HDManualCtrlActivityTAG", "ConnectionMSG- createStream==protocol=" + protocol + ", port=" + port + ", " + mRealtimeStream.isReceiving());
        // A stream that is already receiving is left alone, so repeated calls do not create a
        // second client.
        if (!mRealtimeStream.isReceiving()) {
            boolean r = false;
            // Net mode 0 needs the device IP, and net mode 1 creates on the port alone. Any other
            // mode leaves r false, so the stream is closed.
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
                // 5000 ms socket timeout. Device timestamps are used for playback.
                mRealtimeStream.setSoTimeout(5000);
                mRealtimeStream.useDeviceTimestamp(true);
                mRealtimeStream.configure(6666, 1234);

                // Removing the pending 26 first means several creates within 100 ms start the
                // stream only once.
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

    /**
     * Message 27 with arg1 1 is always posted, even when the client is not connected and no
     * command is sent.
     */
    private void openFixRTS(int format, int width, int height, int fps, int rate) {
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
                    // isFix is set only when the device answers with code 1. Any other code leaves
                    // it unchanged.
                    if (errCode.intValue() != 1) {
                        Dbug.i(tag, "ConnectionMSG:openFixRTS-SEND_FAILED-tcp: ");
                        return;
                    }
                    isFix = true;
                }
            });
        }
    }

}
