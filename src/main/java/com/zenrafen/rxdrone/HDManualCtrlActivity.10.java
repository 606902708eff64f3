package com.zenrafen.rxdrone;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Util.FileUtil;
import com.Util.UDPClientGPS;
import com.Util.WifiHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.TimeFormate;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.cyvoro.CyvoRo;
import com.task.MediaTask;
import com.task.VideoCapture;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.bean.MediaTaskInfo;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.dialog.EditDialog;
import com.zenrafen.dialog.GpsDialog;
import com.zenrafen.dialog.RenderDialog;
import com.zenrafen.dialog.WaitingDialog;
import com.zenrafen.service.hdservice.HttpDownloadService;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.StabImageThread;

import io.microshow.rxffmpeg.VideoUitls;
import java.io.File;
import java.util.List;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, VideoManager.Callback, OnWifiCallBack,IObserver<CmdInfo>,
        View.OnClickListener {

    ImageView calibration;
    Button change_fix;
    private UDPClientGPS clientGPS;
    ImageView con_backc;
    ImageView con_bizhang;
    ImageView con_body;
    ImageView con_drawline;
    ImageView con_face;
    ImageView con_file;
    ImageView con_file1;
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
    TextView current_time;
    ImageView hd_con_rev;
    private boolean isFilter;
    ImageView ivAddMusic;
    ImageView ivMusicDel;
    TextView know;
    TextView know1;
    public IjkVideoView mStreamView1;
    private VideoCapture mVideoCapture;
    private SeekBar musicProgress;
    String oldVideoUrl;
    private boolean online;
    TextView ptz;
    ImageView ptz_picture;
    private Handler sendHandler;
    StabImageThread stabThread;
    ImageView switchCamera;
    LinearLayout tip_bizhang;
    TextView total_time;
    TextView tvMusicName;
    TextView video_stab_enable;
    TextView video_test_update;
    ImageView vr;
    TextView waitting;
    private boolean isPortrait = false;
    public int MAX_VID_DURATION;
    Song song;
    boolean selectedMusic;
    private Protocol1 protocol1;
    private ProtocolOfQuanzhi protocolHuiYuan;
    private MediaTask photoTask;
    private int filterNumber;
    private int splitNumber;
    private Runnable rcRunnable;
    private Runnable xuanRunnable;
    private boolean mBiZhang;
    private boolean mIsBiZhang;
    private final Handler mHandler;
    private boolean isVr;
    private boolean followFaceMode;
    private boolean followFBMode;
    private boolean palmVideo;
    private boolean followPalm;
    private boolean isVga;
    private boolean isFix;
    private boolean isRoker;
    private boolean isRotate;
    private int mFuncNUm;

    /**
     * Adds a saved file to the app's record or snapshot list and announces it to the media
     * scanner. A null path or a path that is not an existing regular file is ignored.
     */
    private void pushData(boolean isVideo, String savePath) {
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
                    // Integer division turns the duration into whole seconds, e.g. 12500 becomes
                    // 12.
                    fileInfo.setDuration(duration/1000);
                    MainApplication.getApplication().record_list.add(fileInfo);
                } else {
                    MainApplication.getApplication().snapshot_list.add(fileInfo);
                }
                FileUtil.notifyUpdate(this, new File(savePath), "video/mp4");
            }
        }
    }

    /**
     * Builds a new mp4 path in DCIM from the current time and merges the selected song with the
     * last recording. The result arrives in onSuccess or onFailure, which both hide the waiting
     * view through message 17.
     */
    private void mergeLocationVideo(Song mSong) {
        String recPath = PathUtil.DCIM_PATH + "/" + REC_PREFIX
                + System.currentTimeMillis() + ".mp4";
        waitting.setVisibility(View.VISIBLE);
        VideoManager.getInstance(getApplicationContext(), this).mergeLocationVideo(mSong, oldVideoUrl, recPath, false);
    }

    @Override
    public void onSuccess(String composeVideoUrl, String outputVideoUrl) {
        Dbug.i("rxffmpeg", "composeVideoUrl= " + composeVideoUrl + " -outputVideoUrl= " + outputVideoUrl);
        mHandler.sendEmptyMessage(17);
        // The merged file replaces the original recording only when it was really written.
        // Otherwise the original is left on disk.
        if (composeVideoUrl != null && new File(composeVideoUrl).isFile()) {
            FileUtil.deleteFileWithPath(oldVideoUrl);
            pushData(true, composeVideoUrl);
        }
        // The output path is always offered to the lists. pushData ignores it when it is null or
        // not an existing file.
        pushData(true, outputVideoUrl);
    }

    @Override
    public void onFailure() {
        mHandler.sendEmptyMessage(17);
        // On a failed merge the unmerged recording is still added to the record list.
        pushData(true, oldVideoUrl);

    }

    private void showOrHideSelectedMuisc(boolean isShow) {
        // While a recording is prepared the music choice is frozen, so neither selecting nor
        // clearing a song changes anything.
        if (isRecordPrepared) {
            return;
        }

        if (!isShow) {//取消选择音乐
            selectedMusic = false;
            tvMusicName.setText(R.string.select_music);
            tvMusicName.setFocusable(false);
            // Zero means no music is selected and no recording limit comes from a song.
            MAX_VID_DURATION = 0;
            if (tvMusicName.getVisibility() == View.VISIBLE) {
                con_music_select.setVisibility(View.VISIBLE);
            }
            ivMusicDel.setVisibility(View.GONE);
        } else if (song != null) {
            selectedMusic = true;
            MAX_VID_DURATION = song.duration;
            // Long songs lose 15000 from the recording limit, e.g. 180000 becomes 165000. A song
            // of exactly 100000 or less is used as is.
            if (MAX_VID_DURATION > 100000)
                MAX_VID_DURATION -= 15000;
            tvMusicName.setText(
                    TextUtils.isEmpty(song.songName) ? "" : song.songName);
            tvMusicName.setSelected(true);
            tvMusicName.setFocusable(true);
            // The int overload of setFocusable exists only from API 26. Older devices keep the
            // boolean call above.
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
        String SSID = WifiHelper.formatSSID(wifiInfo.getSSID());
        // Nothing is done while the client is in state 2 or the SSID is empty.
        if (ClientManager.getClient().getState() != 2 && !TextUtils.isEmpty(SSID)) {
            String ip = WifiHelper.getWifiIP(wifiInfo);
            if (ip != null && !TextUtils.isEmpty(ip)) {
                boolean hasEnableWifi = mWifiHelper.isWifiOpened();
                if (hasEnableWifi) {
                    // The subnet chooses the device family. On 192.168.80. the views are shown on
                    // the handler thread. On 192.168.28. the work goes through message 42.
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
                        // The pending 42 is removed first, so repeated connect callbacks within
                        // 500 ms collapse into a single message.
                        mHandler.removeMessages(42);
                        mHandler.sendEmptyMessageDelayed(42, 500);
                    }
                }
            }
        }
    }

    @Override
    public void onError(int error) {
        switch (error) {
            // 61172 also closes the client connection. 61173 only stops the UDP video.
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

    /**
     * 定时器  视频录制倒计时
     */
    private Countdown mCountdown;

    private void startTimer() {
        // The countdown keeps the MAX_VID_DURATION it was built with until cancelTimer clears it.
        // A new song takes effect only after a cancel.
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
            // Clearing the reference makes the next startTimer build a countdown with the current
            // duration.
            mCountdown = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 10086 is the music picker request. A result without a "data" Song leaves the current
            // choice unchanged.
            if (requestCode == 10086 && data != null) {
                if (data.getParcelableExtra("data") != null) {
                    song = (Song) data.getParcelableExtra("data");
                    showOrHideSelectedMuisc(true);
                }
            }
        }
    }

    private FileInfo downloadFileInfo;
    private int fileOp;
    private String downloadDir;

    private void download(FileInfo fileInfo) {
        if (mApplication.getUUID() != null) {
            // The download folder is worked out once, and only when a UUID is present. After that
            // it is reused.
            if (TextUtils.isEmpty(downloadDir)) {
                downloadDir = AppUtils.splicingFilePath(PathUtil.VERSION_PATH,
                        AppUtils.checkCameraDir(fileInfo), "Download", null);
            }
        }

        String savePath = PathUtil.VERSION_PATH + File.separator + AppUtils.getLocalPhotoName("te");
        // An existing file at the save path is not fetched again.
        if (!AppUtils.checkFileExist(savePath)) {
            downloadFileInfo = fileInfo;
            fileOp = 163;
            handlerTaskList(false, savePath);
        }
    }

    private void handlerTaskList(boolean isCrop, String savePath) {
        // A missing or interrupted task is replaced by a new one. Its UI handler is set before
        // start so results reach mHandler.
        if (photoTask == null || photoTask.isInterrupted()) {
            Dbug.i("handlerTask", "handlerTaskList-null: ");
            photoTask = new MediaTask(this, "photo_task");
            photoTask.setUIHandler(mHandler);
            photoTask.start();
        }
        // Without a pending file the task may still be started, but no job is queued.
        if (downloadFileInfo == null) return;
        if (photoTask != null) {
            MediaTaskInfo mediaTaskInfo = new MediaTaskInfo();
            mediaTaskInfo.setInfo(downloadFileInfo);
            mediaTaskInfo.setOp(fileOp);
            photoTask.setSavePath(savePath);
            photoTask.tryToStartTask(mediaTaskInfo);

        }
    }

    private WaitingDialog waitingDialog;

    private void showWaitingDialog(String title) {
        // The dialog is built once. Later calls only update a non-empty title and avoid showing it
        // twice.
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
        // Deletes the downloaded file of the first selected item, if it exists, so an aborted
        // download leaves nothing behind.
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

    private boolean drawline;
    private boolean isRecordPrepared;

    int panoN;
    private int panoSpeed;
    private boolean isPanorama;
    private CyvoRo cyvoRo;
    private void pano() {
        // Panorama needs a connected device and fix mode off. VR mode and the camera selected by
        // isVga are refused with a toast.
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
        // The dialog opens only when panoN is zero or less, and at most once per second.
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
                    // The rocker runnable is posted before panorama capture starts.
                    sendHandler.post(rcRunnable);
                    isPanorama = true;
                    if (isPanorama) {
                        initVideoC();
                        mVideoCapture.setPano(true);
                        // an empty entry falls back to the default speed of 25
                        if (s.isEmpty()) {
                            s = "25";
                        }
                        // The entry, limited to 0 to 50 by the dialog, is shifted by 150, so
                        // panoSpeed lies in 150 to 200. The default 25 gives 175.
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
        // Camera type 1 cannot use obstacle avoidance.
        if(mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        if (!mBiZhang) {
            // Enabling needs confirmation in a dialog. Disabling happens at once.
            GpsDialog gpsDialog = new GpsDialog(this, new GpsDialog.DialogListener() {
                @Override
                public void on_dialog_listener(boolean result) {
                    if (result) {
                        if (!isRoker) {
                            // When the rocker is not already shown, it is brought up 200 ms later.
                            sendHandler.postDelayed(rcRunnable, 200);
                        }
                        mBiZhang = true;
                        followFaceMode = false;
                        palmVideo = false;
                        // startDetectionBiZhang runs after the flags change in both branches, so
                        // it sees the new state.
                        startDetectionBiZhang();
                        con_bizhang.setImageResource(R.mipmap.bizhang_pre);
                        // 12 marks obstacle avoidance as the active function. -1 below means none.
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

    /**
     * Leaves every special mode: body and palm follow end, and any recording is stopped. Music and
     * filters are reset only outside MV mode.
     */
    private void returnCtrl() {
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

        // Pending rotation callbacks are removed before the rotation state is reset, so none runs
        // afterwards.
        if (isRotate) {
            isRotate = false;
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
            resetRS();
        }

        isMVMode = false;
        isFilter = false;
        // This does not clear the song while a recording is prepared.
        showOrHideSelectedMuisc(false);
        filterNumber = 0;
        splitNumber = 0;
        // Filter 0 is the plain, unfiltered stream.
        mStreamView1.setFilter(0);
        con_filter.setImageResource(R.mipmap.bg_filter_select);

    }

    private boolean isMVMode;
    private boolean isLightOn;

    @Override
    public void onClick(View view) {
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
                if (MainApplication.STREAM_SIZE == 1920) {
                    ToastUtils.show(R.string.nosupport);
                }
                // Music mode is refused during line drawing and VR, and is left unchanged while a
                // recording is prepared.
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
                // MV mode is cleared first, so returnCtrl always also cancels the music and
                // filters.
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
                // Removing before sending leaves exactly one message 29 queued, however often the
                // button is pressed.
                mHandler.removeMessages(29);
                mHandler.sendEmptyMessage(29);
                break;
            case R.id.con_rotation:
                rotationBtnClick(view);
                break;

            case R.id.con_rotate:
                // Rotation needs pixel reading, landscape orientation and a camera type other than
                // 1.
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
                        // Any filter other than 0 marks the button as active.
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
                if (stabThread != null) {
                    // Toggles stabilisation and shows the new state. Nothing happens before the
                    // stabilisation thread exists.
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

    private boolean isRecording;

    private List<FileInfo> selectedList;
}
