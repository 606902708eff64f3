/*
 * Keeps one UDP command channel to a device: createClient binds a local DatagramSocket on a worker
 * pool, then starts one thread that drains queued commands and one that blocks on incoming
 * datagrams. sendCommand turns arguments into DataForm objects, and SendThread frames each as a
 * 19-byte text header plus parameters and sends it to the stored host and port. Received bytes go
 * through handleReceived, which splits them into frames with the same header layout, keeps an
 * incomplete tail for the next datagram, and passes each parsed StateInfo to EventBus, the
 * listeners or both. The socket, destination, leftover bytes and listener set are static and
 * shared by all threads, and listener callbacks are posted to the main looper.
 */
package com.jieli.lib.stream.udp;

import com.zenrafen.rxdrone.MainApplication;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.lib.stream.beans.CmdInfo;
import com.jieli.lib.stream.beans.DataForm;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.ICommandApi;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

public class UdpClientImpl implements ICommandApi, ICommon {
    private static final String TAG = "UdpClientImpl";
    /**
     * Built lazily by getInstance and cleared by closeClient, so the next getInstance creates a
     * fresh instance with a new handler and executor.
     */
    private static UdpClientImpl instance;
    /**
     * Set only after a socket was bound, so a port still at its default of zero makes sendPacket
     * send nothing.
     */
    private static String host; //服务端IP
    private static int port; //服务端端口
    private static DatagramSocket socket;
    /**
     * The tail of earlier received data that was too short for a whole frame; handleReceived puts
     * it in front of the next datagram.
     */
    private static byte[] pendingBytes;
    /**
     * Consecutive send failures in sendPacket; reset to zero after a success or after the third
     * failure in a row.
     */
    private static int failCount;
    private static Handler mainHandler;
    private static Set<UdpDeviceListener> listeners;

    public static UdpClientImpl getInstance() {
        if (instance == null) {
            synchronized (UdpClientImpl.class) {
                if (instance == null) {
                    instance = new UdpClientImpl();
                }
            }
        }
        return instance;
    }

    private UdpClientImpl() {
        // Bound to the main looper so every notify method runs listener callbacks on the main
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // Runs SocketCreator and closeSocketTask off the caller's thread; submitTask rebuilds the
        // pool if closeClient has dropped it.
        executor = Executors.newFixedThreadPool(3);
    }

    /**
     * Nulls the socket in finally even if close throws, so ReceiveThread falls back to its
     * one-second polling and sendPacket returns false.
     */
    private Runnable closeSocketTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (socket != null) socket.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                socket = null;
            }
        }
    };

    private SendThread sendThread;
    private ReceiveThread receiveThread;
    private ExecutorService executor;

    @Override
    public void createClient(String host, int port) {
        stopSendThread();
        stopReceiveThread();
        if (null != socket) {
            Dbug.w(TAG, "Socket Client is already exist.");
            closeSocketTask.run();
        }
        Dbug.i(TAG, "prepare Socket Client .");
        submitTask(new SocketCreator(host, port));
    }

    @Override
    public void closeClient() {
        // Clears the singleton and removes every callback still waiting on the main handler, so
        // listeners get no notification that was posted but not yet run.
        submitTask(closeSocketTask);
        stopSendThread();
        stopReceiveThread();
        instance = null;
        mainHandler.removeCallbacksAndMessages(null);
        if (null != executor) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void sendCommand(String id, String cmd, String... args) {
        String command = null;
        if (null != args && args.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String s : args) {
                stringBuilder.append(s).append(' ');
            }
            command = stringBuilder.toString().trim();
        }
        DataForm form = new DataForm();
        form.setId(id);
        form.setCmd(cmd);
        form.setParams(command);
        enqueueCommand(form);
    }

    public void requestStatus(String id, String cmd) {
        // The single space is joined to "  " and then trimmed to "", so params is empty and the
        // frame carries a zero length, the same as a call with no args.
        sendCommand(id, cmd, " ");
    }


    /**
     * 创建请求socket的线程
     */
    private class SocketCreator implements Runnable {
        private String host;
        private int port;

        /**
         * Grows by 1000 after each failed bind. The third failure reports code 1 and returns, so
         * elapsedTime reaches at most 2000.
         */
        private int elapsedTime;

        SocketCreator(String host, int port) {
            this.host = host;
            this.port = port;
            elapsedTime = 0;
        }

        @Override
        public void run() {
            int count = 0;
            do {
                try {
                    // The local bind uses the same port number that is later stored as the remote
                    // port.
                    socket = new DatagramSocket(port);
                    socket.setReuseAddress(true);
                } catch (SocketException e) {
                    e.printStackTrace();
                    count++;
                    socket = null;
                    if (count >= 3) {
                        notifyError(1);
                        Dbug.i(TAG, "UDP ERROR_CONNECTION_EXCEPTION------------");
                        return;
                    }
                }
                if (null != socket) {
                    // The destination is stored before the threads start, so the first queued
                    // command already has somewhere to go.
                    UdpClientImpl.host = host;
                    UdpClientImpl.port = port;
                    startSendThread();
                    startReceiveThread();
                    notifyCreateSuccess();
                    Dbug.i(TAG, "Create udp socket success--------------");
                    return;
                } else {
                    Dbug.w(TAG, "mUdpSocketClient is null. connectingTime : " + elapsedTime);
                    SystemClock.sleep(1000);
                    elapsedTime += 1000;
                }
            } while (elapsedTime < 60 * 1000);
            notifyError(2);
        }
    }

    public boolean registerUdpDeviceListener(UdpDeviceListener listener) {
        // A HashSet, so registering the same listener twice returns false and it is called only
        // once per event.
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        return null != listener && listeners.add(listener);
    }

    public boolean unregisterUdpDeviceListener(UdpDeviceListener listener) {
        return null != listeners && null != listener && listeners.remove(listener);
    }

    private void startSendThread() {
        // No-op while a thread exists. enqueueCommand starts the thread the same way, so a command
        // queued before binding is taken at once, and sendPacket returns false for it.
        if (null == sendThread) {
            sendThread = new SendThread();
            sendThread.running = true;
            sendThread.start();
        }
    }

    private void stopSendThread() {
        // quit also empties the queue. Dropping the reference lets the next start create a new
        // thread.
        if (null != sendThread) {
            if (sendThread.running) sendThread.quit();
            sendThread = null;
        }
    }

    private void startReceiveThread() {
        if (null == receiveThread) {
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }
    }

    private void stopReceiveThread() {
        if (null != receiveThread) {
            // quit only clears the flag. The thread leaves its loop after the current blocking
            // receive returns or throws, for example when the socket is closed.
            receiveThread.quit();
            receiveThread = null;
        }
    }

    private void submitTask(Runnable runnable) {
        // A pool that is already shut down is skipped, and the task is not run.
        if (null == executor) {
            executor = Executors.newFixedThreadPool(3);
        }
        if (null != executor
                && !executor.isShutdown()
                && null != runnable) {
            executor.submit(runnable);
        }
    }

    /**
     * Frame layout: bytes 9 to 12 hold the command number, bytes 14 to 17 the parameter length as
     * four ASCII digits, and parameters start at byte 19. For example, "CTP:0001 0046 0002 on"
     * gives cmd "0046", length 2 and params "on". Static and synchronized so pendingBytes stays
     * consistent.
     */
    private static synchronized void handleReceived(byte[] xData) {
        if ((null == xData) || (xData.length <= 0)) return;
        // Leftover bytes from the previous call go first, so a frame split across two datagrams is
        // parsed as one.
        if (null != pendingBytes && pendingBytes.length > 0) {
            byte[] tmp = new byte[pendingBytes.length + xData.length];
            System.arraycopy(pendingBytes, 0, tmp, 0, pendingBytes.length);
            System.arraycopy(xData, 0, tmp, pendingBytes.length, xData.length);
            pendingBytes = null;
            xData = tmp;
        }
        int length = xData.length;
        String dataStr = new String(xData);
        // Fewer than 19 bytes cannot hold a header, so the whole buffer is kept and waits for more
        // data.
        if (length >= 19) {
            Dbug.w(TAG, "==========receive[" + dataStr + "]");
        } else {
            pendingBytes = xData;
            Dbug.e(TAG, "data error: " + dataStr.length());
            return;
        }
        for (int ii = 0; ii < xData.length; ) {
            // A tail shorter than a header is copied into pendingBytes for the next call.
            if (ii + 19 > xData.length) {
                //分包接收
                pendingBytes = new byte[length - ii];
                System.arraycopy(xData, ii, pendingBytes, 0, pendingBytes.length);
                break;
            }
            StateInfo state = new StateInfo();
            byte[] cmdBytes = new byte[4];
            byte[] paramsBytes;
            CmdInfo cmdInfo = new CmdInfo();
            System.arraycopy(xData, ii + 9, cmdBytes, 0, cmdBytes.length);
            String cmd = new String(cmdBytes);
            state.setCmdNumber(cmd);
            System.arraycopy(xData, ii + 14, cmdBytes, 0, cmdBytes.length);
            String paramsLength = new String(cmdBytes);
            int paramsLengthSum;
            try {
                paramsLengthSum = Integer.parseInt(paramsLength);
                // A length outside 0 to the remaining body bytes ends parsing, and the rest of the
                // buffer is dropped, not kept. For example, 25 bytes left at ii and length "0010"
                // gives 10 > 6, so it breaks. A non-numeric length also breaks.
                if (paramsLengthSum < 0 || paramsLengthSum > xData.length - ii - 19) break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            paramsBytes = new byte[paramsLengthSum];
            System.arraycopy(xData, ii + 19, paramsBytes, 0, paramsBytes.length);
            String params = new String(paramsBytes, 0, paramsBytes.length);
            // Splits on single spaces. Empty params give a one-element array holding "".
            String[] param = params.split(" ");
            state.setParam(param);
            // The first group of numbers is also posted to EventBus. The second group has its
            // split parameters replaced by the unsplit string, so inner spaces are kept.
            switch (cmd) {
                case "0046":
                case "0069":
                case "0043":
                case "0066":
                case "0058":
                case "0072":
                    EventBus.getDefault().post(state);
                    break;

                case "0005":
                case "0006":
                case "0007":
                case "0008":
                case "0040":
                    state.setParam(new String[]{new String(paramsBytes)});
                    break;

                default:
                    break;
            }
            cmdInfo.setCmdParams(param);
            cmdInfo.setCommand(cmd);
            cmdInfo.setCtpId("1");
            // These numbers are not forwarded to listeners; every other command is.
            switch (cmd) {
                case "0020":
                case "0021":
                case "0017":
                case "0022":
                case "0023":
                    break;
                default:
                    notifyReceive(state);
            }
            // Moves past the header and the parameters; the "on" example frame above advances 21
            // bytes to the next frame.
            if (paramsLengthSum > 0) {
                ii += 19 + paramsLengthSum;
            } else {
                ii += 19;
            }
        }
    }

    /**
     * Uses the class lock that handleReceived also holds, so a send waits while a received buffer
     * is being parsed.
     */
    private static synchronized boolean sendData(String cmd, String cmdStr) {
        return sendPacket(cmd, cmdStr);
    }

    private void enqueueCommand(DataForm form) {
        // Starts the send thread on demand, so commands can be queued before createClient
        // finishes.
        if (null == form) return;
        if (null == sendThread) {
            sendThread = new SendThread();
            sendThread.running = true;
            sendThread.start();
        }
        if (!sendThread.running) sendThread.running = true;
        sendThread.enqueue(form);
    }

    /**
     * run holds the queue monitor for its whole loop and gives it up only inside wait.
     */
    private static class SendThread extends Thread {
        private final LinkedBlockingQueue<DataForm> queue = new LinkedBlockingQueue<>();
        private boolean running = false;
        /**
         * Read by enqueue on the caller's thread to decide whether the sender needs waking.
         */
        private volatile boolean waiting = false;

        private void enqueue(DataForm task) {
            try {
                queue.put(task);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Taking the queue lock blocks until the sender is inside wait, because run holds the
            // lock at all other times.
            if (waiting) {
                synchronized (queue) {
                    queue.notify();
                }
            }
        }

        private void quit() {
            // Clears the flag, wakes the sender and drops every command still queued.
            running = false;
            synchronized (queue) {
                queue.notify();
                queue.clear();
            }
        }

        @Override
        public void run() {
            super.run();
            synchronized (queue) {
                while (running) {
                    waiting = true;
                    if (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        waiting = false;
                        DataForm form = queue.remove();
                        if (null == form) continue;
                        // -65535 marks an id or cmd that is empty or not a number; such forms are
                        // skipped without sending.
                        int ctpId = -65535, ctpCmd = -65535;
                        String id = form.getId(), cmd = form.getCmd(), params = form.getParams();
                        try {
                            ctpId = !TextUtils.isEmpty(id) ? Integer.parseInt(id) : ctpId;
                            ctpCmd = !TextUtils.isEmpty(cmd) ? Integer.parseInt(cmd) : ctpCmd;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ctpId == -65535 || ctpCmd == -65535) continue;
                        Dbug.w(TAG, "sendDataThread  id = " + ctpId + " , cmdNum = " + ctpCmd);
                        String sendData;
                        if (!TextUtils.isEmpty(params)) {
                            // The header matches the one parsed in handleReceived. For example, id
                            // "1", cmd "46" and params "on" give "CTP:0001 0046 0002 on". The
                            // length field counts the encoded bytes of params.
                            sendData = String.format(Locale.US, "CTP:%04d %04d %04d %s", ctpId, ctpCmd, ("" + params).getBytes().length, params);
                        } else {
                            sendData = String.format(Locale.US, "CTP:%04d %04d %04d ", ctpId, ctpCmd, 0);
                        }
                        sendData(cmd, sendData);
                    }
                }
            }
        }

    }

    /**
     * Resolves the host and maps the port through the application's deviceHost and devicePort
     * helpers on every call. On an IOException it calls itself again, so a packet is tried at most
     * three times in a row before failCount resets.
     */
    private static boolean sendPacket(String cmd, String cmdStr) {
        if (null == socket) return false;
        if (TextUtils.isEmpty(cmdStr)) {
            Dbug.e(TAG, "data is null ");
            return false;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(MainApplication.deviceHost(host));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        // Needs a resolved address and a positive stored port; otherwise nothing is sent and it
        // returns false.
        if (null != address && port > 0) {
            byte[] data = cmdStr.getBytes();
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length, address, MainApplication.devicePort(port));
                socket.send(packet);
                failCount = 0;
                Dbug.w(TAG, "=============UDP send[" + cmdStr + "]");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                failCount++;
                if (failCount >= 3) {
                    failCount = 0;
                } else {
                    sendPacket(cmd, cmdStr);
                }
            }
        }
        return false;
    }

    /**
     * Each notify method posts to the main handler and loops over the listeners there. Nothing is
     * posted once the handler is null.
     */
    private static void notifyCreateSuccess() {
        if (null != mainHandler) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listeners) {
                        for (UdpDeviceListener listener : listeners) {
                            listener.onCreateSuccess();
                        }
                    }
                }
            });
        }
    }

    /**
     * Code 1 comes from SocketCreator after three bind failures, and code 3 from ReceiveThread
     * after five receive errors. The text comes from UdpClientCode.
     */
    private static void notifyError(final int code) {
        if (null != mainHandler) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listeners) {
                        for (UdpDeviceListener listener : listeners) {
                            listener.onError(code, UdpClientCode.getDescForCode(code));
                        }
                    }
                }
            });
        }
    }

    private static void notifyReceive(final StateInfo stateInfo) {
        if (null != mainHandler) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listeners) {
                        for (UdpDeviceListener listener : listeners) {
                            listener.onReceive(stateInfo);
                        }
                    } else {
                        // Logged when no listener set has ever been created, so a received state
                        // is dropped.
                        Dbug.e(TAG, "OnReceiverListener is null, you MUST implement it.");
                    }
                }
            });
        }
    }

    private static class ReceiveThread extends Thread {
        private boolean running;
        private int errorCount;

        {
            running = false;
            errorCount = 0;
        }

        void quit() {
            running = false;
        }

        @Override
        public void run() {
            running = true;
            do {
                // Polls once a second while no socket is bound, for example between createClient
                // and the bind on the pool.
                if (null == socket) {
                    SystemClock.sleep(1000);
                    continue;
                }
                try {
                    // Makes a buffer as large as the socket's receive buffer for each datagram,
                    // then copies out only the received length.
                    int packageLen = socket.getReceiveBufferSize();
                    byte[] inBuf = new byte[packageLen];
                    DatagramPacket packet = new DatagramPacket(inBuf, inBuf.length);
                    socket.receive(packet);
                    int receiveLen = packet.getLength();
                    if (receiveLen > 0) {
                        byte[] xData = new byte[receiveLen];
                        System.arraycopy(inBuf, 0, xData, 0, xData.length);
                        handleReceived(xData);
                    }
                    // A success resets the count. Five IOExceptions in a row, each followed by a
                    // one-second sleep, report error 3 and end the thread.
                    errorCount = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    SystemClock.sleep(1000);
                    errorCount++;
                    if (errorCount >= 5) {
                        notifyError(3);
                        break;
                    }
                }
            } while (running);
        }
    }
}
