/*
 * Receives video over UDP on a local port and rebuilds each image from numbered datagrams before
 * handing it to the registered IGpsListener. startUdp binds the socket and starts ReceiveThread.
 * That thread reads one datagram at a time, feeds it to setVideoData, and reports socket and
 * network errors through the same listener. startSendThread runs a SendThread that sends an 8-byte
 * packet through the same socket until the receive loop gets a datagram and clears the sender's
 * flag. closeUdp stops the loop, closes the socket and clears the static instance, so the next
 * getInstance builds a fresh object.
 */
package com.Util;

import com.zenrafen.rxdrone.MainApplication;
import com.fh.util.BufChangeHex;
import com.fh.util.Dbug;
import com.task.IGpsListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class UDPClientVideo {
    private static final String TAG = UDPClientVideo.class.getSimpleName();

    private IGpsListener iGpsListeners;

    private static UDPClientVideo udpClientVideo = null;

    private static final int DEBUG_PORT = 7070;
    InetAddress mInetAddress = null;

    private ReceiveThread mReceiveThread;
    private SendThread mSendThread;

    private int mPort            = DEBUG_PORT;
    private String mDeviceIP        = "192.168.28.1";

    private static final int DATA_LENGTH = 1472;

    private DatagramSocket mSocket;

    private UDPClientVideo() {}

    /**
     * Returns the current instance, creating one on the first call or after closeUdp has cleared
     * it.
     */
    public static UDPClientVideo getInstance() {
        if (udpClientVideo == null) {
            udpClientVideo = new UDPClientVideo();
        }

        return udpClientVideo;
    }

    /**
     * A null or empty ip keeps the previous device address. Calling this again while running
     * reuses the existing socket and thread, because both helpers only create what is missing.
     */
    public void startUdp(String ip) {
        if ((ip != null) && (!ip.isEmpty())) mDeviceIP = ip;

        createUDPClient();
        startRecvThread();
    }

    /**
     * The new port takes effect only if no socket is open yet, since createUDPClient keeps an
     * existing socket.
     */
    public void startUdp(String ip, int port) {
        if ((ip != null) && !ip.isEmpty()) mDeviceIP = ip;
        mPort = port;

        createUDPClient();
        startRecvThread();
    }

    /**
     * Closes only the socket. The receive thread keeps running and, finding mSocket null, reports
     * error 1 every 500 ms until closeUdp or a new startUdp.
     */
    public void disconnectUdp() {
        closeUDPClient();
    }

    /**
     * Order matters here. The thread flag is cleared first, so when closing the socket makes a
     * blocked receive throw, the loop sees the flag false and ends instead of waiting for the next
     * datagram.
     */
    public void closeUdp() {
        stopRecvThread();
        closeUDPClient();

        if (iGpsListeners != null) iGpsListeners = null;

        udpClientVideo = null;
    }

    public void registerListener(IGpsListener gpsListener) {
        iGpsListeners = gpsListener;
    }

    public void unregisterListener() {
        iGpsListeners = null;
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
     * Binds local port mPort on any address. The 5000 ms timeout makes receive return regularly,
     * so the loop notices a cleared flag within about five seconds even with no traffic. A failure
     * whose message contains "already bound" leaves mSocket as it was; any other failure leaves it
     * null.
     */
    private void createUDPClient() {
        if (mSocket == null) {
            try {
                mSocket = new DatagramSocket(mPort);
                mSocket.setSoTimeout(5000);
            } catch (IOException e) {
                e.printStackTrace();
                String error = e.getMessage();
                if (error.contains("already bound")) {
                    ;
                } else {
                    mSocket = null;
                }
            }
        }
    }

    private void closeUDPClient() {
        if (mSocket != null) {
            if (!mSocket.isClosed()) {
                mSocket.disconnect();
                mSocket.close();
            }
            mSocket = null;
        }
    }

    /**
     * A Thread object can be started only once. Starting one that has already run throws
     * IllegalThreadStateException, which is swallowed here, so a fresh thread appears only after
     * stopRecvThread has dropped the reference.
     */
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
     * Only clears the flag; the thread ends after its current receive returns or times out. The
     * reference is dropped at once, so the next startRecvThread builds a new thread.
     */
    private void stopRecvThread() {
        if (mReceiveThread != null) {
            if (mReceiveThread.isThreadAlive) mReceiveThread.stopThread();
            mReceiveThread = null;
        }
    }

    /**
     * Resolves the target through MainApplication.deviceHost, and mInetAddress is null if that
     * fails. An existing sender keeps its thread and only gets the new interval, which is used as
     * a sleep in milliseconds.
     */
    private void startSendThread(String ip, int port, int frequency) {
        try {
            mInetAddress = InetAddress.getByName(MainApplication.deviceHost(ip));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            mInetAddress = null;
        }

        if (mSendThread == null) {
            mSendThread = new SendThread(frequency);
            mSendThread.start();
        } else {
            if (!mSendThread.getAlive() && !mSendThread.isAlive()) {
                try {
                    mSendThread.start();
                } catch (IllegalThreadStateException e) {
                    // thread is starting or started, Do Nothing.
                }
            }

            mSendThread.setInterval(frequency);
        }
    }

    private void stopSendThread() {
        if (mSendThread != null) mSendThread.stopThread();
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
                // Read once into a local, so closeUDPClient setting the field to null on another
                // thread cannot cause a null dereference in the middle of a pass.
                DatagramSocket socket = mSocket;
                if (socket == null) {
                    notifyGpsErrorEvent(1, "udp socket init failed.");

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // setVideoData gets only the packet.getLength() received bytes, so each
                    // accepted packet appends its payload after the 4-byte header.
                    byte[] data = new byte[DATA_LENGTH];
                    DatagramPacket packet = new DatagramPacket(data, DATA_LENGTH);
                    try {
                        if (!socket.isClosed()) {
                            socket.receive(packet);
                        }
                        if (packet.getLength() >= 4) {
                            setVideoData(Arrays.copyOf(data, packet.getLength()));
                        }
                        // Any datagram that arrives, whatever its length, ends the SendThread loop
                        // after its current sleep.
                        if (mSendThread != null) {
                            mSendThread.isSendThreadAlive = false;
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyGpsErrorEvent(2, "network error.");
                    }
                }
            }
            //置状态为未开始
            isThreadAlive = false;
        }
    }

    /**
     * Sends an 8-byte zeroed packet to the device port every interval milliseconds, until its flag
     * is cleared or its sleep is interrupted.
     */
    private class SendThread extends Thread {
        private volatile boolean isSendThreadAlive = false;
        private int interval;

        SendThread(int frequency) {
            this.interval = frequency;
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        public synchronized void stopThread() {
            isSendThreadAlive = false;
        }

        public boolean getAlive() {
            return isSendThreadAlive;
        }

        @Override
        public void run() {
            isSendThreadAlive = true;
            while (isSendThreadAlive) {
                // A new packet is built each round from the current mInetAddress, so an address
                // changed by startSendThread applies from the next send.
                DatagramPacket packet = createPacket();
                if ((packet != null) && (mSocket != null)) {
                    try {
                        mSocket.send(packet);
                        Dbug.i(TAG, "发送数据:" + BufChangeHex.toHex(packet.getData()));
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isSendThreadAlive = false;
                }
            }
        }

        private DatagramPacket createPacket() {
            byte[] data = new byte[8];
            DatagramPacket packet = new DatagramPacket(data, data.length, mInetAddress, MainApplication.devicePort(mPort));
            return  packet;
        }

        public void setInterval(int frequency) {
            this.interval = frequency;
        }
    }

    public void notifyGpsResult(byte[] date) {
        if (iGpsListeners != null) {
            iGpsListeners.onGpsResult(date);
        }
    }

    private void notifyGpsErrorEvent(int error, String msg) {
        if (iGpsListeners != null) {
            iGpsListeners.onError(error, msg);
        }
    }

    //当前帧的id
    int frameId = 0;
    //包的id
    int  framePacketsId = 0;
    /**
     * Payload collected so far for the frame being built. It is always replaced by a larger copy
     * and never written in place, so an array already handed to the listener is not changed
     * afterwards.
     */
    byte[] frame = new byte[0];

    /**
     * True when the next packet starts a new frame: set at first and again after any packet
     * carrying the end marker.
     */
    boolean firstFramePackets=true;
    /**
     * Set after a packet with sequence 0xff, so that a following sequence 1 with the same frame id
     * continues the frame instead of restarting it.
     */
    boolean cFramePackets=false;
    /**
     * Header: byte 0 frame id, byte 1 end marker (0x01 = last packet), byte 2 sequence starting at
     * 1, payload from byte 4. Three packets with sequences 1, 2, 3, the end marker on 3, deliver
     * their three payloads joined in order.
     */
    private void setVideoData(byte[] data){
        int cFrameId=data[0]&0xff;
        int frameDataId=data[2]&0xff;
        int frameEnd=data[1]&0xff;
        if(firstFramePackets){
            frameId=cFrameId;
            firstFramePackets=false;
            framePacketsId=0;
            frame=new byte[0];
        }else{
            // A sequence-1 packet with another frame id abandons an unfinished frame whose end
            // marker was lost, unless the current frame has just wrapped past 0xff.
            if(frameDataId==0x01&&cFrameId!=frameId&&!cFramePackets){
                frameId=cFrameId;
                firstFramePackets=false;
                framePacketsId=0;
                frame=new byte[0];
            }
        }

        if(cFrameId==frameId){

            // Out-of-order or repeated packets are dropped. For example, after sequences 1 and 2 a
            // packet with sequence 4 adds nothing, and framePacketsId stays 2.
            if(frameDataId==framePacketsId+1){
                byte[] buf = new byte[frame.length + data.length-4];
                System.arraycopy(frame, 0, buf, 0, frame.length);
                System.arraycopy(data, 4, buf, frame.length, data.length-4);
                frame=buf;
                framePacketsId=frameDataId;
                // Frames longer than 255 packets wrap: after sequence 0xff the expected sequence
                // goes back to 1. For example, sequences 1 to 255 followed by 1 with the end
                // marker deliver 256 payloads as one frame.
                if(frameDataId==0xff){//0xff为每次可传输图像的最大值
                    framePacketsId=0;
                    cFramePackets=true;
                }else{
                    cFramePackets=false;
                }

                if(frameEnd==0x01){//这是图像最后一个数据
                    // frame is not cleared here; the next first packet replaces it with an empty
                    // array.
                    notifyGpsResult(frame);
                    framePacketsId=0;
                    firstFramePackets=true;
                }
            }else{
                // A misplaced packet that carries the end marker still closes the attempt and
                // discards what was collected, so the next packet starts a new frame.
                if(frameEnd==0x01){
                    framePacketsId=0;
                    firstFramePackets=true;
                }
            }
        }else{
            if(frameEnd==0x01){
                framePacketsId=0;
                firstFramePackets=true;
            }
        }
    }
}
