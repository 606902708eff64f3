package com.zenrafen.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The upright SeekBar of the trim views: the same as com.fh.lib.verticalseekbar.VerticalSeekBar,
 * named here because MicroTrimView uses the name from this package.
 */
public class VerticalSeekBar extends com.fh.lib.verticalseekbar.VerticalSeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
