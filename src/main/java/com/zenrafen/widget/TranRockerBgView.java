/*
 * Turns drags inside a wheel image into stick values 0..255. initView inflates the wheel and knob
 * from a layout. onTouchEvent measures the touch from the wheel's centre and clamps it to the
 * wheel's radius. It moves the knob by that offset and sends the scaled values to the
 * RudderListener set by setRudderListener. The listener is optional: with none, the knob still
 * moves.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.zenrafen.rxdrone.R;

/**
 * The PTZ (camera view) stick: a knob dragged inside its wheel. Each move reports ACTION_RUDDER
 * with x and y 0..255 (centre 128, y growing downwards like the other rockers); release puts the
 * knob back and reports 128,128.
 */
public class TranRockerBgView extends RelativeLayout {
    public static final int ACTION_RUDDER = 1;

    private ImageView rudderBtnWheel;
    private ImageView rudderBtn;
    private RudderListener listener;

    public TranRockerBgView(Context context) {
        super(context);
        initView(context);
    }

    public TranRockerBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TranRockerBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this view as root puts the wheel and knob inside it, so the findViewById
        // calls below can reach them.
        View.inflate(context, R.layout.widget_tran_rudder, this);
        rudderBtnWheel = (ImageView) findViewById(R.id.rudderTBtnWheel_t);
        rudderBtn = (ImageView) findViewById(R.id.rudderTBtn_t);
    }

    public void setRudderListener(RudderListener l) {
        listener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The centre and radius are recomputed on every event from the wheel's current layout, so
        // a resize needs no extra handling; the radius uses the width only.
        float cx = rudderBtnWheel.getLeft() + rudderBtnWheel.getWidth() / 2f;
        float cy = rudderBtnWheel.getTop() + rudderBtnWheel.getHeight() / 2f;
        float radius = rudderBtnWheel.getWidth() / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - cx;
                float dy = event.getY() - cy;
                float len = (float) Math.hypot(dx, dy);
                // The knob stays inside the wheel.
                if (len > radius && len > 0) {
                    dx = dx * radius / len;
                    dy = dy * radius / len;
                }
                // The knob's translation is its offset from where the layout placed it, so release
                // can return it by setting both translations to 0.
                rudderBtn.setTranslationX(dx);
                rudderBtn.setTranslationY(dy);
                // The radius > 0 check keeps the division below from running before the wheel has
                // a width.
                if (listener != null && radius > 0) {
                    // Each axis maps -radius..radius to 0..256 and the upper end is clamped, so
                    // the range is 0..255. For example, dx = radius gives 256 and becomes 255, dx
                    // = 0 gives 128, and dx = -radius/2 gives 64. A drag upwards gives y below
                    // 128.
                    listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(
                            Math.min(255, (int) (128 + dx / radius * 128)),
                            Math.min(255, (int) (128 + dy / radius * 128))));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL both centre the knob, so a gesture the parent takes over still
                // ends at neutral.
                rudderBtn.setTranslationX(0);
                rudderBtn.setTranslationY(0);
                if (listener != null) {
                    listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(128, 128));
                }
                break;
            default:
                break;
        }
        // Returning true for every action, including ACTION_DOWN, is what makes the view receive
        // the MOVE and UP events that follow.
        return true;
    }
}
