package com.jieli.lib.stream.tools;

import android.content.Context;
import android.content.Intent;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.ICommandApi;
import com.jieli.lib.stream.udp.UdpClientImpl;
import com.jieli.lib.stream.udp.UdpDeviceListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.CommandManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Legacy command hub: sends CTP commands through UdpClientImpl and turns the device's replies
 * into broadcasts. It keeps whether the link is up and whether the front and rear streams play,
 * and stores each reply's first param in CommandManager.
 */
public class CommandHub implements UdpDeviceListener, ICommon {
    private static final String TAG = "CommandHub";
    private static CommandHub instance;

    /** Replies of the generic data commands. */
    private static final Set<String> GENERIC_CMDS = new HashSet<>(Arrays.asList("3100", "1000", "1003", "1004", "1005", "2000"));
    /** Replies on the flight channel (commands sent with id "3"). */
    private static final Set<String> FLYING_CMDS = new HashSet<>(Arrays.asList("0068", "0129", "0136", "0139"));

    private Context mContext;
    private volatile boolean isActive;
    private volatile boolean isFrontStreamPlaying;
    private volatile boolean isRearStreamPlaying;

    public static synchronized CommandHub getInstance() {
        if (instance == null) {
            instance = new CommandHub();
        }
        return instance;
    }

    private CommandHub() {
        UdpClientImpl.getInstance().registerUdpDeviceListener(this);
    }

    /**
     * Opens the UDP socket to the device; onCreateSuccess or onError follows on the main thread.
     */
    public void createClient(Context context, String host, int port) {
        mContext = context.getApplicationContext();
        UdpClientImpl.getInstance().createClient(host, port);
    }

    public void closeClient() {
        isActive = false;
        isFrontStreamPlaying = false;
        isRearStreamPlaying = false;
        UdpClientImpl.getInstance().closeClient();
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isFrontStreamPlaying() {
        return isFrontStreamPlaying;
    }

    public boolean isRearStreamPlaying() {
        return isRearStreamPlaying;
    }

    public void sendCommand(String id, String cmd, String... args) {
        UdpClientImpl.getInstance().sendCommand(id, cmd, args);
    }

    /**
     * Asks the device for the state of cmd: a frame with no params.
     */
    public void requestStatus(String id, String cmd) {
        UdpClientImpl.getInstance().requestStatus(id, cmd);
    }

    @Override
    public void onCreateSuccess() {
        isActive = true;
        sendBroadcast(new Intent(ACTION_INIT_CTP_SOCKET_SUCCESS));
    }

    @Override
    public void onError(int code, String message) {
        Dbug.e(TAG, "onError code=" + code + ", " + message);
        isActive = false;
        isFrontStreamPlaying = false;
        isRearStreamPlaying = false;
        if (code == ICommandApi.UdpClientCode.ERROR_RECEIVE) {
            sendBroadcast(new Intent(ACTION_DEVICE_WIFI_DISCONNECT));
        }
        Intent intent = new Intent(ACTION_DEVICE_CONNECTION_ERROR);
        intent.putExtra(KEY_DEVICE_CONNECTION_ERROR, code);
        sendBroadcast(intent);
    }

    @Override
    public void onReceive(StateInfo stateInfo) {
        String cmd = stateInfo.getCmdNumber();
        String[] param = stateInfo.getParam();
        String param1 = param.length > 0 ? param[0] : null;
        // The first param is the device's status for cmd (e.g. 0001 mode, 0027 recording); it is
        // stored before the broadcast, because the receivers read it from CommandManager.
        CommandManager.getInstance().setDeviceStatus(cmd, param1);
        // The stream state is updated before the broadcast, because the receivers read it.
        // An open reply carries "1" as its third param while the stream plays.
        switch (cmd) {
            case CMD_RT_STREAM_OPEN:
                if (ARGS_SUCCESS.equals(param1) && param.length > 2) {
                    isFrontStreamPlaying = ARGS_STREAM_OPENED.equals(param[2]);
                }
                break;
            case CMD_RT_STREAM_CLOSE:
                if (ARGS_SUCCESS.equals(param1)) {
                    isFrontStreamPlaying = false;
                }
                break;
            case CMD_REAR_RTS_OPEN:
                if (ARGS_SUCCESS.equals(param1) && param.length > 2) {
                    isRearStreamPlaying = ARGS_STREAM_OPENED.equals(param[2]);
                }
                break;
            case CMD_REAR_RTS_CLOSE:
                if (ARGS_SUCCESS.equals(param1)) {
                    isRearStreamPlaying = false;
                }
                break;
        }

        Intent intent;
        if (CMD_SDCARD_STATE.equals(cmd)) {
            boolean online = "1".equals(param1);
            intent = new Intent(ACTION_SDCARD_STATE);
            intent.putExtra(KEY_SDCARD_STATE, stateInfo);
            intent.putExtra(KEY_TF_STATE, online);
            sendBroadcast(intent);
            if (online) {
                sendBroadcast(new Intent(ACTION_SDCARD_ONLINE));
            }
            return;
        }
        if (CMD_DEVICE_LANGUAGE.equals(cmd)) {
            intent = new Intent(ACTION_DEVICE_LANGUAGE_CHANGED);
        } else if (GENERIC_CMDS.contains(cmd)) {
            intent = new Intent(ACTION_GENERIC_DATA);
            intent.putExtra(KEY_GENERIC_STATE, stateInfo);
        } else if (FLYING_CMDS.contains(cmd)) {
            intent = new Intent(ACTION_FLYING_DATA);
            intent.putExtra(KEY_SPECIAL_STATE, stateInfo);
        } else {
            intent = new Intent(ACTION_SPECIAL_DATA);
            intent.putExtra(KEY_SPECIAL_STATE, stateInfo);
        }
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent) {
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        }
    }
}
