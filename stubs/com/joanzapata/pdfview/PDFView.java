// Stand-in for android-pdfview's PDFView (com.joanzapata.pdfview, not served by any registry): shows
// one page of a PDF from assets or a file with android.graphics.pdf.PdfRenderer; a swipe turns the page.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFView extends View {

    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mFd;
    private int mPageCount;
    /** Page shown, counted from 1. */
    private int mCurrentPage;
    private Bitmap mPageBitmap;
    private boolean mSwipeVertical;
    private boolean mSwipeEnabled = true;
    private OnPageChangeListener mOnPageChangeListener;
    private OnDrawListener mOnDrawListener;
    private final GestureDetector mGestureDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float velocity = mSwipeVertical ? velocityY : velocityX;
                if (velocity < 0) {
                    showPage(mCurrentPage + 1);
                } else if (velocity > 0) {
                    showPage(mCurrentPage - 1);
                }
                return true;
            }
        });
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName, null);
    }

    public Configurator fromFile(File file) {
        return new Configurator(null, file);
    }

    /** Gathers the options of one document; load() opens it. */
    public class Configurator {
        private final String assetName;
        private final File file;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnDrawListener onDrawListener;
        private boolean swipeVertical;
        private boolean enableSwipe = true;

        private Configurator(String assetName, File file) {
            this.assetName = assetName;
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            this.onDrawListener = listener;
            return this;
        }

        /** No minimap is drawn by this view, so the option changes nothing. */
        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator swipeVertical(boolean swipeVertical) {
            this.swipeVertical = swipeVertical;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        /**
         * Opens the document and calls loadComplete, then the first page change, on the calling
         * thread before it returns, whereas the library decodes the document in a background task
         * and reports only once that task ends.
         */
        public void load() {
            close();
            mOnPageChangeListener = onPageChangeListener;
            mOnDrawListener = onDrawListener;
            mSwipeVertical = swipeVertical;
            mSwipeEnabled = enableSwipe;
            try {
                File pdf = assetName != null ? copyAsset(assetName) : file;
                mFd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
                mRenderer = new PdfRenderer(mFd);
                mPageCount = mRenderer.getPageCount();
            } catch (IOException | RuntimeException e) {
                // A document that cannot be opened leaves the view blank.
                close();
                return;
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(mPageCount);
            }
            showPage(defaultPage);
        }
    }

    /** PdfRenderer needs a seekable file, so an asset is copied to the cache folder first. */
    private File copyAsset(String assetName) throws IOException {
        File out = new File(getContext().getCacheDir(), assetName);
        try (InputStream in = getContext().getAssets().open(assetName);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
        return out;
    }

    private void showPage(int page) {
        if (mRenderer == null || mPageCount == 0) {
            return;
        }
        page = Math.max(1, Math.min(mPageCount, page));
        if (page == mCurrentPage) {
            return;
        }
        mCurrentPage = page;
        mPageBitmap = null;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(mCurrentPage, mPageCount);
        }
    }

    private void close() {
        mPageBitmap = null;
        mCurrentPage = 0;
        mPageCount = 0;
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
        if (mFd != null) {
            try {
                mFd.close();
            } catch (IOException ignored) {
            }
            mFd = null;
        }
    }

    /**
     * Only a fling is handled here, and it turns one page; the library also zooms on pinch and on
     * double tap, which this stub does not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return super.onTouchEvent(event);
        }
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPageBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer == null || mCurrentPage == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (mPageBitmap == null) {
            // The page is fitted inside the view with its own proportions.
            PdfRenderer.Page page = mRenderer.openPage(mCurrentPage - 1);
            float scale = Math.min((float) getWidth() / page.getWidth(), (float) getHeight() / page.getHeight());
            mPageBitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)),
                    Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            mPageBitmap.eraseColor(Color.WHITE);
            page.render(mPageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
        }
        float left = (getWidth() - mPageBitmap.getWidth()) / 2f;
        float top = (getHeight() - mPageBitmap.getHeight()) / 2f;
        canvas.drawBitmap(mPageBitmap, left, top, null);
        if (mOnDrawListener != null) {
            canvas.save();
            canvas.translate(left, top);
            mOnDrawListener.onLayerDrawn(canvas, mPageBitmap.getWidth(), mPageBitmap.getHeight(), mCurrentPage);
            canvas.restore();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
