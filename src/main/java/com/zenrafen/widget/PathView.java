package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fh.listener.RudderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Draw-a-path pad. The user draws a line; on release the path is flown: every 40 ms the next
 * point is reported to the RudderListener as a stick position (action 1, x and y 0..255 around
 * the pad's centre 128,128, y growing upwards like the rockers) while a marker runs along the
 * line. At the end, or on finishFlyAnim(), action 0 recentres the stick and the line is cleared.
 */
public class PathView extends View {
    public static final int ACTION_STOP = 0;
    public static final int ACTION_RUDDER = 1;
    private static final int FLY_INTERVAL = 40;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final List<Point> mPoints = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RudderListener listener;
    private int mFlyIndex = -1;

    private final Runnable mFlyRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFlyIndex < 0 || mFlyIndex >= mPoints.size()) {
                finishFlyAnim();
                return;
            }
            Point p = mPoints.get(mFlyIndex);
            if (listener != null) {
                listener.onSteeringWheelChanged(ACTION_RUDDER, toChannel(p));
            }
            mFlyIndex++;
            invalidate();
            mHandler.postDelayed(this, FLY_INTERVAL);
        }
    };

    public PathView(Context context) {
        super(context);
        init();
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(6);
        mDotPaint.setColor(Color.RED);
    }

    public void setRudderListener(RudderListener l) {
        listener = l;
    }

    /**
     * Stops a running flight, recentres the stick and clears the line.
     */
    public void finishFlyAnim() {
        mHandler.removeCallbacks(mFlyRunnable);
        boolean flying = mFlyIndex >= 0;
        mFlyIndex = -1;
        mPoints.clear();
        mPath.reset();
        invalidate();
        if (flying && listener != null) {
            listener.onSteeringWheelChanged(ACTION_STOP, new Point(128, 128));
        }
    }

    /**
     * A point of the pad as stick channels: the pad centre is 128, its edges 0 and 255.
     */
    private Point toChannel(Point p) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        int x = (int) (128 + (p.x - cx) / cx * 127);
        int y = (int) (128 + (cy - p.y) / cy * 127);
        return new Point(Math.max(0, Math.min(255, x)), Math.max(0, Math.min(255, y)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX(), y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                finishFlyAnim();
                mPath.moveTo(x, y);
                mPoints.add(new Point(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(x, y);
                mPoints.add(new Point(x, y));
                break;
            case MotionEvent.ACTION_UP:
                mFlyIndex = 0;
                mHandler.post(mFlyRunnable);
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mLinePaint);
        if (mFlyIndex > 0 && mFlyIndex <= mPoints.size()) {
            Point p = mPoints.get(mFlyIndex - 1);
            canvas.drawCircle(p.x, p.y, 12, mDotPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        finishFlyAnim();
        super.onDetachedFromWindow();
    }
}
