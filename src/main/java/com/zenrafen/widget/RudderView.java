/*
 * Renders a joystick on a SurfaceView and reports the touched knob position to a RudderListener.
 * The constructors read the geometry, register for surface callbacks and pre-render the static
 * ring and arrows into bgBitmap with drawBg. surfaceCreated starts a thread whose run loop redraws
 * the background and the knob about every 30 ms until surfaceDestroyed sets isStop and joins it.
 * onTouchEvent runs on the UI thread, moves mRockerPosition, keeps it on the wheel, returns it to
 * the centre on release and notifies the listener with coordinates relative to the wheel's
 * top-left corner.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.zenrafen.rxdrone.R;

/**
 * 摇杆控制类
 */
public class RudderView extends SurfaceView implements Runnable, SurfaceHolder.Callback
{
    static final private String TAG = "RudderView";

    private SurfaceHolder mHolder;
    private Thread mThread;
    /**
     * Written by the UI thread in the surface callbacks and read by the drawing thread's loop;
     * volatile makes the change visible between them.
     */
    private volatile boolean isStop = false;

    /**
     * 2种动作定义
     */
    public static final int ACTION_RUDDER = 1;
    public static final int ACTION_ATTACK = 2;

    private Paint mPaint;
    /**
     * Top-left corner of the wheel's square; subtracting it gives listener values in
     * 0..2*mWheelRadius.
     */
    private int offsetX, offsetY;
    private Point mCtrlPoint = new Point(185, 185); //控制点
    private Point mRockerPosition;//摇杆点
    private int mRudderRadius = 35;//摇杆半径
    private int mWheelRadius = 128;//操作范围半径

    private Bitmap bgBitmap = null;
    private Context mContext;

    private RudderListener listener = null;

    public int getWheelRadius() {
        return mWheelRadius;
    }
    /**
     * Changes only the radius. The offsets and bgBitmap are recomputed only by setCtrlPoint or
     * initValue, so the drawn ring and reported range keep the old size until then.
     */
    public void setWheelRadius(int wheelRadius) {
        mWheelRadius = wheelRadius;
    }
    public Point getCtrlPoint() {
        return mCtrlPoint;
    }

    /**
     * Recomputes the offsets and redraws the background because both depend on the centre. A new
     * knob Point is made so touch updates do not mutate the caller's point.
     */
    public void setCtrlPoint(Point point) {
        mCtrlPoint = point;
        offsetX = mCtrlPoint.x-mWheelRadius;
        offsetY = mCtrlPoint.y-mWheelRadius;
        mRockerPosition = new Point(point);
        drawBg();
    }


    public RudderView(Context context) {
        // Delegates through the two-argument constructor to the three-argument one, so initValue
        // still runs, with null attributes, and the defaults apply.
        this(context, null);

        this.mContext = context;

    }
    public RudderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.mContext = context;

        initValue(attrs);

        setKeepScreenOn(true);
        mHolder = getHolder();
        mHolder.addCallback(this);
        // surfaceCreated starts a new Thread each time, because a Thread object cannot be
        // started a second time.
        mThread = new Thread(this);

        mPaint = new Paint();
        mPaint.setColor(Color.GRAY);
        mPaint.setAlpha(0);
        mPaint.setAntiAlias(true);//设置图形抗锯齿

        mRockerPosition = new Point(mCtrlPoint);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Puts the surface above the window and makes its pixels transparent, so areas cleared in
        // run show the content behind the view.
        setZOrderOnTop(true);//设置画布 背景透明
        mHolder.setFormat(PixelFormat.TRANSPARENT);

        // Must come after mPaint and mCtrlPoint are set, since drawBg uses both.
        drawBg();

    }

    public RudderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    private void initValue(AttributeSet attrs)
    {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RxRudder);
        int cx  = typedArray.getInteger(0, 300);
        int cy = typedArray.getInteger(1, 300);
        mCtrlPoint = new Point(cx, cy);
        mRudderRadius = typedArray.getInteger(2, 40);
        mWheelRadius = typedArray.getInteger(3, 255);
        typedArray.recycle();

        offsetX = mCtrlPoint.x-mWheelRadius;
        offsetY = mCtrlPoint.y-mWheelRadius;
    }

    public void setRudderListener(RudderListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        //开始绘制线程
        isStop = false;
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The loop checks the flag once per frame, so join waits up to one frame plus the 30 ms
        // sleep. This keeps the thread from drawing after the surface is released.
        isStop = true;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void drawBg() {
        //绘制ui背景资源
        bgBitmap = Bitmap.createBitmap(640,640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bgBitmap);
        //绘制操作范围
        mPaint.setColor(Color.CYAN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5.0f);
        canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
        //绘制操作方向
        mPaint.setColor(Color.CYAN);
        // This leaves the shared paint in FILL style, which is why run's red knob is drawn filled.
        mPaint.setStyle(Paint.Style.FILL);
        Path path0 = new Path();// 创建箭头路径对象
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
    }


    public void run()
    {
        Canvas canvas = null;

        while (!isStop)
        {
            try
            {
                // The whole frame is redrawn each pass: clear to transparent, blit the
                // pre-rendered background, then draw the knob at its current position.
                canvas = mHolder.lockCanvas();

                // 清除画布
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                //绘制ui背景资源
                canvas.drawBitmap(bgBitmap, 0, 0, mPaint);
                //绘制摇杆点
                mPaint.setColor(Color.RED);
                // Reads mRockerPosition from this thread while onTouchEvent replaces or mutates it
                // on the UI thread.
                canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Posts only a canvas that was actually locked, so an exception while drawing
                // still releases the surface.
                if (canvas != null)
                    mHolder.unlockCanvasAndPost(canvas);
            }
            try
            {
                //每30ms刷新一次
                Thread.sleep(30);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float posx = event.getX();
        float posy = event.getY();

        int len = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, posx, posy);
        // A press outside the wheel is consumed but ignored: no log and no listener call. Later
        // moves and the release still go through, because the distance check applies only to
        // ACTION_DOWN.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(len > mWheelRadius) {
                return true;
            }
        }
        Log.i(TAG, "len=" + len + ",x=" + posx + ",y=" + posy
                +",cx="+mCtrlPoint.x+",cy="+mCtrlPoint.y);

        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if(len <= mWheelRadius) {
                // Mutates in place; this is safe for the centre because mRockerPosition is always
                // a separate Point from mCtrlPoint here.
                mRockerPosition.set((int)posx, (int)posy);
            }
            else { // 范围边缘
                // Outside the radius the knob is pinned to the point MathUtils.getBorderPoint
                // returns for this radius, so it stays on the ring while the finger goes past it.
                mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint, new Point((int)posx, (int)posy), mWheelRadius);

                if(!MathUtils.inCircle(mRockerPosition.x, mRockerPosition.y,
                        mCtrlPoint, mWheelRadius)) {
                    mRockerPosition =MathUtils.getBorderPoint(mCtrlPoint, new Point((int)posx, (int)posy), mWheelRadius);
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // A fresh copy, so the next in-place set on a move cannot alter mCtrlPoint.
            mRockerPosition = new Point(mCtrlPoint);
        }
        if(listener != null){
            // Example with centre 300, radius 255: offset 45, so the centre reports (255,255) and
            // the wheel's extremes report 0 and 510. The listener is called for every event,
            // including a press inside the wheel that does not move the knob.
            int vecX = mRockerPosition.x-offsetX;
            int vecY = mRockerPosition.y-offsetY;
            listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(vecX, vecY));
        }

        // Always true, so the view receives the rest of the gesture even when the initial press
        // was outside the wheel.
        return true;
    }

}
