/*
 * Draws a green or red outline over an image, as eight short corner strokes around one primary
 * rectangle, a full box around one rectangle, or boxes around every rectangle in a list. Each
 * setValue overload stores the rectangles, picks the paint colour and rebuilds the corner-stroke
 * array while lines mode is on. It then calls invalidate so onDraw paints the new state. onDraw
 * reads the shared fields mRect, mRects, points and the mode flags, and treats a mRect with zero
 * left and right as nothing to outline. setVR and setLines only store flags; mRect and points
 * change at the next setValue, clean or getShow.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RectView extends AppCompatImageView {

    /**
     * Drawn when non-null with mPaint at the top-right corner of mRect (x = mRect.right, baseline
     * y = mRect.top). It uses whatever colour the last setter chose, even when no outline is
     * drawn.
     */
    public String text;

    /**
     * Primary rectangle, from which the corner strokes are built. The list and array setters may
     * replace it with the caller's own Rect object, after which clean() and getShow() zero that
     * caller object in place.
     */
    Rect mRect = new Rect();
    /**
     * Shared by the outlines and the text; init sets stroke style, width 8 and text size 40, and
     * the setters change only its colour.
     */
    private Paint mPaint;
    /**
     * Array last passed to the Rect[] setValue; mRects is then a list view over this same array.
     */
    private Rect sRect[];
    /**
     * Last non-empty colour code given to a list or array setValue.
     */
    private String mColor;
    /**
     * True after the single-Rect setValue and false after the list or array ones. When lines mode
     * is off, it decides whether onDraw boxes mRect alone or every entry of mRects.
     */
    private boolean isPalm;
    /**
     * Stored by setVR; within this class only drawVrRect reads screenWidth.
     */
    private float screenWidth;
    private float screenHeight;

    /**
     * Corner strokes for drawLines: 16 points forming 8 segments, two per corner, each 20 px long.
     * It starts all zero and is rebuilt from mRect by each setter while lines mode is on.
     */
    private float[] points = new float[]{
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0
    };
    /**
     * Rectangles boxed by onDraw when neither lines nor palm mode is active. An empty input to a
     * setter leaves the previous list here, but mRect is then zeroed, so none of it is drawn.
     */
    List<Rect> mRects = new ArrayList<>();

    /**
     * When set, the single-Rect and list setters shrink the incoming x coordinates before storing
     * them in mRect.
     */
    private boolean isVR = false;
    private boolean isShowp = false;
    private boolean isShowf = false;
    /**
     * On by default, so the first outlines are corner strokes unless setLines(false) is called.
     */
    private boolean isLines = true;
    private boolean clearL = false;

    public RectView(Context context) {
        super(context);
        init();
    }

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8f);
        mPaint.setTextSize(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only left and right are checked: a rectangle with left = right = 0 counts as cleared
        // whatever its top and bottom.
        if (mRect.right != 0 || mRect.left != 0) {
            if (isLines) {
                // drawLines takes 4 floats per segment, so the 64 floats give 8 strokes. They come
                // from points as last rebuilt, which may predate a setLines(true) call.
                canvas.drawLines(points, mPaint);
            } else if (isPalm) {
                // Palm mode boxes only the rectangle from the single-Rect setValue.
                canvas.drawRect(mRect, mPaint);
            } else {
                // Every rectangle in mRects is boxed with the same paint, including the one mRect
                // was taken from.
                for (int i = 0; i < mRects.size(); i++) {
                    canvas.drawRect(mRects.get(i), mPaint);
                }
            }
        } else {
            // With nothing to outline, a 1 px circle at (1, 1) is drawn in PorterDuff CLEAR mode,
            // so it clears that small area rather than painting it.
            Paint pt = new Paint();
            pt.setAlpha(0);
            pt.setColor(Color.TRANSPARENT);
            pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(1, 1, 1, pt);
        }

        if (text != null) {
            // The text follows mRect even when it is zeroed, so after clean() it is placed at (0,
            // 0).
            canvas.drawText(text, mRect.right, mRect.top, mPaint);
        }
    }


    /**
     * Sets one rectangle in palm mode and turns the paint red; a later list or array call with an
     * empty colour code keeps this red.
     */
    public void setValue(Rect rect) {
        isPalm = true;
        mPaint.setColor(Color.RED);
        if (isVR) {
            // VR placement halves the x coordinates and trims a quarter of the height from the top
            // and the bottom. For example, (200, 100, 600, 500) has height 400, so it becomes
            // (100, 200, 300, 400); integer division truncates.
            mRect.set(rect.left / 2,
                    rect.top + (rect.bottom - rect.top) / 4,
                    rect.right / 2,
                    rect.bottom - (rect.bottom - rect.top) / 4
            );
        } else {
            // Rect.set copies the values, so the caller's Rect object is not kept here.
            mRect.set(rect);
        }

        if (isLines) {
            // Each corner gets two 20 px strokes running inward along its edges. For mRect (100,
            // 50, 300, 200), the top-right pair is (300,50)-(300,70) and (300,50)-(280,50).
            points = new float[]{
                    //右上
                    mRect.right, mRect.top,
                    mRect.right, mRect.top + 20,
                    mRect.right, mRect.top,
                    mRect.right - 20, mRect.top,
                    //右下
                    mRect.right, mRect.bottom,
                    mRect.right, mRect.bottom - 20,
                    mRect.right, mRect.bottom,
                    mRect.right - 20, mRect.bottom,
                    //左上
                    mRect.left, mRect.top,
                    mRect.left, mRect.top + 20,
                    mRect.left, mRect.top,
                    mRect.left + 20, mRect.top,
                    //左下
                    mRect.left, mRect.bottom,
                    mRect.left, mRect.bottom - 20,
                    mRect.left, mRect.bottom,
                    mRect.left + 20, mRect.bottom
            };
        }

        // invalidate schedules onDraw; without it the new outline would wait for an unrelated
        // redraw.
        invalidate();
    }

    /**
     * mIsLeft must be non-null. "G" selects green and "R" red; any other non-empty value is stored
     * in mColor but leaves the colour unchanged.
     */
    public void setValue(List<Rect> rects, String mIsLeft) {
        isPalm = false;

        if (!mIsLeft.isEmpty()) {
            mColor = mIsLeft;
            if (mColor.equals("G")) {
                mPaint.setColor(Color.GREEN);
            } else if (mColor.equals("R")) {
                mPaint.setColor(Color.RED);
            }
        }

        if (rects.size() > 0) {
            if (isVR) {
                mRects = rects;
                // In VR mode only the first rectangle's x values are halved, with no vertical
                // trim, and they are written into the current mRect object. mRects keeps the
                // caller's list unscaled, so boxes drawn from it use full coordinates.
                mRect.set(
                        rects.get(0).left / 2,
                        rects.get(0).top,
                        rects.get(0).right / 2,
                        rects.get(0).bottom);
            } else {
                mRects = rects;
                // mRect becomes the caller's first Rect itself, not a copy, and the list is kept
                // by reference, so later changes by the caller show at the next draw.
                mRect = rects.get(0);
            }

        } else {
            // Empty input clears the outline, while mRects still holds the previous list.
            mRect.set(0, 0, 0, 0);
        }
        if (isLines) {
            points = new float[]{
                    //右上
                    mRect.right, mRect.top,
                    mRect.right, mRect.top + 20,
                    mRect.right, mRect.top,
                    mRect.right - 20, mRect.top,
                    //右下
                    mRect.right, mRect.bottom,
                    mRect.right, mRect.bottom - 20,
                    mRect.right, mRect.bottom,
                    mRect.right - 20, mRect.bottom,
                    //左上
                    mRect.left, mRect.top,
                    mRect.left, mRect.top + 20,
                    mRect.left, mRect.top,
                    mRect.left + 20, mRect.top,
                    //左下
                    mRect.left, mRect.bottom,
                    mRect.left, mRect.bottom - 20,
                    mRect.left, mRect.bottom,
                    mRect.left + 20, mRect.bottom
            };
        }
        invalidate();
    }

    /**
     * Array variant: in lines mode only the first rectangle is outlined, and no VR adjustment is applied.
     */
    public void setValue(Rect[] rects, String mIsLeft) {
        // Same colour rule as the list variant: an empty code keeps the current colour, and codes
        // other than "R" and "G" are only stored.
        isPalm = false;

        if (!mIsLeft.isEmpty()) {
            mColor = mIsLeft;
            if (mColor.equals("R")) {
                mPaint.setColor(Color.RED);
            } else if (mColor.equals("G")) {
                mPaint.setColor(Color.GREEN);
            }
        }

        if (rects.length > 0) {
            sRect = rects;
            // Arrays.asList gives a fixed-size view over the same array, and mRect becomes its
            // first element, so nothing is copied.
            mRects = Arrays.asList(rects);
            mRect = rects[0];
        } else {
            mRect.set(0, 0, 0, 0);
        }

        if (isLines) {
            points = new float[]{
                    //右上
                    mRect.right, mRect.top,
                    mRect.right, mRect.top + 20,
                    mRect.right, mRect.top,
                    mRect.right - 20, mRect.top,
                    //右下
                    mRect.right, mRect.bottom,
                    mRect.right, mRect.bottom - 20,
                    mRect.right, mRect.bottom,
                    mRect.right - 20, mRect.bottom,
                    //左上
                    mRect.left, mRect.top,
                    mRect.left, mRect.top + 20,
                    mRect.left, mRect.top,
                    mRect.left + 20, mRect.top,
                    //左下
                    mRect.left, mRect.bottom,
                    mRect.left, mRect.bottom - 20,
                    mRect.left, mRect.bottom,
                    mRect.left + 20, mRect.bottom
            };
        }
        invalidate();
    }

    /**
     * Only stores the mode and the screen size, so rectangles already set are not recalculated. A
     * null widthPixels throws NullPointerException when unboxed.
     */
    public void setVR(boolean VR, Float widthPixels, float heightPixels) {
        isVR = VR;
        screenWidth = widthPixels;
        screenHeight = heightPixels;
    }

    /**
     * Moves rect right by half the screen width, then builds corner strokes for it; with
     * screenWidth 1920, left 100 becomes 1060. The result is stored in the points field as well as
     * returned, replacing the strokes built from mRect.
     */
    private float[] drawVrRect(Rect rect) {
        Rect newrect = new Rect(
                (int) (rect.left + screenWidth / 2),
                rect.top,
                (int) (rect.right + screenWidth / 2),
                rect.bottom);
        points = new float[]{
                newrect.right, newrect.top,
                newrect.right, newrect.top + 20,
                newrect.right, newrect.top,
                newrect.right - 20, newrect.top,
                newrect.right, newrect.bottom,
                newrect.right, newrect.bottom - 20,
                newrect.right, newrect.bottom,
                newrect.right - 20, newrect.bottom,
                newrect.left, newrect.top,
                newrect.left, newrect.top + 20,
                newrect.left, newrect.top,
                newrect.left + 20, newrect.top,
                newrect.left, newrect.bottom,
                newrect.left, newrect.bottom - 20,
                newrect.left, newrect.bottom,
                newrect.left + 20, newrect.bottom
        };
        return points;
    }

    public void clean() {
        // Zeroing left and right is what makes onDraw skip the outlines; the strokes rebuilt below
        // all collapse around (0, 0).
        mRect.set(0, 0, 0, 0);
        if (isLines) {
            points = new float[]{
                    //右上
                    mRect.right, mRect.top,
                    mRect.right, mRect.top + 20,
                    mRect.right, mRect.top,
                    mRect.right - 20, mRect.top,
                    //右下
                    mRect.right, mRect.bottom,
                    mRect.right, mRect.bottom - 20,
                    mRect.right, mRect.bottom,
                    mRect.right - 20, mRect.bottom,
                    //左上
                    mRect.left, mRect.top,
                    mRect.left, mRect.top + 20,
                    mRect.left, mRect.top,
                    mRect.left + 20, mRect.top,
                    //左下
                    mRect.left, mRect.bottom,
                    mRect.left, mRect.bottom - 20,
                    mRect.left, mRect.bottom,
                    mRect.left + 20, mRect.bottom
            };
        }
        invalidate();
    }

    public void setShowf(boolean showf) {
        isShowf = showf;
    }

    /**
     * getShow reads this flag, and while it is false getShow empties mRect.
     */
    public void setShowp(boolean showp) {
        isShowp = showp;
    }

    /**
     * Zeroes mRect in place when isShowp is false and rebuilds the strokes, but does not call
     * invalidate, so the change shows at the next redraw. The result is always true.
     */
    public boolean getShow() {
        if (!isShowp) {
            mRect.bottom = 0;
            mRect.top = 0;
            mRect.left = 0;
            mRect.right = 0;
        }
        if (isLines) {
            points = new float[]{
                    //右上
                    mRect.right, mRect.top,
                    mRect.right, mRect.top + 20,
                    mRect.right, mRect.top,
                    mRect.right - 20, mRect.top,
                    //右下
                    mRect.right, mRect.bottom,
                    mRect.right, mRect.bottom - 20,
                    mRect.right, mRect.bottom,
                    mRect.right - 20, mRect.bottom,
                    //左上
                    mRect.left, mRect.top,
                    mRect.left, mRect.top + 20,
                    mRect.left, mRect.top,
                    mRect.left + 20, mRect.top,
                    //左下
                    mRect.left, mRect.bottom,
                    mRect.left, mRect.bottom - 20,
                    mRect.left, mRect.bottom,
                    mRect.left + 20, mRect.bottom
            };
        }
        return true;
    }

    /**
     * Changes how onDraw draws at once, but points is rebuilt only by the next setValue, clean or
     * getShow. Until then, turning lines on shows the strokes from the last rebuild.
     */
    public void setLines(boolean mIsLines) {
        isLines = mIsLines;
    }

    public void clearLines(boolean mClear) {
        clearL = mClear;
    }
}
