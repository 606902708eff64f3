package com.zenrafen.rxdrone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.Dbug;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfQuanzhi;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.nortavel.openCVJni;
import com.daldanex.utils.VideoManager;
import com.zenrafen.device.cmd.CommandBus;
import com.zenrafen.device.cmd.IObserver;
import com.zenrafen.interfaces.OnSelectedListener;
import com.zenrafen.widget.DetectorThread;
import com.zenrafen.widget.FFmpegDecodeThread;
import com.zenrafen.widget.IjkVideoView;
import com.zenrafen.widget.Nv21ToBitmap;
import com.zenrafen.widget.RectView;
import com.zenrafen.widget.StabImageThread;
import com.zenrafen.widget.media.BitmapSurfaceTexture;
import com.zenrafen.widget.media.IMediaGles;
import com.zenrafen.widget.media.VideoTextureRenderer;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Screen that shows the video stream and runs the detection, follow, palm and obstacle modes on
 * worker threads, posting their results back to the views.
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, VideoManager.Callback, OnWifiCallBack, IObserver<CmdInfo>, View.OnClickListener {

    private int screenMianji; //视频画面的面积
    ImageView btn_speed;
    ImageView con_bizhang;
    ImageView palm_follow;
    ImageView open_palmVideo;
    /*********************************************************************************************/
    private float cBodyWidth;
    private float cPalmWidth;
    private int mWidthBase;
    private RectView mRectView;
    private int dataWidth; //图传视频的宽
    private int dataHeight;

    private float mWidthRatio;
    private float mHeightRatio;


    public IjkVideoView mStreamView1;
    private boolean online;
    private boolean isPortrait = false;

    /*********************************************************************************************/


    private Protocol1 protocol1;
    private ProtocolOfQuanzhi protocolHuiYuan;

    /*********************************************************************************************/

    private Handler.Callback handlerCallback;

    /*********************************************************************************************/

    private boolean isRokerSend;
    private HandlerThread sendThread;
    private Handler workHandler;

    private final Handler mHandler;
    private int mSpeed;

    FFmpegDecodeThread fFmpegDecodeThread;
    DetectorThread detectorThread;

    StabImageThread stabThread;

    float scaleWidthOld;
    float scaleWidth;
    private float videoScale, videoAngle;
    private float pivotX, pivotY, pivotoldX, pivotoldY;
    LinearLayout tip_bizhang;

    private boolean mBiZhang;
    private boolean mIsBiZhang;
    private boolean followFBMode;
    private boolean palmVideo;
    private boolean followPalm;
    private boolean flyMode;
    private boolean isFrontCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 文件操作类
        getEditor();

        setContentView(R.layout.activity_hdmanual_ctrl);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = this.getIntent();
        online = intent.getBooleanExtra("online", false);
        Dbug.i(tag, "ConnectionMSG:online == " + this.online);
        mWifiHelper.registerOnWifiCallback(this);
        initView0();
        initView();
        visibleView(true);
        setTrim();

        // The thread must be started before getLooper(), which waits for the looper to exist;
        // messages sent to workHandler then run on this thread, not the UI thread.
        sendThread = new HandlerThread("workThread");
        sendThread.start();
        workHandler = new Handler(sendThread.getLooper(), handlerCallback);

        visibleTip();

        // Speed level 1 pairs with the btn_speed_60 image set below; change both together.
        mSpeed = 0x01;
        setSpeed(mSpeed);
        btn_speed.setImageResource(R.mipmap.btn_speed_60);

        tranRudderInit();//飞行模式切换
        initFlyMode();

        Nv21ToBitmap.getInstance().initNv21ToBitmap(this);

        CommandBus.getInstance().register(this);

        //屏幕方向
        if (mApplication.portraitCodec == 0){
            /** 设置方向（sensor自动） **/
            HDManualCtrlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else if (mApplication.portraitCodec == 1){
            /** 设置竖屏 **/
            HDManualCtrlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if (mApplication.portraitCodec == 2){
            /** 设置横屏**/
            HDManualCtrlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    } else {
                    }
                }
                break;
            default:
                break;
        }
    }



    private boolean rectTouch(View v,MotionEvent event) {
        // Only the press is forwarded, and only while a follow detector is running; returning true
        // consumes every event, so the rest of the gesture keeps coming here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (detectorThread != null && detectorThread.isRunning() && detectorThread.isFollow()){
                detectorThread.setClickXY(event.getX(), event.getY());
            }
        }
        return true;
    }

    /**
     * Returns the stream view and the renderer's touch helper to no rotation, scale 1 and zero
     * offset, so later gestures start from a neutral state.
     */
    private void resetRS() {
        mStreamView1.setRotation(0);
        mStreamView1.setRS(0, 1, 0, 0);
        mStreamView1.setXY(mStreamView1.getPivotX(), mStreamView1.getPivotY());
        pivotX = 0;
        pivotY = 0;
        pivotoldX = 0;
        pivotoldY = 0;

        videoAngle = 0;
        mStreamView1.setSize(1, 1);
        scaleWidthOld = scaleWidth = videoScale = 1f;

        IMediaGles videoTextureRenderer = mStreamView1.getVideoTextureRenderer();
        if (videoTextureRenderer instanceof VideoTextureRenderer){
            ((VideoTextureRenderer) videoTextureRenderer).getTouchRenderHelper().reset();
        } else if (videoTextureRenderer instanceof BitmapSurfaceTexture){
            ((BitmapSurfaceTexture) videoTextureRenderer).getTouchRenderHelper().reset();
        }
    }

    /**
     * Clamps to 0.2..4: 5 becomes 4 and 0.1 becomes 0.2. A NaN fails every comparison and falls to
     * the last branch, which sets the view size to 1.
     */
    private void setScaleOfIjk(float scale){
        if (scale >= 0.2f && scale <= 4f) {
            mStreamView1.setSize(scale, scale);
        } else {
            if (scale < 0.2f) {
                mStreamView1.setSize(0.2f, 0.2f);
                scale = 0.2f;
            } else if (scale > 4f) {
                mStreamView1.setSize(4f, 4f);
                scale = 4f;
            } else{
                mStreamView1.setSize(1, 1);
            }
        }
        // The clamped scale is stored, so the next pinch builds on what is actually shown.
        scaleWidthOld = scale;
        videoScale = scale;
    }

    /**
     * Moves the view to its pivot plus the stored offset plus the new drag, kept inside the
     * screen. Example: pivot 200, offset 0 and drag -300 give -100; if y is negative too, both
     * snap to 0.
     */
    private void setSelfPivot(float distance0,float distance1){
        float newPX = pivotX + distance0;
        float newPY = pivotY + distance1;
        float newPivotX = mStreamView1.getPivotX();
        float newPivotY = mStreamView1.getPivotY();
        float v0 = newPX + newPivotX;
        float v1 = newPY + newPivotY;


        if (v0 < 0 && v1 < 0) {
            v0=0;
            v1=0;
        }
            else if (v0>0&&v1<0){
            if (v0 > MainApplication.screenWidth) {
                v0= MainApplication.screenWidth;
            }
            v1 = 0;
        }
            else if (v0<0&&v1>0){
            if (v1 > MainApplication.screenHeight) {
                v1= MainApplication.screenHeight;
            }
            v0=0;
        }else {
            if (v0 > MainApplication.screenWidth) {
                v0= MainApplication.screenWidth;
            }else{
                pivotoldX = newPX;
            }
            if (v1 > MainApplication.screenHeight) {
                v1= MainApplication.screenHeight;
            }else{
                pivotoldY = newPY;
            }

        }

        // The stored offset is taken from the clamped position, so a later drag starts from where
        // the view was actually placed.
        pivotoldX = v0 - mStreamView1.getPivotX();
        pivotoldY = v1 - mStreamView1.getPivotY();

        Dbug.i("HDManualCtrlActivityTAG", "setSelfPivot00: "+(v0 - mStreamView1.getPivotX())+"++"+(v1 - mStreamView1.getPivotY()));
        Dbug.i("HDManualCtrlActivityTAG", "setSelfPivot11: " + v0 + "--" + v1);
        mStreamView1.setXY(v0, v1);
    }

    private void initFFmpegDecodeThread(){
        if (fFmpegDecodeThread == null){
            fFmpegDecodeThread = new FFmpegDecodeThread(mApplication.getApplicationContext());
            fFmpegDecodeThread.setDetectorCallBack(new OnSelectedListener() {
                @Override
                public void onSelected(Object obj) {
                    // Each queueing consumer gets its own copy, so the detector and the stabiliser
                    // never share one array with each other or with the callback's buffer.
                    byte[] data = (byte[]) obj;
                    if (detectorThread != null) {
                        byte[] mydata = new byte[data.length];
                        System.arraycopy(data, 0, mydata, 0, data.length);
                        detectorThread.addData(mydata);
                    }
                    if (stabThread != null) {
                        if (isFrontCamera) {
                            byte[] mydata = new byte[data.length];
                            System.arraycopy(data, 0, mydata, 0, data.length);
                            stabThread.addData(mydata);
                        } else {
                            // Without front-camera stabilisation the frame is converted and drawn
                            // straight away instead of being queued; this only happens while a
                            // stabiliser thread exists.
                            Bitmap bitmap = Nv21ToBitmap.getInstance().nv21ToBitmap(data, dataWidth, dataHeight);
                            mStreamView1.drawBitmap(bitmap);
                        }
                    }
                }
            });
        }
        // Resolution and YUV decoder are set on every call, not only on creation, so a size change
        // since the last start is picked up.
        fFmpegDecodeThread.setDataResolution(dataWidth, dataHeight);
        fFmpegDecodeThread.initYuvDecoder();
    }


    private void initDetectionThread(){
        if (detectorThread == null) {
            detectorThread = new DetectorThread(this, mApplication.getDeviceSettingInfo().getFrontFormat());
            detectorThread.setDetectorCallBack(new DetectorThread.DetectorCallBack() {
                @Override
                public void onFollowRects(Rect rect) {
                    // Views are only touched on the UI thread, so each detector result is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(rect);
                            sendFollowData(rect, detectorThread.isBody(), true, true, !detectorThread.isGesture(), mStreamView1.getWidth(), mStreamView1.getHeight());
                        }
                    });
                }

                @Override
                public void onDetectionRects(List<Rect> list) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(list, "G");
                        }
                    });
                }

                @Override
                public void onNoTarget() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.clean();
                        }
                    });
                }

                @Override
                public void onBiZhangResult(boolean isBi) {
                    if (isBi){
                        // Every obstacle hit cancels the pending message 40; a clear result sends
                        // it again after 3000 ms, so it fires 3 s after a clear result unless
                        // another hit comes first.
                        mHandler.removeMessages(40);
                        protocolHuiYuan.setOVWarn(true);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tip_bizhang.getVisibility() != View.VISIBLE){
                                    tip_bizhang.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // 限制通道2的值不超过128
                        if ((protocol1.getChannel2() & 0xff) > 128 ){
                            protocol1.setChannel2(128);
                        }

                    }else{
                        mHandler.sendEmptyMessageDelayed(40,3000);

                    }
                }
            });
        }

        RelativeLayout.LayoutParams rectViewParams = (RelativeLayout.LayoutParams) mRectView.getLayoutParams();
        // In portrait the box overlay is only as tall as the video surface, so boxes line up with
        // the picture.
        if (isPortrait){
            rectViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rectViewParams.height = mStreamView1.getSurfaceHeight();
            mRectView.setLayoutParams(rectViewParams);
        }else {
            rectViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rectViewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mRectView.setLayoutParams(rectViewParams);
        }

        // Scale from data pixels to surface pixels: a 1920-wide surface over 1280-wide data gives
        // 1.5. dataWidth and dataHeight must be set before this runs; a zero gives an infinite
        // ratio.
        mWidthRatio =  (float) mStreamView1.getSurfaceWidth() / dataWidth;
        mHeightRatio = (float) mStreamView1.getSurfaceHeight() / dataHeight;
        detectorThread.setRatio(mWidthRatio, mHeightRatio);
        detectorThread.setDataResolution(dataWidth, dataHeight);
    }

    private void initStabImageThread(){
        if (stabThread == null) {
            // Runs only when the stabiliser is first created; for example, 720-row video passes
            // 90.
            openCVJni.initStab(dataHeight / 8);
            int frontFormat = mApplication.getDeviceSettingInfo().getFrontFormat();
            stabThread = new StabImageThread(mApplication.getApplicationContext(), frontFormat, new StabImageThread.StabImageCallBack() {
                @Override
                public void onResult(Mat mat) {

                    if (mStreamView1 != null && stabThread.isRunning()) {
                        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(mat, bitmap, false);
                        mStreamView1.drawBitmap(bitmap);
                        mat.release();
                    }
                }
            });
        }
        stabThread.setDataResolution(dataWidth, dataHeight);
        stabThread.startStabThread();
        stabThread.setStabEnable(mApplication.getDeviceDesc().getVideo_eis());
    }

    private void setDetector(int checkedId,boolean isFollow) {
        // Two thirds of the screen area: 1920 x 1080 gives 1382400.
        screenMianji = (int)((float) MainApplication.screenWidth * MainApplication.screenHeight * 2.0f / 3.0f);
        if (MainApplication.isGuangJiao) {
            // Integer division: with mWidthBase 1920 this gives 640 - 128 = 512, and the other
            // branch gives 640 - 120 = 520. The palm width is 192, less 50 for wide angle.
            cBodyWidth = mWidthBase / 3 - mWidthBase / 15;
            cPalmWidth = mWidthBase / 10 - 50;
        } else {
            cBodyWidth = mWidthBase / 3 - mWidthBase / 16;
            cPalmWidth = mWidthBase / 10;
        }

        int frontFormat = mApplication.getDeviceSettingInfo().getFrontFormat();
        // The decode thread is only used with front format 1.
        if (frontFormat == 1) {
            initFFmpegDecodeThread();
            fFmpegDecodeThread.startDecoderThread(false);
        }
        // Any mode other than 3, the obstacle mode started by startDetectionBiZhang, turns
        // obstacle avoidance off.
        if (checkedId != 3) {
            mBiZhang = false;
        }
        initDetectionThread();
        detectorThread.init(checkedId);
        // Acts as a toggle: a stopped detector is started in the given mode, while a running one
        // is released and its boxes are hidden.
        if (!detectorThread.isRunning()) {
            detectorThread.setFollow(isFollow);
            detectorThread.setGesturePhoto(!isFollow);
            detectorThread.startDetectorThread();
            mRectView.setLines(!isFollow);

            if (checkedId == 2 || checkedId == 1) {
                mRectView.setVisibility(View.VISIBLE);
            } else if (checkedId == 0) {
                if (detectorThread.isFollow()) {
                    mRectView.setVisibility(View.VISIBLE);
                }else{
                    mRectView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (detectorThread.isFollow() && !detectorThread.isGesture() ){
                detectorThread.isBody();
            }
            detectorThread.release();

            mRectView.setVisibility(View.GONE);
            // With EIS on, the decoder keeps running because it also feeds the stabiliser.
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                if (!mApplication.getDeviceDesc().getVideo_eis()) {
                    fFmpegDecodeThread.release();
                }
            }
        }
    }

    private void stopDeteThread(){
        // Assumes detectorThread exists. Every mode flag is cleared after stopping.
        if (detectorThread.isFollow() && !detectorThread.isGesture() ){
            detectorThread.isBody();
        }
        detectorThread.release();
        mRectView.setVisibility(View.GONE);
        if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
            if (!mApplication.getDeviceDesc().getVideo_eis()) {
                fFmpegDecodeThread.release();
            }
        }
        followPalm = palmVideo = mBiZhang =mIsBiZhang= followFBMode = false;
    }


    private void startVisionFollow(int checkedId){
        // A running detector is switched to the new mode in place instead of being restarted.
        if (detectorThread != null && detectorThread.isRunning()) {
            detectorThread.init(checkedId);
            detectorThread.setFollow(true);
            mRectView.setLines(false);

        } else {
            setDetector(checkedId,true);
        }
        // Follow modes are exclusive: entering one clears the others and resets the obstacle icon
        // and warning.
        followPalm = palmVideo = mBiZhang = mIsBiZhang=false;

        con_bizhang.setImageResource(R.mipmap.bizhang);
        tip_bizhang.setVisibility(View.GONE);
    }

    private void startPalmFollow(){
        if (detectorThread != null && detectorThread.isRunning()) {
            detectorThread.init(0);
            detectorThread.setFollow(true);
            mRectView.setLines(false);
        } else {
            setDetector(0,true);
        }
        flyMode =followFBMode = palmVideo = mBiZhang = mIsBiZhang=false;

        con_bizhang.setImageResource(R.mipmap.bizhang);
        tip_bizhang.setVisibility(View.GONE);

    }

    private void startPalmVideo(){
        if ( detectorThread != null && detectorThread.isRunning()) {
            detectorThread.init(0);
            detectorThread.setGesturePhoto(true);
            mRectView.setLines(true);
            mRectView.setVisibility(View.VISIBLE);
        }else{
            setDetector(0,false);
        }
        followPalm = flyMode = followFBMode = mBiZhang = mIsBiZhang=false;

        con_bizhang.setImageResource(R.mipmap.bizhang);
        tip_bizhang.setVisibility(View.GONE);
    }

    private void startDetectionBiZhang(){
        // mBiZhang must already hold the wanted state; true starts detection in mode 3, and false
        // stops it.
        if (mBiZhang ) {
            firstChoose = true;
            isRokerSend = true;

            if (detectorThread != null && detectorThread.isRunning()) {
                detectorThread.init(3);
                detectorThread.setGesturePhoto(false);
            } else {
                setDetector(3, false);
            }
            // Obstacle mode draws no boxes and returns the palm buttons to their idle images.
            mRectView.setVisibility(View.GONE);
            flyMode = followFBMode = followPalm = palmVideo = false;
            ////飞行模式归位
            open_palmVideo.setImageResource(R.mipmap.bg_palm1);
            palm_follow.setImageResource(R.mipmap.bg_palm);
        } else {
            if (detectorThread != null) {
                detectorThread.release();
            }
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                if (!mApplication.getDeviceDesc().getVideo_eis()) {
                    if (fFmpegDecodeThread != null) {
                        fFmpegDecodeThread.release();
                    }
                }
            }
            mRectView.setVisibility(View.GONE);
        }
    }

    private boolean firstChoose;

}
