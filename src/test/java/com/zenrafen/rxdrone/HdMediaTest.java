package com.zenrafen.rxdrone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.daldanex.activity.MusicLibraryActivity;
import com.daldanex.bean.Song;
import com.fh.hdutil.PathUtil;
import com.fh.util.ClientManager;
import com.Util.PreferencesHelper;
import com.zenrafen.service.hdservice.HttpDownloadService;
import com.zenrafen.service.hdservice.CommunicationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flight screen media jobs (issue 6): photo, video, music video, family B firmware update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HdMediaTest {
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();

    @Before
    public void phoneOnDroneA() throws Exception {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.80.100"));
        shadowOf(info).setSSID("\"drone-A\"");
        Context app = RuntimeEnvironment.getApplication();
        PathUtil.initPath(app); // as MainActivity.onCreate does
        MainApplication.getApplication().initOther(); // as MainActivity.onCreate does
        new File(PathUtil.DCIM_PATH).mkdirs(); // a phone has DCIM/Camera
        // Each test's clock starts anew: forget the last tap of an earlier test (the app's one process never goes back).
        java.lang.reflect.Field tap = com.fh.hdutil.AppUtils.class.getDeclaredField("lastClickTime");
        tap.setAccessible(true);
        tap.setLong(null, 0L);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
    }

    @After
    public void clear() throws Exception {
        ClientManager.release();
        MainApplication.PICTURE_WIDTH = 3840; // statics the tests or the family B start set
        MainApplication.PICTURE_HEIGHT = 2160;
        MainApplication.PLANE_TYPE = 0;
        com.zenrafen.widget.IjkVideoView.isBitmapShow = false;
        for (ServerSocket s : servers) s.close();
        System.clearProperty("rxdrone.device.host");
    }

    /** Runs the main looper in 100 ms steps (at most steps of them) until done. */
    private void pump(int steps, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Listens on a device port of loopback; waits while another test run on this host holds it. */
    private ServerSocket listen(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                ServerSocket s = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
                servers.add(s);
                return s;
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** The family A device on loopback: CTP on TCP 3333 (answers each request in kind), a JPEG stream on TCP 2229. */
    private void startDevice(final String photoDesc) throws Exception {
        final ServerSocket ctp = listen(3333);
        final ServerSocket stream = listen(2229);
        new Thread(() -> {
            try (Socket s = ctp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject req = new JSONObject(line);
                    String topic = req.getString("topic");
                    received.add(line);
                    JSONObject params = req.optJSONObject("params");
                    if (topic.equals("OPEN_RT_STREAM")) params.put("format", "0");
                    if (topic.equals("PHOTO_CTRL") && photoDesc != null) params.put("desc", photoDesc);
                    JSONObject ans = new JSONObject().put("topic", topic).put("operation", "NOTIFY").put("errorType", 0).put("params", params);
                    out.write((ans + "\n").getBytes(StandardCharsets.UTF_8));
                    if (topic.equals("APP_ACCESS")) { // stream open (JPEG 640x480), card in, not recording
                        out.write(("{\"topic\":\"OPEN_RT_STREAM\",\"operation\":\"NOTIFY\",\"errorType\":0,"
                                + "\"params\":{\"format\":\"0\",\"w\":\"640\",\"h\":\"480\",\"fps\":\"25\"}}\n"
                                + "{\"topic\":\"SD_STATUS\",\"operation\":\"NOTIFY\",\"errorType\":0,\"params\":{\"online\":\"1\"}}\n"
                                + "{\"topic\":\"VIDEO_CTRL\",\"operation\":\"NOTIFY\",\"errorType\":0,\"params\":{\"status\":\"0\"}}\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();
        new Thread(() -> {
            try (Socket s = stream.accept()) {
                Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                for (int n = 0; ; n++) {
                    byte[] data = jpeg.toByteArray();
                    for (int off = 0; off < data.length; off += 1400) {
                        int len = Math.min(1400, data.length - off);
                        byte[] rtp = new byte[12 + len];
                        rtp[0] = (byte) 0x80;
                        rtp[1] = (byte) (26 | (off + len == data.length ? 0x80 : 0));
                        rtp[7] = (byte) n;
                        System.arraycopy(data, off, rtp, 12, len);
                        out.writeShort(rtp.length);
                        out.write(rtp);
                    }
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /** Connects as MainActivity does (CommunicationService) and opens the flight screen online. */
    private HDManualCtrlActivity openOnline() throws Exception {
        Intent connect = new Intent(RuntimeEnvironment.getApplication(), CommunicationService.class);
        connect.putExtra("service_command", 1);
        connect.putExtra("connect_ip", "192.168.80.1");
        Robolectric.buildService(CommunicationService.class, connect).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork()); // the system's part: the drone's WiFi is there
        }
        pump(150, () -> ClientManager.getClient().isConnected());
        MainApplication.PLANE_TYPE = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDManualCtrlActivity.class);
        intent.putExtra("online", true);
        HDManualCtrlActivity activity = Robolectric.buildActivity(HDManualCtrlActivity.class, intent).setup().get();
        pump(150, () -> received.stream().anyMatch(l -> l.contains("DATE_TIME"))); // the handshake's last step
        return activity;
    }

    @Test
    public void twoPhotosAreSavedAsJpegOfTheChosenSize() throws Exception {
        startDevice(null);
        HDManualCtrlActivity activity = openOnline();
        MainApplication.PICTURE_WIDTH = 1280; // the size chosen in Settings (SettingActivity sets these)
        MainApplication.PICTURE_HEIGHT = 720;
        File dir = new File(PathUtil.DCIM_PATH);
        for (int i = 1; i <= 2; i++) {
            activity.findViewById(R.id.con_takephoto).performClick();
            final int n = i;
            pump(150, () -> dir.list() != null && dir.list().length >= n);
            Thread.sleep(500);
        }
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[0].startsWith("IMG_") && names[0].compareTo(names[1]) < 0);
        for (String name : names) {
            byte[] data = Files.readAllBytes(new File(dir, name).toPath());
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            assertEquals("image/jpeg", o.outMimeType);
            assertEquals(1280, o.outWidth);
            assertEquals(720, o.outHeight);
        }
        assertTrue(received.stream().filter(l -> l.contains("PHOTO_CTRL")).count() == 2);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.take_photo_success)));
    }

    @Test
    public void shortVideoIsRecordedLocallyAndOnTheDevice() throws Exception {
        startDevice(null);
        HDManualCtrlActivity activity = openOnline();
        activity.findViewById(R.id.con_video).performClick();
        pump(20, () -> false);
        String shown = ((TextView) activity.findViewById(R.id.tvRecTime)).getText().toString();
        activity.findViewById(R.id.con_video).performClick();
        File dir = new File(PathUtil.DCIM_PATH);
        pump(150, () -> dir.list() != null && dir.list().length == 1);
        String[] names = dir.list();
        assertTrue(names[0].matches("REC_\\d+\\.mp4"));
        assertTrue(shown.matches("00:00:0[12]")); // the record timer ran about 2 s
        assertTrue(received.stream().anyMatch(l -> l.contains("VIDEO_CTRL") && l.contains("\"status\":\"1\"")));
        assertTrue(received.stream().anyMatch(l -> l.contains("VIDEO_CTRL") && l.contains("\"status\":\"0\"")));
    }

    @Test
    public void musicVideoStopsWithTheSongAndIsMergedWithIt() throws Exception {
        startDevice(null);
        HDManualCtrlActivity activity = openOnline();
        Song song = new Song();
        song.songName = "song";
        song.path = new File(PathUtil.SD_MUSIC_PATH, "song.mp3").getPath();
        song.duration = 3000;
        Files.write(new File(song.path).toPath(), new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
        activity.findViewById(R.id.con_music).performClick();
        activity.findViewById(R.id.iv_add_music).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MusicLibraryActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(10086, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", song));

        activity.findViewById(R.id.con_video).performClick();
        pump(2, () -> false);
        Intent play;
        do play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!play.getComponent().getClassName().endsWith("MusicPlayerService"));
        assertEquals(song.path, play.getStringExtra("DATA"));
        File dir = new File(PathUtil.DCIM_PATH);
        pump(50, () -> dir.list().length == 1); // the Countdown stops the recording when the song ends
        File recorded = new File(dir, dir.list()[0]);
        // Robolectric's media extractor knows only what it is given: the recording's and the song's tracks
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recorded.getPath()), MediaFormat.createVideoFormat("video/avc", 640, 480), new byte[]{1, 2, 3});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.path), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), "SONG".getBytes());
        // the merge succeeds only with an audio track, which only the song's path has
        pump(150, () -> !recorded.exists());
        String[] names = dir.list();
        assertEquals(1, names.length); // the merged file took the recording's place
        assertTrue(!recorded.exists() && names[0].matches("REC_\\d+\\.mp4"));
    }

    @Test
    public void familyBFirmwareUpdateIsFetchedFromThePhoneAndTheResultShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.28.100"));
        shadowOf(info).setSSID("\"drone-B\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferencesHelper.getSharedPreferences(app).edit().putBoolean("has_agreed_with_agreement", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.startBtn).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        HDManualCtrlActivity activity = Robolectric.buildActivity(HDManualCtrlActivity.class, start).setup().get();
        pump(10, () -> false);

        activity.findViewById(R.id.video_test_update).performClick();
        Intent service;
        do service = shadowOf(activity).getNextStartedService();
        while (!service.getComponent().getClassName().equals(HttpDownloadService.class.getName()));
        org.robolectric.android.controller.ServiceController<HttpDownloadService> server =
                Robolectric.buildService(HttpDownloadService.class, service).create().startCommand(0, 1);
        // the device: fetches the firmware from the phone, then reports success (0x42) to the phone's UDP 7081
        byte[] firmware;
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:8080/download").openStream()) {
            firmware = in.readAllBytes();
        }
        try (java.io.InputStream raw = app.getResources().openRawResource(R.raw.xr_system_camera)) {
            assertTrue(Arrays.equals(raw.readAllBytes(), firmware));
        }
        byte[] done = {(byte) 0xCC, 0x5A, 0x01, (byte) 0x82, 0x02, 0x42, (byte) 0xC1};
        try (java.net.DatagramSocket udp = new java.net.DatagramSocket()) {
            for (int i = 0; i < 10 && !ShadowToast.showedToast(app.getString(R.string.update_succ)); i++) {
                udp.send(new java.net.DatagramPacket(done, done.length, InetAddress.getLoopbackAddress(), 7081));
                pump(5, () -> ShadowToast.showedToast(app.getString(R.string.update_succ)));
            }
        }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.update_succ)));
        server.destroy();
    }
}
