package com.fh.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenrafen.rxdrone.MainApplication;

/**
 * Short toasts on the application context. Callers on socket threads are posted to the main thread.
 */
public class ToastUtils {
	private static Context sContext;
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void show(int resId) {
		Context context = getContext();
		show(context.getString(resId));
	}

	public static void show(final String msg) {
		final Context context = getContext();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/** Falls back to the application before MainActivity has called init. */
	private static Context getContext() {
		return sContext != null ? sContext : MainApplication.getApplication();
	}
}
