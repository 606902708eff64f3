/*
 * Handles Wi-Fi on/off and connectivity change broadcasts. For a connectivity change it reads the
 * NetworkInfo extra. When that network is connected and available on Wi-Fi or mobile data, it sets
 * action "ACTION_CONNECT" on a locally built intent. getConnectionType maps a ConnectivityManager
 * type to a Chinese label.
 */
package com.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;

public class NetWorkChangReceiver extends BroadcastReceiver {
    /**
     * Types other than mobile or Wi-Fi, such as Ethernet, give an empty string.
     */
    private String getConnectionType(int type) {
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "3G网络数据";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }

    public boolean isWifiLost=false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 监听wifi的打开与关闭，与wifi的连接无关
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        }

        // 监听网络连接，包括wifi和移动数据的打开和关闭,以及连接上可用的连接都会接到监听
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);


            // A broadcast without the NetworkInfo extra yields null here and is skipped.
            if (networkInfo != null) {

                final Intent connectIntent = new Intent();

                // Both conditions must hold: a CONNECTED network that is not available, or an
                // available one still CONNECTING, sets no action.
                if (State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                            networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        connectIntent.setAction("ACTION_CONNECT");
                    }
                }

            }
        }
    }
}
