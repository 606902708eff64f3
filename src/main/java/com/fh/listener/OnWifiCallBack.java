package com.fh.listener;

import android.net.wifi.WifiInfo;

/**
 * Wi-Fi events dispatched by WifiHelper.
 */
public interface OnWifiCallBack {
	void onConnected(WifiInfo wifiInfo);

	void onError(int errorCode);
}
