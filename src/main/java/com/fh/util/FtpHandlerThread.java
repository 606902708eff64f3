package com.fh.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenrafen.rxdrone.MainApplication;

/**
 * Worker thread of the settings screen for FTP work; results go to the screen's UI handler.
 */
public class FtpHandlerThread extends HandlerThread {
	private final Context mContext;
	private final MainApplication mApplication;
	private Handler mUIHandler;

	public FtpHandlerThread(String name, Context context, MainApplication application) {
		super(name);
		mContext = context;
		mApplication = application;
	}

	public void setUIHandler(Handler handler) {
		mUIHandler = handler;
	}
}
