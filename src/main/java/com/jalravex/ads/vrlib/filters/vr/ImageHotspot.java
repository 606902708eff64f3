/*
 * Supplies a hotspot's texture image, either a Bitmap handed in directly or one decoded from an
 * assets path, through a fluent builder started by with(context). The base class calls loadBitmap
 * to get the image; a set bitmap wins over a path, and a failed asset read yields null.
 */
package com.jalravex.ads.vrlib.filters.vr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalravex.ads.vrlib.math.PositionOrientation;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片热点：贴图来自 Bitmap 或 assets 里的图片
 */
public class ImageHotspot extends AbsHotspot {
    private Bitmap bitmap;
    private String imagePath;

    private ImageHotspot(Context context) {
        super(context);
    }

    public static ImageHotspot with(Context context) {
        return new ImageHotspot(context);
    }

    public ImageHotspot setPositionOrientation(PositionOrientation positionOrientation) {
        this.positionOrientation = positionOrientation;
        return this;
    }

    public ImageHotspot setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    /**
     * @param imagePath assets 中的路径
     */
    public ImageHotspot setImagePath(String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    @Override
    protected Bitmap loadBitmap() {
        // A given bitmap takes precedence over the path; with neither set, this returns null.
        if (bitmap != null || imagePath == null) {
            return bitmap;
        }
        // try-with-resources closes the asset stream whether or not decoding succeeds;
        // decodeStream itself returns null for data it cannot decode.
        try (InputStream is = context.getAssets().open(imagePath)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
