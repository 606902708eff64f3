// Stand-in for android-pdfview's OnDrawListener (com.joanzapata.pdfview, not served by any
// registry): called after a page is drawn, to draw over it.
package com.joanzapata.pdfview.listener;

import android.graphics.Canvas;

public interface OnDrawListener {

    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
