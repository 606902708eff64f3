// Stands in for the drone: plays the device of one family (A, B or C) on loopback (127.0.0.1) for
// the app run with -Drxdrone.device.host=127.0.0.1 -Drxdrone.device.portshift=10000. Plain Java, no
// Android classes. It listens on each device port plus SHIFT (the app binds the unshifted numbers
// for itself) and sends to the phone's own ports; it logs what it hears, decoded.
//   A: CTP JSON lines over TCP 3333 (handshake, status, its rear camera PULL_VIDEO_STATUS, replies,
//      record state VIDEO_CTRL, the WiFi password, which the app may change), dev_desc.txt over HTTP
//      8080 (two cameras and each feature the app reads but video_eis), each live stream asked for
//      as RTP JPEG to the phone's UDP port for it (OPEN_RT_STREAM and the second one 2224, the rear
//      OPEN_PULL_RT_STREAM 2225, the fix one its camera's), the image flip (FLIGHT_FLIP); sticks and
//      the firmware update (as B's) on UDP 3456.
//   B: commands and sticks on UDP 7080: the description (0x45) on request, JPEG fragments to the
//      phone's UDP 7070 while the video is on (0x36/0x37), the firmware update (0x40: fetches the
//      phone's URL on loopback a second later, then reports 0x42 done).
//   C: CTP text frames on UDP 3333: answers status requests with its values and commands (mode,
//      record, photo, stream), reports the card (when the app asks for the version or the flight
//      screen syncs) and the record state; sticks in 0139 frames.
//   All: the HUD's telemetry (0x66: battery, height) each second to the phone's 3456 (A) or 7081 (B);
//      FTP on 21 for the firmware upload (anonymous, PASV, TYPE, STOR, QUIT), keeps the stored files.
// Start: mvn -B -q compile exec:java -Dexec.mainClass=drone.DroneStandIn -Dexec.arguments=A
//        (or B, C; a second argument is the WiFi password it starts with, e.g. "A,1200099422")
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DroneStandIn implements AutoCloseable {
    static final InetAddress PHONE = InetAddress.getLoopbackAddress();
    /** Added to each device port that the stand-in listens on (the app's rxdrone.device.portshift). */
    public static final int SHIFT = 10000;
    /** dev_desc.txt: the keys that AppUtils.parseDeviceDescTxt fills into DeviceDesc (the last %s: the family's own keys). */
    public static final String DESC = "{\"firmware_version\":\"STANDIN_1.0\",\"product_type\":\"SI-%s\",\"protocol_version\":\"%s\","
            + "\"netMode\":1,\"photo_size\":\"1\",\"videc_save\":\"1\",\"stream_size\":\"1\"%s}";
    /** Family A's own keys: two cameras and each feature the app reads, but video_eis (left off: its stabiliser is a native library). */
    public static final String FEATURES_A = ",\"camera_num\":2,\"gesture_state\":1,\"body_state\":1,\"plam_state\":1,\"pano_state\":1,"
            + "\"bizhang_state\":1,\"vr_state\":1,\"light_state\":1,\"pip_state\":1,\"switch_rear_state\":1,\"rear_flip_state\":1,"
            + "\"headness_state\":1,\"music_state\":1,\"fixedheight_state\":1";
    /** Family B's commands by key, for the log. */
    static final Map<Integer, String> COMMANDS_B = Map.of(0x36, "video on", 0x37, "video off", 0x38, "front camera",
            0x39, "rear camera", 0x40, "firmware update", 0x41, "picture flip", 0x44, "WiFi name", 0x45, "description request",
            0x46, "restart", 0x47, "power off");

    final String family;
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(3, r -> {
        Thread t = new Thread(r, "drone");
        t.setDaemon(true);
        return t;
    });
    final DatagramSocket udp;
    final List<DatagramSocket> heard = new CopyOnWriteArrayList<>();
    final ServerSocket ftp;
    ServerSocket ctp;
    HttpServer http;
    volatile OutputStream ctpOut;
    volatile boolean streaming, recording, rear;
    /** Family A: the streams the app opened (topic less OPEN_, e.g. PULL_RT_STREAM) -> the phone's UDP port for each. */
    final Map<String, Integer> streams = new ConcurrentHashMap<>();
    static final Map<String, String> STREAM_WORDS = Map.of("RT_STREAM", "", "PULL_RT_STREAM", "REAR", "FIX_RT_STREAM", "FIX", "SECOND_RT_STREAM", "SECOND");
    volatile String ssid, pwd, flip = "0", lastSticks = "";
    /** Family C: the value it answers each status request with (CTP command -> params). */
    final Map<String, String> status = new ConcurrentHashMap<>();
    /** Family A: the last file served over HTTP (not dev_desc.txt). */
    public volatile byte[] served;
    /** What the app sent, in order: A's CTP lines, B's commands by name, C's frames as "command params". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The stick frames the app sent (A and B: the UDP frames; C: the bytes of each 0139 frame). */
    public final List<byte[]> sticks = new CopyOnWriteArrayList<>();
    /** The files stored over FTP and the firmware fetched for an update (family B), by name. */
    public final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    int frame, seq;

    public static void main(String[] args) throws Exception {
        new DroneStandIn(args.length > 0 ? args[0].toUpperCase() : "A", args.length > 1 ? args[1] : "12345678");
        Thread.currentThread().join();
    }

    public DroneStandIn(String family) throws IOException {
        this(family, "12345678");
    }

    /** @param pwd the WiFi password it starts with (the app may set another); its SSID carries it, as a device's own password is shown */
    public DroneStandIn(String family, String pwd) throws IOException {
        this.family = family;
        this.pwd = pwd;
        ssid = "drone-" + family + "-" + pwd;
        udp = new DatagramSocket();
        log("family " + family + " on 127.0.0.1, device ports + " + SHIFT);
        switch (family) {
            case "A":
                ctp = new ServerSocket();
                ctp.setReuseAddress(true);
                ctp.bind(new InetSocketAddress(PHONE, 3333 + SHIFT));
                http = HttpServer.create(new InetSocketAddress(PHONE, 8080 + SHIFT), 0);
                http.createContext("/", ex -> {
                    String path = ex.getRequestURI().getPath();
                    byte[] body = path.endsWith("dev_desc.txt") ? String.format(DESC, "A", "0", FEATURES_A).getBytes(StandardCharsets.UTF_8) : jpeg(640, 360, "");
                    if (!path.endsWith("dev_desc.txt")) served = body;
                    log("HTTP GET " + path);
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                    ex.close();
                });
                http.start();
                thread("drone-ctp", this::acceptCtp);
                hear(3456, p -> onUdp(p, 3456));
                timer.scheduleAtFixedRate(() -> send(telemetry(), 3456), 1, 1, TimeUnit.SECONDS);
                timer.scheduleAtFixedRate(() -> streams.forEach(this::sendRtp), 100, 100, TimeUnit.MILLISECONDS);
                break;
            case "B":
                hear(7080, p -> onUdp(p, 7081));
                timer.scheduleAtFixedRate(() -> send(telemetry(), 7081), 1, 1, TimeUnit.SECONDS);
                timer.scheduleAtFixedRate(() -> { if (streaming) sendJpegFragments(); }, 100, 100, TimeUnit.MILLISECONDS);
                break;
            case "C":
                status.put("0040", "firmware_version:STANDIN_1.0;product_type:SI-C");
                status.put("0001", "0"); // mode: 0 video, 1 photo
                status.put("0027", "0"); // recording
                status.put("0009", "0"); // photo: ready
                status.put("0057", "8"); // brightness
                status.put("0050", "0 1 0 1280 720 8 40000"); // front stream: success, definition, closed, size, light, frame interval
                status.put("0061", "-1"); // no rear camera
                hear(3333, this::onCtpFrame);
                log("no picture: the app's receiver (AVPlayer) is native");
                break;
            default:
                throw new IllegalArgumentException("family A, B or C");
        }
        ftp = new ServerSocket();
        ftp.setReuseAddress(true);
        ftp.bind(new InetSocketAddress(PHONE, 21 + SHIFT));
        thread("drone-ftp", this::serveFtp);
    }

    static void log(String s) {
        System.out.println("[drone] " + s);
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    void send(byte[] data, int port) {
        try {
            udp.send(new DatagramPacket(data, data.length, PHONE, port));
        } catch (IOException e) {
            log("send " + port + ": " + e.getMessage());
        }
    }

    /** Receives on the device's UDP port (moved by SHIFT), each datagram to onPacket. */
    void hear(int port, Consumer<byte[]> onPacket) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(PHONE, port + SHIFT));
        heard.add(s);
        thread("drone-udp-" + port, () -> {
            byte[] buf = new byte[2048];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                    onPacket.accept(Arrays.copyOf(p.getData(), p.getLength()));
                } catch (IOException e) {
                    if (!s.isClosed()) log("udp " + port + ": " + e.getMessage());
                }
            }
        });
    }

    /** A picture drawn here: the frame counter on a plain background, after the stream's word (e.g. "REAR"). */
    byte[] jpeg(int w, int h, String word) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 8));
        g.drawString("DRONE " + family + (word.isEmpty() ? "" : " " + word) + " #" + frame++, w / 10, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The flight reply (0x66, 15 bytes) that the flight screen's HUD reads: battery 3.8 V, height 12.5 m. */
    static byte[] telemetry() {
        byte[] b = {0x66, 0x0F, 0, 38, 0, 0, 0, 0, 0, 0, 0, 1250 >> 8, (byte) 1250, 0, (byte) 0x99};
        for (int i = 2; i < 13; i++) b[13] ^= b[i];
        return b;
    }

    /** A stick frame (0x66 ...: the 13- or 8-byte form, or protocol 2's 20-byte form) decoded for the log. */
    static String decodeSticks(byte[] f) {
        boolean p2 = f.length == 20 && f[1] == 0x14;
        int c = p2 ? 2 : 1;
        StringBuilder s = new StringBuilder("sticks");
        for (int i = 0; i < 4; i++) s.append(' ').append(f[c + i] & 0xff);
        String[] keys = p2 ? new String[]{"takeoff/land", "stop", "calibrate", "roll"}
                : new String[]{"takeoff", "land", "stop", "roll", "headless", "headless (old)", "light", "calibrate"};
        for (int b = 0; b < keys.length; b++) if ((f[c + 4] & (1 << b)) != 0) s.append(' ').append(keys[b]);
        if (f.length == 13 && (f[10] & 1) != 0) s.append(" return");
        if (p2 && (f[7] & 1) != 0) s.append(" headless");
        return s.toString();
    }

    void onSticks(byte[] f) {
        sticks.add(f);
        String s = decodeSticks(f);
        if (!s.equals(lastSticks)) log("<- " + s);
        lastSticks = s;
    }

    /** Families A and B: a stick frame or a command (CC 5A 01 82 len key payload xor); answers go to replyPort. */
    void onUdp(byte[] f, int replyPort) {
        if (f.length >= 8 && f[0] == 0x66) {
            onSticks(f);
            return;
        }
        if (f.length < 7 || f[0] != (byte) 0xCC || f[1] != 0x5A) {
            log("<- " + f.length + " bytes");
            return;
        }
        int key = f[5] & 0xff;
        String payload = new String(f, 6, Math.max(0, (f[4] & 0xff) - 2), StandardCharsets.UTF_8).replace("\0", "");
        received.add(COMMANDS_B.getOrDefault(key, String.format("command 0x%02X", key)));
        log("<- " + received.get(received.size() - 1) + (payload.isEmpty() ? "" : ": " + payload));
        switch (key) {
            case 0x45:
                send(frameB(0x45, String.format(DESC, family, "2", ",\"camera_num\":1").getBytes(StandardCharsets.UTF_8)), replyPort);
                break;
            case 0x36:
            case 0x37:
                if (family.equals("B")) streaming = key == 0x36; // A's picture follows its CTP stream commands
                break;
            case 0x40:
                timer.schedule(() -> fetchFirmware(payload, replyPort), 1, TimeUnit.SECONDS); // a device takes its time
                break;
            default:
        }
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
            streams.clear();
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
                notify("VIDEO_CTRL", "{\"status\":\"" + (recording ? 1 : 0) + "\"}");
                notify("PULL_VIDEO_STATUS", "{\"status\":\"1\"}"); // its rear camera is there
                return;
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM":
            case "OPEN_FIX_RT_STREAM":
            case "OPEN_SECOND_RT_STREAM":
                // the front and second streams to the phone's 2224, the rear to 2225, the fix one to its camera's
                String stream = topic.substring(5);
                if (!stream.startsWith("FIX")) rear = stream.startsWith("PULL");
                streams.put(stream, rear ? 2225 : 2224);
                log("stream " + stream + " to " + streams.get(stream));
                notify(topic, "{\"format\":\"0\",\"w\":\"640\",\"h\":\"360\",\"fps\":\"10\",\"rate\":\"8000\"}");
                return;
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
            case "CLOSE_FIX_RT_STREAM":
            case "CLOSE_SECOND_RT_STREAM":
                if (line.contains("\"PUT\"")) streams.remove(topic.substring(6));
                break;
            case "PHOTO_CTRL":
                String file = "{\\\"path\\\":\\\"DCIM/1/IMG_" + frame + ".JPG\\\",\\\"video\\\":\\\"0\\\",\\\"cameraType\\\":\\\"0\\\"}";
                notify(topic, "{\"desc\":\"" + file + "\"}");
                return;
            case "VIDEO_CTRL":
                if (field(line, "status") != null) {
                    recording = "1".equals(field(line, "status"));
                    log(recording ? "recording" : "recording stopped");
                }
                notify(topic, "{\"status\":\"" + (recording ? 1 : 0) + "\"}");
                return;
            case "FLIGHT_FLIP":
                if (field(line, "FLIP_VALUE") != null) flip = field(line, "FLIP_VALUE");
                notify(topic, "{\"fsd\":\"" + flip + "\"}");
                return;
            case "AP_SSID_INFO":
                if (field(line, "pwd") != null) {
                    ssid = field(line, "ssid");
                    pwd = field(line, "pwd");
                    log("WiFi " + ssid + " password set");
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

    /** One JPEG frame of the stream, its picture told apart by a word, as RTP packets (PT 26, marker on the last) to the phone's port. */
    void sendRtp(String stream, int port) {
        byte[] jpg = jpeg(640, 360, STREAM_WORDS.get(stream));
        int stamp = frame * 9000;
        for (int off = 0; off < jpg.length && streams.containsKey(stream); off += 1400) {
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
            send(p, port);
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
        byte[] jpg = jpeg(640, 360, "");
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

    /** Firmware update: fetches the file at the phone's URL (its port and path, on loopback), then reports it done (0x42) or failed (0x43). */
    void fetchFirmware(String url, int replyPort) {
        try {
            URL at = new URL(url);
            String name = at.getPath().substring(at.getPath().lastIndexOf('/') + 1);
            HttpURLConnection c = (HttpURLConnection) new URL("http", PHONE.getHostAddress(), at.getPort(), at.getFile()).openConnection();
            try (InputStream in = c.getInputStream()) {
                stored.put(name, in.readAllBytes());
            }
            log("firmware fetched: " + name + ", " + stored.get(name).length + " bytes; update done");
            send(frameB(0x42, new byte[0]), replyPort);
        } catch (IOException e) {
            log("firmware: " + e.getMessage());
            send(frameB(0x43, new byte[0]), replyPort);
        }
    }

    // ---- family C

    static byte[] ctpFrame(String cmd, String params) {
        return String.format("CTP:0001 %s %04d %s", cmd, params.length(), params).getBytes(StandardCharsets.UTF_8);
    }

    void reply(String cmd, String params) {
        send(ctpFrame(cmd, params), 3333);
    }

    /** A CTP frame from the app: "CTP:id cmd len params"; a frame without params asks for the state. */
    void onCtpFrame(byte[] f) {
        String text = new String(f, StandardCharsets.UTF_8);
        if (text.length() < 19 || !text.startsWith("CTP:")) {
            log("<- " + text);
            return;
        }
        String cmd = text.substring(9, 13), params = text.substring(19).trim();
        received.add(cmd + " " + params);
        if (cmd.equals("0139")) {
            byte[] b = new byte[params.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(params.substring(2 * i, 2 * i + 2), 16);
            onSticks(b);
            return;
        }
        log("<- " + cmd + (params.isEmpty() ? " ?" : " " + params));
        if (params.isEmpty()) {
            reply(cmd, status.getOrDefault(cmd, "0"));
            if (cmd.equals("0040") || cmd.equals("0056")) reply("0011", "1"); // the card, once the app is there and when the flight screen syncs (its first request)
            return;
        }
        switch (cmd) {
            case "0013":
                log("photo taken");
                reply(cmd, "0");
                return;
            case "0014":
            case "0015":
                recording = cmd.equals("0014");
                log(recording ? "recording" : "recording stopped");
                reply(cmd, recording ? "1" : "0");
                status.put("0027", recording ? "1" : "0");
                reply("0027", status.get("0027"));
                return;
            case "0050":
            case "0051":
                log(cmd.equals("0050") ? "video on" : "video off");
                status.put("0050", "0 1 " + (cmd.equals("0050") ? 1 : 0) + " 1280 720 8 40000");
                reply(cmd, cmd.equals("0050") ? status.get("0050") : "0");
                return;
            default:
                status.put(cmd, params);
                reply(cmd, params);
        }
    }

    // ---- FTP (all families)

    /** One session at a time: anonymous login, TYPE, PASV, STOR (kept in stored), QUIT. */
    void serveFtp() {
        while (!ftp.isClosed()) {
            try (Socket s = ftp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                out.write("220 stand-in FTP\r\n".getBytes(StandardCharsets.UTF_8));
                ServerSocket data = null;
                for (String line; (line = in.readLine()) != null; ) {
                    String cmd = line.split(" ")[0].toUpperCase(), arg = line.substring(Math.min(line.length(), cmd.length() + 1));
                    String reply;
                    switch (cmd) {
                        case "USER": reply = "331 password"; break;
                        case "PASS": reply = "230 logged in"; break;
                        case "TYPE": reply = "200 type " + arg; break;
                        case "QUIT": reply = "221 bye"; break;
                        case "PASV":
                            data = new ServerSocket(0, 1, PHONE);
                            reply = "227 Entering Passive Mode (127,0,0,1," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 0xff) + ")";
                            break;
                        case "STOR":
                            out.write("150 send\r\n".getBytes(StandardCharsets.UTF_8));
                            try (ServerSocket d = data; Socket c = d.accept(); InputStream file = c.getInputStream()) {
                                stored.put(arg, file.readAllBytes());
                            }
                            log("FTP stored " + arg + ": " + stored.get(arg).length + " bytes");
                            reply = "226 stored";
                            break;
                        default: reply = "502 not here";
                    }
                    out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | NullPointerException e) {
                if (!ftp.isClosed()) log("ftp: " + e.getMessage());
            }
        }
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        udp.close();
        for (DatagramSocket s : heard) s.close();
        ftp.close();
        if (http != null) http.stop(0);
        if (ctp != null) ctp.close();
    }
}
