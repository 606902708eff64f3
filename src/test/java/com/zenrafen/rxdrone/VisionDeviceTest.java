package com.zenrafen.rxdrone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.Util.PreferencesHelper;
import com.fh.util.ClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

import drone.DroneStandIn;

import static com.zenrafen.rxdrone.ConnectTest.await;
import static com.zenrafen.rxdrone.VisionTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The family-A flight screen's device jobs (device photo, camera and vision modes, panorama), against the device stand-in on loopback (phone on 192.168.80.x). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ManualCtrlActivityTest.StitcherFindsNoMatch.class) // one sandbox for all: ports stay with one app
public class VisionDeviceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private DroneStandIn device;
    private ServiceController<?> service;
    private ActivityController<HDManualCtrlActivity> screen;

    @Before
    public void connect() throws Exception {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        System.setProperty("rxdrone.device.portshift", String.valueOf(DroneStandIn.SHIFT));
        PreferencesHelper.putBooleanValue(app, "has_agreed_with_agreement", true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.80.100"));
        shadowOf(info).setSSID("\"drone-A\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // the flight screen is held in landscape (ROTATION_0 counts as portrait there)
        shadowOf(((android.view.WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
        // another run on this host may hold the device's ports for a while
        for (int i = 0; device == null; i++) {
            try {
                device = new DroneStandIn("A");
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(com.zenrafen.service.hdservice.CommunicationService.class, started).create().startCommand(0, 1);
        idle(600);
        // the system's part: the WiFi network the service asked for becomes available
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        // connected once the device's dev_desc.txt is read
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "com.jieli.dv.running2_dev_access".equals(i.getAction()))));
        // the double-tap guards' last tap: each test starts as a new process would
        java.lang.reflect.Field tap = com.fh.hdutil.AppUtils.class.getDeclaredField("lastClickTime");
        tap.setAccessible(true);
        tap.setLong(null, 0L);
    }

    @After
    public void close() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        ClientManager.release();
        device.close();
        System.clearProperty("rxdrone.device.host");
        System.clearProperty("rxdrone.device.portshift");
    }

    /** Opens the flight screen online as the start button does and waits for the device's picture. */
    private HDManualCtrlActivity open() throws Exception {
        screen = Robolectric.buildActivity(HDManualCtrlActivity.class, new Intent(app, HDManualCtrlActivity.class).putExtra("online", true)).setup();
        // the picture arrives and the device's answer to the open has set up the player
        assertTrue(await(() -> com.Util.LiveStreamManager.getInstance(1).isReceiving() && Boolean.TRUE.equals(field(screen.get(), "isIJKPlayerOpen"))));
        return screen.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the device has received a CTP line with all the given parts. */
    private boolean received(String... parts) throws InterruptedException {
        return await(() -> device.received.stream().anyMatch(l -> java.util.Arrays.stream(parts).allMatch(l::contains)));
    }

    @Test
    public void cameraSwitchClosesTheStreamAndOpensTheRearOne() throws Exception {
        HDManualCtrlActivity a = open();
        device.notify("PULL_VIDEO_STATUS", "{\"status\":\"1\"}");
        assertTrue(await(() -> MainApplication.getApplication().getDeviceSettingInfo().isExistRearView()));
        a.findViewById(R.id.hd_con_vga).performClick();
        assertTrue(received("CLOSE_RT_STREAM"));
        assertTrue(received("OPEN_PULL_RT_STREAM"));
        assertEquals(1, MainApplication.getApplication().getDeviceSettingInfo().getCameraType());
    }

    @Test
    public void flipAsksTheDeviceThenSetsTheOtherValue() throws Exception {
        HDManualCtrlActivity a = open();
        a.findViewById(R.id.hd_con_rev).performClick();
        assertTrue(received("FLIGHT_FLIP", "\"GET\""));
        assertTrue(received("FLIGHT_FLIP", "\"FLIP_VALUE\":\"1\""));
    }

    @Test
    public void followBodyAfterConfirmStartsTheBodyDetector() throws Exception {
        HDManualCtrlActivity a = open();
        a.findViewById(R.id.con_body).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.text_sure).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.con_face).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.con_return_control).getVisibility());
        com.zenrafen.widget.DetectorThread t = (com.zenrafen.widget.DetectorThread) field(a, "detectorThread");
        assertTrue(await(t::isRunning));
        assertEquals(2, field(a, "followMode"));
    }

    @Test
    public void pictureInPictureOpensChangesAndClosesTheFixStream() throws Exception {
        HDManualCtrlActivity a = open();
        a.findViewById(R.id.con_fix).performClick();
        assertTrue(received("CLOSE_RT_STREAM"));
        assertTrue(received("OPEN_FIX_RT_STREAM", "\"w\":\"1280\""));
        assertTrue(await(() -> a.findViewById(R.id.change_fix).getVisibility() == View.VISIBLE));
        // the device's answer marks the picture-in-picture stream
        assertTrue(await(() -> Boolean.TRUE.equals(field(a, "isFix"))));
        a.findViewById(R.id.change_fix).performClick();
        assertTrue(received("CHG_FIX_RT_STREAM", "\"w\":\"1280\""));
        assertEquals(1, MainApplication.getApplication().getDeviceSettingInfo().getCameraType());
        idle(1000);
        a.findViewById(R.id.con_fix).performClick();
        assertTrue(received("CLOSE_FIX_RT_STREAM", "PUT"));
    }

    @Test
    public void rotationOpensThePortraitSecondStream() throws Exception {
        describe(",\"portrait_camera_state\":1}");
        HDManualCtrlActivity a = open();
        a.findViewById(R.id.con_rotation).performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(received("CLOSE_RT_STREAM"));
        assertTrue(received("OPEN_SECOND_RT_STREAM"));
    }

    @Test
    public void stabilisationRunsOnTheFramesAndToggles() throws Exception {
        describe(",\"video_eis\":1}");
        HDManualCtrlActivity a = open();
        // made when the device's stream opens, then fed with its frames
        assertTrue(await(() -> field(a, "stabThread") != null));
        com.zenrafen.widget.StabImageThread t = (com.zenrafen.widget.StabImageThread) field(a, "stabThread");
        assertTrue(t.isRunning() && t.getStabEnable());
        android.widget.TextView toggle = a.findViewById(R.id.video_stab_enable);
        toggle.performClick();
        assertEquals("防抖关闭", toggle.getText().toString());
        toggle.performClick();
        assertEquals("防抖开启", toggle.getText().toString());
    }

    @Test
    public void photoWithCardIsDownloadedFromTheDeviceAndShown() throws Exception {
        HDManualCtrlActivity a = open();
        a.findViewById(R.id.con_takephoto).performClick();
        // the device's reply starts the download; the file arrives before the screen's handler (msg 83) takes it on
        java.io.File[] got = new java.io.File[1];
        for (int i = 0; i < 100 && (got[0] == null || device.served == null || got[0].length() < device.served.length); i++) {
            if (device.served == null) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            java.io.File[] te = new java.io.File(com.fh.hdutil.PathUtil.VERSION_PATH).listFiles((d, n) -> n.startsWith("te_"));
            if (te != null && te.length > 0) got[0] = te[0];
        }
        assertTrue(java.util.Arrays.equals(device.served, java.nio.file.Files.readAllBytes(got[0].toPath())));
        java.io.File dir = new java.io.File(com.fh.hdutil.AppUtils.getCameraPath());
        assertTrue(await(() -> dir.list().length > 0 && a.findViewById(R.id.gesture_thum).getVisibility() == View.VISIBLE));
        String[] names = dir.list();
        assertEquals(1, names.length); // the device's reply cancels the local capture
        assertTrue(names[0].matches("dl_.*\\.jpg"));
        assertTrue(await(() -> !got[0].exists())); // the downloaded copy is dropped once saved
    }

    @Test
    public void panoramaTakesTwelveFramesThenStitches() throws Exception {
        HDManualCtrlActivity a = open();
        a.findViewById(R.id.con_panorama).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // each of the 12 steps turns 800 ms on a frame of the stream, then rests 300 ms
        for (int i = 0; i < 5 && !org.robolectric.shadows.ShadowToast.showedToast("合成失败"); i++) await(() -> org.robolectric.shadows.ShadowToast.showedToast("合成失败"));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("合成失败"));
        assertEquals(0, field(a, "panoN"));
        assertEquals(false, field(a, "isPanorama"));
        assertEquals(View.GONE, a.findViewById(R.id.download_progress).getVisibility());
    }

    /** The stand-in's dev_desc.txt with more keys, as a device that has those features describes itself. */
    private static void describe(String moreKeys) {
        String desc = String.format(DroneStandIn.DESC, "A", "0", DroneStandIn.FEATURES_A);
        MainApplication.getApplication().setDeviceDesc(com.fh.hdutil.AppUtils.parseDeviceDescTxt(desc.substring(0, desc.length() - 1) + moreKeys));
    }
}
