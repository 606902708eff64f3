/*
 * Keeps a background link to a device and routes its notifications. A start intent whose
 * "service_command" extra is 1 stores the target IP and posts message 1 after 500 ms; the handler
 * callback then registers a Wi-Fi NetworkCallback, and its onAvailable binds the process to that
 * network and opens the client on port 3333. Once the client reports state 0, the service
 * registers itself for notifications and requests access with the app version. onNotify sends each
 * message to CommandHandler and then to CommandBus. mNetworkCallback is shared by the main thread
 * and network callbacks, so reads and clears happen under the service lock.
 */
package com.zenrafen.service.hdservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.Util.UDPClientGPS;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.task.HeartbeatTask;
import com.zenrafen.device.cmd.CommandBus;
import com.zenrafen.device.cmd.CommandHandler;
import com.zenrafen.rxdrone.MainApplication;

/**
 * 后台服务
 */

public class CommunicationService extends Service implements OnNotifyListener, IConstant, IActions {
    private static final String tag = CommunicationService.class.getSimpleName();

    /**
     * Created in onCreate and created again in onNotify if it is null.
     */
    private CommandHandler mCommandHandler;

    private MainApplication mApplication;
    private HeartbeatTask mHeartbeatTask = null;
    /**
     * 发送心跳返回结果超时的消息--连接超时
     */
    public static final int MSG_HEARTBEAT_CONNECTION_TIMEOUT = 16;
    private static final int MSG_CONNECT_CTP = 17;
    private static final int MSG_DISCONNECT_CTP = 18;
    private static final int MSG_CONNECTFAIL_CTP = 20;
    private Handler mHandler;
    private String deviceIp;
    /**
     * Holds the one callback still waiting from the handler path; whichever of
     * cancelNetworkCallback or onAvailable clears it first is the one that unregisters it.
     */
    private volatile ConnectivityManager.NetworkCallback mNetworkCallback;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Dbug.i(tag, "onCreate-service: ");
        // The listener is registered before mCommandHandler is assigned, and its code checks
        // mCommandHandler for null before use.
        ClientManager.getClient().registerConnectStateListener(connectStateListener);
        mApplication = MainApplication.getApplication();
        mCommandHandler = new CommandHandler(this);
        // Built on the main looper, so message 1 and the NetworkRequest setup run on the main
        // thread.
        mHandler = new Handler(CommunicationService.this.getMainLooper(), callback);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts a sticky service; nothing is done then.
        if (intent == null) {
            return START_STICKY;
        }
        // Defaults to -1, so an intent without the extra, or with any value other than 1 or 2, is
        // ignored.
        int cmdFlag = intent.getIntExtra("service_command", -1);
        switch (cmdFlag) {
            case 1:
                boolean isConnect = ClientManager.getClient().isConnected();
                deviceIp = intent.getStringExtra("connect_ip");
                // deviceIp is stored even when already connected; removing the pending message
                // first means several connect commands within 500 ms lead to one attempt using the
                // last IP.
                if (!isConnect) {
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 500);
                }
                Dbug.i(tag, "ConnectionMSG Second, connect device IP=" + deviceIp + ", isConnected=" + isConnect);
                break;
            case 2:
                Dbug.i(tag, "ConnectionMSG:SERVICE_CMD_DISCONNECT_CTP ");
                // Dropping the pending connect and the waiting network callback first keeps
                // onAvailable from reopening the client after clearResource closes it.
                mHandler.removeMessages(1);
                cancelNetworkCallback();
                clearResource();
                mApplication.setConncetion(false);
                break;

        }
        return START_STICKY;
    }


    /**
     * 连接状态监听
     */
    private OnConnectStateListener connectStateListener = new OnConnectStateListener() {

        @Override
        public void onStateChanged(Integer integer) {
            // number of the "stop" steps logged before the UNREADY one
            int step = 0;
            // Cases fall through on purpose: 3 or 4 broadcast the timeout and then run the code
            // for 1 and -1. For example, state 4 logs steps 0, 1 and 2, while state -1 logs only
            // step 1. Each of these paths ends by stopping the heartbeat and the GPS UDP link.
            switch (integer) {
                case 3:
                case 4:
                    sendBroadcast(new Intent("com.jieli.dv.running2_connection_timeout"));
                    Dbug.e(tag, "ConnectionMSG:stop mHeartbeatTask1-CONNECTION_TIMEOUT: 0");
                case 1:
                    Dbug.e(tag, "ConnectionMSG:stop mHeartbeatTask1-DISCONNECTED: " + 1);
                    step = 1;
                case -1:
                    Dbug.e(tag, "ConnectionMSG:stop mHeartbeatTask1-UNREADY: " + (step + 1));
                    if (mCommandHandler != null) {
                        mCommandHandler.stopHeartBeatTask();
                    }
                    UDPClientGPS.getInstance().disconnectGpsUdp();
                    break;
                case 0:
                    Dbug.i(tag, "ConnectionMSG:DEVICE_STATE_CONNECTED-Comm: ");
                    // Runs on each state-0 report, so onNotify receives device messages again
                    // after a reconnect. A response code other than 1 is only logged.
                    ClientManager.getClient().registerNotifyListener(CommunicationService.this);
                    ClientManager.getClient().tryToAccessDevice(String.valueOf(mApplication.getAppVersion()), new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Dbug.e(tag, "ConnectionMSG Send AccessDevice failed!!!");
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        Dbug.i(tag, "Communication-onDestroy");
        release();

        super.onDestroy();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // release runs here before stopSelf.
        release();
        stopSelf();

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the level; nothing is freed here.
        super.onTrimMemory(level);
        Dbug.e(tag, "onTrimMemory level=" + level);
    }

    /**
     * Shared by the disconnect command and release: stops command handling, closes the client,
     * then frees application resources.
     */
    private void clearResource() {
        Dbug.w(tag, "clearResource");
        if (mCommandHandler != null) {
            mCommandHandler.stopCommandHandler();
        }
        ClientManager.getClient().close();
        mApplication.releaseAppResource();
    }

    /**
     * 释放相关资源
     */
    private void release() {
        Dbug.i(tag, "ConnectionMSG:release: ");
        // Listeners are removed before clearResource closes the client. ClientManager.release
        // comes last because the earlier steps still call getClient().
        mApplication.setConncetion(false);
        mHandler.removeMessages(1);
        cancelNetworkCallback();
        ClientManager.getClient().unregisterNotifyListener(this);
        ClientManager.getClient().unregisterConnectStateListener(connectStateListener);
        clearResource();
        ClientManager.release();

    }

    /**
     * Reading and clearing under the service lock, the same lock onAvailable uses, means a
     * callback is unregistered by only one of the two paths.
     */
    private synchronized void cancelNetworkCallback() {
        ConnectivityManager.NetworkCallback cb = mNetworkCallback;
        mNetworkCallback = null;
        if (cb != null) {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                connMgr.unregisterNetworkCallback(cb);
            }
        }
    }

    @Override
    public void onNotify(NotifyInfo info) {
        if (info == null) return;
        if (mCommandHandler == null) {
            mCommandHandler = new CommandHandler(this);
        }


        // A non-zero error type goes to handleErrorCommand. An error on topic APP_ACCESS also
        // removes this listener until the next state 0 registers it again.
        if (info.getErrorType() != 0) {
            mCommandHandler.handleErrorCommand(info);
            if ("APP_ACCESS".equals(info.getTopic())) {
                ClientManager.getClient().unregisterNotifyListener(this);
            }
        } else {
            mCommandHandler.handleCommand(info);
        }

        // Every non-null notification, error or not, is published on CommandBus after local
        // handling.
        CommandBus.getInstance().notify(info);
    }


    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            // Only what 1 is handled; returning false reports the message as not consumed.
            if (what == 1) {
                // Only logged; the connect attempt continues either way.
                if (!mApplication.connectedWifi) {
                    Dbug.i(tag, "ConnectionMSG- mApplication.connectedWifi false");
                }
                // Checked again because the client may have connected during the 500 ms delay.
                if (!ClientManager.getClient().isConnected()) {
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    // The request asks for a Wi-Fi network. It drops the internet capability so an
                    // access point without internet still matches, and excludes cellular.
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                    builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

                    NetworkRequest request = builder.build();
                    Dbug.i(tag, "ConnectionMSG- ConnectivityManager");

                    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Dbug.i(tag, "ConnectionMSG- onAvailable.... ");
                            synchronized (CommunicationService.this) {
                                // If the callback was cancelled or replaced after registration,
                                // this availability is ignored.
                                if (mNetworkCallback != this) {
                                    return;
                                }
                                mNetworkCallback = null;
                            }
                            if (connMgr != null) {
                                connMgr.unregisterNetworkCallback(this);
                                // Binding the process routes its new sockets over this Wi-Fi
                                // network, so the client reaches deviceIp there. The else branch
                                // uses the older static call.
                                connMgr.bindProcessToNetwork(network);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                            // Opens the client to deviceIp on port 3333; the result is only
                            // logged.
                            boolean result = ClientManager.getClient().create(deviceIp, 3333);
                            Dbug.i(tag, "ConnectionMSG result=" + result);
                        }


                        // These overrides only call the superclass.
                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            super.onCapabilitiesChanged(network, networkCapabilities);
                        }


                        @Override
                        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                            super.onLinkPropertiesChanged(network, linkProperties);
                        }


                        @Override
                        public void onBlockedStatusChanged(Network network, boolean blocked) {
                            super.onBlockedStatusChanged(network, blocked);
                        }

                    };

                    if (connMgr != null) {
                        try {
                            // Any earlier waiting callback is unregistered before the new one is
                            // stored, so this path leaves at most one registered.
                            cancelNetworkCallback();
                            mNetworkCallback = networkCallback;
                            connMgr.registerNetworkCallback(request, networkCallback);
                        } catch (Exception e) {
                            // If registration throws, the client is opened directly without
                            // binding to a network.
                            mNetworkCallback = null;
                            ClientManager.getClient().create(deviceIp, 3333);
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Same network request and connect as message 1, but the callback is not stored in
     * mNetworkCallback, so cancelNetworkCallback cannot unregister it.
     */
    private void connectDevice_(String ip) {
        boolean isConnect = ClientManager.getClient().isConnected();
        Dbug.i(tag, "Second, connect device IP=" + ip + ", isConnected=" + isConnect);
        if (!isConnect) {//if is connected, not connect again and again.
            Dbug.i(tag, "SDK_INT=" + Build.VERSION.SDK_INT);

            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            NetworkRequest request = builder.build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Dbug.i(tag, "onAvailable.... ");
                    connMgr.unregisterNetworkCallback(this);
                    connMgr.bindProcessToNetwork(network);
                    Dbug.i(tag, "ConnectionMSG:onAvailable....create ClientManager ");
                    ClientManager.getClient().create(ip, 3333);
                }
            };
            if (connMgr != null) {
                try {
                    connMgr.registerNetworkCallback(request, networkCallback);
                } catch (Exception e) {
                    ClientManager.getClient().create(ip, 3333);
                }
            }
        }
    }
}
