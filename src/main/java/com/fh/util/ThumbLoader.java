package com.fh.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Loads local thumbnail files scaled down to a requested size and keeps them in memory by path.
 */
public class ThumbLoader {
	private static ThumbLoader instance;
	private final LruCache<String, Bitmap> mCache;

	private ThumbLoader() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 16);
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized ThumbLoader getInstance() {
		if (instance == null) {
			instance = new ThumbLoader();
		}
		return instance;
	}

	/** Decodes path at about width x height into the cache, unless it is there already. */
	public void loadLocalThumbnail(Context context, String path, int width, int height) {
		if (path == null || mCache.get(path) != null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			mCache.put(path, bitmap);
		}
	}

	public Bitmap getBitmap(String path) {
		return path == null ? null : mCache.get(path);
	}
}
