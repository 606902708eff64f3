/*
 * Draws and drives a standard SeekBar turned a quarter turn. Measurement and size changes swap
 * width and height so the parent lays itself out as if horizontal. onDraw rotates the canvas to
 * stand the bar upright, and touches become progress from the finger's distance above the bottom
 * padding.
 */
package com.fh.lib.verticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the progress grows from the bottom to the top.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal bar with the two sides swapped.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // After measuring with swapped specs, the measured sides are swapped back so the view
        // occupies a tall box.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the sides swapped keeps the superclass's track and thumb layout in the
        // horizontal frame it draws in.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 turns the bar's start end downward, and translating by -height brings
        // the drawing back inside the bounds, so progress rises from bottom to top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed in onSizeChanged, so it is moved again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar returns false so the touch is not consumed.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Example: height 200 with 10 px padding top and bottom gives 180 usable px. A
                // touch at y 100 is 200-10-100 = 90 px up, so with max 15 the progress is
                // round(15*90/180) = 8.
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                int progress = height <= 0 ? 0 : Math.round(getMax() * fromBottom / height);
                // Touches above the top padding or below the bottom padding fall outside 0..max
                // and are clamped.
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                break;
        }
        // Returns true for every action of an enabled bar, so the rest of the gesture keeps coming
        // to this view.
        return true;
    }
}
