/*
 * Draws an on/off toggle straight onto a Canvas, with no drawable. onMeasure asks for a fixed size
 * in dp. onDraw paints the track and the thumb from isChecked(). setChecked forces a redraw, so
 * every state change is shown, including the one CompoundButton's toggle makes on a tap.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off toggle of the settings screen: a rounded track with a round thumb, green when checked.
 * A tap toggles it (CompoundButton.performClick) and reports through OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context) {
        super(context);
        setClickable(true);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // 48×26 dp converted to pixels, for example 96×52 at density 2; resolveSize keeps that
        // size unless the parent's spec is EXACTLY or an AT_MOST smaller than it.
        setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (26 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // With r at half the height the track's ends are full semicircles, and the thumb's centre
        // sits r from either end: at r when off, at w - r when on.
        float r = h / 2f;
        mRect.set(0, 0, w, h);
        mPaint.setColor(isChecked() ? Color.rgb(76, 217, 100) : Color.rgb(200, 200, 200));
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        float cx = isChecked() ? w - r : r;
        // Radius r - 2 leaves a 2 px ring of track colour around the thumb.
        canvas.drawCircle(cx, r, r - 2, mPaint);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Without invalidate the view would keep showing the old state until something else redrew
        // it.
        invalidate();
    }
}
