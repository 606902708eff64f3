package com.daldanex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows album thumbnails and photos in ImageViews, decoding on worker threads through
 * ImageLoader. A view that a list has since given another item keeps that item's picture.
 */
public class ImageLoaderUtils {
    private static final int THUMB_SIZE = 300;
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The picture each view is waiting for. */
    private static final Map<ImageView, String> pending = new WeakHashMap<>();

    public static void displayLoactionPic(Context context, Uri uri, ImageView imageView) {
        display(context, uri, imageView, THUMB_SIZE, THUMB_SIZE, false);
    }

    public static void displayLoactionPicS(Context context, Uri uri, ImageView imageView, int width, int height) {
        display(context, uri, imageView, width, height, false);
    }

    public static void displayLoactionVideoCover(Context context, Uri uri, ImageView imageView) {
        display(context, uri, imageView, THUMB_SIZE, THUMB_SIZE, true);
    }

    private static void display(final Context context, final Uri uri, final ImageView imageView,
                                final int width, final int height, final boolean video) {
        final ImageLoader loader = ImageLoader.getInstance();
        final String request = uri + (video ? "#video" : "");
        Bitmap cached = loader.getCached(uri, width, height, video);
        synchronized (pending) {
            pending.put(imageView, request);
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loader.load(context, uri, width, height, video);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pending) {
                            if (!request.equals(pending.get(imageView))) return;
                            pending.remove(imageView);
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
