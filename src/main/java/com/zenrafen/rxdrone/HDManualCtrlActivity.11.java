package com.zenrafen.rxdrone;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Util.FileUtil;
import com.Util.UDPClientGPS;
import com.Util.WifiHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.BufChangeHex;
import com.fh.util.Dbug;
import com.fh.util.ProtocolOfGPS;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.task.IGpsListener;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.TranRockerBgView;
import com.zenrafen.widget.media.BitmapSurfaceTexture;
import com.zenrafen.widget.media.IMediaGles;
import com.zenrafen.widget.media.RecorderSurfaceTexture;
import com.zenrafen.widget.media.RecordingCallback;
import com.zenrafen.widget.media.VideoTextureRenderer;
import com.yang.camera.RecordOpenGLCallback;
import com.yang.camera.component.CameraRecordEncoder2;
import java.io.File;
import java.nio.IntBuffer;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, VideoManager.Callback,
        OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {

    private boolean isRecordPrepared;
    private CameraRecordEncoder2 mRecordEncoder;
    private boolean recording;
    private int screenRotation=1;
    private int pictureWidth, pictureHeight;
    private float videoScale, videoAngle;
    boolean selectedMusic;
    Song song;
    private int videoFPS;
    private float secondCountFloat;
    private int videoRate;
    TextView waitting;
    private RecorderSurfaceTexture mRecorderSurfaceTexture;
    private int rVideoWidth,rVideoHeight;
    private boolean isSecondCamera;
    private boolean takeFromScreen;
    private boolean isTakeOnMediaPhoto;
    private float rudderLessX, rudderLessY;
    private boolean isRoker;
    ImageView con_rotate;
    private boolean isRecording;
    private boolean isShowPtz;
    private float pivotoldX;
    private float pivotoldY;
    ImageView ptz_picture;
    private boolean isRotate;
    private Bitmap bmpThumb;
    boolean firstRotate;
    public IjkVideoView mStreamView1;
    TranRockerBgView tranRudder;
    ImageView con_hide;
    private int mWidthBase;
    private int mHeightBase;
    private Runnable xuanRunnable;
    private Handler sendHandler;
    private Runnable rcRunnable;
    private ProtocolOfGPS protocolGPS;
    private UDPClientGPS clientGPS;
    private final Handler mHandler;
    private IGpsListener iGpsListener;

    /**
     * This toggles the PTZ view. Showing it zeroes the rudder offsets and zooms the picture 3x,
     * and hiding it resets the touch transform. Renderers of other types are left untouched, but
     * the controls still change visibility.
     */
    private void showPtz() {
        IMediaGles mediaGles=mStreamView1.getVideoTextureRenderer();
        isShowPtz=!isShowPtz;
        if(isShowPtz) {
            rudderLessX=0f;
            rudderLessY=0f;
            if ((mediaGles instanceof VideoTextureRenderer)) {
                VideoTextureRenderer videoTextureRenderer=(VideoTextureRenderer) mediaGles;
                // The second argument is the opposite of the rotate mode, so zoom behaves
                // differently while rotate mode is on.
                videoTextureRenderer.getTouchRenderHelper().setScale(3.0f,!isRotate);
            }else if ((mediaGles instanceof BitmapSurfaceTexture)) {
                BitmapSurfaceTexture  videoTextureRenderer=(BitmapSurfaceTexture) mediaGles;
                videoTextureRenderer.getTouchRenderHelper().setScale(3.0f,!isRotate);
            }
            ptz_picture.setVisibility(View.VISIBLE);
            tranRudder.setVisibility(View.VISIBLE);
        }else{
            if ((mediaGles instanceof VideoTextureRenderer)) {
                VideoTextureRenderer videoTextureRenderer=(VideoTextureRenderer) mediaGles;
                videoTextureRenderer.getTouchRenderHelper().reset();
            }else if ((mediaGles instanceof BitmapSurfaceTexture)) {
                BitmapSurfaceTexture  videoTextureRenderer=(BitmapSurfaceTexture) mediaGles;
                videoTextureRenderer.getTouchRenderHelper().reset();
            }
            ptz_picture.setVisibility(View.GONE);
            tranRudder.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * 旋转镜像模式
     */
    private void setRotate() {
        // The base surface size is captured before the toggle, on every call.
        mWidthBase = mStreamView1.getSurfaceWidth();
        mHeightBase =  mStreamView1.getSurfaceHeight();
        isRotate = !isRotate;
        if (isRotate) {
            // Rotate mode and the rocker cannot be on together, so turning rotate on switches the
            // rocker off and restores its button image.
            if(isRoker) {
                isRoker = false;
                rokerOff();
                con_hide.setImageResource(R.mipmap.mv_game);
            }
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate_press);
            // The delayed message 29 is sent only on the first time rotate mode is entered.
            if (firstRotate) {
                firstRotate = false;
                mHandler.sendEmptyMessageDelayed(29, 3000);
            }
        }else{
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
        }
        resetRS();
    }

    private void startGpsUdp() {
        // The client and its listener registration are set up once. Later calls only restart the
        // UDP link.
        if (clientGPS == null) {
            clientGPS = UDPClientGPS.getInstance();
            clientGPS.registerGpsUdpListener(iGpsListener);
            clientGPS.setUpdate(false);
        }
        String selfAddress = WifiHelper.getLocalIpAddress();
        // The local subnet picks the gateway at .1 on that subnet. Any other subnet starts
        // nothing.
        if (selfAddress.contains("192.168.80.")) {
            try {
                clientGPS.startGpsUdp(150, "192.168.80.1");
                clientGPS.resume();
                // rcRunnable is scheduled only after the link starts. An exception skips it
                // without any message.
                sendHandler.postDelayed(rcRunnable, 200);
            } catch (Exception e) {

            }
        } else if (selfAddress.contains("192.168.28.")) {
            try {
                clientGPS.startGpsUdp(150, "192.168.28.1");
                clientGPS.resume();
                sendHandler.postDelayed(rcRunnable, 200);
            } catch (Exception e) {

            }
        }
    }

    private void closeGpsUdp() {
        // After this the client object stays non-null, so the next startGpsUdp reuses it without
        // creating a new one.
        if (clientGPS != null) {
            clientGPS.setUpdate(false);
            clientGPS.pause();
            clientGPS.unregisterGpsUdpListener(iGpsListener);
            clientGPS.releaseListener();
        }
    }
    /**
     * Frames have a 7-byte header, and the command key is byte 3. Shorter buffers are dropped,
     * because the sub-command cases read up to index 6.
     */
    private void unpackRXData(byte[] buffer) {
        if (buffer == null || buffer.length < 7) {
            return;
        }
        int key = BufChangeHex.byteToInt(buffer[3]);
        switch (key) {
            case 100:
                // This case reads bytes up to index 17, so it needs at least 18 bytes. A shorter
                // frame skips this case but still goes through the chained-frame check below.
                if (buffer.length < 18) {
                    break;
                }
                if (buffer[4] == 0x10) {
                    protocolGPS.verify = true;
                    protocolGPS.rxID0 = buffer[14];
                    protocolGPS.rxID1 = buffer[15];
                    protocolGPS.rxID2 = buffer[16];
                    protocolGPS.rxID3 = buffer[17];
                    Dbug.i("ReceiveDataGps0", "onGpsResult:0x64 100  true");
                } else {
                    protocolGPS.verify = false;
                    Dbug.i("ReceiveDataGps0", "onGpsResult:0x64 100  false");
                }
                Dbug.i("ReceiveDataGps0", "hw_Version= " + BufChangeHex.byteToInt(buffer[7],buffer[6])+",checkSum_Version= "+BufChangeHex.byteToInt(buffer[9],buffer[8])+",sw_devVersion= "+ BufChangeHex.byteToInt(buffer[11],buffer[10])
                        +" ,sw= "+BufChangeHex.toHex(new byte[]{buffer[13],buffer[12],buffer[11],buffer[10]}));
                // Any reply to this command, accepted or not, clears both flags.
                protocolGPS.needInitialized = false;
                protocolGPS.needNormalCmd = false;
                break;
            case 101:
                protocolGPS.needInitialized = false;
                protocolGPS.setPlaneData(buffer);
                break;
            case 102:
                // Byte 6 carries the calibration state. Other values give no toast, only the log
                // line.
                switch (BufChangeHex.byteToInt(buffer[6])) {
                    case 0x10:
                        ToastUtils.show(getString(R.string.calibration));
                        break;
                    case 0x11:
                        ToastUtils.show(getString(R.string.calibration_success));
                        break;
                    case 0x12:
                        ToastUtils.show(getString(R.string.calibration_fail));
                        break;
                    default:
                        break;
                }
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x66 ");
                break;
            case 107:
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x6B ");
                break;
            case 109:
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x6D ");
                break;
            case 110:
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x6E ");
                break;
            case 160://0xA0
                int subType = BufChangeHex.byteToInt(buffer[6]);//子命令参数
                switch (subType) {
                    case 0x01: //take picture
                        takePhoto(null);
                        break;
                    // Start and stop both call takeVideo, so each checks isRecordPrepared first. A
                    // repeated start or stop command then cannot flip the recording state the
                    // wrong way.
                    case 0x02:
                        if (!isRecordPrepared) {
                            takeVideo(null);
                        }
                        break;
                    case 0x04: //stop recording Video
                        if (isRecordPrepared) {
                            takeVideo(null);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 112:
                Dbug.i("ReceiveDataGps0", "onGpsResult:0x70 ");
                break;
            case 113:
                BufChangeHex.byteToInt(buffer[6]);
                break;
            default:
                break;
        }

        // The frame length is the two-byte field at bytes 4 and 5, with byte 5 passed first, plus
        // the 7 header bytes. For example, a field value of 11 gives dataLength 18, so the next
        // frame would start at index 18.
        int dataLength = BufChangeHex.bytesToInt(new byte[]{buffer[5], buffer[4]}) + 7;//包含协议头的字节长度
        // 后面紧跟着以 "FH" 开头的下一帧
        if (dataLength >= 7 && dataLength + 1 < buffer.length && buffer[dataLength] == 70 && buffer[dataLength + 1] == 72) {
            Dbug.i("HDManualCtrlActivityTAG", "unpack data RX dataLength = " + dataLength);
            int nextLength = buffer.length - dataLength;
            byte[] tmpData = new byte[nextLength];
            System.arraycopy(buffer, dataLength, tmpData, 0, nextLength);
            unpackRXData(tmpData);
        }
    }
    private void initVideoViewRecord() {
        mStreamView1.setVideoDstSize(mApplication.videoWidthSave, mApplication.videoHeightSave);
        mStreamView1.setRecordCallback(new RecordingCallback() {
            @Override
            public void onBuffer(IntBuffer pixelBuffer) {
                if (isTakeOnMediaPhoto) {
                    // The flag is cleared before the worker thread starts, so later buffers do not
                    // cause a second capture for the same request.
                    isTakeOnMediaPhoto = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Dbug.i("HDManualCtrlActivityTAG", " 拍照 onBuffer");
                            String photoPName, photoLPath;
                            photoPName = AppUtils.getLocalPhotoName();
                            photoLPath = AppUtils.getCameraPath() + File.separator + photoPName;
                            // The bitmap takes the current surface size, so the pixel buffer must
                            // hold at least that many pixels for copyPixelsFromBuffer.
                            Bitmap bmpSave = Bitmap.createBitmap(mStreamView1.getSurfaceWidth(), mStreamView1.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
                            // A duplicate is rewound so that the shared buffer's own position is
                            // left untouched.
                            IntBuffer intBufferCopyShot = pixelBuffer.duplicate();
                            intBufferCopyShot.rewind();
                            bmpSave.copyPixelsFromBuffer(intBufferCopyShot);
                            Dbug.i("HDManualCtrlActivityTAG", "isTakeOnMediaPhoto w=" + bmpSave.getWidth() + " ,h=" + bmpSave.getHeight());
                            Bitmap bmpFilp;
                            // In portrait, the thumbnail is built at 144x256 and turned -90
                            // degrees. The saved picture uses pictureHeight and pictureWidth in
                            // swapped order and a separate portrait file name.
                            if (isSecondCamera|| screenRotation==0) {
                                Bitmap bmpFilpOld = BitmapUtil.getBitmapSizeByC(bmpSave, 144, 256, true);
                                bmpThumb = BitmapUtil.setRotationByC(bmpFilpOld, -90);
                                bmpFilp=BitmapUtil.adjustBitmapSizeByC(bmpSave,pictureHeight,pictureWidth,-pivotoldX,-pivotoldY,(int) videoAngle, videoScale, null,true);
                                photoPName = AppUtils.getLocalPhotoPName();
                                photoLPath = AppUtils.getCameraPath() + File.separator + photoPName;
                            } else {
                                bmpThumb = BitmapUtil.getBitmapSizeByC(bmpSave, 256, 144, true);
                                bmpFilp=BitmapUtil.adjustBitmapSizeByC(bmpSave,pictureWidth,pictureHeight,-pivotoldX,-pivotoldY,(int) videoAngle, videoScale, null,true);
                            }
                            // Message 38 is sent as soon as the thumbnail exists, before the full
                            // image is written to disk.
                            mHandler.sendEmptyMessage(38);
                            // The full-size bitmap is recycled only when the save reports success.
                            if (AppUtils.bitmapToFile(mApplication.getApplicationContext(), bmpFilp, photoLPath, photoPName, 99)) {
                                if (!bmpFilp.isRecycled()) {
                                    bmpFilp.recycle();
                                }
                            }
                            System.gc();
                            FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(photoLPath), "image/jpeg");
                        }
                    }).start();
                }
            }

            @Override
            public void onTextureID(int textureID) {
                if (mRecorderSurfaceTexture != null) {
                    mRecorderSurfaceTexture.setTextureID(textureID);
                    if (mRecorderSurfaceTexture.isRecording()) {
                        // On the first texture after recording starts, the encoder is not running
                        // yet. So this frame only sets the sizes and starts EGL on the renderer's
                        // context instead of encoding.
                        if (!mRecorderSurfaceTexture.isRunning()) {
                            IMediaGles mediaGles=mStreamView1.getVideoTextureRenderer();
                            if(mediaGles!=null) {
                                Dbug.i("HDManualCtrlActivityTAG", "onSizeChange-videoWidthSave= " + mApplication.videoWidthSave + " ,videoHeightSave= " + mApplication.videoHeightSave);
                                Dbug.i("HDManualCtrlActivityTAG", "onSizeChange-rVideoHeight= " + rVideoWidth + " ," +
                                        "rVideoHeight= " + rVideoHeight + " ,sameSize=" + takeFromScreen);
                                mRecorderSurfaceTexture.setVideoSize(mStreamView1.getSurfaceWidth(),mStreamView1.getSurfaceHeight());
                                // For the second camera or screenRotation 0, the recorded width
                                // and height are swapped to give a portrait video.
                                if (isSecondCamera|| screenRotation==0) {
                                    mRecorderSurfaceTexture.onSizeChange(rVideoHeight, rVideoWidth);
                                } else {//横屏录像
                                    mRecorderSurfaceTexture.onSizeChange(rVideoWidth, rVideoHeight);
                                }
                                if ((mediaGles instanceof VideoTextureRenderer)) {
                                    VideoTextureRenderer videoTextureRenderer=(VideoTextureRenderer) mediaGles;
                                    mRecorderSurfaceTexture.startEgl(videoTextureRenderer.getEglContext());
                                }else if ((mediaGles instanceof BitmapSurfaceTexture)) {
                                    BitmapSurfaceTexture  videoTextureRenderer=(BitmapSurfaceTexture) mediaGles;
                                    mRecorderSurfaceTexture.startEgl(videoTextureRenderer.getEglContext());
                                }
                            }
                        } else {
                            mRecorderSurfaceTexture.setTextureFrame();
                            videoFPS++;
                            int sr = 1;
                            // This pads toward a target of secondCountFloat * videoRate frames.
                            // Each threshold the count is still under adds one more copy of the
                            // current texture, up to 4 per callback. Example: with 10 s at 30 fps
                            // the target is 300. At videoFPS 280 the checks against 298, 292 and
                            // 284 all pass, so this callback pushes 4 frames.
                            if (videoFPS < secondCountFloat * videoRate - 2) {
                                mRecorderSurfaceTexture.setTextureFrame();
                                videoFPS++;
                                sr++;
                            }
                            if (videoFPS < secondCountFloat * videoRate - 8) {
                                mRecorderSurfaceTexture.setTextureFrame();
                                videoFPS++;
                                sr++;
                            }
                            if (videoFPS < secondCountFloat * videoRate - 16) {
                                mRecorderSurfaceTexture.setTextureFrame();
                                videoFPS++;
                                sr++;
                            }
                            Dbug.i("HDManualCtrlActivityTAG", " 录像 onBuffer= "+sr+" ,videoFPS= " + videoFPS+" ,videoRate= " +secondCountFloat * videoRate);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Only errors whose text contains "failed" show the tip and hide the waiting view.
                // Every error still sends message 25.
                if (error.contains("failed")) {
                    ToastUtils.show(R.string.recordtip);
                    waitting.setVisibility(View.GONE);
                }
                // The recording callback may not run on the UI thread, so stopping is posted to
                // it.
                if (isRecordPrepared) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLocalRecording();
                        }
                    });
                }
                if (mHandler != null)
                    mHandler.sendEmptyMessage(25);
            }
        }, false);
    }
    private void initRecordFBO() {
        // The encoder and its callback are created only once. Later calls leave them and the
        // recording flag unchanged.
        if (mRecordEncoder == null) {
            mRecordEncoder = new CameraRecordEncoder2();
            mRecordEncoder.setCallback(new RecordOpenGLCallback() {
                @Override
                public void onSuccess(final String videoPath) {
                    // Remove-then-send keeps at most one pending merge message 28 when music has
                    // been chosen. Without music, the video path is published directly.
                    if (selectedMusic && song != null && song.getPath() != null) {//需要视频合成
                        mHandler.removeMessages(28);
                        mHandler.sendEmptyMessageDelayed(28, 1000);
                    } else {//不合成音频
                        pushData(true, videoPath);
                    }
                }
                @Override
                public void onFailed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String tips = getString(R.string.take_video_open_failed);
                            // The permission hint is added only when write access to external
                            // storage is not granted.
                            if (ContextCompat.checkSelfPermission(
                                    getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                tips = tips + "--" + getString(R.string.request_sdcard_permission);
                            }
                            ToastUtils.show(tips);
                            stopLocalRecording();
                        }
                    });
                }
            });
            recording = mRecordEncoder.isRecording();
        }
    }
}
