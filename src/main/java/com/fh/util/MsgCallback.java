package com.fh.util;

import android.os.Message;

/**
 * Stick views (ManualView, MotionView) report their channel values through this.
 */
public interface MsgCallback {
	void onCallback(Message msg);

	void onReset(Message msg);
}
