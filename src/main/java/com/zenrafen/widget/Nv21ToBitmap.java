/*
 * Converts NV21 camera frames to Bitmaps by compressing the whole frame to JPEG at quality 100
 * with YuvImage and then decoding that JPEG.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * Converts NV21 frames to Bitmaps through YuvImage (JPEG at quality 100, then decoded).
 */
public class Nv21ToBitmap {
    private static Nv21ToBitmap sInstance;
    private Context mContext;

    /**
     * Lazily created single shared instance.
     */
    public static Nv21ToBitmap getInstance() {
        if (sInstance == null) {
            sInstance = new Nv21ToBitmap();
        }
        return sInstance;
    }

    public void initNv21ToBitmap(Context context) {
        mContext = context;
    }

    /**
     * nv21 must hold width*height*3/2 bytes, e.g. 460800 for 640x480. The result is null if the
     * JPEG cannot be decoded.
     */
    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
