/*
 * Keeps one line-based JSON connection to the device and carries traffic both ways. create opens
 * the socket on its own thread, which then stays in read and turns each line into a NotifyInfo for
 * the notify listeners. Outgoing commands are serialized on the caller's thread and written one at
 * a time on a single sender thread. The volatile socket field marks which connection is current: a
 * connect or read thread that finds another socket there, because close or a newer create replaced
 * it, stops without reporting. State changes and send results are posted to the main looper and
 * reach listeners in posting order.
 */
package com.fh.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.zenrafen.rxdrone.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The CTP client of family A: one TCP connection to the device (port 3333). Each message, either
 * way, is one JSON object on one line:
 * {"topic":"VIDEO_CTRL","operation":"PUT","params":{"status":"1"}}; the device's messages also
 * carry "errorType" (0 = no error) and use operation "NOTIFY" for what it sends by itself.
 * Listeners and SendResponse callbacks run on the main thread.
 */
public class ClientManager {
    private static final String tag = "ClientManager";
    /** State: not created yet / closed before it connected */
    private static final int STATE_UNREADY = -1;
    private static final int STATE_CONNECTED = 0;
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECT_TIMEOUT = 3;
    private static final int STATE_CONNECT_FAILED = 4;
    /** SendResponse codes: written to the device / not written */
    private static final int SEND_SUCCESS = 1;
    private static final int SEND_FAILED = -1;
    private static final int CONNECT_TIMEOUT = 5000;

    private static ClientManager sClient;

    /**
     * Every listener and response callback is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread for all writes keeps whole lines from interleaving on the stream and keeps
     * commands in the order they were sent.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lists let listeners be added or removed while a posted runnable is iterating
     * them.
     */
    private final CopyOnWriteArrayList<OnConnectStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnNotifyListener> notifyListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the connect, read and sender threads read it while other threads change it.
     */
    private volatile int state = STATE_UNREADY;
    private volatile Socket socket;
    private volatile OutputStream output;
    private String address;

    /**
     * Lazily creates the shared client. After release, a later call builds a fresh one with a new
     * sender thread.
     */
    public static synchronized ClientManager getClient() {
        if (sClient == null) {
            sClient = new ClientManager();
        }
        return sClient;
    }

    /**
     * Closes the connection, stops the sender thread and drops the instance. Commands already
     * queued still run after shutdown, but they find output cleared and report SEND_FAILED.
     */
    public static synchronized void release() {
        if (sClient != null) {
            sClient.close();
            sClient.sender.shutdown();
            sClient = null;
        }
    }

    /**
     * Starts connecting to ip:port on a thread of its own; the result comes as a state change.
     * False when there is no address or a connection is already open or opening.
     */
    public boolean create(String ip, int port) {
        // A new connection may start only when unready, disconnected, timed out or failed. An
        // empty ip returns false without any state change.
        if (TextUtils.isEmpty(ip) || state == STATE_CONNECTED || state == STATE_CONNECTING) {
            return false;
        }
        address = ip;
        setState(STATE_CONNECTING);
        final Socket s = new Socket();
        // Stored before the thread starts, so a close() during connecting can close this socket
        // and the thread then sees it is no longer current.
        socket = s;
        new Thread("ClientManager-" + ip) {
            @Override
            public void run() {
                try {
                    // Blocks up to CONNECT_TIMEOUT (5000 ms). A timeout reports state 3, and any
                    // other IOException reports state 4.
                    s.connect(new InetSocketAddress(MainApplication.deviceHost(ip), MainApplication.devicePort(port)), CONNECT_TIMEOUT);
                    output = s.getOutputStream();
                } catch (IOException e) {
                    Dbug.e(tag, "connect " + ip + ":" + port + " failed: " + e.getMessage());
                    // Only the current socket reports failure, so a late error from this attempt
                    // cannot overwrite a close() or a newer create() made in the meantime.
                    if (socket == s) {
                        closeSocket();
                        setState(e instanceof SocketTimeoutException ? STATE_CONNECT_TIMEOUT : STATE_CONNECT_FAILED);
                    }
                    return;
                }
                // Checking and reporting under the same lock close() holds means close cannot slip
                // in between the check and the STATE_CONNECTED report.
                synchronized (ClientManager.this) {
                    if (socket != s) {
                        return;
                    }
                    setState(STATE_CONNECTED);
                }
                // The connecting thread becomes the reader and stays in read until the stream ends
                // or breaks.
                read(s);
            }
        }.start();
        return true;
    }

    private void read(Socket s) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine blocks until a newline, so each line must hold a whole JSON object. Blank
            // or unparsable lines are skipped without ending the loop.
            while ((line = reader.readLine()) != null) {
                final NotifyInfo info = parse(line);
                if (info == null) {
                    continue;
                }
                // The same NotifyInfo object is handed in turn to every notify listener on the
                // main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnNotifyListener l : notifyListeners) {
                            l.onNotify(info);
                        }
                    }
                });
            }
        } catch (IOException e) {
            Dbug.w(tag, "read: " + e.getMessage());
        }
        // The device closed the link or it broke; a close() of ours has already said so.
        if (socket == s) {
            closeSocket();
            setState(STATE_DISCONNECTED);
        }
    }

    /**
     * Builds a NotifyInfo from one line. Topic and operation default to null and errorType to 0
     * when absent, and every params value is copied as a string. For example,
     * {"topic":"VIDEO_CTRL","params":{"status":1}} yields status "1".
     */
    private NotifyInfo parse(String line) {
        if (TextUtils.isEmpty(line.trim())) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(line);
            NotifyInfo info = new NotifyInfo();
            info.setTopic(json.optString("topic", null));
            info.setOperation(json.optString("operation", null));
            info.setErrorType(json.optInt("errorType", 0));
            JSONObject params = json.optJSONObject("params");
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    info.setParams(key, params.optString(key));
                }
            }
            return info;
        } catch (JSONException e) {
            // A malformed line is logged and dropped while the connection stays open.
            Dbug.e(tag, "bad message: " + line);
            return null;
        }
    }

    /**
     * Closes the connection. A connection that was open or opening reports state 1.
     */
    public void close() {
        // Holding the lock keeps this from interleaving with the connect thread's final check, so
        // a connection closed here is never reported connected afterwards.
        synchronized (this) {
            // Read before closeSocket because state 1 is reported only for a connection that was
            // open or opening; closing an unready, failed or timed-out client changes nothing.
            int old = state;
            closeSocket();
            if (old == STATE_CONNECTED || old == STATE_CONNECTING) {
                setState(STATE_DISCONNECTED);
            }
        }
    }

    private void closeSocket() {
        // Clearing the field first tells the connect and read threads they no longer own the
        // connection. Closing the socket then makes a thread blocked in connect or readLine end
        // with an IOException.
        Socket s = socket;
        socket = null;
        output = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Dbug.w(tag, "close: " + e.getMessage());
            }
        }
    }

    private void setState(final int newState) {
        // The field changes at once, but listeners hear of it later on the main thread. newState
        // is captured, so each post reports its own value even if state changes again before it
        // runs.
        state = newState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectStateListener l : stateListeners) {
                    l.onStateChanged(newState);
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    /**
     * The device address given to create.
     */
    public String getAddress() {
        return address;
    }

    /**
     * The device address while connected, else null.
     */
    public String getConnectedIP() {
        return isConnected() ? address : null;
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        // Null and duplicates are ignored, so a listener is called once per change however often
        // it registers.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        if (listener != null && !notifyListeners.contains(listener)) {
            notifyListeners.add(listener);
        }
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        notifyListeners.remove(listener);
    }

    /**
     * Writes one message on the sender thread and tells the result to response on the main thread.
     */
    private void send(CmdInfo cmd, final SendResponse response) {
        // Serializes on the calling thread: topic, operation, and every param as a string, with an
        // empty params object when the command has none.
        JSONObject json = new JSONObject();
        try {
            json.put("topic", cmd.getTopic());
            json.put("operation", cmd.getOperation());
            JSONObject params = new JSONObject();
            if (cmd.getParams() != null) {
                for (Map.Entry<String, String> e : cmd.getParams().entrySet()) {
                    params.put(e.getKey(), e.getValue());
                }
            }
            json.put("params", params);
        } catch (JSONException e) {
            Dbug.e(tag, "send: " + e.getMessage());
        }
        // The trailing newline ends the message, matching the one-object-per-line framing that
        // read expects on the way in.
        final byte[] line = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Stays SEND_FAILED when not connected or when the write throws. output is copied
                // once so a concurrent closeSocket cannot clear it between the check and the
                // write.
                int code = SEND_FAILED;
                OutputStream os = output;
                if (os != null && isConnected()) {
                    try {
                        os.write(line);
                        os.flush();
                        code = SEND_SUCCESS;
                    } catch (IOException e) {
                        Dbug.e(tag, "send failed: " + e.getMessage());
                    }
                }
                // A null response skips the callback, but the command is still written.
                if (response != null) {
                    final int result = code;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            response.onResponse(result);
                        }
                    });
                }
            }
        });
    }

    private void put(String topic, SendResponse response, String... keyValues) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(topic);
        // keyValues are taken in pairs, key then value, and a trailing unpaired key is ignored.
        // Example: ("status","1","w") sets only status=1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            cmd.setParams(keyValues[i], keyValues[i + 1]);
        }
        send(cmd, response);
    }

    public void tryToGet(RequestCmd cmd, SendResponse response) {
        send(cmd, response);
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        send(cmd, response);
    }

    /**
     * The handshake: the device answers APP_ACCESS (errorType 0 to let the app in).
     */
    public void tryToAccessDevice(String appVersion, SendResponse response) {
        put("APP_ACCESS", response, "ver", appVersion);
    }

    public void tryToSyncDevDate(String date, SendResponse response) {
        put("DATE_TIME", response, "date", date);
    }

    /**
     * cameraType 0 asks for the front camera's file list, 1 for the rear one's.
     */
    public void tryToRequestMediaFiles(int cameraType, SendResponse response) {
        RequestCmd cmd = new RequestCmd();
        // Any cameraType other than 1 asks for the front list.
        cmd.setTopic(cameraType == 1 ? "BEHIND_MEDIA_FILES_LIST" : "FORWARD_MEDIA_FILES_LIST");
        send(cmd, response);
    }

    public void tryToTakePhoto(SendResponse response) {
        put("PHOTO_CTRL", response);
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        put("VIDEO_CTRL", response, "status", start ? "1" : "0");
    }

    public void tryToSaveCycVideo(SendResponse response) {
        put("VIDEO_CYC_SAVEFILE", response);
    }

    public void tryToScreenShotTask(boolean open, int width, int height, int fps, SendResponse response) {
        // Sends status 1 or 0 together with w, h and fps as decimal strings.
        put("NET_SCR", response, "status", open ? "1" : "0", "w", String.valueOf(width),
                "h", String.valueOf(height), "fps", String.valueOf(fps));
    }

    public void tryToSetApAccount(String ssid, String pwd, boolean immediately, SendResponse response) {
        put("AP_SSID_INFO", response, "ssid", ssid, "pwd", pwd, "status", immediately ? "1" : "0");
    }

    public void tryToSetPhotoQuality(int quality, SendResponse response) {
        put("PHOTO_QUALITY", response, "qua", String.valueOf(quality));
    }

    public void tryToSetTimeWatermark(boolean on, SendResponse response) {
        put("VIDEO_DATE", response, "dat", on ? "1" : "0");
    }

    /**
     * cameraType 0 opens the front stream (OPEN_RT_STREAM), 1 the rear one (OPEN_PULL_RT_STREAM).
     */
    public void tryToOpenRTStream(int cameraType, int format, int width, int height, int fps, SendResponse response) {
        // Any cameraType other than 1 selects the front stream topic.
        put(cameraType == 1 ? "OPEN_PULL_RT_STREAM" : "OPEN_RT_STREAM", response,
                "format", String.valueOf(format), "w", String.valueOf(width),
                "h", String.valueOf(height), "fps", String.valueOf(fps));
    }

    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        // Closing sends status "1" for either camera.
        put(cameraType == 1 ? "CLOSE_PULL_RT_STREAM" : "CLOSE_RT_STREAM", response, "status", "1");
    }
}
