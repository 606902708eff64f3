package com.zenrafen.rxdrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Util.FileUtil;
import com.Util.UDPClientGPS;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.listener.RudderListener;
import com.fh.util.ActivtyUtil;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.fh.util.MsgCallback;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.task.MediaTask;
import com.task.OnRecordStateListener;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.daldanex.bean.Song;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.VideoManager;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.device.cmd.CommandBus;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.widget.FFmpegDecodeThread;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MyProgressBar;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.StabImageThread;
import com.zenrafen.widget.TranRockerBgView;
import com.zenrafen.widget.media.BitmapSurfaceTexture;
import com.zenrafen.widget.media.IMediaGles;
import com.zenrafen.widget.media.VideoTextureRenderer;
import java.io.File;
import java.util.List;
import java.util.Locale;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>,
        View.OnClickListener {
    private int mFuncNUm;
    private List<FileInfo> selectedList;
    public IjkVideoView mStreamView1;        //视频显示
    private int mSpeed;
    private UDPClientGPS clientGPS;
    private final Handler mHandler;
    private boolean isOnPause;
    ImageView con_drawline;
    private boolean isPortrait = false;
    private int screenRotation = Surface.ROTATION_90;   //屏幕方向默认横屏

    private final BroadcastReceiver mReceiver;
    boolean isRegistered;
    private int dataWidth;
    private int dataHeight;
    private MediaTask photoTask;

    private Protocol1 protocol1;
    private ProtocolOfQuanzhi protocolHuiYuan;
    private RectView mRectView;
    private boolean isIJKPlayerOpen;
    private boolean isRecordPrepared;
    FFmpegDecodeThread fFmpegDecodeThread;
    StabImageThread stabThread;

    private VideoRecord mRecordVideo;

    TextView current_time, total_time;
    private SeekBar musicProgress;

    boolean isRearCamrea;
    TextView waitting;
    private boolean recordSrcData;
    private MyProgressBar download_progress;

    private Bitmap bmpThumb;

    private boolean mIsBiZhang;
    private Handler hRecTime;
    private Handler hRecFlag;
    private RealtimeStream mRealtimeStream;
    private VideoCapture mVideoCapture;

    private boolean drawline;
    private boolean isHold;
    private long mExitTime;
    ImageView open_palmVideo;
    ImageView palm_follow;
    RelativeLayout rl_rec_time;
    ImageView takevideo;
    ImageView vr;
    private Handler workHandler;
    private int rVideoWidth;
    private int rVideoHeight;
    /**
     * In milliseconds; the music timer divides it by 1000 for display.
     */
    public int MAX_VID_DURATION;
    private int filterNumber;
    private int downloadSpeed;
    Runnable downloadRunnable;
    private Runnable recTimeThread;
    Runnable recFlagThread;
    private boolean isVr;
    private boolean followFBMode;
    private boolean palmVideo;
    private boolean followPalm;
    private boolean isRoker;

    String oldVideoUrl;

    /**
     * Sets recordSrcData and the music flag before prepare(). The UI switches to recording only in
     * onPrepared(), which also sets isRecordPrepared.
     */
    private void startRecordJL() {
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
        }
        recordSrcData = true;
        mRecordVideo.setAddMusic(selectedMusic);

        // The recording size depends on the saved stream width: 2048 records at 1920x1080, and
        // 1920 records at 1280x720 when 1080p is not supported. Any other width records at 640x480
        // for the rear camera, or at the rVideoWidth x rVideoHeight size otherwise.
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

                // With background music selected, the result is not pushed here. Message 28 is
                // queued 1000 ms later instead, and any pending 28 is removed first so only one
                // stays queued.
                if (selectedMusic && null != song && null != song.getPath()) {
                    mHandler.removeMessages(28);
                    mHandler.sendEmptyMessageDelayed(28, 1000);
                } else {
                    pushData(true, url);
                }
            }

            @Override
            public void onError(String error) {
                // A null or empty error becomes "" so that the toast never shows the text "null".
                // The permission hint is still appended when storage write access is missing.
                if (!TextUtils.isEmpty(error)) {
                    Dbug.e("HDManualCtrlActivityTAG", "Record error:" + error);
                } else {
                    error = "";
                }

                if (ContextCompat.checkSelfPermission(HDManualCtrlActivity.this.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    error = error + "--" + getString(R.string.request_sdcard_permission);
                }
                ToastUtils.show(error);
                // Dropping the recorder makes the next startRecordJL() build a fresh VideoRecord
                // rather than reuse the failed one.
                mRecordVideo = null;
                stopLocalRecording();
            }
        });
    }

    /**
     * Two timing modes. Without music, the second counters restart and recTimeThread drives the
     * clock. With music, the progress bar counts song seconds, e.g. a duration of 185000 ms gives
     * a max of 185. The total label shows MAX_VID_DURATION (milliseconds) as time.
     */
    private void showVideoUI() {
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

    /**
     * The counters are reset in both modes. Only the timer that matches the current selectedMusic
     * value is stopped, so the flag must not change between showVideoUI() and this call.
     */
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

    int totalTimeD;
    int downTIme;

    private void showDownload(int totalTime) {
        totalTimeD = totalTime;
        downTIme = 0;
        download_progress.setVisibility(View.VISIBLE);
        download_progress.setMax(totalTimeD);
        download_progress.setProgress(0);
        // The first download progress tick runs 700 ms after the bar is shown.
        downloadSpeed = 700;
        mHandler.postDelayed(downloadRunnable, downloadSpeed);
    }

    private void initPlayer1(String videoUrl) {
        // No player is set up without a view and a non-empty URL. In that case isIJKPlayerOpen
        // stays unchanged.
        if (mStreamView1 == null || (TextUtils.isEmpty(videoUrl))) {
            Dbug.e("HDManualCtrlActivityTAG", "init player fail");
            return;
        }

        mStreamView1.stopRunning(false);
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        // Marks that native_profileBegin was called, so that deinitPlayer() calls
        // native_profileEnd only after a matching begin.
        isIJKPlayerOpen = true;

        Uri videoUri = Uri.parse(videoUrl);
        mStreamView1.setVisibility(View.VISIBLE);
        Dbug.i("ConnectionMSG","mStreamView1 getRear_rotation: "+mApplication.getDeviceDesc().getRear_rotation());
        mStreamView1.setGLSize(dataWidth, dataHeight);
        mStreamView1.setRealtime(true);
        mStreamView1.setVideoURI(videoUri);

        // The orientation layout is applied 600 ms later on mHandler. This runs after start()
        // below has already been called.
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
        // With EIS enabled, the stabilising thread always starts. The FFmpeg decoder starts only
        // when the front format is 1, and deinitPlayer1() releases it under the same condition.
        if (mApplication.getDeviceDesc().getVideo_eis()) {
            initStabImageThread();
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                initFFmpegDecodeThread();
                fFmpegDecodeThread.startDecoderThread(false);
            }
        }
    }

    private int getRtsFormat() {
        // Falls back to 1 when no device description is available yet.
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
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;
    }

    private void deinitPlayer1() {
        Dbug.w("HDManualCtrlActivityTAG", "ConnectionMSG:deinit player");
        if (mStreamView1 != null && !mStreamView1.isBackgroundPlayEnabled()) {
            mStreamView1.stopPlayback();
            mStreamView1.release(true);
            mStreamView1.stopBackgroundPlay();
        } else {
            mStreamView1.enterBackground();
        }
        // Releases follow the same conditions as in initPlayer1(), so a decoder that was never
        // created is not released.
        if (mApplication.getDeviceDesc().getVideo_eis()) {
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                if (fFmpegDecodeThread != null) {
                    fFmpegDecodeThread.release();
                }
            }
            if (stabThread != null) stabThread.release();
        }
    }

    ManualView manualView;
    TranRockerBgView tranRudder;

    public void manualViewInit() {
        manualView.setVisibility(View.VISIBLE);
        // 128 is the centre of each stick channel, and the right stick starts there.
        manualView.setRightRudderPoint(new Point(128, 128));
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                if (msg.what == 0x20006) {
                    Bundle bun = msg.getData();
                    // Stick input reaches protocol1 only while the manual view is visible.
                    if (manualView.getVisibility() == View.VISIBLE) {
                        protocol1.setChannel1(bun.getInt("Channel1"));
                        int ch2 = bun.getInt("Channel2");
                        // While mIsBiZhang is set, channel 2 values above 128 are dropped and the
                        // last value of 128 or below is kept. Channels 1, 3 and 4 always pass
                        // through.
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

    private float rudderLessX;  //摇杆松手时X轴绝对坐标
    private float rudderLessY;  //摇杆松手时Y轴绝对坐标

    private void tranRudderInit() {
        tranRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int which, Point direction) {
                if (tranRudder.getVisibility() == View.VISIBLE) {
                    int v1 = direction.x;//drift roate   控制视角左右
                    int v2 = direction.y;//throttle     控制视角上下
                    Dbug.i("HDManualCtrlActivityTAG", "onSteeringWheelChanged:x= " + v1 + " ,y=" + (255 - v2));
                    // The offsets from centre use integer division before the float add. For v1 =
                    // 200 the step is (200-128)/4 = 18 px, and deflections under 4 (e.g. v1 = 130)
                    // do not move at all.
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
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();
        // Every configuration change reapplies the app language from languageMode 0..10. Any other
        // value leaves Locale.US.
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
        // super receives the configuration with the forced locale, not newConfig as passed in.
        super.onConfigurationChanged(getResources().getConfiguration());
        if (isRecordPrepared) {
            // Any queued 2560 is removed first, so only one is pending after several quick
            // rotations.
            mHandler.removeMessages(2560);
            mHandler.sendEmptyMessage(2560);
        }
        if (isVr) {
            vr(null);
        }
        // checks the orientation of the screen for landscape and portrait
        setPortrait(newConfig.orientation);
        // Re-read after setPortrait(), because setRotate() and the palm modes below depend on the
        // current display rotation.
        screenRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (isRotate) setRotate();
        if (followPalm) setPalmFollow(null);
        if (palmVideo) openPalmVideo(null);
        if (followPalm || followFBMode) returnCtrl();
    }

    private void setVideoPortrait(int orientation) {
        // The orientation argument is not used. Portrait versus landscape is decided from the
        // display rotation, where ROTATION_0 counts as portrait.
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
                // A square stream keeps screen mode 3 without setting a render type. Non-square
                // landscape uses render type 7, and a 90 degree forward rotation uses type 8.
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

        // Camera type 1 takes the rear rotation. Every other type takes the forward rotation.
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            mStreamView1.setRotationMode(mApplication.getDeviceDesc().getRear_rotation());
        } else {
            mStreamView1.setRotationMode(mApplication.getDeviceDesc().getForward_rotation());
        }
    }

    private void setPortrait(int orientation) {
        // Every orientation change also hides the menu and switches the rocker off.
        setVideoPortrait(orientation);
        hideMenu();
        rokerOff();
        isRoker = false;
    }

    private void setRectView() {
        RelativeLayout.LayoutParams temp = (RelativeLayout.LayoutParams) mRectView.getLayoutParams();
        // In portrait the overlay height follows the video surface. In landscape it fills the
        // parent.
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

    private boolean isRecording;

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms are needed to exit. The first press only shows a toast and
        // stores its time.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {

            ActivtyUtil.openToast(getApplicationContext(), (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
        } else {
            // RTS is closed before the activity finishes.
            closeRTS(3);
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocalRecording();
        // Follow mode is cleared on both protocols before the activity leaves the command bus.
        protocol1.setFollow(false);
        protocolHuiYuan.setFollow(false);
        CommandBus.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The current speed is stored in the protocol before leaving.
        protocol1.setLocalSpeed(mSpeed);

        if (clientGPS != null) clientGPS.closeRts();
        mIsBiZhang = false;
        Message message = new Message();
        message.what = 1;
        message.arg1 = 0;
        workHandler.sendMessage(message);
        if (isVr) vr(null);
        closeRTS(4);
        isSwitchCamera = false;
        // A recording that is running or only prepared is stopped, so none survives the pause.
        if (isRecording || isRecordPrepared) {
            stopLocalRecording();
            waitting.setVisibility(View.GONE);
        }
        isOnPause = true;
        if (followFBMode) setMode(null);
        // The stream listener is unregistered before the reference is dropped, so no frames arrive
        // for a paused activity.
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
        // All palm, follow and trail modes are reset along with their icons, so after resume every
        // mode starts off.
        open_palmVideo.setImageResource(R.mipmap.bg_palm1); // 追随手势
        followPalm = false;
        palmVideo = false;
        followFBMode = false;
        palm_follow.setImageResource(R.mipmap.bg_palm); //姿态控制
        drawline = false;
        manualView.setDrawLineEnable(false);
        con_drawline.setImageResource(R.mipmap.bg_trail);
        mFuncNUm = -1;
        // The task is stopped, its selection cleared, and the thread interrupted and quit. It is
        // then nulled so that a new one must be created later.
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


    private boolean isSwitchCamera;
    private boolean isSecondCamera;
    private OnRealTimeListener realtimePlayerListener;

    private int frameTotalEnd;

    private Runnable thumRunnable;

    boolean selectedMusic;
    private int secondCount;
    private float secondCountFloat;

    Song song;

    private boolean isRotate;
}
