/*
 * Renders one line of text into a new ARGB bitmap sized to the text plus padding, using settings
 * gathered through chained setters. Each call to addTextToImage builds its own Paint, so one
 * generator can produce several images.
 */
package com.jalravex.ads.vrlib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * 把一行文字画成图片（用作热点贴图）
 */
public class TextImageGenerator {
    private int padding;
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.TRANSPARENT;
    private Typeface typeface = Typeface.DEFAULT;
    private float textSize = 30;

    public static TextImageGenerator newInstance() {
        return new TextImageGenerator();
    }

    public TextImageGenerator setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public TextImageGenerator setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public TextImageGenerator setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextImageGenerator setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TextImageGenerator setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public Bitmap addTextToImage(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Width is the measured advance rounded up, plus padding on both sides; text 101.3 px wide
        // with padding 10 gives 122.
        int width = (int) Math.ceil(paint.measureText(text)) + 2 * padding;
        // Height spans ascent to descent; ascent is negative, so descent - ascent is the full line
        // height.
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * padding;
        // Both sides are clamped to at least 1 because createBitmap rejects zero sizes, as with an
        // empty string and no padding.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        // The baseline y is padding minus the negative ascent, which puts the top of the tallest
        // glyphs at the padding line.
        canvas.drawText(text, padding, padding - metrics.ascent, paint);
        return bitmap;
    }
}
