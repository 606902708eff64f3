/*
 * Draws a joystick (a ring with four direction arrows and a movable knob) and turns the knob
 * position into a smoothed 0–255 pair for a RudderListener. Geometry comes from the RxRudder
 * attributes in initValue, or from the field defaults when the one-argument constructor is used. A
 * caller moves the knob with setRockerPosition, which both stores the point and notifies the
 * listener. The listener gets a nine-sample moving average per axis. onDraw paints from mCtrlPoint
 * and mRockerPosition. Nothing in this view handles touch itself.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.zenrafen.rxdrone.R;

/**
 * 摇杆控制类
 */
public class RockerView extends ImageView
{
    static final private String TAG = "RockerView";

    private boolean isStop = false;

    /**
     * 2种动作定义
     */
    public static final int ACTION_RUDDER = 1;
    /**
     * In this view only ACTION_RUDDER is ever passed to the listener.
     */
    public static final int ACTION_ATTACK = 2;

    private Paint mPaint;
    /**
     * Top-left corner of the wheel's bounding square, so subtracting it maps a knob coordinate
     * into 0..2*mWheelRadius; only initValue sets these, so the one-argument constructor leaves
     * them at 0.
     */
    private int offsetX, offsetY;
    private Point mCtrlPoint = new Point(185, 185); //控制点
    private Point mWheelPoint = new Point(185, 185); //控制圆心
    private Point mRockerPosition;//摇杆点
    private int mRudderRadius = 35;//摇杆半径
    private int mWheelRadius = 128;//操作范围半径

    /**
     * Wheel radius plus the knob's full diameter, exposed through getAttachRadius; this view does
     * not read it itself.
     */
    private float attachRadius;//可操控范围

    private Context mContext;

    /**
     * Window size of the moving average in xAVG/yAVG; each axis keeps the last nine scaled
     * samples.
     */
    private int queueLen = 9;
    private float[] xQueue=new float[queueLen], yQueue=new float[queueLen];

    private RudderListener listener = null;


    public RockerView(Context context) {
        super(context);

        this.mContext = context;
        initQueue();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//设置图形抗锯齿
        // A copy rather than the same object, so mutating the knob point never moves the wheel
        // centre.
        mRockerPosition = new Point(mCtrlPoint);

    }
    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initQueue();

        initValue(attrs);

        setKeepScreenOn(true);
        mPaint = new Paint();
        mPaint.setColor(Color.GRAY);
        mPaint.setAlpha(0);
        mPaint.setAntiAlias(true);//设置图形抗锯齿

        mRockerPosition = new Point(mCtrlPoint);

        setFocusable(true);
        setFocusableInTouchMode(true);

    }

    public RockerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mContext = context;
        initQueue();
        initValue(attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//设置图形抗锯齿
        mRockerPosition = new Point(mCtrlPoint);
    }

    public float getAttachRadius() {
        return attachRadius;
    }
    public int getWheelRadius() {
        return mWheelRadius;
    }
    public void setWheelRadius(int wheelRadius) {
        mWheelRadius = wheelRadius;
    }
    public Point getCtrlPoint() {
        return mCtrlPoint;
    }
    public Point getmWheelPoint() {
        return mWheelPoint;
    }
    public Point getmRockerPosition() {
        return mRockerPosition;
    }

    /**
     * Recentres the knob on the new point but leaves mWheelPoint and the offsets unchanged, so
     * inCircle and the listener scaling still use the values from initValue.
     */
    public void setCtrlPoint(Point point) {
        mCtrlPoint = point;
        mRockerPosition = new Point(point);
    }
    /**
     * Stores the point, then scales each axis from 0..2*radius to 0..256 and smooths it. Example
     * with radius 255 and centre 300: offset 45, so x=300 gives 255/510*256 = 128 before
     * averaging. The first such call after construction averages against eight zeros and yields
     * 14.
     */
    public void setRockerPosition(Point point) {
        mRockerPosition = point;
        if(listener != null){
            int vecX = (int)xAVG((mRockerPosition.x-offsetX)/(float)(mWheelRadius*2.0f)*256);
            int vecY = (int)yAVG((mRockerPosition.y-offsetY)/(float)(mWheelRadius*2.0f)*256);
            // Clamp after averaging, since the right or bottom edge scales to exactly 256 (e.g.
            // x=555 gives 510/510*256) and input outside the wheel can go below 0.
            vecX = Math.max(0, Math.min(255, vecX));
            vecY = Math.max(0, Math.min(255, vecY));
            listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(vecX, vecY));
        }
    }
    public void setRockerBack() {
        mRockerPosition = mCtrlPoint;
    }

    private void initValue(AttributeSet attrs)
    {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RxRudder);
        int cx  = typedArray.getInteger(0, 300);
        int cy = typedArray.getInteger(1, 300);
        mCtrlPoint = new Point(cx, cy);
        mWheelPoint = new Point(cx, cy);
        mRudderRadius = typedArray.getInteger(2, 40);
        mWheelRadius = typedArray.getInteger(3, 255);
        typedArray.recycle();


        // Example: centre 300 and radius 255 give offset 45, so the wheel's square spans 45..555.
        offsetX = mCtrlPoint.x-mWheelRadius;
        offsetY = mCtrlPoint.y-mWheelRadius;
        // Example: radius 255 and knob radius 40 give 255 + 80 = 335.
        attachRadius = mWheelRadius + mRudderRadius*2;
    }

    public void setRudderListener(RudderListener listener) {
        this.listener = listener;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        //绘制操作范围
        mPaint.setColor(Color.CYAN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5.0f);
        // Outer ring of the operating range. The paint is in STROKE mode at 5 px, so the arrows
        // and the centre circle below are outlines too.
        canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
        //绘制操作方向
        Path path0 = new Path();// 创建箭头路径对象
        // Each arrow is a triangle whose tip sits 6 px inside the ring and whose 24 px base sits
        // 18 px inside; the four paths mirror this for up, down, left and right.
        path0.moveTo(mCtrlPoint.x, mCtrlPoint.y-mWheelRadius+6);// 将画笔移动到指定点
        path0.lineTo(mCtrlPoint.x+12, mCtrlPoint.y-mWheelRadius+18);// 画直线
        path0.lineTo(mCtrlPoint.x-12, mCtrlPoint.y-mWheelRadius+18);// 画直线
        path0.close();// 使这些点构成封闭的多边形
        canvas.drawPath(path0, mPaint);
        Path path1 = new Path();// 创建箭头路径对象
        path1.moveTo(mCtrlPoint.x, mCtrlPoint.y+mWheelRadius-6);// 将画笔移动到指定点
        path1.lineTo(mCtrlPoint.x+12, mCtrlPoint.y+mWheelRadius-18);// 画直线
        path1.lineTo(mCtrlPoint.x-12, mCtrlPoint.y+mWheelRadius-18);// 画直线
        path1.close();// 使这些点构成封闭的多边形
        canvas.drawPath(path1, mPaint);
        Path path2 = new Path();// 创建箭头路径对象
        path2.moveTo(mCtrlPoint.x-mWheelRadius+6, mCtrlPoint.y);// 将画笔移动到指定点
        path2.lineTo(mCtrlPoint.x-mWheelRadius+18, mCtrlPoint.y+12);// 画直线
        path2.lineTo(mCtrlPoint.x-mWheelRadius+18, mCtrlPoint.y-12);// 画直线
        path2.close();// 使这些点构成封闭的多边形
        canvas.drawPath(path2, mPaint);
        Path path3 = new Path();// 创建箭头路径对象
        path3.moveTo(mCtrlPoint.x+mWheelRadius-6, mCtrlPoint.y);// 将画笔移动到指定点
        path3.lineTo(mCtrlPoint.x+mWheelRadius-18, mCtrlPoint.y+12);// 画直线
        path3.lineTo(mCtrlPoint.x+mWheelRadius-18, mCtrlPoint.y-12);// 画直线
        path3.close();// 使这些点构成封闭的多边形
        canvas.drawPath(path3, mPaint);

        //绘制操纵范围
        canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mRudderRadius, mPaint);

        //绘制摇杆点
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(80, 191, 144, 0));
        // The knob is drawn last and semi-transparent in FILL mode, so the ring shows through
        // where they overlap.
        canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
    }

    //是否在圆内
    public boolean inCircle(float x, float y)
    {
        // Tests against mWheelPoint, not mCtrlPoint; the two only match after initValue or if
        // setCtrlPoint is never called.
        return MathUtils.inCircle(x, y, mWheelPoint, mWheelRadius);
    }

    private void initQueue() {
        for(int i=0;i<queueLen;i++) {
            xQueue[i] = 0;
        }
        for(int i=0;i<queueLen;i++) {
            yQueue[i] = 0;
        }
    }
    /**
     * Shifts the window left by one, appends val and returns the mean of all nine slots, so each
     * call changes shared state. Example from all zeros: feeding 128 returns 128/9, about 14.2. It
     * must be called once per sample. yAVG works the same way on yQueue.
     */
    private float xAVG(float val) {
        float tmp = 0;
        for(int i=1;i<queueLen;i++) {
            xQueue[i-1] = xQueue[i];
            tmp += xQueue[i];
        }
        xQueue[queueLen-1] = val;
        tmp += val;
        float avgVal = tmp/queueLen;
        return avgVal;
    }
    private float yAVG(float val) {
        float tmp = 0;
        for(int i=1;i<queueLen;i++) {
            yQueue[i-1] = yQueue[i];
            tmp += yQueue[i];
        }
        yQueue[queueLen-1] = val;
        tmp += val;
        float avgVal = tmp/queueLen;
        return avgVal;
    }
}
