/*
 * Runs a singleton UDP client that binds one local datagram socket and keeps two worker threads
 * talking to a device. The send thread wakes every interval and sends either a one-shot command
 * frame from updateBuf or the latest rockerBuf data. The receive thread reads datagrams and posts
 * each payload to the registered listeners on the main thread. Both threads read the shared fields
 * mSocket, mInetAddress, updateBuf, rockerBuf and the pause and update flags, and they tolerate a
 * null socket or address by skipping work. A startGpsUdp call builds the socket, resolves the
 * address, starts the sender and then the receiver; closeGpsUdp stops both, closes the socket and
 * drops the instance.
 */
package com.Util;

import com.zenrafen.rxdrone.MainApplication;
import android.os.Handler;
import android.os.Looper;

import com.fh.util.BufChangeHex;
import com.fh.util.Dbug;
import com.task.IGpsListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;

/*UDP 遥控信号客户端*/
public class UDPClientGPS {
    private static final String TAG = UDPClientGPS.class.getSimpleName();
    // 错误码：UDP套接字未初始化
    public static final int ERROR_UDP_UNINIT = 0x01;
    // 错误码：网络错误
    public static final int ERROR_NETWORK_EXCEPTION = 0x02;
    // 错误码：数据异常,无法解析
    public static final int ERROR_DATA_EXCEPTION = 0x03;
    /**
     * Default port, used both as the local bind port and, through MainApplication.devicePort, as
     * the destination port.
     */
    private static final int DEBUG_PORT = 3456;

    /**
     * Read by SendThread on each pass: onUpdate switches off the rocker stream, oneProcess allows
     * a single updateBuf send in that mode, and onPause idles the sender.
     */
    private boolean onUpdate = false;
    private boolean oneProcess = false;
    private boolean onPause = false;

    private DatagramSocket mSocket;
    private InetAddress mInetAddress;
    /**
     * One value serves both ends: createUDPClient binds locally on it and the send thread
     * addresses the device with it.
     */
    private int mPort = DEBUG_PORT;
    private String mDeviceIP = "192.168.80.1";

    private ReceiveThread mReceiveThread;
    private SendThread mSendThread;
    private Handler mHandler;
    private HashSet<IGpsListener> iGpsListeners;

    private static UDPClientGPS udpClientGPS;

    /**
     * Frame sent once when sendRtsCmd is set, or once per setOne(true) while update mode is on.
     */
    private byte[] updateBuf = null;

    /**
     * Sent every interval by createPacket whenever update mode is off.
     */
    private byte[] rockerBuf = null; // 遥控信号数据

    private UDPClientGPS() {
        // Bound to the main looper, so every listener callback runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static UDPClientGPS getInstance() {
        if (udpClientGPS == null) {
            // Made lazily; closeGpsUdp clears this field, so the next call builds a fresh instance
            // with no threads.
            udpClientGPS = new UDPClientGPS();
        }
        return udpClientGPS;
    }

    /**
     * 自动连接IP设备
     */
    public void startGpsUdp(final int intervalTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Socket setup and host lookup run off the caller's thread; if no socket exists
                // yet, the receiver reports ERROR_UDP_UNINIT and retries rather than failing.
                createUDPClient();
                // The 1 fills the deviceWifiType slot, which startSendThread does not read.
                startSendThread(mDeviceIP, 1, intervalTime);
                startRecvThread();
            }
        }).start();
    }


    /**
     * 连接选择的.
     */
    public void startGpsUdp(final int intervalTime, String mDeviceIP) {
        if (mDeviceIP != null && !mDeviceIP.isEmpty()) {
            this.mDeviceIP = mDeviceIP;
            if (mDeviceIP.equals("192.168.28.1")) {
                mPort = 7080;
            } else {
                mPort = DEBUG_PORT;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createUDPClient();
                // The field is read here because the parameter shadows it; it has already been
                // updated above.
                startSendThread(UDPClientGPS.this.mDeviceIP, 1, intervalTime);
                startRecvThread();
            }
        }).start();
    }

    /**
     * 连接指定IP和端口的设备.
     */
    public void startGpsUdp(final int intervalTime, String deviceIp, int devicePort) {
        if (deviceIp != null && !deviceIp.isEmpty()) {
            mDeviceIP = deviceIp;
        }
        // The port is set even when deviceIp is null or empty and the old IP is kept.
        mPort = devicePort;
        new Thread(new Runnable() {
            @Override
            public void run() {
                createUDPClient();
                startSendThread(mDeviceIP, 1, intervalTime);
                startRecvThread();
            }
        }).start();
    }

    /**
     * 断开连接.
     */
    public void disconnectGpsUdp() {
        // Only the socket goes away; both threads keep looping, the sender skips sends and the
        // receiver reports ERROR_UDP_UNINIT every 500 ms.
        closeUDPClient();
    }

    // 主动关闭清理数据
    public void closeGpsUdp() {
        // Clearing the flags lets each thread leave its loop after the current sleep or blocked
        // receive; closing the socket next wakes a blocked receive at once.
        stopSendThread();
        stopRecvThread();
        closeUDPClient();
        if (iGpsListeners != null) {
            iGpsListeners.clear();
            iGpsListeners = null;
        }
        udpClientGPS = null;
    }

    /**
     * Returns false for null or for a listener already in the set.
     */
    public boolean registerGpsUdpListener(IGpsListener Listener) {
        if (iGpsListeners == null) {
            iGpsListeners = new HashSet<IGpsListener>();
        }
        return Listener != null && iGpsListeners.add(Listener);
    }

    public boolean unregisterGpsUdpListener(IGpsListener Listener) {
        if (Listener != null && iGpsListeners != null) {
            return iGpsListeners.remove(Listener);
        }
        return false;
    }

    /*释放监听*/
    public void releaseListener() {
        if (iGpsListeners != null) {
            iGpsListeners.clear();
            iGpsListeners = null;
        }
    }

    /**
     * 获取连接状态
     */
    public boolean getSocketState() {
        // True only means a socket object exists, not that the device answers.
        return mSocket != null;
    }

    /**
     * 创建UDP Socket客户端.
     * Synchronized: every startGpsUdp (rcRunnable calls it each 40 ms) runs this on a new thread, and a
     * second bind racing the first would fail and drop the socket that is bound.
     */
    private synchronized void createUDPClient() {
        // Once bound, the socket is reused by every later start call.
        if (mSocket == null) {
            try {
                // A null address makes an unbound socket, so the timeout can be set before
                // binding.
                mSocket = new DatagramSocket(null);/*传入空值*/
                // The timeout makes receive throw SocketTimeoutException, so the receive loop
                // regularly rechecks its stop flag.
                mSocket.setSoTimeout(5 * 1000);/*设置超时时间,防止堵塞*/
                Dbug.i(TAG,"createUDPClient");
                // Binds on the wildcard address at mPort.
                InetSocketAddress socketAddress = new InetSocketAddress(mPort); /*监听自己的port可设置*/
                mSocket.bind(socketAddress);
            } catch (IOException e) {
                e.printStackTrace();
                // The socket is kept when the message mentions "already bound"; otherwise it is
                // set to null so a later call tries again.
                if (e.getMessage().contains("already bound")) {
                } else {
                    mSocket = null;
                }
            }
        }
    }

    /**
     * 关闭UDP CLIENT
     */
    private void closeUDPClient() {
        if (mSocket != null) {
            if (!mSocket.isClosed()) {
                mSocket.disconnect();
                mSocket.close();
            }
            // Nulled in every case so getSocketState reports false and createUDPClient can build a
            // new socket.
            mSocket = null;
        }
    }

    /**
     * 启动线程：接收数据.
     */
    private void startRecvThread() {
        if (mReceiveThread == null) {
            mReceiveThread = new ReceiveThread();
            mReceiveThread.start();
        } else if (!mReceiveThread.getAlive() && !mReceiveThread.isAlive()) {
            try {
                mReceiveThread.start();
            } catch (IllegalThreadStateException e) {
            }
        }
    }

    /**
     * 关闭线程：执行数据接收.
     */
    private void stopRecvThread() {
        if (mReceiveThread != null) {
            if (mReceiveThread.isThreadAlive) {
                mReceiveThread.stopThread();
            }
        }
    }

    /**
     * 启动线程：发送数据.
     */
    private void startSendThread(String deviceIp, int deviceWifiType, int intervalTime) {
        try {
            // Resolved again on every start; on failure the address is null and both packet
            // builders return null, so nothing is sent.
            mInetAddress = InetAddress.getByName(MainApplication.deviceHost(deviceIp));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            mInetAddress = null;
        }
        if (mSendThread == null) {
            mSendThread = new SendThread(intervalTime);
            mSendThread.start();
        } else {
            if (!mSendThread.getAlive() && !mSendThread.isAlive()) {
                try {
                    mSendThread.start();
                } catch (IllegalThreadStateException e) {
                }
            }
            // A running thread picks up the new interval at its next sleep.
            mSendThread.setInterval(intervalTime);
        }
        if (udpClientGPS != null) {
            // Clears any pause so sending resumes with each start.
            udpClientGPS.resume();
        }
    }

    /**
     * 关闭线程：发送数据.
     */
    private void stopSendThread() {
        if (mSendThread != null) {
            if (mSendThread.isThreadAlive) {
                mSendThread.stopThread();
            }
        }
    }

    private void notifyGpsStart(final String deviceIp, final int devicePort, final int intervalTime) {
        startSendThread(deviceIp, devicePort, intervalTime);
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iGpsListeners != null) {
                        // The set is cloned so a listener can register or unregister during the
                        // callback without a ConcurrentModificationException.
                        for (IGpsListener item : (HashSet<IGpsListener>) iGpsListeners.clone()) {
                        }
                    }
                }
            });
        }
    }

    /**
     * The same array goes to every listener, posted to the main thread.
     */
    public void notifyGpsResult(final byte[] buf) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iGpsListeners != null) {
                        for (IGpsListener item : (HashSet<IGpsListener>) iGpsListeners.clone()) {
                            item.onGpsResult(buf);
                        }
                    }
                }
            });
        }
    }

    private void notifyGpsErrorEvent(final int code, final String msg) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null message, which IOException.getMessage() can return, means no callback
                    // for that error.
                    if (iGpsListeners != null && msg != null) {
                        for (IGpsListener item : (HashSet<IGpsListener>) iGpsListeners.clone()) {
                            item.onError(code, msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Does not set sendRtsCmd, so this frame goes out only in update mode after setOne(true).
     */
    public void setData(byte[] data) {
        synchronized (this) {
            updateBuf = data;
        }
    }

    public void setYunData(byte[] data) {
    }

    /**
     * Only the reference changes; the send thread copies whichever array it finds on its next
     * pass.
     */
    public void setRockerData(byte[] data) {
        if (rockerBuf == null) {
            this.rockerBuf = data;
        } else {
            synchronized (rockerBuf) {
                this.rockerBuf = data;
            }
        }
    }

    public void pause() {
        // Only the sender idles; the receiver keeps running.
        onPause = true;
    }


    public void resume() {
        onPause = false;
    }


    public void cancle() {
    }


    public void setUpdate(boolean update) {
        // Both branches clear both buffers, so any mode change discards pending data; in update
        // mode nothing goes out until setOne(true) or a command method is called.
        onUpdate = update;
        if (!onUpdate) {
            updateBuf = null;
            rockerBuf = null;
        } else {
            updateBuf = null;
            rockerBuf = null;
        }
    }


    public void setOne(boolean one) {
        // Lets the update-mode sender send updateBuf once; the thread then clears this flag.
        oneProcess = one;
    }


    public void setStill(boolean isStill) {
    }


    private String code2Msg(int code) {
        // An unknown code gives an empty, non-null string, so the error is still delivered.
        String msg = "";
        switch (code) {
            case ERROR_NETWORK_EXCEPTION:
                msg = "network error.";
                break;
            case ERROR_DATA_EXCEPTION:
                msg = "receive data is error.";
                break;
            case ERROR_UDP_UNINIT:
                msg = "udp socket init failed.";
                break;
            default:
                break;
        }
        return msg;
    }


    private byte[] packageGpsMessage() {
        byte[] buf = new byte[8];
        return buf;

    }


    private byte[] packageRocker() {
        byte[] buf = new byte[10];

        return buf;
    }


    public void openRts() {
        // Writing updateBuf before the volatile sendRtsCmd means the send thread sees the new
        // frame once it sees the flag; it is sent once on the next pass in either mode, but not
        // while paused.
        updateBuf = new byte[]{(byte)0xcc,0x5a,0x01,(byte)0x82,0x02,0x36, (byte)0xb7};
        sendRtsCmd = true;

    }


    public void closeRts() {
        updateBuf = new byte[]{(byte)0xcc,0x5a,0x01,(byte)0x82,0x02,0x37,(byte)0xb6};
        sendRtsCmd = true;

    }


    public void swFrontRts() {
        // On its next pass the send thread clears sendRtsCmd, then sends updateBuf once.
        updateBuf = new byte[]{(byte)0xcc,0x5a,0x01,(byte)0x82,0x02,0x38,(byte)0xb9};
        sendRtsCmd = true;

    }


    public void swRearRts() {
        updateBuf = new byte[]{(byte)0xcc,0x5a,0x01,(byte)0x82,0x02,0x39,(byte)0xb8};
        sendRtsCmd = true;

    }


    public void revRts() {
        updateBuf = new byte[]{(byte)0xcc,0x5a,0x01,(byte)0x82,0x02,0x41,(byte)0xc0};
        sendRtsCmd = true;

    }

    public void updateDev(String fileName) {
        // The trailing NUL ends up inside the payload. Example: "ab" becomes 3 bytes, so buf has
        // 10 bytes, buf[4] is 5 and the check byte lands at buf[9].
        fileName = fileName + "\0";
        // Uses the platform default charset, so a non-ASCII character may take several bytes.
        byte[] fileByte = fileName.getBytes();
        byte[] buf = new byte[7 + fileByte.length];
        buf[0] = (byte)0xcc;
        buf[1] = (byte)0x5a;
        buf[2] = 0x01;
        buf[3] = (byte)0x82;
        // A (byte) cast, so a payload over 253 bytes wraps this length value.
        buf[4] = (byte)(fileByte.length + 2);/*长度*/
        buf[5] = 0x40;/*控制字段*/
        // The check byte starts as the XOR of bytes 2 to 5 and then takes in each payload byte;
        // the two header bytes are left out.
        byte crc = (byte)(buf[4] ^ buf[2] ^ buf[3] ^ buf[5]);
        for(int i = 0; i < fileByte.length; i++){
            buf[6 + i] = fileByte[i];
            crc ^= fileByte[i]; //xor
            crc &= 0xff;
        }
        /*了统校验和，等于数据帧中该字节以后的各字节异或的校验值*/
        buf[6 + fileByte.length] = crc;

        updateBuf = buf;
        sendRtsCmd = true;
    }

    /**
     * 设置wifi名称
     */
    public void setWifiName(String wifiName){
        // Same frame layout as updateDev, with control byte 0x44.
        wifiName = wifiName + "\0";
        byte[] fileByte = wifiName.getBytes();
        byte[] buf = new byte[7 + fileByte.length];
        buf[0] = (byte)0xcc;
        buf[1] = (byte)0x5a;
        buf[2] = 0x01;
        buf[3] = (byte)0x82;
        buf[4] = (byte)(fileByte.length + 2);/*长度*/
        buf[5] = 0x44;/*控制字段*/
        byte crc = (byte)(buf[4] ^ buf[2] ^ buf[3] ^ buf[5]);
        for(int i = 0; i < fileByte.length; i++){
            buf[6 + i] = fileByte[i];
            crc ^= fileByte[i]; //xor
            crc &= 0xff;
        }
        /*了统校验和，等于数据帧中该字节以后的各字节异或的校验值*/
        buf[6 + fileByte.length] = crc;

        updateBuf = buf;
        sendRtsCmd = true;
    }

    /**
     * 请求报文
     */
    public void requestMessage(){
        // Fixed one-shot frame, sent once on the next send pass like the other command methods.
        updateBuf = new byte[]{(byte)0xcc,0x5a,0x01,(byte)0x82,0x02,0x45,(byte)0xc4};
        sendRtsCmd = true;
    }

    /**
     * 重启设备
     */
    public void restartDevice(){
        updateBuf = new byte[]{(byte)0xcc,0x5a,0x01,(byte)0x82,0x02,0x46,(byte)0xc7};
        sendRtsCmd = true;
    }


    /**
     * 关闭设备
     */
    public void closeDevice(){
        updateBuf = new byte[]{(byte)0xcc,0x5a,0x01,(byte)0x82,0x02,0x47,(byte)0xc6};
        sendRtsCmd = true;
    }
    /**
     * Volatile so a set from the caller's thread is seen by SendThread, which clears it before
     * building the packet.
     */
    volatile boolean sendRtsCmd;

    /**
     * 接收线程
     */
    private class ReceiveThread extends Thread {

        /**
         * Becomes true only inside run, so getAlive is false before the thread runs and after it
         * ends.
         */
        private volatile boolean isThreadAlive = false;

        public synchronized void start() {
            super.start();
        }


        private synchronized void stopThread() {
            isThreadAlive = false;
        }


        public boolean getAlive() {
            return isThreadAlive;
        }

        @Override
        public void run() {
            isThreadAlive = true;
            Dbug.i(TAG, "ReceiveThread run..." + isThreadAlive);
            while (isThreadAlive) {
                // A local copy keeps this pass on one socket even if closeUDPClient nulls the
                // field meanwhile.
                final DatagramSocket socket = mSocket;
                if (socket == null) {
                    notifyGpsErrorEvent(ERROR_UDP_UNINIT, code2Msg(ERROR_UDP_UNINIT));
                    try {
                        Thread.sleep(500);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isThreadAlive = false;
                    }
                    break;
                }
                /*1.接收数据*/
                try {
                    // A new 64-byte buffer each pass; a longer datagram is cut to 64 bytes.
                    final byte[] buffer = new byte[64];
                    DatagramPacket receiveData = new DatagramPacket(buffer, 64);
                    try {
                        if (!socket.isClosed()) {
                            // If the socket is closed, or a SocketException is swallowed below,
                            // the packet address stays null and nothing is posted.
                            socket.receive(receiveData);
                        }
                    } catch (SocketException e) {

                    } catch (SocketTimeoutException e) {
                        // With no data for 5 s the loop pauses 100 ms and rechecks its flag.
                        e.printStackTrace();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    }
                    if (receiveData.getAddress() != null) {
                        byte[] data = receiveData.getData();
                        if (data.length >= receiveData.getLength()) {
                            int dataLength = receiveData.getLength();
                            // Short payloads are padded from the fresh zeroed buffer. Example: a
                            // 4-byte datagram gives a 14-byte array whose last 10 bytes are zero.
                            if (dataLength < 10) {
                                dataLength += 10;
                            }
                            final byte[] dat = new byte[dataLength];
                            System.arraycopy(data, 0, dat, 0, dataLength);
                            notifyGpsResult(dat);
                            Dbug.i("遥控信号",BufChangeHex.toHex(dat));


                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyGpsErrorEvent(ERROR_NETWORK_EXCEPTION, e.getMessage());
                }
                try {
                    // A 10 ms gap between receives; an interrupt ends the thread.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isThreadAlive = false;
                    break;
                }
            }
            isThreadAlive = false;
        }
    }

    /**
     * 发送线程
     */
    private class SendThread extends Thread {
        /**
         * Milliseconds between passes; changed through setInterval.
         */
        private int interval;
        private volatile boolean isThreadAlive = false;

        SendThread(int interval) {
            super();
            this.interval = interval;
        }

        public synchronized void start() {
            super.start();
        }


        public synchronized void stopThread() {
            isThreadAlive = false;
        }


        public boolean getAlive() {
            return isThreadAlive;
        }

        @Override
        public void run() {
            isThreadAlive = true;
            while (isThreadAlive) {
                // While paused, the flag is checked every 500 ms; an interrupt ends the thread.
                if (onPause) {
                    try {
                        Thread.sleep(500);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isThreadAlive = false;
                    }
                    break;
                }

                DatagramPacket packet = null;
                // Priority: a pending command frame first, then update mode, else the rocker
                // stream.
                if (sendRtsCmd) {
                    sendRtsCmd = false;
                    packet =  createUpdatePacket();
                } else if (onUpdate) {
                    try {
                        // In update mode without oneProcess, nothing is sent; the thread only
                        // sleeps and loops.
                        if (oneProcess) {
                            packet = createUpdatePacket();
                            oneProcess = false;
                        } else {
                            Thread.sleep(interval);
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    packet = createPacket();
                }
                // A local copy for the same reason as in the receive thread; a null socket skips
                // the send.
                final DatagramSocket socket = mSocket;
                if (packet != null && socket != null) {
                    /*数据包创建成功执行*/
                    try {
                        socket.send(packet);
                        Dbug.i(TAG,"发送数据:" + BufChangeHex.toHex(packet.getData()));
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyGpsErrorEvent(ERROR_NETWORK_EXCEPTION, e.getMessage());
                    }
                }
                try {
                    // Thread.sleep throws an uncaught IllegalArgumentException for a negative
                    // interval, which ends the thread, so intervalTime must be zero or more.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isThreadAlive = false;
                    break;
                }
            }
        }

        private DatagramPacket createPacket() {
            if (mInetAddress != null) {
                byte[] rocker = rockerBuf;
                if (rocker == null) {
                    return null;
                }
                // Copies under the array's own monitor, the same lock setRockerData takes when it
                // replaces a non-null buffer.
                synchronized (rocker) {
                    int len = rocker.length;
                    byte[] packageBuf = new byte[len];
                    System.arraycopy(rocker, 0, packageBuf, 0, rocker.length);
                    // The destination is resolved per packet from mInetAddress and
                    // MainApplication.devicePort(mPort), so a restart with a new IP or port
                    // redirects the stream.
                    DatagramPacket datagramPacket = new DatagramPacket(packageBuf, len, mInetAddress, MainApplication.devicePort(mPort));
                    return datagramPacket;
                }
            }
            return null;
        }


        private DatagramPacket createUpdatePacket() throws ArrayIndexOutOfBoundsException {
            byte[] update = updateBuf;
            if (update == null) {
                return null;
            }
            if (mInetAddress != null) {
                int len = update.length;
                // The packet gets its own copy, so later changes to updateBuf do not alter a
                // packet already built.
                byte[] packageBuf = new byte[len];
                System.arraycopy(update, 0, packageBuf, 0, update.length);

                DatagramPacket datagramPacket = new DatagramPacket(packageBuf, len, mInetAddress, MainApplication.devicePort(mPort));
                return datagramPacket;
            }
            return null;
        }


        public void setInterval(int interval) {
            // Takes effect at the thread's next sleep.
            this.interval = interval;
        }
    }
}
