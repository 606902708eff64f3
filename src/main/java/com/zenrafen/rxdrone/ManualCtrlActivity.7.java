package com.zenrafen.rxdrone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Util.FileUtil;
import com.Util.SoundPoolHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.IActions;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.Protocol1;
import com.fh.util.StorageUtil;
import com.fh.util.TimeFormater;
import com.fh.util.ToastUtils;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.view.annotation.ViewInject;
import com.valtetor.view.annotation.event.OnClick;
import com.daldanex.utils.VideoManager;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MjpegView;

import java.io.File;

/**
 * This is the manual flight screen. It has button-driven channel control over Protocol1, an MJPEG
 * preview, photo capture and local AVI recording.
 */
public class ManualCtrlActivity extends AppCompatActivity implements IConstants, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {

    private int operationgMode;
    @ViewInject(R.id.manualView_ma)
    private ManualView manualView;
    private Protocol1 protocol1 = new Protocol1();
    private boolean online;
 @ViewInject(R.id.left_up_img_ma)
    private ImageView leftUp;
    @ViewInject(R.id.left_down_img_ma)
    private ImageView leftDown;
    @ViewInject(R.id.roll_left_img_ma)
    private ImageView leftRLeft;
    @ViewInject(R.id.roll_right_img_ma)
    private ImageView leftRRight;
    @ViewInject(R.id.pitch_up_img_ma)
    private ImageView leftRUp;
    @ViewInject(R.id.pitch_down_img_ma)
    private ImageView leftRDown;
    @ViewInject(R.id.left_up_imgr_ma)
    private ImageView rightUp;
    @ViewInject(R.id.left_down_imgr_ma)
    private ImageView rightDown;
    @ViewInject(R.id.roll_left_imgr_ma)
    private ImageView rightLLeft;
    @ViewInject(R.id.roll_right_imgr_ma)
    private ImageView rightLRight;
    @ViewInject(R.id.pitch_up_imgr_ma)
    private ImageView rightLUp;
    @ViewInject(R.id.pitch_down_imgr_ma)
    private ImageView rightLDown;
    @ViewInject(R.id.motion_left_ma)
    private Button leftmotion;
    @ViewInject(R.id.motion_right_ma)
    private Button rightmotion;
    /**
     * Read from the "right" preference. It picks which rudder point is reset on release.
     */
    private boolean rightmode;
    private SharedPreferences.Editor editor;
    private boolean flightMode = true;
    public MainApplication mApplication;
    @ViewInject(R.id.gesture_thum)
    private ImageView gesture_thum;
    @ViewInject(R.id.jpegview)
    private MjpegView mjpegView;
    private String savePhotoPath;
    private Bitmap bmp;
    private Handler mHandler;

    @OnClick(R.id.take_phone_btn)
    private void takePhoto(View view) {
        // The click sound plays before the online check, so the user hears it even when no shot is
        // taken.
        SoundPoolHelper.getInstance().play(1);
        if (!online) {
            return;
        }

        if (mApplication.isSdcardExist()) {
            if (mHandler != null) {
                // This message is sent whenever a card is reported. Execution still falls through
                // to the local snapshot below.
                mHandler.sendEmptyMessage(43969);
            }

        }


        // Refuses to start a new shot while startNoCardTaking has marked one as in progress.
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
                // Scaling, encoding and writing the file run off the UI thread. Only the thumbnail
                // update is posted back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String dirPath = AppUtils.getCameraPath();
                        if (TextUtils.isEmpty(dirPath)) {
                            Dbug.e("PreviewActivityTAG", "Record dir is null");
                            return;
                        }
                        // An ARGB_4444 copy is kept for the thumbnail. The full bitmap is what
                        // gets scaled and saved.
                        ManualCtrlActivity.this.bmp=bitmap.copy(Bitmap.Config.ARGB_4444,true);
                        savePhotoPath = dirPath;
                        savePhotoName = "JPG_" + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
                        // The path is captured in a final local, so the toast and the gallery
                        // notification refer to this shot even if a later shot overwrites the
                        // fields.
                        final String savePath = savePhotoPath + File.separator + savePhotoName;
                        // The saved file is scaled to photoSaveWidth × photoSaveHeight (1280 × 720
                        // by default) and written at quality 90.
                        boolean result = AppUtils.bitmapToFile(getApplicationContext(), BitmapUtil.getBitmapSizeByC(bitmap, photoSaveWidth, photoSaveHeight, false), savePhotoPath, savePhotoName, 90);
                        if (result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bmp!=null){
                                        gesture_thum.setVisibility(View.VISIBLE);
                                        gesture_thum.setImageBitmap(bmp);
                                        // Pending hide callbacks are removed first, so rapid shots
                                        // restart the 1800 ms thumbnail timer instead of hiding
                                        // the image early.
                                        mHandler.removeCallbacks(thumRunnable);
                                        mHandler.postDelayed(thumRunnable,1800);
                                        ToastUtils.show(savePath);
                                    }
                                }
                            });
                            // The gallery is told about the file only after the write has
                            // succeeded.
                            FileUtil.notifyUpdate(ManualCtrlActivity.this, new File(savePath),"image/jpeg");// 图片保存成功的时候，刷新到系统相册
                        }
                    }
                }).start();
            }
        });
        mjpegView.startShot();
    }


    private void initClassicalBtn() {
        leftmotion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LongTouchSendCmd(ManualCtrlActivity.this, 6, event);
                // Returning true keeps this view as the gesture target, so it receives the
                // ACTION_UP that stops sending.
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
     * longPress is true between ACTION_DOWN and ACTION_UP, and the sender thread polls it to know
     * when to stop.
     */
    private boolean longPress, motionPress;
    private int channel1, channel2;
    private boolean classicalSend;

    /**
     * Drives one on-screen button. ACTION_DOWN starts a sender thread and ACTION_UP stops it and
     * restores the resting values. Other actions such as ACTION_MOVE are ignored, so a held button
     * keeps sending without further events.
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
                        // Every 100 ms the command writes its channel value again for as long as
                        // the button is held. Each ACTION_DOWN starts its own thread, and these
                        // threads all share longPress.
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
                                    // The motion buttons only raise motionPress; they write no
                                    // channel.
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
                // Commands 0 and 1 only ever touch channel 3, so only that channel is reset. All
                // other commands reset channels 1 and 2 together.
                if(command==0||command==1){
                    protocol1.setChannel3(128);
                }else{
                    protocol1.setChannel1(128);
                    protocol1.setChannel2(128);
                }
                // In right-hand mode the left rudder point is the one that is reset, and otherwise
                // the right one. The same rule is applied in the sender thread.
                if(rightmode){
                    manualView.setLeftRudderPoint(new Point(128, 128));
                }else{
                    manualView.setRightRudderPoint(new Point(128, 128));
                }
                // All twelve buttons are returned to their idle image, whichever one was pressed,
                // because the handler is shared and does not know which view fired.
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

    private boolean issave;

    /**
     * getEditor must run first, because it creates the editor. commit writes synchronously on the
     * calling thread.
     */
    private void setEditor(boolean isAuto){
        editor.putBoolean("flight", isAuto);
        editor.commit();
    }
    private boolean flyMode;
    private void getEditor() {
        SharedPreferences preferences = getSharedPreferences("data",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        //get the init data
        rightmode = preferences.getBoolean("right", false);
        operationgMode = preferences.getInt("operateMode", 2);
        AppUtils.getAppLanguage();
        issave = preferences.getBoolean("saveparam", false);
        // flightMode and flyMode both start from the stored "flight" value.
        flightMode = flyMode = preferences.getBoolean("flight", true);
    }


    private boolean noCardRecording = false;//是否正在录制
    private AVIStreamer mAVIStreamer;
    private boolean isNeedZoomImg;//是否需要放大录像
    private int photoSaveWidth = 1280;
    private int photoSaveHeight = 720;
    private String savePhotoName;
    private int noCardRecordMax = 30;

    private void  stopNoCardRecording(){
        // The flag is cleared first, so the UI treats recording as stopped even when there is no
        // streamer.
        noCardRecording=false;
        if (mAVIStreamer != null) {
            if (mAVIStreamer.isRecording()) {
                // When zoomed recording is active, the zoom thread stops the recording instead of
                // a direct stopRecording call.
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
        // Recording is not configured until a device UUID is known.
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
            // mkdir creates only the last directory level. A failure ends setup with an
            // IllegalAccessError.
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

    private boolean noCardTaking = false;//是否正在拍照
    private boolean isOpenFlash=false;
    private void  startNoCardRecording(){
        if (mAVIStreamer != null && !mAVIStreamer.isRecording()) {
            if ("mounted".equals(Environment.getExternalStorageState())) {
                long space = StorageUtil.getSdCardFreeBytes();
                // Below 50 MiB free, or with storage not mounted, recording does not start and no
                // message is shown.
                if (space > 1024 * 1024 * 50) {
                    // 1024L forces long math, since 100 MiB × 30 = 3145728000 bytes, which is past
                    // the int range. When free space is below that, the limit becomes 4/5 of free
                    // space in 100 MiB units. For example, 1 GiB free gives 858993459 / 104857600
                    // = 8. With 80 MiB free the result is 0. The limit is only ever lowered here.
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
        if ("mounted".equals(Environment.getExternalStorageState())) {
            long space = StorageUtil.getSdCardFreeBytes();
            // Needs more than 50 MiB free; otherwise the user is told space is short.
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
                // Once set, takePhoto rejects new shots while this flag is true.
                noCardTaking = true;
            } else {

                Toast.makeText(getApplicationContext(), R.string.phone_space_inefficient, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "no sdcard", Toast.LENGTH_LONG).show();
        }
    }
}
