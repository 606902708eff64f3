package com.task;

import com.fh.util.Dbug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 本地 SDP 服务：播放器连上 tcp://127.0.0.1:port 后取得实时流的 SDP 描述，
 * 再到 RTP 端口接收视频/音频。
 */
public class SDPServer extends Thread {
    private final String tag = getClass().getSimpleName();
    private final int port;
    /**
     * 1 为 H.264，其他为 JPEG
     */
    private final int videoFormat;
    private int frameRate = 30;
    private int sampleRate = 8000;
    private int rtpVideoPort = 6666;
    private int rtpAudioPort = 1234;
    private volatile boolean isRunning = true;
    private ServerSocket serverSocket;

    public SDPServer(int port, int videoFormat) {
        super("SDPServer");
        this.port = port;
        this.videoFormat = videoFormat;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setRtpVideoPort(int rtpVideoPort) {
        this.rtpVideoPort = rtpVideoPort;
    }

    public void setRtpAudioPort(int rtpAudioPort) {
        this.rtpAudioPort = rtpAudioPort;
    }

    private String buildSdp() {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- 0 0 IN IP4 127.0.0.1\r\n");
        sb.append("s=Live\r\n");
        sb.append("c=IN IP4 127.0.0.1\r\n");
        sb.append("t=0 0\r\n");
        if (videoFormat == 1) {
            sb.append("m=video ").append(rtpVideoPort).append(" RTP/AVP 96\r\n");
            sb.append("a=rtpmap:96 H264/90000\r\n");
        } else {
            sb.append("m=video ").append(rtpVideoPort).append(" RTP/AVP 26\r\n");
            sb.append("a=rtpmap:26 JPEG/90000\r\n");
        }
        sb.append("a=framerate:").append(frameRate).append("\r\n");
        sb.append("m=audio ").append(rtpAudioPort).append(" RTP/AVP 97\r\n");
        sb.append("a=rtpmap:97 L16/").append(sampleRate).append("/1\r\n");
        return sb.toString();
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
            serverSocket.setReuseAddress(true);
            byte[] sdp = buildSdp().getBytes();
            while (isRunning) {
                Socket socket = serverSocket.accept();
                Dbug.i(tag, "player connected " + socket.getRemoteSocketAddress());
                try {
                    OutputStream os = socket.getOutputStream();
                    os.write(sdp);
                    os.flush();
                } finally {
                    socket.close();
                }
            }
        } catch (IOException e) {
            if (isRunning) {
                Dbug.e(tag, "SDP server error: " + e.getMessage());
            }
        }
        isRunning = false;
        stopRunning();
    }

    public void stopRunning() {
        isRunning = false;
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
