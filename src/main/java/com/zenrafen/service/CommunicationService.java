/*
 * Runs as a started, unbound service. Start command 1 opens the CommandHub client unless one is
 * active. On success the device version is requested, and the first parameter of the reply is
 * stored in preferences. The UdpClientImpl listener registered in onCreate is removed in
 * onDestroy, which also closes the client.
 */
package com.zenrafen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.UdpClientImpl;
import com.jieli.lib.stream.udp.UdpDeviceListener;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.PreferencesHelper;

/**
 * 旧款设备(192.168.8.x)的后台服务: 通过 CommandHub 以 UDP 连接设备的 CTP 端口,
 * 并保存设备的版本信息 (device_version_msg, 设置页读取).
 */
public class CommunicationService extends Service implements UdpDeviceListener, ICommon {

    /** 当前是否请求 VGA 画面, 由 ManualCtrlActivity 切换分辨率时设置 */
    public static boolean isVga = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UdpClientImpl.getInstance().registerUdpDeviceListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent, which only keeps the service running.
        if (intent == null) {
            return START_STICKY;
        }
        if (intent.getIntExtra("service_command", -1) == 1) {
            // Repeated start commands reuse the active client instead of opening a second one.
            if (!CommandHub.getInstance().isActive()) {
                CommandHub.getInstance().createClient(this, DEFAULT_DEV_IP, DEFAULT_DEV_PORT);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        UdpClientImpl.getInstance().unregisterUdpDeviceListener(this);
        CommandHub.getInstance().closeClient();
        super.onDestroy();
    }

    @Override
    public void onCreateSuccess() {
        // Runs on each successful connection, so each one refreshes the stored version.
        CommandHub.getInstance().requestStatus("1", CMD_DEVICE_VERSION);
    }

    @Override
    public void onError(int code, String message) {
    }

    @Override
    public void onReceive(StateInfo stateInfo) {
        // Other replies are ignored.
        if (CMD_DEVICE_VERSION.equals(stateInfo.getCmdNumber())) {
            PreferencesHelper.getSharedPreferences(getApplicationContext()).edit()
                    .putString("device_version_msg", stateInfo.getParam()[0]).apply();
        }
    }
}
