// Stands in for the drone: plays the device of one family (A, B or C) on loopback (127.0.0.1) for
// the app run with -Drxdrone.device.host=127.0.0.1. Plain Java, no Android classes.
//   A: CTP JSON lines over TCP 3333 (handshake, status, replies), dev_desc.txt over HTTP 8080,
//      live picture as RTP JPEG to the phone's UDP 2224 after OPEN_RT_STREAM (or its pull, fix and
//      second forms), the image flip (FLIGHT_FLIP), FH telemetry to 3456; received lists what came in.
//   B: description reply (0x45), FH telemetry and JPEG fragments to the phone's UDP 7081 / 7070;
//      polls the phone's firmware server (:8080/download) and answers 0x40.
//   C: CTP text frames (version, card, mode) to UDP 3333.
// The app binds the ports it sends to (A 3456, B 7080/7070, C 3333): what it sends there comes back
// to its own socket, so the stand-in cannot receive on them and only sends.
// Start: mvn -B -q compile exec:java -Dexec.mainClass=drone.DroneStandIn -Dexec.args=A
package drone;

import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DroneStandIn implements AutoCloseable {
    static final InetAddress PHONE = InetAddress.getLoopbackAddress();
    /** dev_desc.txt: the keys that AppUtils.parseDeviceDescTxt fills into DeviceDesc. */
    public static final String DESC = "{\"firmware_version\":\"STANDIN_1.0\",\"product_type\":\"SI-%s\",\"protocol_version\":\"%s\","
            + "\"netMode\":1,\"photo_size\":\"1\",\"videc_save\":\"1\",\"stream_size\":\"1\",\"camera_num\":1}";

    final String family;
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(3, r -> {
        Thread t = new Thread(r, "drone");
        t.setDaemon(true);
        return t;
    });
    final DatagramSocket udp;
    ServerSocket ctp;
    HttpServer http;
    volatile OutputStream ctpOut;
    volatile boolean streaming, updated;
    volatile String ssid = "drone-A", pwd = "12345678", flip = "0";
    /** Family A: the last file served over HTTP (not dev_desc.txt). */
    public volatile byte[] served;
    /** Family A: each CTP line received from the app, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    int frame, seq;

    public static void main(String[] args) throws Exception {
        new DroneStandIn(args.length > 0 ? args[0].toUpperCase() : "A");
        Thread.currentThread().join();
    }

    public DroneStandIn(String family) throws IOException {
        this.family = family;
        udp = new DatagramSocket();
        log("family " + family + " on 127.0.0.1");
        switch (family) {
            case "A":
                ctp = new ServerSocket();
                ctp.setReuseAddress(true);
                ctp.bind(new InetSocketAddress(PHONE, 3333));
                http = HttpServer.create(new InetSocketAddress(PHONE, 8080), 0);
                http.createContext("/", ex -> {
                    String path = ex.getRequestURI().getPath();
                    byte[] body = path.endsWith("dev_desc.txt") ? String.format(DESC, "A", "0").getBytes(StandardCharsets.UTF_8) : jpeg(640, 360);
                    if (!path.endsWith("dev_desc.txt")) served = body;
                    log("HTTP GET " + path);
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                    ex.close();
                });
                http.start();
                Thread t = new Thread(this::acceptCtp, "drone-ctp");
                t.setDaemon(true);
                t.start();
                timer.scheduleAtFixedRate(() -> send(telemetry(), 3456), 1, 1, TimeUnit.SECONDS);
                timer.scheduleAtFixedRate(() -> { if (streaming) sendRtp(); }, 100, 100, TimeUnit.MILLISECONDS);
                log("CTP TCP 3333 and HTTP 8080 open; UDP 3456 (sticks) is bound by the app itself: not received here");
                break;
            case "B":
                timer.scheduleAtFixedRate(() -> {
                    send(frameB(0x45, String.format(DESC, "B", "2").getBytes(StandardCharsets.UTF_8)), 7081);
                    send(telemetry(), 7081);
                }, 0, 1, TimeUnit.SECONDS);
                timer.scheduleAtFixedRate(this::sendJpegFragments, 100, 100, TimeUnit.MILLISECONDS);
                timer.scheduleAtFixedRate(this::pollFirmware, 2, 2, TimeUnit.SECONDS);
                log("UDP 7080 (commands, sticks) and 7070 are bound by the app itself: not received here");
                break;
            case "C":
                timer.scheduleAtFixedRate(() -> {
                    send(ctpFrame("0040", "firmware_version:STANDIN_1.0;product_type:SI-C"), 3333);
                    send(ctpFrame("0011", "1"), 3333);
                    send(ctpFrame("0001", "0"), 3333);
                }, 0, 2, TimeUnit.SECONDS);
                log("UDP 3333 is bound by the app itself: its CTP frames are not received here; no picture (the app's AVPlayer is native)");
                break;
            default:
                throw new IllegalArgumentException("family A, B or C");
        }
    }

    static void log(String s) {
        System.out.println("[drone] " + s);
    }

    void send(byte[] data, int port) {
        try {
            udp.send(new DatagramPacket(data, data.length, PHONE, port));
        } catch (IOException e) {
            log("send " + port + ": " + e.getMessage());
        }
    }

    /** A picture drawn here: the frame counter on a plain background. */
    byte[] jpeg(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 8));
        g.drawString("DRONE " + family + " #" + frame++, w / 10, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** FH telemetry frame (key 0x65) as ProtocolOfGPS.setPlaneData reads it: height 12.5 m, battery 80. */
    static byte[] telemetry() {
        byte[] b = new byte[32];
        b[0] = 0x46;
        b[1] = 0x48;
        b[3] = 0x65;
        b[4] = (byte) (b.length - 7);
        b[16] = 0;
        b[17] = 125;
        b[29] = 80;
        return b;
    }

    // ---- family A

    void acceptCtp() {
        while (!ctp.isClosed()) {
            try (Socket s = ctp.accept()) {
                log("app connected from " + s.getRemoteSocketAddress());
                ctpOut = s.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    onCtp(line);
                }
                log("app closed the link");
            } catch (IOException e) {
                if (!ctp.isClosed()) log("ctp: " + e.getMessage());
            }
            streaming = false;
        }
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    void onCtp(String line) {
        String topic = field(line, "topic");
        received.add(line);
        if (!"CTP_KEEP_ALIVE".equals(topic)) log("<- " + line);
        if (topic == null) return;
        Matcher m = Pattern.compile("\"params\":(\\{[^}]*\\})").matcher(line);
        String params = m.find() ? m.group(1) : "{}";
        switch (topic) {
            case "APP_ACCESS":
                notify(topic, "{\"type\":\"1\"}");
                notify("KEEP_ALIVE_INTERVAL", "{\"timeout\":\"30\"}");
                notify("SD_STATUS", "{\"online\":\"1\"}");
                notify("BAT_STATUS", "{\"level\":\"4\"}");
                notify("UUID", "{\"uuid\":\"standin-0001\"}");
                notify("AP_SSID_INFO", "{\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\"}");
                notify("TF_CAP", "{\"left\":\"7000\",\"total\":\"8000\"}");
                return;
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM":
            case "OPEN_FIX_RT_STREAM":
            case "OPEN_SECOND_RT_STREAM":
                streaming = true;
                notify(topic, "{\"format\":\"0\",\"w\":\"640\",\"h\":\"360\",\"fps\":\"10\",\"rate\":\"8000\"}");
                return;
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
            case "CLOSE_FIX_RT_STREAM":
            case "CLOSE_SECOND_RT_STREAM":
                if (line.contains("\"PUT\"")) streaming = false;
                break;
            case "PHOTO_CTRL":
                String file = "{\\\"path\\\":\\\"DCIM/1/IMG_" + frame + ".JPG\\\",\\\"video\\\":\\\"0\\\",\\\"cameraType\\\":\\\"0\\\"}";
                notify(topic, "{\"desc\":\"" + file + "\"}");
                return;
            case "FLIGHT_FLIP":
                if (field(line, "FLIP_VALUE") != null) flip = field(line, "FLIP_VALUE");
                notify(topic, "{\"fsd\":\"" + flip + "\"}");
                return;
            case "AP_SSID_INFO":
                if (field(line, "pwd") != null) {
                    ssid = field(line, "ssid");
                    pwd = field(line, "pwd");
                }
                notify(topic, "{\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\"}");
                return;
            default:
        }
        notify(topic, params);
    }

    /** Sends the app a CTP notification (family A). */
    public synchronized void notify(String topic, String params) {
        String line = "{\"topic\":\"" + topic + "\",\"operation\":\"NOTIFY\",\"errorType\":0,\"params\":" + params + "}\n";
        try {
            ctpOut.write(line.getBytes(StandardCharsets.UTF_8));
            ctpOut.flush();
        } catch (IOException | NullPointerException e) {
            log("notify " + topic + ": " + e.getMessage());
        }
    }

    /** One JPEG frame as RTP packets (PT 26, marker on the last) to the phone's UDP 2224. */
    void sendRtp() {
        byte[] jpg = jpeg(640, 360);
        int stamp = frame * 9000;
        for (int off = 0; off < jpg.length && streaming; off += 1400) {
            int n = Math.min(1400, jpg.length - off);
            byte[] p = new byte[12 + n];
            p[0] = (byte) 0x80;
            p[1] = (byte) (26 | (off + n >= jpg.length ? 0x80 : 0));
            p[2] = (byte) (seq >> 8);
            p[3] = (byte) seq++;
            p[4] = (byte) (stamp >> 24);
            p[5] = (byte) (stamp >> 16);
            p[6] = (byte) (stamp >> 8);
            p[7] = (byte) stamp;
            System.arraycopy(jpg, off, p, 12, n);
            send(p, 2224);
        }
    }

    // ---- family B

    /** CC 5A 01 82 len cmd payload xor: len counts the payload plus 2. */
    static byte[] frameB(int cmd, byte[] payload) {
        byte[] b = Arrays.copyOf(new byte[]{(byte) 0xCC, 0x5A, 0x01, (byte) 0x82, (byte) (payload.length + 2), (byte) cmd}, 7 + payload.length);
        System.arraycopy(payload, 0, b, 6, payload.length);
        for (int i = 2; i < b.length - 1; i++) b[b.length - 1] ^= b[i];
        return b;
    }

    /** A JPEG in 1472-byte packets: [frame id, last?1:0, packet no. from 1, 0] + 1468 bytes. */
    void sendJpegFragments() {
        byte[] jpg = jpeg(640, 360);
        int id = frame & 0xff;
        for (int off = 0, no = 1; off < jpg.length; off += 1468, no++) {
            byte[] p = new byte[1472];
            p[0] = (byte) id;
            p[1] = (byte) (off + 1468 >= jpg.length ? 1 : 0);
            p[2] = (byte) no;
            System.arraycopy(jpg, off, p, 4, Math.min(1468, jpg.length - off));
            send(p, 7070);
        }
    }

    /** Firmware update: the file the phone's server offers is fetched once and answered with 0x40 ok. */
    void pollFirmware() {
        if (updated) return;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/download").openConnection();
            c.setConnectTimeout(500);
            if (c.getResponseCode() == 200) {
                try (InputStream in = c.getInputStream()) {
                    log("firmware fetched: " + in.readAllBytes().length + " bytes");
                }
                updated = true;
                send(frameB(0x40, new byte[]{0x00, 0x00}), 7081);
            }
        } catch (IOException ignored) {
            // no firmware offered yet
        }
    }

    // ---- family C

    static byte[] ctpFrame(String cmd, String params) {
        return String.format("CTP:0001 %s %04d %s", cmd, params.length(), params).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        udp.close();
        if (http != null) http.stop(0);
        if (ctp != null) ctp.close();
    }
}
