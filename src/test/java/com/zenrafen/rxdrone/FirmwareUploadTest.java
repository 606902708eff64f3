package com.zenrafen.rxdrone;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J42: update_btn uploads the firmware over FTP to the device; the result comes through mHandler. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUploadTest {

    @After
    public void clear() {
        System.clearProperty("rxdrone.device.host");
        System.clearProperty("rxdrone.device.ftpport");
    }

    /** Opens the settings as the main screen does, points the upload at 127.0.0.1:port and taps update. */
    private static SettingActivity upload(int port) {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        System.setProperty("rxdrone.device.ftpport", String.valueOf(port));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.linear_set).performClick();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        s.findViewById(R.id.update_btn).performClick();
        return s;
    }

    /** The in-test device's FTP server: one session, passive mode, keeps what STOR sends. */
    private static void serve(ServerSocket control, Map<String, byte[]> stored) throws Exception {
        try (Socket s = control.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            out.write("220 ready\r\n".getBytes());
            ServerSocket data = null;
            for (String line; (line = in.readLine()) != null; ) {
                String cmd = line.split(" ")[0];
                String reply = "502 no";
                if (cmd.equals("USER")) reply = "331 password";
                if (cmd.equals("PASS")) reply = "230 logged in";
                if (cmd.equals("TYPE")) reply = "200 ok";
                if (cmd.equals("QUIT")) reply = "221 bye";
                if (cmd.equals("PASV")) {
                    data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    reply = "227 Passive (127,0,0,1," + data.getLocalPort() / 256 + "," + data.getLocalPort() % 256 + ")";
                }
                if (cmd.equals("STOR")) {
                    out.write("150 send\r\n".getBytes());
                    try (Socket d = data.accept(); InputStream file = d.getInputStream()) {
                        stored.put(line.substring(5), file.readAllBytes());
                    }
                    reply = "226 stored";
                }
                out.write((reply + "\r\n").getBytes());
            }
        }
    }

    @Test
    public void updateUploadsTheFirmwareToTheDevice() throws Exception {
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        try (ServerSocket control = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread device = new Thread(() -> {
                try {
                    serve(control, stored);
                } catch (Exception ignored) {
                }
            });
            device.start();
            SettingActivity s = upload(control.getLocalPort());
            device.join(10000);
            byte[] firmware;
            try (InputStream raw = s.getResources().openRawResource(R.raw.jl_ac5x)) {
                firmware = raw.readAllBytes();
            }
            assertArrayEquals(firmware, stored.get("JL_AC5X.bfu"));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(s.getString(R.string.update_succ), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void noDeviceOnTheLineReportsTheFailure() throws Exception {
        int closed;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = probe.getLocalPort();
        }
        SettingActivity s = upload(closed);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(s.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
    }
}
