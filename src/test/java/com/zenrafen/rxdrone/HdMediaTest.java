package com.zenrafen.rxdrone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import drone.DroneStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flight screen media jobs: video, music video, family B firmware update, against the device stand-in (its photo: VisionDeviceTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HdMediaTest {
    /**
     * Each test assigns this at its start, before anything connects.
     */
    private DroneStandIn device;
    private org.robolectric.android.controller.ActivityController<HDManualCtrlActivity> screen;

    @Before
    public void phoneOnDroneA() throws Exception {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        System.setProperty("rxdrone.device.portshift", String.valueOf(DroneStandIn.SHIFT));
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
        // The field is static, so setLong takes null as its target object.
        tap.setLong(null, 0L);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation 90 is landscape for every test in this class.
        shadowOf(display).setRotation(Surface.ROTATION_90);
    }

    @After
    public void clear() throws Exception {
        if (screen != null) screen.pause().stop().destroy(); // the screen ends its stream before the device goes
        ClientManager.release();
        MainApplication.PICTURE_WIDTH = 3840; // statics the tests or the family B start set
        MainApplication.PICTURE_HEIGHT = 2160;
        MainApplication.PLANE_TYPE = 0;
        // This static is reset here.
        com.zenrafen.widget.IjkVideoView.isBitmapShow = false;
        device.close();
        System.clearProperty("rxdrone.device.host");
        System.clearProperty("rxdrone.device.portshift");
    }

    /** Runs the main looper in 100 ms steps (at most steps of them) until done. */
    private void pump(int steps, BooleanSupplier done) throws InterruptedException {
        // The loop stops early once done is true, and a final 100 ms idle always follows, even if
        // done is true from the start. pump(20, () -> false) therefore gives 2.1 s of looper time
        // and 400 ms of real sleep.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Connects as MainActivity does (CommunicationService) and opens the flight screen online. */
    private HDManualCtrlActivity openOnline() throws Exception {
        Intent connect = new Intent(RuntimeEnvironment.getApplication(), CommunicationService.class);
        // The extras are the command and device address that MainActivity gives
        // CommunicationService.
        connect.putExtra("service_command", 1);
        connect.putExtra("connect_ip", "192.168.80.1");
        // startCommand(0, 1) passes flags 0 and startId 1.
        Robolectric.buildService(CommunicationService.class, connect).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork()); // the system's part: the drone's WiFi is there
        }
        // No assertion follows. A failed connection shows up later, when the stream wait or the
        // test's own checks fail.
        pump(150, () -> ClientManager.getClient().isConnected());
        // PLANE_TYPE is set to family A before the screen is built.
        MainApplication.PLANE_TYPE = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDManualCtrlActivity.class);
        intent.putExtra("online", true);
        screen = Robolectric.buildActivity(HDManualCtrlActivity.class, intent).setup();
        HDManualCtrlActivity activity = screen.get();
        // the device's picture arrives and its answer to the stream open has set up the player
        pump(150, () -> com.Util.LiveStreamManager.getInstance(1).isReceiving()
                && Boolean.TRUE.equals(org.robolectric.util.ReflectionHelpers.getField(activity, "isIJKPlayerOpen")));
        return activity;
    }

    @Test
    public void shortVideoIsRecordedLocallyAndOnTheDevice() throws Exception {
        device = new DroneStandIn("A");
        HDManualCtrlActivity activity = openOnline();
        activity.findViewById(R.id.con_video).performClick();
        // Recording runs for 2.1 s of looper time.
        pump(20, () -> false);
        // The timer text is read while the recording still runs, before the second click stops it.
        String shown = ((TextView) activity.findViewById(R.id.tvRecTime)).getText().toString();
        activity.findViewById(R.id.con_video).performClick();
        File dir = new File(PathUtil.DCIM_PATH);
        // dir.list() returns null if the folder is missing, and the null check keeps the poll
        // going in that case.
        pump(150, () -> dir.list() != null && dir.list().length == 1);
        String[] names = dir.list();
        assertTrue(names[0].matches("REC_\\d+\\.mp4"));
        // About 2 s of looper time allows 00:00:01 or 00:00:02.
        assertTrue(shown.matches("00:00:0[12]")); // the record timer ran about 2 s
        assertTrue(device.received.stream().anyMatch(l -> l.contains("VIDEO_CTRL") && l.contains("\"status\":\"1\"")));
        assertTrue(device.received.stream().anyMatch(l -> l.contains("VIDEO_CTRL") && l.contains("\"status\":\"0\"")));
    }

    @Test
    public void musicVideoStopsWithTheSongAndIsMergedWithIt() throws Exception {
        device = new DroneStandIn("A");
        HDManualCtrlActivity activity = openOnline();
        Song song = new Song();
        song.songName = "song";
        song.path = new File(PathUtil.SD_MUSIC_PATH, "song.mp3").getPath();
        song.duration = 3000;
        // The song file must exist at its path, and its content is just these four bytes.
        Files.write(new File(song.path).toPath(), new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
        activity.findViewById(R.id.con_music).performClick();
        activity.findViewById(R.id.iv_add_music).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MusicLibraryActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The music picker must be started for result with request code 10086.
        assertEquals(10086, pick.requestCode);
        // The picked song comes back as the "data" extra, as the library screen would return it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", song));

        activity.findViewById(R.id.con_video).performClick();
        pump(2, () -> false);
        Intent play;
        // Pops the application's started services in order until the one whose class name ends
        // with MusicPlayerService.
        do play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!play.getComponent().getClassName().endsWith("MusicPlayerService"));
        assertEquals(song.path, play.getStringExtra("DATA"));
        File dir = new File(PathUtil.DCIM_PATH);
        // No null check is needed here because @Before created the folder.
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
        device = new DroneStandIn("B");
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.28.100"));
        shadowOf(info).setSSID("\"drone-B\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Coarse location is granted before MainActivity is built and its start button clicked.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferencesHelper.getSharedPreferences(app).edit().putBoolean("has_agreed_with_agreement", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.startBtn).performClick();
        // This is the exact intent the start button built, extras included, so the screen opens as
        // it would from MainActivity.
        Intent start = shadowOf(main).getNextStartedActivity();
        HDManualCtrlActivity activity = Robolectric.buildActivity(HDManualCtrlActivity.class, start).setup().get();
        HDManualCtrlTest.joinFamilyB(app); // the system's part: the screen's links start on the drone's WiFi
        // No condition is given, so all ten rounds run: 1.1 s of looper time.
        pump(10, () -> false);

        activity.findViewById(R.id.video_test_update).performClick();
        Intent service;
        // Pops the activity's started services in order until the HttpDownloadService one.
        do service = shadowOf(activity).getNextStartedService();
        while (!service.getComponent().getClassName().equals(HttpDownloadService.class.getName()));
        // Robolectric only records a started service, so it is built and started here from the
        // recorded intent.
        org.robolectric.android.controller.ServiceController<HttpDownloadService> server =
                Robolectric.buildService(HttpDownloadService.class, service).create().startCommand(0, 1);
        // the device hears the update command, fetches the firmware from the phone and reports it done (0x42): the screen restarts it
        pump(100, () -> device.received.contains("restart"));
        assertTrue(device.received.contains("restart"));
        try (java.io.InputStream raw = app.getResources().openRawResource(R.raw.xr_system_camera)) {
            assertTrue(Arrays.equals(raw.readAllBytes(), device.stored.get("download")));
        }
        // @After doesn't know about this service, so it is destroyed here.
        server.destroy();
    }
}
