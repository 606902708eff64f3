package com.daldanex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes photos and video frames, scaled down to the size they are shown at, and keeps the
 * results in a memory cache until release().
 */
public class ImageLoader {
    private static ImageLoader instance;
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * The photo at path, at most the screen's size; null when it cannot be decoded.
     */
    public Bitmap loadImage(Context context, String path) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return load(context, Uri.fromFile(new File(path)), dm.widthPixels, dm.heightPixels, false);
    }

    public void release() {
        cache.evictAll();
    }

    Bitmap getCached(Uri uri, int width, int height, boolean video) {
        return cache.get(key(uri, width, height, video));
    }

    /**
     * A photo (or a video's first frame) scaled to cover width x height at most twice over.
     */
    Bitmap load(Context context, Uri uri, int width, int height, boolean video) {
        String key = key(uri, width, height, video);
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            bitmap = video ? decodeVideoFrame(context, uri, width, height) : decodeImage(context, uri, width, height);
            if (bitmap != null) {
                cache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    private static String key(Uri uri, int width, int height, boolean video) {
        return (video ? "v:" : "p:") + uri + "@" + width + "x" + height;
    }

    private static Bitmap decodeImage(Context context, Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open(context, uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            try (InputStream in = open(context, uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private static Bitmap decodeVideoFrame(Context context, Uri uri, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            int sample = sampleSize(frame.getWidth(), frame.getHeight(), width, height);
            if (sample > 1) {
                frame = Bitmap.createScaledBitmap(frame, frame.getWidth() / sample, frame.getHeight() / sample, true);
            }
            return frame;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Largest power of two that keeps the picture at least width x height. */
    private static int sampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (srcWidth / (sample * 2) >= width && srcHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }
}
