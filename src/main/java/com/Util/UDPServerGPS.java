/*
 * Listens for UDP datagrams of up to 256 bytes on an address and port built from the device host.
 * Each datagram goes to the registered IGpsListener as an array of exactly the received length.
 * startUdp binds the socket and starts ReceiveThread. closeUdp stops the thread, closes the socket
 * and clears the static instance, so getInstance builds a fresh one next time. The thread reads
 * mSocket on every pass, so after disconnectUdp it idles every 500 ms until a later startUdp binds
 * a new socket.
 */
package com.Util;

import com.zenrafen.rxdrone.MainApplication;
import com.fh.util.BufChangeHex;
import com.fh.util.Dbug;
import com.task.IGpsListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UDPServerGPS {
    private static final String TAG = UDPServerGPS.class.getSimpleName();

    private IGpsListener iGpsListeners;

    private static UDPServerGPS udpServer = null;

    private static final int DEBUG_PORT = 7081;
    private ReceiveThread mReceiveThread;

    private int mPort            = DEBUG_PORT;
    private String mDeviceIP        = "192.168.28.1";

    private static final int DATA_LENGTH = 256;

    private DatagramSocket mSocket;

    private UDPServerGPS() {}

    public static UDPServerGPS getInstance() {
        if (udpServer == null) {
            udpServer = new UDPServerGPS();
        }

        return udpServer;
    }

    public void startUdp(String ip) {
        if ((ip != null) && !ip.isEmpty()) mDeviceIP = ip;

        createUDPServer();
        startRecvThread();
    }

    /**
     * The port takes effect only when no socket is open, since createUDPServer keeps an existing
     * one.
     */
    public void startUdp(String ip, int port) {
        if ((ip != null) && !ip.isEmpty()) mDeviceIP = ip;
        mPort = port;

        createUDPServer();
        startRecvThread();
    }

    public void disconnectUdp() {
        closeUDPClient();
    }

    public void closeUdp() {
        stopRecvThread();
        closeUDPClient();

        if (iGpsListeners != null) iGpsListeners = null;

        udpServer = null;
    }

    public void registerListener(IGpsListener gpsListener) {
        iGpsListeners = gpsListener;
    }

    public void releaseListener() {
        iGpsListeners = null;
    }

    public boolean getSocketState() {
        if (mSocket == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The socket is created unbound so that broadcast and address reuse can be set before bind,
     * which is when reuse takes effect. If a failure's message does not contain "already bound",
     * the half-made socket is closed and the field cleared.
     */
    private void createUDPServer() {
        if (mSocket == null) {
            try {
                InetSocketAddress inetAddress = new InetSocketAddress(MainApplication.deviceHost(mDeviceIP), mPort);
                mSocket = new DatagramSocket(null);
                mSocket.setBroadcast(true);
                mSocket.setReuseAddress(true);
                mSocket.setSoTimeout(5000);
                mSocket.bind(inetAddress);
            } catch (IOException e) {
                e.printStackTrace();
                String error = e.getMessage();
                if (error.contains("already bound")) {
                    ;
                } else {
                    if (mSocket != null) mSocket.close();
                    mSocket = null;
                }
            }
        }
    }

    private void closeUDPClient() {
        if (mSocket != null) {
            if (!mSocket.isClosed()) {
                mSocket.close();
            }
            mSocket = null;
        }
    }

    private void startRecvThread() {
        if (mReceiveThread == null) {
            mReceiveThread = new ReceiveThread();
            mReceiveThread.start();
        } else if (!mReceiveThread.isThreadAlive && !mReceiveThread.isAlive() && !mReceiveThread.getAlive()) {
            try {
                mReceiveThread.start();
            } catch (IllegalThreadStateException e) {

            }
        }
    }

    /**
     * Only clears the flag. closeUdp then closes the socket, which makes a blocked receive throw,
     * so the loop can end without waiting for the 5000 ms timeout.
     */
    private void stopRecvThread() {
        if (mReceiveThread != null) {
            if (mReceiveThread.isThreadAlive) mReceiveThread.stopThread();
            mReceiveThread = null;
        }
    }

    private class ReceiveThread extends Thread {
        private volatile boolean isThreadAlive = false;

        public ReceiveThread() {
        }

        @Override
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
            while (isThreadAlive) {
                // Local copy, so the field being cleared by closeUdp or disconnectUdp during a
                // pass cannot cause a null dereference.
                DatagramSocket socket = mSocket;
                if (socket == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Datagrams longer than 256 bytes are cut to the buffer size.
                    byte[] data = new byte[DATA_LENGTH];
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    try {
                        socket.receive(packet);
                        if (packet.getAddress() != null) {
                            byte[] dataByte = packet.getData();
                            if (dataByte.length >= packet.getLength()) {
                                // Copies exactly the received bytes, because data keeps its full
                                // 256-byte length; a 12-byte datagram yields a 12-byte array.
                                byte[] dataInfo = new byte[packet.getLength()];
                                System.arraycopy(dataByte, 0, dataInfo, 0, packet.getLength());
                                Dbug.i("遥控信号", BufChangeHex.toHex(dataInfo));
                                if (iGpsListeners != null) {
                                    iGpsListeners.onGpsResult(dataInfo);
                                }
                            }
                        }

                        if (!socket.isClosed()) {

                        } else {
                            continue;
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The listener is read once into a local because another thread may clear
                        // iGpsListeners between the null check and the call. Timeouts and socket
                        // exceptions are caught above, so only other I/O errors report error 2.
                        IGpsListener listener = iGpsListeners;
                        if (listener != null) listener.onError(2, "network error.");
                    }
                }
            }
            //置状态为未开始
            isThreadAlive = false;
        }
    }
}
