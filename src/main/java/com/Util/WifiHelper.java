package com.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fh.listener.OnWifiCallBack;
import com.zenrafen.rxdrone.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's Wi-Fi state from the framework's WifiManager, and the screens listening to Wi-Fi
 * events (BaseActivity's receiver reports them through notifyWifiConnect / notifyWifiError).
 */
public class WifiHelper {
    private static WifiHelper instance;
    private final Context mContext;
    private final WifiManager mWifiManager;
    private final List<OnWifiCallBack> mCallbacks = new ArrayList<>();

    private WifiHelper(Context context) {
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiHelper getInstance(Context context) {
        // One per application; a new application (each Robolectric test makes one) gets its own.
        if (instance == null || instance.mContext != context.getApplicationContext()) {
            instance = new WifiHelper(context);
        }
        return instance;
    }

    /** Drops the quotes the framework puts around an SSID. */
    public static String formatSSID(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** SSID of the connected network without quotes, "" when there is none. */
    public String getCurrentConnectedSsid() {
        WifiInfo info = getWifiConnectionInfo();
        if (info == null) {
            return "";
        }
        String ssid = formatSSID(info.getSSID());
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid) || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        return ssid;
    }

    public WifiInfo getWifiConnectionInfo() {
        return mWifiManager == null ? null : mWifiManager.getConnectionInfo();
    }

    /** The phone's address on the Wi-Fi network, e.g. "192.168.80.100"; "0.0.0.0" when not connected. */
    public static String getLocalIpAddress() {
        return getWifiIP(MainApplication.getApplication());
    }

    public static String getWifiIP(WifiInfo wifiInfo) {
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        // The framework keeps the address in network order in the low bytes first.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static String getWifiIP(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return getWifiIP(wifiManager == null ? null : wifiManager.getConnectionInfo());
    }

    /** Whether a network of the given ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE) is connected. */
    public static boolean isNetWorkConnectedType(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    /** Wi-Fi radio switched on. */
    public boolean isWifiOpen() {
        return mWifiManager != null && mWifiManager.isWifiEnabled();
    }

    /** Wi-Fi radio fully on (not still enabling). */
    public boolean isWifiOpened() {
        return mWifiManager != null && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /** Wi-Fi radio off or switching off. */
    public boolean isWifiClosed() {
        if (mWifiManager == null) {
            return true;
        }
        int state = mWifiManager.getWifiState();
        return state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING;
    }

    public void registerOnWifiCallback(OnWifiCallBack callBack) {
        synchronized (mCallbacks) {
            if (callBack != null && !mCallbacks.contains(callBack)) {
                mCallbacks.add(callBack);
            }
        }
    }

    public void unregisterOnWifiCallback(OnWifiCallBack callBack) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callBack);
        }
    }

    public void notifyWifiConnect(WifiInfo wifiInfo) {
        for (OnWifiCallBack callBack : snapshot()) {
            callBack.onConnected(wifiInfo);
        }
    }

    public void notifyWifiError(int errorCode) {
        for (OnWifiCallBack callBack : snapshot()) {
            callBack.onError(errorCode);
        }
    }

    private List<OnWifiCallBack> snapshot() {
        synchronized (mCallbacks) {
            return new ArrayList<>(mCallbacks);
        }
    }
}
