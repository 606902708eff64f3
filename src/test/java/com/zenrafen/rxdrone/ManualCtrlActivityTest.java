package com.zenrafen.rxdrone;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.Util.PreferencesHelper;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.UdpClientImpl;
import com.jieli.lib.stream.udp.UdpDeviceListener;
import com.zenrafen.service.CommunicationService;
import com.zenrafen.widget.MjpegView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy flight screen (family C): the phone at 192.168.8.1 opens it from the main screen's start
 * button. The device is played here: it sends CTP frames to the app's UDP 3333. The app binds 3333
 * itself, so what it sends to the device (127.0.0.1:3333) comes back to its own socket: the wire
 * listener records those frames. A real device never answers a status request with an empty frame;
 * the echoes of the app's status requests are empty, so the wire keeps them from CommandHub (the
 * screen reads numbers out of them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualCtrlActivityTest {

    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final UdpDeviceListener wire = new UdpDeviceListener() {
        public void onCreateSuccess() { CommandHub.getInstance().onCreateSuccess(); }
        public void onError(int code, String message) { CommandHub.getInstance().onError(code, message); }
        public void onReceive(StateInfo state) {
            String[] p = state.getParam();
            sent.add(state.getCmdNumber() + " " + String.join(" ", p));
            if (p.length > 1 || !p[0].isEmpty()) CommandHub.getInstance().onReceive(state);
        }
    };
    private ServiceController<CommunicationService> service;
    private ActivityController<ManualCtrlActivity> screen;

    @Before
    public void phoneOnFamilyC() throws Exception {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.getSharedPreferences(app).edit().putBoolean("has_agreed_with_agreement", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.8.1"));
        shadowOf(info).setSSID("\"drone-C\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // AppUtils' double-click clock is static and Robolectric's clock restarts with each test.
        Field last = com.fh.hdutil.AppUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, Long.MIN_VALUE / 2);
        UdpClientImpl.getInstance().unregisterUdpDeviceListener(CommandHub.getInstance());
        UdpClientImpl.getInstance().registerUdpDeviceListener(wire);
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        UdpClientImpl.getInstance().unregisterUdpDeviceListener(wire);
        UdpClientImpl.getInstance().registerUdpDeviceListener(CommandHub.getInstance());
        System.clearProperty("rxdrone.device.host");
    }

    /** Main screen -> its CTP connection (the system starts the service it asks for) -> start button. */
    private ManualCtrlActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(CommunicationService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(await(() -> CommandHub.getInstance().isActive()));
        main.findViewById(R.id.startBtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ManualCtrlActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ManualCtrlActivity.class, intent).setup();
        idle(300);
        return screen.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** The device's reply to the app: a CTP frame to the app's UDP 3333. */
    private static void device(String cmd, String params) throws Exception {
        byte[] frame = String.format("CTP:0001 %s %04d %s", cmd, params.length(), params).getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), 3333));
        }
    }

    private boolean sentFrame(String frame) {
        return await(() -> sent.contains(frame));
    }

    /** What AVPlayer's native part hands on for each frame of the stream. */
    private static void streamFrame(ManualCtrlActivity activity, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Field field = ManualCtrlActivity.class.getDeclaredField("mAVPlayer");
        field.setAccessible(true);
        Method receive = AVPlayer.class.getDeclaredMethod("onRTStreamReceive", int.class, int.class, int.class, byte[].class);
        receive.setAccessible(true);
        receive.invoke(field.get(activity), 1, 1, AVPlayer.TYPE_RT_VIDEO, jpeg.toByteArray());
    }

    /** The front stream opened as the screen asks: its reply, the open command, the playing reply. */
    private ManualCtrlActivity openWithStream() throws Exception {
        ManualCtrlActivity activity = open();
        device("0050", "0 1 0 1280 720 8 40000");
        assertTrue(sentFrame("0050 5 1"));
        device("0050", "0 1 1 1280 720 8 40000");
        assertTrue(await(() -> CommandHub.getInstance().isFrontStreamPlaying()));
        return activity;
    }

    @Test
    public void videoFromTheStreamReachesTheView() throws Exception {
        ManualCtrlActivity activity = openWithStream();
        assertTrue(sent.contains("0056 "));
        streamFrame(activity, 320, 180);
        idle(100);
        MjpegView view = activity.findViewById(R.id.jpegview);
        assertEquals(320, view.getContrastCompressWidth());
        assertEquals(180, view.getContrastCompressHeight());
    }
}
