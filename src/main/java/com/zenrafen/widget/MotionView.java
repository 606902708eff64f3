/*
 * Turns joystick drags and phone motion into two control channels, a heading and a step flag,
 * delivered as a Message through the MsgCallback. Dragging the embedded RockerView sends its
 * coordinates at once. After startSensor registers accelerometer and magnetometer listeners, and
 * while Common.isManualmode() is false, several things happen: tilt readings are averaged over 16
 * samples and move the rocker, magnetometer readings recompute the compass heading, and in follow
 * mode peaks in total acceleration count as steps. The gray and follow flags decide which
 * accelerometer path runs, and each change funnels through sendValue.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.Common;
import com.fh.util.MathUtils;
import com.fh.util.MsgCallback;
import com.zenrafen.rxdrone.R;

/**
 * 体感控制、摇杆控制切换等
 */
public class MotionView extends RelativeLayout {

    private GestureDetector mGesture = null;

    /* 方向传感器 */
    private SensorManager sensorMgr;
    private Sensor aSensor;
    private Sensor mSensor;

    private SharedPreferences sp;

    private Context mContext;

    /**
     * Pixels of rocker travel per unit of smoothed tilt. initSensor overwrites it with the stored
     * preference, which defaults to 64.
     */
    private int sensitivity_value = 32;
    private float x;
    private float y;
    private float z;
    // 用于x y轴修正
    private int queueLen = 16;
    /**
     * Sliding windows of the last queueLen tilt readings. They start at zero, so early averages
     * are pulled toward zero.
     */
    private float[] xQueue = new float[queueLen];
    private float[] yQueue = new float[queueLen];
    private RockerView rockerView;
    /**
     * Last rocker coordinates reported by the RockerView listener. The sensor paths send these
     * values, not the tilt-driven position.
     */
    private int rockerX = 128;
    private int rockerY = 128;
    private int height = 128;   // 高度

    private int power = 128;
    private int channel1 = 128;
    private int channel2 = 128;
    private int channel3 = 128;
    private int channel4 = 128;
    private byte keep6 = 0;
    private byte keep7 = 0;
    
    private boolean followFlag = false;   //是否跟随模式
    private boolean grayFlag = false;   //是否灰色
    private float[] gravity;
    private float[] geomagnetic;

    private int degree;

    /**
     * 加速度
     */
    private int accel;
    private int speed;

    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];

    private int time = 0;
    private Thread thread = null;
    private float x_max;
    private float y_max;
    private float x_min;
    private float y_min;   // 计算方向的最大值/最小值

    /**
     * Step detector state for count3: the current magnitude and the running peak or trough.
     * _motiveState is true while a rise is being tracked and false during a fall.
     */
    private double _curValue;
    private double _oriValue;
    private double _lstValue;
    private boolean _motiveState = true;
    /**
     * Set by count3 when a step completes and cleared after the next delivered message, so each
     * step is reported once.
     */
    private boolean step;

    private MsgCallback msgCallback;

    public MotionView(Context context) {
        super(context);
        mContext = context;
        initView(context);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(context);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView(context);
    }


    private void initView(Context mContext) {

        initQueue();
        inflate(mContext, R.layout.view_rx_motion, this);

        rockerView = (RockerView) findViewById(R.id.rockerView);
        rockerView.setRudderListener(listener);
        //开启线程
        if (thread == null) {
            thread = new Thread(Refresh);
            thread.start();
        }
    }


    private void initSensor() {
        //获取移动遥控模式下灵敏度值
        sp = mContext.getSharedPreferences("ctrlSetting", Context.MODE_PRIVATE);
        // The sensitivity comes from the "ctrlSetting" preferences under "sensitivity", defaulting
        // to 4 * 16 = 64.
        sensitivity_value = sp.getInt("sensitivity", 4 * 16);

        // sensorMgr is assigned only here, so finishSensor must be called after startSensor. Both
        // sensors share the one listener at game rate.
        sensorMgr = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
        aSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMgr.registerListener(lsn, aSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorMgr.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void setGrayFlagr(boolean grayFlag) {
        this.grayFlag = grayFlag;
    }

    SensorEventListener lsn = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (!Common.isManualmode()) {


                // 加速度
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // In gray mode without follow, phone axis 1 drives rocker x and axis 0 drives
                    // rocker y.
                    if (!followFlag && grayFlag) {
                        x = xAVG(event.values[1]);
                        y = yAVG(event.values[0]);
                        drawBySensor();
                    }

                    // Follow mode without gray also runs step detection before moving the rocker.
                    // When both flags are equal, accelerometer events only update
                    // accelerometerValues.
                    if (followFlag && !grayFlag) {
                        count3(event.values);
                        x = xAVG(event.values[1]);
                        y = yAVG(event.values[0]);
                        drawBySensor();
                    }
                    // Kept for calculateOrientation, which pairs it with the latest magnetic
                    // reading.
                    accelerometerValues = event.values;

                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    //地磁传感器 计算方向
                    magneticFieldValues = event.values;
                    calculateOrientation();
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private void count3(float values[]) {

        // Detects steps from peaks in total acceleration with a 1.6 hysteresis. While rising it
        // tracks the peak, and a drop of more than 1.6 below it switches to falling, where it
        // tracks the trough. A rise of more than 1.6 above that trough switches back and sets
        // step. For example, after a peak of 11.5, a reading of 9.8 starts the fall; with a trough
        // of 9.0, a later 10.7 counts a step.
        double value = magnitude(values[0], values[1], values[2]);
        _curValue = value;

        //case 1: rising edge   ========> motive has begin
        if (_motiveState == true) {
            if (_curValue >= _lstValue) {
                _lstValue = _curValue;
            } else {   //judge falling by comparing current value and origin value
                if (Math.abs(_curValue - _lstValue) > (1.6d)) {
                    _oriValue = _curValue;
                    _motiveState = false;
                }
            }
        }

        //case 2: falling edge   ========> motive has finished   +1
        if (_motiveState == false) {
            if (_curValue <= _lstValue) {
                _lstValue = _curValue;
            } else { // judge rising by comparing current value and original value
                if (Math.abs(_curValue - _lstValue) > (1.6d)) {
                    _oriValue = _curValue;
                    _motiveState = true;
                    step = true;
                }
            }
        }
    }

    /**
     * 三维空间合加速度求得
     *
     */
    public double magnitude(float x, float y, float z) {
        double magnitude = 0;
        magnitude = Math.sqrt(x * x + y * y + z * z);

        return magnitude;
    }

    public void setFollowFlag(boolean followFlag) {
        this.followFlag = followFlag;
    }

    /**
     * 运动控制处理 加速度直接取值方式
     *
     * @param values
     */
    private void count(float values[]) {
        // Maps total acceleration, scaled by ten so rest is about 98, onto channel2. From 95 to
        // 105 the channel stays centred at 128, and below 95 the value is mirrored to 200 - a. For
        // example, a = 120 gives (200 - 120) * 90 / 95 = 75, and when values[0] exceeds 1 this
        // becomes 255 - 75 = 180. Above 200 the result is pinned to 0, or to 255 after the flip.
        float xValue = values[0];
        float yValue = values[1];
        float zValue = values[2];

        // 三围空间合加速度  整型
        int a = (int) (Math.sqrt((double) (xValue * xValue + yValue * yValue + zValue * zValue)) * (10.0d));

        channel1 = 128;
        channel2 = 128;

        if (a > 105 || a < 95) {

            if (a < 95) {
                a = 200 - a;
            }

            int b = (200 - a) * 90 / 95;

            channel2 = b;
            if (a > 200) {
                channel2 = 0;
            }
            // y轴正负值
            if (values[0] > 1) {
                channel2 = 255 - channel2;
            }

        }
        sendValue();

    }

    private int last_a = 0;
    /**
     * 三围空间加速度 灵敏度分档方式
     *
     * @param values
     */
    private void count1(float values[]) {
        // Acts only while acceleration exceeds both 105 and the last accepted value. Axis 0 below
        // -3 or above 5 sets channel2, and axis 1 beyond ±5 sets channel1, using the same (200 -
        // a) * 90 / 95 mapping flipped to 255 minus it on the positive side. Otherwise it
        // recentres both channels only while last_a is still 0.
        float xValue = values[0];
        float yValue = values[1];
        float zValue = values[2];

        // 三围空间合加速度  整型
        int a = (int) (Math.sqrt((double) (xValue * xValue + yValue * yValue + zValue * zValue)) * (10.0d));

        accel = a;

        if (last_a < accel && a > 105) {

            // Y轴判断前后
            if (values[0] < -3 || values[0] > 5) {
                channel2 = (200 - a) * 90 / 95;

                if (a > 200) {
                    channel2 = 0;
                }

                // y轴正负值
                if (values[0] > 5) {
                    channel2 = 255 - channel2;
                }
            }

            // 判断左右
            if (values[1] < -5) {
                channel1 = (200 - a) * 90 / 95;
                if (a > 200) {
                    channel1 = 0;
                }
            } else if (values[1] > 5) {
                channel1 = (200 - a) * 90 / 95;
                if (a > 200) {
                    channel1 = 0;
                }
                channel1 = 255 - channel1;
            }
            sendValue();
            last_a = accel;
        } else {
            if (last_a == 0) {
                channel2 = 128;
                channel1 = 128;
                sendValue();
            }
        }
    }

    /**
     * 三围空间加速度 灵敏度分档方式
     *
     * @param values
     */
    private void count2(float values[]) {
        // Picks a base of 152 above 150, 136 above 110 and 128 otherwise. For axis 0 below 1, the
        // integer expression base / a * 100 gives 100 when base ≥ a and 0 otherwise; for example,
        // 136 / 120 * 100 = 100. Otherwise it computes base * a / 100, for example 136 * 120 / 100
        // = 163, capped at 255.
        float xValue = values[0];
        float yValue = values[1];
        float zValue = values[2];

        // 三围空间合加速度  整型
        int a = (int) (Math.sqrt((double) (xValue * xValue + yValue * yValue + zValue * zValue)) * (10.0d));

        accel = a;

        int intTemp = 128;
        if (last_a < accel && a > 105) {

            if (a > 150) {
                intTemp = 152;
            } else if (a > 110) {
                intTemp = 136;
            }

            // Y轴判断前后
            if (values[0] < 1) {
                // 后退
                int b = intTemp / a * 100;
                if (b < 0) {
                    b = 0;
                }
                channel2 = b;
            } else {
                // 前进
                int b = intTemp * a / 100;

                if (b > 255) {
                    b = 255;
                }
                channel2 = b;
            }


            sendValue();
            last_a = accel;
        } else {
            if (last_a == 0) {
                channel2 = 128;
                sendValue();
            }
        }
    }

    //计算方向
    private void calculateOrientation() {

        // Takes the azimuth from the rotation matrix of the latest accelerometer and magnetic
        // readings and rounds it to whole degrees.
        float[] values = new float[3];
        float[] R = new float[9];

        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
        SensorManager.getOrientation(R, values);

        values[0] = (float) Math.toDegrees(values[0]);

        degree = Math.round(values[0]);
        // Moves negative azimuths into the 0..359 range; for example, -90 becomes 270. A rounded
        // value of exactly -180 is left unchanged.
        if (degree > -180 && degree < 0) {
            degree = 180 + (180 + degree);
        }
        sendValue();
    }

    /**
     * 重新绘制位置
     */
    private void drawBySensor() {

        // Dead zone: when both smoothed tilts are under 0.2, the rocker springs back and the last
        // joystick values are resent.
        if (Math.abs(x) < 0.2 && Math.abs(y) < 0.2) {
            channel1 = rockerX;
            channel2 = rockerY;
            sendValue();

            //重置到初始值
            rockerView.setRockerBack();
            rockerView.postInvalidate();
            return;
        }

        // Offsets the wheel point by tilt times sensitivity. For example, a tilt of 0.5 at
        // sensitivity 64 moves 32 pixels.
        float newX = rockerView.getmWheelPoint().x + x * sensitivity_value;
        float newY = rockerView.getmWheelPoint().y + y * sensitivity_value;

        Point newPoint = new Point((int) newX, (int) newY);

        //判断是否超出摇杆可活动区域; 不超出直接赋值
        if (MathUtils.getLength(rockerView.getmWheelPoint(), newPoint) <= rockerView.getAttachRadius()) {
            //若触摸点在摇杆可活动区域内,则直接作为摇杆当前位置
            if (rockerView.inCircle(newX, newY)) {
                // Inside the inCircle area the rocker goes exactly to the new point. Outside it
                // but within the attach radius, it is placed on the wheel radius below. Points
                // beyond the attach radius leave the rocker where it was.
                channel1 = rockerX;
                channel2 = rockerY;
                sendValue();

                Point mRockerPosition = new Point((int) newX, (int) newY);
                rockerView.setRockerPosition(mRockerPosition);
                rockerView.postInvalidate();
                return;
            }

            //保持摇杆在圆周上
            // 根据圆心 ,触摸点, 半径 画圆上的摇杆position
            Point point = MathUtils.getBorderPoint(rockerView.getmWheelPoint(), new Point((int) newX, (int) newY), rockerView.getWheelRadius());
            channel1 = rockerX;
            channel2 = rockerY;
            sendValue();

            rockerView.setRockerPosition(point);
            rockerView.postInvalidate();
        }
    }

    /**
     * 加速度传感器
     */
    public void startSensor() {
        initSensor();
    }

    /**
     * 关闭加速度传感器
     */
    public void finishSensor() {
        sensorMgr.unregisterListener(lsn);
    }

    public void setMsgCallback(MsgCallback msgCallback) {
        this.msgCallback = msgCallback;
    }

    private RudderListener listener = new RudderListener() {

        @Override
        public void onSteeringWheelChanged(int action, Point mRockerPoint) {
            // Joystick drags update the stored rocker coordinates and send them straight away as
            // channels 1 and 2.
            rockerX = mRockerPoint.x;
            rockerY = mRockerPoint.y;

            channel1 = rockerX;
            channel2 = rockerY;

            sendValue();
        }
    };

    /**
     * 发送飞机控制码
     */
    private void sendValue() {

        // Without a callback nothing is sent and a pending step stays set. The bundle carries both
        // channels, keep6, the step flag and the heading under fixed keys.
        if (msgCallback != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Channel1", channel1);
            bundle.putInt("Channel2", channel2);
            bundle.putByte("Keep6", keep6);
            bundle.putBoolean("step", step);
            bundle.putInt("degree", degree);
            msg.what = 131077;
            msg.setData(bundle);
            msgCallback.onCallback(msg);

            step = false;

        }
    }

    Runnable Refresh = new Runnable() {
        public void run() {
        }
    };


    public void setSpeed(int speed) {
        this.speed = speed;
    }


    /******************* 均衡模块 *************************/


    private void initQueue() { // 队列初始化

        for (int i = 0; i < queueLen; i++) {
            xQueue[i] = 0.0f;
        }

        for (int i = 0; i < queueLen; i++) {
            yQueue[i] = 0.0f;
        }
    }

    /**
     * x轴方向数据修正
     *
     * @param x
     * @return
     */
    private float xAVG(float x) {
        // 数组重拍
        float a1 = 0.0f;
        // Shifts the window left while summing the 15 kept samples, appends x and divides by 16.
        // From a zeroed window, a first reading of 8 returns 0.5.
        for (int i = 1; i < queueLen; i++) {
            xQueue[i - 1] = xQueue[i];
            a1 = a1 + xQueue[i];
        }
        xQueue[queueLen - 1] = x;
        a1 = (a1 + x) / queueLen;
        x = a1;

        return x;
    }

    /**
     * y轴方向数据修正
     *
     * @param y
     * @return
     */
    private float yAVG(float y) {

        // 数组重拍
        float a2 = 0.0f;
        // Same moving average as xAVG, applied to yQueue.
        for (int i = 1; i < queueLen; i++) {
            yQueue[i - 1] = yQueue[i];
            a2 = a2 + yQueue[i];
        }
        yQueue[queueLen - 1] = y;
        a2 = (a2 + y) / queueLen;
        y = a2;

        return y;
    }

}
