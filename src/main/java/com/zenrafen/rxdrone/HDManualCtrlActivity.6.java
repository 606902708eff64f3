package com.zenrafen.rxdrone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.Util.FileUtil;
import com.Util.SoundPoolHelper;
import com.Util.UDPClientGPS;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.cyvoro.CyvoRo;
import com.task.OnVideoCaptureListener;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.bean.DeviceSettingInfo;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.MyProgressBar;
import com.yang.camera.component.CameraRecordEncoder2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions,
        VideoManager.Callback,
        OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {

    private Handler sendHandler;
    private int screenRotation = Surface.ROTATION_90;

    private String savePathOfmpeg = "";

    private int pictureWidth;
    private int pictureHeight;

    private boolean isSecondCamera; // 是否打开了第二路摄像头
    private VideoCapture mVideoCapture; // 视频捕获 和 拍照
    private int dataWidth; // 数据的宽度, 与编码相关
    private int dataHeight;// 数据的高度
    private boolean isCapturePrepared; // 是否拍照准备
    private boolean isTakeOnMediaPhoto;

    private RealtimeStream mRealtimeStream;

    private int filterNumber; //滤镜效果, 0- 无滤镜
    private boolean isPanorama; // 全景模式
    private boolean isFilter = false;
    private CameraRecordEncoder2 mRecordEncoder;
    private int videoFPS;
    ImageView con_bizhang;
    // 录像
    private VideoRecord mRecordVideo;
    private boolean recording;
    private boolean isRecordPrepared;// 录像是否准备完成
    /**
     * 录像时，是否录制原始数据
     * true- 原始数据
     */
    private boolean recordSrcData;
    private byte[] aData;

    private UDPClientGPS clientGPS;

    private boolean isVga;
    private boolean isOpenSecondCamera;
    private boolean isSwitchCamera;
    private boolean takeFromScreen;
    boolean selectedMusic;
    private boolean chooseFix;

    String oldVideoUrl;
    Song song;

    private ProtocolOfQuanzhi protocolHuiYuan;

    private boolean isFix;//true: 打开定点rts

    private boolean followFBMode;
    private boolean followPalm;

    private float pivotoldX;
    private float pivotoldY;
    private float videoAngle;
    private float videoScale;

    private Runnable rcRunnable;

    private boolean mIsBiZhang;
    private boolean mBiZhang;
    private int mFuncNUm;


    private Bitmap bmpThumb;

    private CyvoRo cyvoRo;

    ProgressBar mLoadingView;
    boolean rtsSuccess;
    private final Handler mHandler;
    private Handler workHandler;
    private MyProgressBar download_progress;

    LinearLayout tip_bizhang;


    int downTIme;
    int panoN;
    Runnable downloadRunnable;

    public IjkVideoView mStreamView1;


    private void openRTS(int openType) {
        // Opening while a stream plays is refused. The caller must close first.
        if (isPlaying()) {
            Dbug.e("HDManualCtrlActivityTAG", "rts is playing, please stop it first.");
            return;
        }

        if (clientGPS != null)
            clientGPS.openRts();

        int netMode = mApplication.getDeviceDesc().getNetMode(); // 设备支持的网络连接模式
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType(); // 当前显示的摄像头镜头 前置/ 后置
        Dbug.i(tag, "ConnectionMSG:" + "openrtstype=" + openType + " ，mode= " + netMode + " ,cameraTyp= " + cameraType);
        int streamLevel = AppUtils.getStreamResolutionLevel();
        // This one firmware string forces level 5, so that device always streams at the 640 size.
        if (mApplication.getDeviceDesc().getFirmware_version().equals("79.2220.01.LX720.1CH")) {
            streamLevel = 5;
        }
        // Level 2 gives 1920, level 1 gives 1280, and every other level, including the forced
        // level 5, falls through to 640.
        if (streamLevel == 2) {
            // 1080P
            mApplication.STREAM_SIZE = 1920;
        } else if (streamLevel == 1) {
            // 720P
            mApplication.STREAM_SIZE = 1280;
        } else {
            mApplication.STREAM_SIZE = 640;
        }
        int[] rtsSize = AppUtils.getRtsResolution(streamLevel);
        // 设置图片和录像的宽和高
        if (cameraType != 0) {
            pictureWidth = mApplication.photoRearWidthSave;
            pictureHeight = mApplication.photoRearHeightSave;
        } else {
            pictureWidth = MainApplication.PICTURE_WIDTH;
            pictureHeight = MainApplication.PICTURE_HEIGHT;
        }
        // The stream resolution is kept here, and savePicture later uses it to decode NV21 frames.
        dataWidth = rtsSize[0];
        dataHeight = rtsSize[1];

        int videoFormat = getRtsFormat();
        if (chooseFix) {
            Dbug.i(tag, "ConnectionMSG:" + "ConnectionMSG:" + "openRTSisFix:: ");
            // A fixed stream always takes its rates from camera 0.
            openFixRTS(videoFormat, rtsSize[0], rtsSize[1], getVideoRate(0), getSampleRate(0));
        } else if (isOpenSecondCamera) {
            // The second camera is opened with a literal 25 and camera 0's video rate.
            DeviceClientCmd.getInstance().openSecondRTS(videoFormat, rtsSize[0], rtsSize[1],
                    25, getVideoRate(0), new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Dbug.i(tag, "ConnectionMSG:" + "openSecondRTS-SEND_FAILED-tcp: ");
                            }
                        }
                    });
        } else {
            // Any non-zero camera type counts as VGA.
            if (cameraType == 0) {
                isVga = false;
            } else {
                isVga = true;
            }
            ClientManager.getClient().tryToOpenRTStream(cameraType, videoFormat, rtsSize[0],
                    rtsSize[1], getVideoRate(cameraType), new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Dbug.i(tag, "ConnectionMSG:" + "tryToOpenRTStream-SEND_FAILED: ");
                            } else {
                                // isFix is cleared only when the device answers 1.
                                isFix = false;
                            }
                        }
                    });
            Dbug.i(tag, "ConnectionMSG:" + "openRTSparam: " + cameraType + " " + videoFormat + " " + rtsSize[0] + "-" + rtsSize[1] + " " + getVideoRate(cameraType) + " ,isVga= " + isVga + " ,notFix ");
        }

        if (clientGPS != null)
            clientGPS.setRockerData(null);

        // This is posted right after the requests are sent, without waiting for their asynchronous
        // replies.
        sendHandler.postDelayed(rcRunnable, 200);
    }

    /**
     * 关闭RTS
     */
    private void closeRTS(int closeType) {
        Dbug.i(tag, "ConnectionMSG:" + "closeRTSt-- " + closeType);
        // Obstacle-avoidance state and its UI are reset, and the protocol is told, before the
        // players are torn down.
        mIsBiZhang = false;
        mBiZhang = false;
        con_bizhang.setImageResource(R.mipmap.bizhang);
        mFuncNUm = -1;
        tip_bizhang.setVisibility(View.GONE);
        protocolHuiYuan.setOV(mIsBiZhang);
        if (followPalm || followFBMode) {
            returnCtrl();
        }
        rtsSuccess = false;
        deinitPlayer1();
        deinitPlayer();
        // A 1x1 data size with nothing playing marks the stream as fixed. This only changes the
        // close path during a camera switch, because otherwise the not-receiving branch below is
        // taken.
        if (dataWidth == 1 && dataHeight == 1 && !isPlaying()) {
            isFix = true;
        }
        // A close request goes to the device only while a stream is playing or a camera switch is
        // in progress.
        if (!isPlaying() && !isSwitchCamera) {
            Dbug.w("HDManualCtrlActivityTAG", "It is not receiving");
        } else {
            // 停止 接收数据的线程 并关闭该流
            int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
            // A fixed stream is checked before the second camera, so a fixed close never clears
            // isSecondCamera.
            if (isFix) {
                Message message = mHandler.obtainMessage();
                message.what = 27;
                message.arg1 = 0;
                mHandler.sendMessage(message);
                DeviceClientCmd.getInstance().closeFixRTS();
            } else if (isSecondCamera) {
                DeviceClientCmd.getInstance().closeSecondRTS();
                isSecondCamera = false;
            } else {
                ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            Dbug.e("HDManualCtrlActivityTAG", "CloseRTStream Send failed!!!");
                        }
                    }
                });
            }
        }
        // 停止视频录像 和分享录像
        stopLocalRecording();

        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }

        if (mRealtimeStream != null) {
            mRealtimeStream.close();
        }
        if (mLoadingView != null) {
            if (mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 开启拍照
     */
    private void initVideoC() {
        // The capture object is created once and reused until closeRTS destroys it. The picture
        // size and listener are set again on every call.
        if (mVideoCapture == null) {
            mVideoCapture = new VideoCapture(getApplicationContext(), mApplication.screenWidth, mApplication.screenHeight);
        }
        if (mVideoCapture != null) {
            mVideoCapture.setPictureSize(pictureWidth, pictureHeight);
            mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {
                @Override
                public void onCompleted(String fileName) {
                    Dbug.i("dgpdgp", "onCompleted: " + fileName);
                    // The flag is cleared on both completion and failure, so the next photo can
                    // arm capture again.
                    isCapturePrepared = false;
                    savePathOfmpeg = fileName;
                    mHandler.sendEmptyMessageDelayed(43, 1500);
                }

                @Override
                public void onFailed() {
                    isCapturePrepared = false;
                    ToastUtils.show(R.string.take_photo_failed);
                }

                @Override
                public void onSuccess(byte[] data, boolean isThumb) {
                    if (isThumb) {
                        // The previous thumbnail is released before the new one replaces it.
                        if (bmpThumb != null && !bmpThumb.isRecycled()) {
                            bmpThumb.recycle();
                        }
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Each side is decoded at one eighth, for example 1920x1080 becomes
                        // 240x135, at 2 bytes per pixel.
                        opts.inSampleSize = 8;
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        bmpThumb = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                        mHandler.sendEmptyMessage(38);
                    } else {
                        Dbug.i("ggppptime", "onSuccess-MergePicture: " + panoN);
                        Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (mBitmap != null) {
                            saveMergePicture(mBitmap);
                        }
                    }
                }
            });
        }
    }

    /**
     * 拍照
     */
    private void savePhotoToLocal() {
        // Direct capture needs no filter, the first camera, rotation not ROTATION_0, plane type
        // other than 1, and no screen fallback. The rear-rotation test matters only when camera
        // type is 1. Every other case grabs the frame from the stream view.
        if (filterNumber == 0 &&
                !isSecondCamera && screenRotation != 0
                && MainApplication.PLANE_TYPE != 1
                && (mApplication.getDeviceDesc().getRear_rotation() == 0
                || mApplication.getDeviceSettingInfo().getCameraType() != 1)
                && !takeFromScreen) {
            initVideoC();
            isCapturePrepared = true;
        } else {
            isTakeOnMediaPhoto = true;
            initVideoViewRecord();
            mStreamView1.take();
        }
        SoundPoolHelper.getInstance().play();
    }

    /**
     * 保存图片
     */
    private void savePicture(byte[] data) {
        aData = data;
        // data must be an NV21 frame sized to the open stream, dataWidth by dataHeight.
        YuvImage image = new YuvImage(data, ImageFormat.NV21,
                dataWidth, dataHeight, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0,
                        dataWidth, dataHeight),
                99, os
        );
        byte[] tmp = os.toByteArray();
        Bitmap oldBmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
        String fileName = AppUtils.getLocalPhotoName();
        savePathOfmpeg = AppUtils.getCameraPath() + File.separator + fileName;

        Bitmap adjustedbmp = BitmapUtil.adjustBitmapSizeByC(oldBmp, pictureWidth, pictureHeight,
                -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
        boolean ret = AppUtils.bitmapToFile(getApplicationContext(), adjustedbmp, savePathOfmpeg, fileName, 99);
        // The thumbnail is built from a copy, so recycling adjustedbmp later leaves it intact.
        bmpThumb = BitmapUtil.getBitmapSizeByC(adjustedbmp.copy(Bitmap.Config.RGB_565, true), 256f, 144f, false);
        mHandler.sendEmptyMessage(38);

        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ret) {
            adjustedbmp.recycle();
            if (oldBmp.isRecycled()) oldBmp.recycle();
            oldBmp.recycle();
        }
    }

    private void savePictureJPEG(byte[] data) {
        String fileName = AppUtils.getLocalPhotoName();
        String savePath = AppUtils.getCameraPath() + File.separator + fileName;
        Bitmap oldbmp = null;
        oldbmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (oldbmp == null) {
            ToastUtils.show(R.string.take_photo_failed);
            // After a failed JPEG decode, later photos take the stream-view path, because
            // savePhotoToLocal requires takeFromScreen to be false for direct capture.
            takeFromScreen = true;
            return;
        }
        // The thumbnail copy is taken before oldbmp is recycled below.
        bmpThumb = BitmapUtil.getBitmapSizeByC(oldbmp.copy(Bitmap.Config.RGB_565, true), 256f, 144f, false);
        Bitmap adjusted = BitmapUtil.adjustBitmapSizeByC(oldbmp, pictureWidth, pictureHeight,
                -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
        savePathOfmpeg = savePath;
        // This path saves at quality 89, while the YUV path saves at 99.
        AppUtils.bitmapToFile(getApplicationContext(), adjusted, savePath, fileName, 89);
        mHandler.sendEmptyMessage(38);
        mHandler.sendEmptyMessageDelayed(43, 1500);
        if (oldbmp != null && !oldbmp.isRecycled()) {
            oldbmp.recycle();
        }
        if (adjusted != null && !adjusted.isRecycled()) {
            adjusted.recycle();
        }
        System.gc();
    }


    /**
     * 保存全景合成图片
     *
     * @param bitmap 原图
     */
    private void saveMergePicture(Bitmap bitmap) {

        if (cyvoRo == null) {
            cyvoRo = new CyvoRo();
        }

        // downTIme takes the count before the increment, so it lags panoN by one.
        downTIme = panoN;
        panoN++;
        Dbug.i("ggppptime", "全景图片数量" + panoN);
        mHandler.post(downloadRunnable);
        // The frame that brings the count to 12 is never passed to setImage, so stitching uses
        // only the frames added before it.
        if (panoN >= 12) {
            mHandler.removeMessages(35);
            mHandler.sendEmptyMessage(18);
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 0;
            workHandler.sendMessage(msg);
            // Pano capture is switched off here so no further frames arrive while merging.
            mVideoCapture.setPano(false);
            // 开始合成
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dbug.i("ggppptime", "线程-MergePicture: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
                    String fileName = AppUtils.getQJPhotoName();
                    String SavePath = AppUtils.getCameraPath() + File.separator + fileName;
                    Dbug.i("ggppptime", "MergePicture-pro: ");
                    Bitmap finishImage = cyvoRo.finishStitcher(mApplication.getApplicationContext(), SavePath, fileName, 0, 1, 10);
                    if (finishImage != null) {
                        AppUtils.bitmapToFile(mApplication.getApplicationContext(), finishImage, SavePath, fileName, 100);
                        FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(SavePath), "image/jpeg");
                        Dbug.i("ggppptime", "MergePicture-拍照保存成功: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("全景拍照保存成功");
                            }
                        });
                        CyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    } else {
                        Dbug.i("ggppptime", "MergePicture-拍照合成失败: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("合成失败");
                                mHandler.removeCallbacks(downloadRunnable);
                                download_progress.setVisibility(View.GONE);
                            }
                        });
                        CyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    }
                    mHandler.sendEmptyMessage(17);

                }
            }).start();
        } else {
            cyvoRo.setImage(bitmap, 1f, true);
        }
    }


    /**
     * 获取当前采样率
     *
     * @param camera 摄像头选择
     */
    private int getSampleRate(int camera) {
        // This defaults to 8000 when no settings exist. Camera 1 reads the rear value and any
        // other value reads the front.
        int sampleRate = 8000;
        DeviceSettingInfo info = MainApplication.getApplication().getDeviceSettingInfo();
        if (info != null) {
            if (camera == 1) {
                sampleRate = info.getRearSampleRate();
            } else {
                sampleRate = info.getFrontSampleRate();
            }
        }
        return sampleRate;
    }

    /**
     * 获取当前帧率
     *
     * @param camera 摄像头选择
     */
    private int getVideoRate(int camera) {
        // This defaults to 25 when no settings exist. Camera 1 reads the rear value and any other
        // value reads the front.
        int rate = 25;
        DeviceSettingInfo info = MainApplication.getApplication().getDeviceSettingInfo();
        if (info != null) {
            if (camera == 1) {
                rate = info.getRearRate();
            } else {
                rate = info.getFrontRate();
            }
        }
        return rate;
    }


    public void stopLocalRecording() {
        isRecordPrepared = false;
        // Share recording stops first. The recorder is then closed and nulled, so repeat calls do
        // nothing.
        stopShareRecording();
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        hideVideoUI();
    }

    private void stopRecordingTexture() {
        // This only acts while recording is active.
        if (recording) {
            mStreamView1.setRecordState(isRecordPrepared);
            mRecordEncoder.stopRecording();
            recording = false;
            // With a song chosen, any pending merge is dropped and one is scheduled 1 s later.
            // Without a song, the file goes straight to the media scanner.
            if (selectedMusic && (song != null) && (song.getPath() != null)) {
                // 需要合成视频
                mHandler.removeMessages(28);
                mHandler.sendEmptyMessageDelayed(28, 1000);
            } else {
                FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(oldVideoUrl), "video/mp4");
            }
        }
    }


    /**
     * 开启视频硬编码录像
     */
    private void startLocalRecordingGL() {
        // Returning here keeps repeated starts from resetting a recording in progress.
        if (isRecordPrepared) {
            return;
        }
        initRecordFBO();
        Dbug.i("HDManualCtrlActivityTAG", "VIDEO_SIZE=  - " + dataWidth + " - " + mApplication.getJPEG());
        // The view's render is recorded when the saved video width differs from the stream or a
        // filter is on, provided pixel readback is available. Otherwise the raw stream data is
        // recorded.
        if ((mApplication.videoWidthSave != dataWidth || isFilter)
                && MainApplication.hasReadPixel) {
            initVideoViewRecord();
            recordSrcData = false;
            isRecordPrepared = true;
            videoFPS = 0;
            mStreamView1.setRecordState(true);
            showVideoUI();
        } else {
            recordSrcData = true;
            // For a JPEG stream, recording is armed by the flags alone. Other formats start the JL
            // recorder.
            if (mApplication.getJPEG()) {
                isRecordPrepared = true;
                videoFPS = 0;
                showVideoUI();
            } else {
                startRecordJL();
            }
        }
    }
}
