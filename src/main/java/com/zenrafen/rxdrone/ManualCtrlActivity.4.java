package com.zenrafen.rxdrone;

import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.listener.RudderListener;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.MsgCallback;
import com.fh.util.Protocol1;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.CommandManager;
import com.valtetor.view.annotation.ViewInject;
import com.daldanex.utils.VideoManager;
import com.zenrafen.widget.LeftRockerBgView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MjpegView;
import com.zenrafen.widget.MotionView;
import com.zenrafen.widget.RockerBgView;

public class ManualCtrlActivity extends AppCompatActivity implements IConstants, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {

    private double twoPointDistance;

    private int degreeSelf;
    private float xRightEvent;
    private float yRightEvent;


    private DeviceBroadcastReceiver mReceiver;

    private Handler hRecFlag;
    private Handler hRecTime;
    private Handler holdHandler;
    private boolean isVr;
    private AVIStreamer mAVIStreamer;
    private CommandHub mCommandHub;
    private CommandManager mCommandManager;
    private int operationgMode;
    private boolean isFill = true;
    View.OnTouchListener viewTouch;
    private boolean flyMode;
    private boolean isRoker;


    private int mWheelRadius;
    float scaleWidth, oldScaleWidth, oldAngleWidth;


    private void setScaleOfIjk(float f) {
        // Clamps the scale to 0.2..4.0 and records the applied value as the next gesture's
        // starting scale.
        if (f >= 0.2f && f <= 4.0f) {
            mjpegView.setSize(f, f);
        } else if (f < 0.2f) {
            mjpegView.setSize(0.2f, 0.2f);
            f = 0.2f;
        } else if (f > 4.0f) {
            mjpegView.setSize(4.0f, 4.0f);
            f = 4.0f;
        } else {
            mjpegView.setSize(1.0f, 1.0f);
        }
        oldScaleWidth = f;
    }

    @ViewInject(R.id.jpegview)
    private MjpegView mjpegView;

    /***************************************
     * OSD
     ***************************************/
    @ViewInject(R.id.scale_num)
    TextView scale_num;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each handler is created once on the main thread and kept across pause and resume.
        if (hRecTime == null) {
            hRecTime = new Handler();
        }
        if (hRecFlag == null) {
            hRecFlag = new Handler();
        }
        if (holdHandler == null) {
            holdHandler = new Handler();
        }
        // getLooper blocks until sendThread's looper exists, so sendThread must already be
        // started.
        if (sendHandler == null) {
            sendHandler = new Handler(sendThread.getLooper(), null);
        }
        // Needs mCommandManager and mApplication to be set first, which means initComm must run
        // before the first resume.
        syncDeviceStatus();
        if (!isMVMode) {
            showMode();
        } else {
            showMode();
            visibleMusic(true);
        }
        manualView.setHold(isHold);
        // Channel 3 is forced to 0 while hold is on and to the centre value 128 otherwise, on
        // every resume.
        if (isHold) {
            protocol1.setChannel3(0);
        } else {
            protocol1.setChannel3(128);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mWheelRadius = rightRudder_hide.getWidth() / 2;
        // The left stick's width decides the radius used to lay out both sticks.
        mWheelRadius = leftRudder_hide.getWidth() / 2;
        Dbug.i("PreviewActivityTAG", "showFlyMode: " + rightRudder_hide.getWidth() + " " + leftRudder_hide.getWidth());
    }

    private void initComm() {
        mCommandManager = CommandManager.getInstance();
        // Needs mCommandHub to be assigned before this runs; it is not created here.
        mCommandHub.requestStatus("1", "0056");
        mCommandHub.requestStatus("1", "0057");
        mCommandHub.requestStatus("1", "0052");
        mCommandHub.requestStatus("1", "0027");
        mCommandHub.requestStatus("1", "0009");
        mCommandHub.requestStatus("3", "0136");
        mCommandHub.requestStatus("1", "3100");

        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(this);
        }
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        if (mReceiver == null) {
            mReceiver = new DeviceBroadcastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter("com.jieli.dv.running2_special_data");
        intentFilter.addAction("com.jieli.dv.running2_device_language_changed");
        intentFilter.addAction("com.jieli.dv.running2_init_ctp_socket_success");
        intentFilter.addAction("com.jieli.dv.running2_sdcard_online");
        intentFilter.addAction("com.jieli.dv.running2_sdcard_state");
        intentFilter.addAction("com.jieli.dv.running2_generic_data");
        intentFilter.addAction("com.jieli.dv.running2_modify_flash_setting");
        intentFilter.addAction("com.jieli.dv.running2_device_connection_error");
        intentFilter.addAction("com.jieli.dv.running2_flying_data");
        intentFilter.addAction("gesture_take");
        intentFilter.addAction("gesture_takevideo");
        intentFilter.addAction("time_finish");
        intentFilter.addAction("time_finish_video");
        // The overload that takes flags exists only from API 26; older platforms use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 26) {
            // The receiver is registered on the application context, so it outlives this activity
            // unless it is unregistered there.
            getApplication().registerReceiver(mReceiver, intentFilter, 2);
        } else {
            getApplication().registerReceiver(mReceiver, intentFilter);
        }
    }

    private void syncDeviceStatus() {
        Dbug.i("PreviewActivityTAG", "syncDeviceStatus is start!");
        String data;
        data = mCommandManager.getDeviceStatus("0001");
        // An empty or null status is treated as "-403", the value that triggers a fresh request.
        if (TextUtils.isEmpty(data)) {
            data = "-403";
        }
        // A mode of "0" checks 0027 and a mode of "1" checks 0009; any other known mode requests
        // nothing more.
        switch (data) {
            case "0":
                data = mCommandManager.getDeviceStatus("0027");
                if (TextUtils.isEmpty(data)) {
                    data = "-403";
                }
                switch (data) {
                    case "-403":
                        mCommandHub.requestStatus("1", "0027");
                        break;
                }
                break;
            case "1":
                data = mCommandManager.getDeviceStatus("0009");
                if (TextUtils.isEmpty(data)) {
                    data = "-403";
                }
                switch (data) {
                    case "-403":
                        mCommandHub.requestStatus("1", "0009");
                        break;
                }
                break;
            case "-403":
            case "-1":
                mCommandHub.requestStatus("1", "0001");
                break;
        }

        data = mCommandManager.getDeviceStatus("0012");
        if (TextUtils.isEmpty(data)) {
            data = "-403";
        }
        switch (data) {
            case "-1":
            case "-403":
                mCommandHub.requestStatus("1", "0012");
                break;

        }
        data = mCommandManager.getDeviceStatus("0054");
        if (TextUtils.isEmpty(data)) {
            data = "-403";
        }
        switch (data) {
            case "-1":
            case "-403":
                mCommandHub.requestStatus("1", "0054");
                break;
        }

        mCommandHub.requestStatus("1", "0031");

        boolean isFront = mApplication.getFrontLastState(); //上次是否保存过前置摄像头模式
        boolean isRear = mApplication.getRearLastState();  //上次是否保存过后置摄像头模式

        Dbug.w("PreviewActivityTAG", "-syncDeviceStatus- isFront : " + isFront + " , isRear : " + isRear);
        if (isRear) {
            mCommandHub.requestStatus("1", "0061");  //保存过后置模式即在后置模式下运行
        }
        if (isFront) {
            mCommandHub.requestStatus("1", "0050");  //保存过前置模式即在前置模式下运行
        }
        // With no saved camera state, both camera modes are requested.
        if (!isFront && !isRear) {
            mCommandHub.requestStatus("1", "0061");
            mCommandHub.requestStatus("1", "0050");
        }
    }


    //连续点击某个键的时间间隔
    private long mLastTime;
    private long mCurTime;

    public void playInit() {
        setVideoShowRect(isFill);
    }

    public void viewInit() {
        rl_rec_time.setVisibility(View.GONE);
        manualViewInit();

    }

    public void manualViewInit() {
        isManual = true;
        manualView.setVisibility(View.VISIBLE);
        motionView.setVisibility(View.GONE);
        // 128 is the centre value; onResume also writes 128 to channel 3 when hold is off.
        manualView.setRightRudderPoint(
                new Point(128, 128)
        );
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                if (msg.what == 131078) {
                    Bundle bundle = msg.getData();
                    protocol1.setChannel1(bundle.getInt("Channel1"));
                    protocol1.setChannel2(bundle.getInt("Channel2"));
                    // Channels 3 and 4 are crossed on purpose: the bundle's Channel4 feeds channel
                    // 3 and Channel3 feeds channel 4.
                    protocol1.setChannel3(bundle.getInt("Channel4"));
                    protocol1.setChannel4(bundle.getInt("Channel3"));
                }
            }

            @Override
            public void onReset(Message msg) {
            }
        });
    }

    public void hideRockerInit() {
        left_layout_hide.setOnTouchListener(onRudderLTouch);
        right_layout_hide.setOnTouchListener(onRudderRTouch);
        rightRudder_hide.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id, Point point) {
                Dbug.i("ddggpp", "thread29:" + Thread.currentThread().getName() + " "
                        + Thread.currentThread().getId()+",main:"+getMainLooper().getThread().getName()+" "+getMainLooper().getThread().getId());
                // Updates from a hidden stick are dropped, because the stick is hidden on release.
                if (rightRudder_hide.getVisibility() == View.VISIBLE) {
                    // rightmode swaps the sticks: the right stick drives channels 3 and 4 when it
                    // is set, and channels 1 and 2 otherwise. The left listener below mirrors
                    // this.
                    if (rightmode) {
                        protocol1.setChannel3(point.y);
                        protocol1.setChannel4(point.x);
                    } else {
                        protocol1.setChannel2(point.y);
                        protocol1.setChannel1(point.x);
                    }
                }
            }
        });
        leftRudder_hide.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id, Point point) {
                Dbug.i("ddggpp", "thread28:" + Thread.currentThread().getName() + " "
                        + Thread.currentThread().getId()+",main:"+getMainLooper().getThread().getName()+" "+getMainLooper().getThread().getId());
                if (leftRudder_hide.getVisibility() == View.VISIBLE) {
                    if (rightmode) {
                        protocol1.setChannel2(point.y);
                        protocol1.setChannel1(point.x);
                    } else {
                        protocol1.setChannel3(point.y);
                        protocol1.setChannel4(point.x);
                    }
                }
            }
        });
    }

    private int point_num; //多指操作的手指数量

    public boolean rudderRTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Dbug.i("PreviewActivityTAG", "rudderRTouch_D: x:" + event.getX() + ",y:" + event.getY());
                if (flyMode && operationgMode == 3) {
                    //操作摇杆之后除去中心以及边框过小的区域  ，解决杆量不足的问题
                    if ((event.getY() > mWheelRadius * 2 / 3 && event.getY() < MainApplication.screenHeight - mWheelRadius * 2 / 3)) {
                        if ((event.getX() < MainApplication.screenWidth - mWheelRadius * 2 / 3 && event.getX() > mWheelRadius * 2 / 3)) {

                            // Remembers where the stick's top-left corner lies in this view's
                            // coordinates, so that moves are passed relative to the stick. With
                            // radius 100 and a down at (300,400), the offset is (200,300), and a
                            // move to (320,400) becomes (120,100), 20 px right of the stick
                            // centre.
                            xRightEvent = event.getX() - mWheelRadius;
                            yRightEvent = event.getY() - mWheelRadius;
                            // Only the layout position is shifted by half the screen width;
                            // xRightEvent stays in this view's coordinates.
                            setRightWheelPosition(event.getX() + MainApplication.screenWidth / 2f, event.getY());
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_MOVE:
                Dbug.i("PreviewActivityTAG", "实时位置R：(" + event.getX() + "," + event.getY());
                rightRudder_hide.onTouchHide(event.getX() - xRightEvent, event.getY() - yRightEvent);
                break;
            case MotionEvent.ACTION_UP:
                Dbug.d("ACTION_UP", "rudderRTouch_U：(" + event.getX() + "," + event.getY());
                // Message 1 is always sent first on release, then the pair that matches the
                // channels the right stick drives.
                workHandler.sendEmptyMessage(1);
                if (rightmode) {
                    workHandler.sendEmptyMessage(22);
                    workHandler.sendEmptyMessage(23);
                } else {
                    workHandler.sendEmptyMessage(20);
                    workHandler.sendEmptyMessage(21);
                }
                // Hiding the stick also makes its listener ignore any further point updates.
                rightRudder_hide.setVisibility(View.INVISIBLE);

                break;
            default:

                break;
        }
        // Returning true on every action keeps the rest of the gesture coming to this listener.
        return true;
    }

    private Handler mHandler;
    private float downX;
    private float downY;

    private double rotationSpeed;

    private boolean rotationSense = true;

    private boolean resetRotaton;

    private boolean isRotate;

    public boolean viewTouch(View v, MotionEvent e) {


        switch (e.getActionMasked()) {
            //第一个手指按下屏幕
            case MotionEvent.ACTION_DOWN:
                // Stops any auto-rotation still running as soon as a new touch begins.
                mHandler.removeCallbacks(xuanRunnable);//移除之前的线程
                point_num = 1;
                downX = e.getX();
                downY = e.getY();
                mLastTime = mCurTime;
                down2CenterDistance = AppUtils.spacingCenter(e);
                mCurTime = System.currentTimeMillis();
                resetRotaton = false;
                // A second down within 300 ms of the previous one counts as a double tap and
                // restores 1x scale and 0 rotation. On the very first touch mLastTime is 0, so the
                // gap is huge.
                if (mCurTime - mLastTime < 300 && point_num == 1) {
                    resetRotaton = true;
                    mjpegView.setSize(1f, 1f);
                    mjpegView.setRotation(0);
                    mHandler.removeCallbacks(xuanRunnable);
                    return true;
                }
                Dbug.i("PreviewActivityTAG", "rudderLTouch_D: x:" + e.getX() + ",y:" + e.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                twoPointDistance = AppUtils.spacing(e);
                scaleWidth = oldScaleWidth;
                point_num++;
            // No break above: a second finger falls through to the move code, so the scale label
            // appears at once. Here the spacing delta is still 0, so the scale stays at
            // scaleWidth.
            case MotionEvent.ACTION_MOVE:
                Dbug.i("PreviewActivityTAG", "实时位置L：(" + e.getX() + "," + e.getY());
                if (point_num == 1) {
                    if (isRotate) {
                        double newDistance = AppUtils.spacingCenter(e);
                        // Single-finger rotate mode scales twice as fast as the pinch: six screen
                        // widths per 1.0x, measured by the change in distance from the screen
                        // centre.
                        setScaleOfIjk((float) (scaleWidth + (newDistance - down2CenterDistance) * 6 / MainApplication.screenWidth));
                        float degree = AppUtils.computeCurrentAngle(e.getX(), e.getY(), MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                        oldAngleWidth = degree;
                        mjpegView.setRotation(degree);
                    }
                } else if (point_num == 2) {
                    if (isVr) {
                        return false;
                    } else {
                        if (isRotate || isRoker) {
                            return true;
                        }
                        // 显示缩放倍数
                        scale_num.setVisibility(View.VISIBLE);
                        // 计算 两指操作的距离
                        double newDistance = AppUtils.spacing(e) - twoPointDistance;
                        // Two-finger zoom adds three screen widths of spread per 1.0x. On a 1920
                        // px wide screen, spreading by 640 px from 1.0 gives 2.0.
                        float newDistance2 = (float) (scaleWidth + 3 * newDistance / MainApplication.screenWidth);
                        // Pinch zoom never goes below 1.0 here, even though setScaleOfIjk accepts
                        // down to 0.2.
                        if (newDistance2 < 1) {
                            break;
                        }
                        // The label is truncated to one decimal and capped at 4.0. For example,
                        // 2.37 shows as "2.3x", and 5.1 shows as "4.0x".
                        int scaleStringTemp = (int) (newDistance2 * 10);
                        scaleStringTemp = (scaleStringTemp >= 40) ? 40 : scaleStringTemp;
                        float ff = scaleStringTemp / 10f;
                        scale_num.setText(ff + "x");
                        setScaleOfIjk(newDistance2);
                        mjpegView.setTranslate(0, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                scale_num.setVisibility(View.GONE);
                // One finger lifts while others stay down, so zoom ends and the label hides.
                point_num--;
                break;
            case MotionEvent.ACTION_UP:
                long upTime = System.currentTimeMillis() - mCurTime;
                double disposableDistance = AppUtils.getDistance(e.getY(), downY);
                // A fling starts auto-rotation only in rotate mode, when it is released within 200
                // ms and travels more than a third of the screen height vertically. Every other
                // release falls into the reset branch.
                if (!isRotate || upTime >= 200 || disposableDistance <= MainApplication.screenHeight / 3f) {
                    if (resetRotaton) {
                        // After a double tap, the final rotation depends on the side of the first
                        // touch: 0 on the right half, 180 on the left.
                        if (downX >= MainApplication.screenWidth / 2f) {
                            mjpegView.setRotation(0);
                        } else {
                            mjpegView.setRotation(180);
                        }
                        mjpegView.setSize(1f, 1f);
                        scaleWidth = 1f;
                        mHandler.removeCallbacks(xuanRunnable);
                    }
                } else {
                    // The spin direction depends on which half the finger started in. Moving down
                    // on the right half and up on the left half both give rotationSense true.
                    if (downX > MainApplication.screenWidth / 2f) {
                        if (e.getY() > downY) {
                            rotationSense = true;
                        } else {
                            rotationSense = false;
                        }
                    } else {
                        if (e.getY() > downY) {
                            rotationSense = false;
                        } else {
                            rotationSense = true;
                        }
                    }
                    scaleWidth = oldScaleWidth;
                    // The speed is in pixels per millisecond. For example, 480 px in 150 ms gives
                    // 3.2.
                    rotationSpeed = disposableDistance / upTime;
                    Dbug.i("rrrrr", "viewTouch: " + rotationSpeed);
                    degreeSelf = AppUtils.computeCurrentAngle(e.getX(), e.getY(), MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                    mHandler.removeCallbacks(xuanRunnable);
                    mHandler.post(xuanRunnable);
                }
                point_num = 0;
                downX = 0;
                downY = 0;
                break;
            default:
                break;
        }
        return true;

    }

    private double down2CenterDistance;

    private double distance(MotionEvent event) {
        float a = event.getX(0) - event.getX(1);
        float b = event.getY(0) - event.getY(1);

        double c = Math.sqrt(Math.abs(a * a + b * b));
        return c;
    }


    public void setLeftWheelPosition(float centerX, float centerY) {
        //设置手指在x,y轴位置
        int x = (int) centerX;
        int y = (int) centerY;
        leftRudder_hide.setVisibility(View.VISIBLE);
        Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " + leftRudder_hide.isShown());
        // The stick's box is twice the radius, centred on the touch. A centre of (500,300) with
        // radius 100 lays it out at (400,200)-(600,400).
        int l = x - mWheelRadius;
        int r = x + mWheelRadius;
        int t = y - mWheelRadius;
        int d = y + mWheelRadius;
        leftRudder_hide.layout(l, t, r, d);
        rocker_hide.invalidate();
    }


    public void setRightWheelPosition(float centerX, float centerY) {
        //设置手指在x,y轴位置
        int x = (int) centerX;
        int y = (int) centerY;
        rightRudder_hide.setVisibility(View.VISIBLE);
        Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " + rightRudder_hide.isShown());
        int l = x - mWheelRadius;
        int r = x + mWheelRadius;
        int t = y - mWheelRadius;
        int d = y + mWheelRadius;
        rightRudder_hide.layout(l, t, r, d);
        rocker_hide.invalidate();
    }


    private boolean isMVMode;


    @ViewInject(R.id.left_layout_hide)
    private View left_layout_hide;
    @ViewInject(R.id.right_layout_hide)
    private View right_layout_hide;
    @ViewInject(R.id.rocker_hide)
    private RelativeLayout rocker_hide;

    private Handler workHandler;
    private Protocol1 protocol1 = new Protocol1();

    @ViewInject(R.id.manualView_ma)
    private ManualView manualView;
    @ViewInject(R.id.topRudder_ma)
    private LeftRockerBgView topRudder;
    @ViewInject(R.id.motionView)
    private MotionView motionView;
    @ViewInject(R.id.rl_rec_time)
    private RelativeLayout rl_rec_time;


    private boolean isManual = true;

    View.OnTouchListener onRudderLTouch;

    private Handler sendHandler;
    /**
     * check the button is hold or not.
     */
    private boolean isHold;
    public MainApplication mApplication;

    View.OnTouchListener onRudderRTouch;
    private RockerBgView leftRudder_hide;
    private RockerBgView rightRudder_hide;
    private boolean rightmode;

    private HandlerThread sendThread;


    private void topRudderInit() {
        topRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int id, Point point) {
                System.out.println("toproker的位置" + point.x + "y的值" + point.y);
                Dbug.i("ddggpp", "thread30:" + Thread.currentThread().getName() + " "
                        + Thread.currentThread().getId() + ",main:" + getMainLooper().getThread().getName() + " " + getMainLooper().getThread().getId());
                if (topRudder.getVisibility() == View.VISIBLE) {
                    // Only x is used; the top stick drives channel 4 alone.
                    protocol1.setChannel4(point.x);
                }
            }
        });
    }
}
