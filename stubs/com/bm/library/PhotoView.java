// Stand-in for the PhotoView library's com.bm.library.PhotoView (not served by any registry): an
// ImageView that, once enable() is called, zooms by pinch or double tap and pans while zoomed.
package com.bm.library;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private boolean mEnabled;
    private float mScale = 1f;
    private ScaleType mFitType;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mZoomMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mScale > 1f) {
                    resetZoom();
                } else {
                    // The zoom takes effect at once, without the animated zoom that the library's
                    // PhotoView plays on a double tap.
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScale <= 1f) {
                    return false;
                }
                // Panning stops when the finger stops, with no fling after release, unlike the
                // library's PhotoView.
                mZoomMatrix.postTranslate(-dx, -dy);
                applyZoom();
                return true;
            }
        });
    }

    /** Turns on zooming by touch. */
    public void enable() {
        mEnabled = true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        if (mScale == 1f) {
            // The picture is placed as the caller's scale type placed it, then zoomed from there.
            mFitType = getScaleType();
            mBaseMatrix.set(getImageMatrix());
            mZoomMatrix.reset();
        }
        float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        if (scale == 1f) {
            resetZoom();
            return;
        }
        mZoomMatrix.postScale(scale / mScale, scale / mScale, focusX, focusY);
        mScale = scale;
        applyZoom();
    }

    private void applyZoom() {
        Matrix matrix = new Matrix(mBaseMatrix);
        matrix.postConcat(mZoomMatrix);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    private void resetZoom() {
        mScale = 1f;
        mZoomMatrix.reset();
        if (mFitType != null) {
            setScaleType(mFitType);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed, a pager around the view must not take the drag for a page swipe.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(mScale > 1f);
        }
        return true;
    }
}
