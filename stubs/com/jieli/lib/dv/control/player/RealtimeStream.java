// Stand-in for the JieLi DV control SDK's RealtimeStream: receives the device's live stream as RTP
// (a UDP port of the phone, or TCP to the device with a 2-byte length before each packet), joins
// the packets of a frame (same timestamp, marker bit on the last), hands each frame to the
// listeners (payload type 26 JPEG -> frame type 2, 96 H.264 -> 3, 97 audio -> onAudio) and relays
// the packets unchanged to 127.0.0.1 on the ports given to configure, for the player.
package com.jieli.lib.dv.control.player;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealtimeStream {
    /** State told to the listeners when receiving ends. */
    private static final int STATE_STOPPED = 5;

    private final int mode;
    private final CopyOnWriteArrayList<OnRealTimeListener> listeners = new CopyOnWriteArrayList<>();
    private DatagramSocket udpSocket;
    private Socket tcpSocket;
    private volatile Thread receiver;
    private volatile boolean receiving;
    private volatile boolean gotData;
    private int soTimeout;
    private volatile boolean deviceTimestamp;
    private volatile int videoPort = -1;
    private volatile int audioPort = -1;
    private int width;
    private int height;
    private int frameRate = 30;
    private int sampleRate = 8000;

    /** @param mode the device's net mode (0: stream by address over TCP, 1: by port over UDP) */
    public RealtimeStream(int mode) {
        this.mode = mode;
    }

    /** Receives on the given UDP port of this phone. */
    public boolean create(int port) {
        close();
        try {
            udpSocket = new DatagramSocket(null);
            udpSocket.setReuseAddress(true);
            udpSocket.bind(new InetSocketAddress(port));
        } catch (SocketException e) {
            onError(e.getMessage());
            close();
            return false;
        }
        start();
        return true;
    }

    /** Connects to the device's stream port over TCP (at the host and port shift that rxdrone.device.host and .portshift name, if set). */
    public boolean create(int port, String ip) {
        close();
        try {
            tcpSocket = new Socket();
            tcpSocket.connect(new InetSocketAddress(com.zenrafen.rxdrone.MainApplication.deviceHost(ip), com.zenrafen.rxdrone.MainApplication.devicePort(port)), 5000);
        } catch (IOException e) {
            onError(e.getMessage());
            close();
            return false;
        }
        start();
        return true;
    }

    public void configure(int rtpVideoPort, int rtpAudioPort) {
        videoPort = rtpVideoPort;
        audioPort = rtpAudioPort;
    }

    public void setSoTimeout(int timeout) {
        soTimeout = timeout;
        try {
            if (udpSocket != null) udpSocket.setSoTimeout(timeout);
            if (tcpSocket != null) tcpSocket.setSoTimeout(timeout);
        } catch (SocketException e) {
            onError(e.getMessage());
        }
    }

    public void useDeviceTimestamp(boolean use) {
        deviceTimestamp = use;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** True once the stream's data arrives, until it is closed or stops. */
    public boolean isReceiving() {
        return receiving && gotData;
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        listeners.remove(listener);
    }

    public void close() {
        receiving = false;
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException ignored) {
            }
            tcpSocket = null;
        }
    }

    public void release() {
        close();
        listeners.clear();
    }

    private void start() {
        receiving = true;
        gotData = false;
        final DatagramSocket udp = udpSocket;
        final Socket tcp = tcpSocket;
        Thread t = new Thread("RealtimeStream-" + mode) {
            @Override
            public void run() {
                receive(udp, tcp);
            }
        };
        receiver = t;
        t.start();
    }

    private void receive(DatagramSocket udp, Socket tcp) {
        byte[] buf = new byte[65536];
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        long frameStamp = -1;
        long serial = 0;
        DatagramSocket relay = null;
        try {
            relay = new DatagramSocket();
            DataInputStream in = tcp != null ? new DataInputStream(tcp.getInputStream()) : null;
            while (receiving && receiver == Thread.currentThread()) {
                int len;
                try {
                    if (in != null) {
                        len = in.readUnsignedShort();
                        in.readFully(buf, 0, len);
                    } else {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        udp.receive(packet);
                        len = packet.getLength();
                    }
                } catch (SocketTimeoutException e) {
                    onError("no stream data for " + soTimeout + " ms");
                    continue;
                }
                gotData = true;
                if (len < 12) {
                    continue;
                }
                int payloadType = buf[1] & 0x7F;
                boolean marker = (buf[1] & 0x80) != 0;
                long stamp = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
                int relayPort = payloadType == 97 ? audioPort : videoPort;
                if (relayPort > 0) {
                    relay.send(new DatagramPacket(buf, 0, len, InetAddress.getLoopbackAddress(), relayPort));
                }
                if (stamp != frameStamp) {
                    frame.reset();
                    frameStamp = stamp;
                }
                frame.write(buf, 12, len - 12);
                if (!marker) {
                    continue;
                }
                byte[] data = frame.toByteArray();
                frame.reset();
                frameStamp = -1;
                long time = deviceTimestamp ? stamp : System.currentTimeMillis();
                for (OnRealTimeListener l : listeners) {
                    if (payloadType == 97) {
                        l.onAudio(1, payloadType, data, time, serial);
                    } else {
                        l.onVideo(payloadType == 96 ? 3 : 2, payloadType == 96 ? 1 : 0, data, time, serial);
                    }
                }
                serial++;
            }
        } catch (IOException e) {
            if (receiving && receiver == Thread.currentThread()) {
                onError(e.getMessage());
            }
        }
        if (relay != null) {
            relay.close();
        }
        if (receiver == Thread.currentThread()) {
            receiving = false;
        }
        for (OnRealTimeListener l : listeners) {
            l.onStateChanged(STATE_STOPPED);
        }
    }

    private void onError(String message) {
        for (OnRealTimeListener l : listeners) {
            l.onError(mode, message);
        }
    }
}
