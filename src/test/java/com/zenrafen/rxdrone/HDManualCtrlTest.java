package com.zenrafen.rxdrone;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrafen.dialog.GpsFuncDialog;
import com.zenrafen.widget.MicroTrimView;
import android.view.View;

import com.Util.PreferencesHelper;
import com.Util.SoundPoolHelper;
import com.Util.UDPClientGPS;
import com.Util.UDPClientVideo;
import com.Util.UDPServerGPS;
import com.fh.util.ClientManager;
import com.Util.LiveStreamManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import drone.DroneStandIn;

import static com.zenrafen.rxdrone.ConnectTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flight screen: opened from the main screen's start button, offline and in families A and B. */
@RunWith(RobolectricTestRunner.class)
public class HDManualCtrlTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<HDManualCtrlActivity> screen;
    private DroneStandIn device;
    /**
     * Set only by connectFamilyA.
     */
    private ServiceController<?> service;

    @After
    public void closeScreenAndSockets() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        if (device != null) {
            ClientManager.release();
            device.close();
        }
        // The sleep is real time, not looper time, so threads already started get their 300 ms
        // before the UDP singletons below are closed.
        Thread.sleep(300); // the link starts that the screen's last stick ticks queued
        // These three come from getInstance singletons, so they outlive a test unless closed here.
        UDPClientGPS.getInstance().closeGpsUdp();
        UDPServerGPS.getInstance().closeUdp();
        UDPClientVideo.getInstance().closeUdp();
        // Set by open and connectFamilyA, and cleared so they don't carry into the next test in
        // the same JVM.
        System.clearProperty("rxdrone.device.host");
        System.clearProperty("rxdrone.device.portshift");
    }

    /**
     * The flight screen with the intent and state that MainActivity.startBtnClick gives it, the phone
     * at the given address (null: WiFi off). Family B also gets initQuanZhi's PLANE_TYPE and isQuanzhi.
     */
    private HDManualCtrlActivity open(String phone, String ssid) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Intent intent = new Intent(app, HDManualCtrlActivity.class);
        // A null phone turns WiFi off and sends online=false, and ssid is then ignored.
        if (phone == null) {
            wifi.setWifiEnabled(false);
            intent.putExtra("online", false);
        } else {
            System.setProperty("rxdrone.device.host", "127.0.0.1");
            System.setProperty("rxdrone.device.portshift", String.valueOf(DroneStandIn.SHIFT));
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(phone));
            // The SSID is wrapped in quotes, the form WifiInfo.getSSID returns for a UTF-8 name.
            shadowOf(info).setSSID("\"" + ssid + "\"");
            shadowOf(wifi).setConnectionInfo(info);
            MainApplication.PLANE_TYPE = phone.startsWith("192.168.28.") ? 1 : 0;
            MainApplication.isQuanzhi = ssid.contains("M8");
            intent.putExtra("online", true);
        }
        // commit writes synchronously, so the flag is in place before setup builds the screen.
        PreferencesHelper.getSharedPreferences(app).edit().putBoolean("has_agreed_with_agreement", true).commit();
        // setup runs create, start, resume and visible in one call.
        screen = Robolectric.buildActivity(HDManualCtrlActivity.class, intent).setup();
        HDManualCtrlActivity hd = screen.get();
        // Gives work the screen posted at start-up 500 ms of looper time before the test clicks
        // anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return hd;
    }

    /** Lets the app run (the clock moves half as fast as real time) until a frame it sent matches, within 3 s. */
    private static byte[] waitFor(List<byte[]> frames, Predicate<byte[]> match) throws InterruptedException {
        // Each of the 75 rounds sleeps 40 ms real and advances the looper 20 ms, so the wait is 3
        // s real and 1.5 s app time. The list is rescanned from its start each round, and the
        // first match in list order is returned. After the last round it returns null.
        for (int i = 0; i < 75; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (byte[] f : frames) {
                if (match.test(f)) return f;
            }
        }
        return null;
    }

    /** Family A's screen with the sticks on (con_rockercon). */
    private HDManualCtrlActivity sticksOn() throws Exception {
        HDManualCtrlActivity hd = open("192.168.80.100", "drone-A");
        // performClick runs the listener at once, so the sticks are on when sticksOn returns.
        hd.findViewById(R.id.con_rockercon).performClick();
        return hd;
    }

    /** A finger pressed at the stick's centre and moved to x,y (the view's pixels), held there. */
    private static void push(View stick, float x, float y) {
        // Both events share downTime t, and the move is stamped 10 ms later. No ACTION_UP is sent,
        // so the stick stays held. For example, a 200 px wide stick gets its down at x=100.
        long t = SystemClock.uptimeMillis();
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() / 2f, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    /** The stick frames as the device stand-in receives them. */
    private List<byte[]> sticks() throws Exception {
        device = new DroneStandIn("A");
        return device.sticks;
    }

    /** The system's part when the phone joins family B's WiFi: the network broadcast, then the WiFi network callback. */
    static void joinFamilyB(Context app) {
        // The broadcast comes first and gets 600 ms of looper time, then every registered callback
        // gets onAvailable with network id 1. The callback list is copied so that a callback
        // registering or unregistering during onAvailable doesn't change the list being iterated.
        // The method is static so HdMediaTest reuses it.
        app.sendBroadcast(AppLauncher.wifiConnected(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : new java.util.ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    private static void sendToApp(int port, byte[] data) throws Exception {
        // Each datagram uses one short-lived socket, closed by try-with-resources. The app must
        // already be bound to the port, or the UDP datagram is simply lost.
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** Family A's device stand-in, connected as the main screen's service connects to it. */
    private void connectFamilyA() throws Exception {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        System.setProperty("rxdrone.device.portshift", String.valueOf(DroneStandIn.SHIFT));
        device = new DroneStandIn("A");
        AppLauncher.phoneOnWifi(app, "192.168.80.100", "\"drone-A\"");
        PreferencesHelper.putBooleanValue(app, "has_agreed_with_agreement", true);
        // Building MainActivity starts the service. Its intent is taken from the application
        // shadow's started services and run through AppLauncher.
        Robolectric.buildActivity(MainActivity.class).setup();
        service = AppLauncher.startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppLauncher.networkAvailable(app);
        // await, from ConnectTest, polls the condition, and the test fails if the client never
        // connects.
        assertTrue(await(() -> ClientManager.getClient().isConnected()));
    }

    @Test
    public void familyALiveVideoGoesThroughTheSdpServerToThePlayer() throws Exception {
        connectFamilyA();
        HDManualCtrlActivity hd = open("192.168.80.100", "drone-A");
        assertTrue(await(() -> device.received.stream().anyMatch(l -> l.contains("OPEN_RT_STREAM"))));
        assertTrue("the stand-in's RTP JPEG frames arrive", await(() -> LiveStreamManager.getInstance(1).isReceiving()));
        Object view = ReflectionHelpers.getField(hd, "mStreamView1");
        assertTrue(await(() -> ReflectionHelpers.getField(view, "mUri") != null));
        assertEquals("tcp://127.0.0.1:6789", ReflectionHelpers.getField(view, "mUri").toString());
        try (java.net.Socket player = new java.net.Socket("127.0.0.1", 6789)) {
            // readAllBytes reads until the server closes the connection, so the whole SDP text is
            // checked at once.
            String sdp = new String(player.getInputStream().readAllBytes());
            // The check looks for the media line with port 6666 and payload type 26, and for a
            // frame rate of 10.
            assertTrue(sdp, sdp.contains("m=video 6666 RTP/AVP 26") && sdp.contains("a=framerate:10"));
        }
    }

    @Test
    public void offlineOpensAndCommandsAskForTheDevice() throws Exception {
        HDManualCtrlActivity hd = open(null, null);
        assertFalse(hd.getIntent().getBooleanExtra("online", true));
        // Offline, the takeoff click only shows the pairing toast and leaves the button visible.
        hd.findViewById(R.id.con_takeoff).performClick();
        assertEquals(app.getString(R.string.pair_txt), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, hd.findViewById(R.id.con_takeoff).getVisibility());
    }

    @Test
    public void sticksAreSentEvery40msAsProtocol1Frames() throws Exception {
        HDManualCtrlActivity hd = sticksOn();
        List<byte[]> frames = sticks();
        View stick = hd.findViewById(R.id.rightRudder);
        // The push goes to three quarters of the width at mid height, so only the horizontal axis
        // leaves the centre.
        push(stick, stick.getWidth() * 3 / 4f, stick.getHeight() / 2f);
        // Matches a 13-byte frame whose byte 1 has left its centre value 0x80.
        byte[] f = waitFor(frames, b -> b.length == 13 && (b[1] & 0xFF) != 0x80);
        assertNotNull("a 13-byte frame with the roll stick moved", f);
        assertEquals("hold mode keeps the throttle centred", (byte) 0x80, f[3]);
        // Bytes 7 and 12 are fixed values in every stick frame.
        assertEquals((byte) 0x99, f[7]);
        assertEquals((byte) 0xA5, f[12]);
        // Byte 6 is the XOR of bytes 1 to 5. Java sign-extends each byte before XOR, and the XOR
        // of sign-extended bytes equals the sign-extended XOR, so comparing with the widened f[6]
        // works. For example, 0x90^0x80^0x80^0x80^0x80 gives 0x90.
        assertEquals(f[1] ^ f[2] ^ f[3] ^ f[4] ^ f[5], f[6]);
    }

    @Test
    public void oneKeyCommandsSetTheirFlagsInTheFrames() throws Exception {
        HDManualCtrlActivity hd = sticksOn();
        List<byte[]> frames = sticks();
        // Each row holds a view id, a frame byte index and a bit mask. The return button sets 0x01
        // in byte 10, and the others set their bit in byte 5.
        int[][] buttons = {{R.id.con_takeoff, 5, 0x01}, {R.id.con_land, 5, 0x02}, {R.id.con_stop, 5, 0x04},
                {R.id.con_calibration, 5, 0x80}, {R.id.con_nohead, 5, 0x10}, {R.id.con_light, 5, 0x40},
                {R.id.con_return, 10, 0x01}};
        for (int[] b : buttons) {
            // The list is cleared before each click, so only frames sent after that click can
            // satisfy the match.
            frames.clear();
            hd.findViewById(b[0]).performClick();
            // The button's resource entry name is the failure message, which shows which button
            // never set its flag.
            assertNotNull(hd.getResources().getResourceEntryName(b[0]),
                    waitFor(frames, f -> f.length == 13 && (f[b[1]] & b[2]) != 0));
        }
    }

    @Test
    public void speedButtonCyclesThroughTheLevels() throws Exception {
        HDManualCtrlActivity hd = sticksOn();
        hd.findViewById(R.id.con_speed).performClick();
        // The first click shows btn_speed_100 and the second shows btn_speed_30.
        assertEquals(R.mipmap.btn_speed_100, shadowOf(((ImageView) hd.findViewById(R.id.con_speed)).getDrawable()).getCreatedFromResId());
        hd.findViewById(R.id.con_speed).performClick();
        assertEquals(R.mipmap.btn_speed_30, shadowOf(((ImageView) hd.findViewById(R.id.con_speed)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trimsAreSavedAndANewScreenRestoresThem() throws Exception {
        // saveparam must be true before the screen opens for trims to be written.
        app.getSharedPreferences("data", 0).edit().putBoolean("saveparam", true).commit();
        HDManualCtrlActivity hd = open(null, null);
        ((MicroTrimView) hd.findViewById(R.id.trim_1)).findViewById(R.id.addBtn).performClick();
        // The saved value is checked right after the click, before the screen is destroyed.
        assertEquals(129, app.getSharedPreferences("data", 0).getInt("trim1", 0));
        // The first screen is destroyed by hand because the second open overwrites the controller
        // that @After destroys.
        screen.pause().stop().destroy();
        HDManualCtrlActivity again = open(null, null);
        assertEquals(129, ((MicroTrimView) again.findViewById(R.id.trim_1)).getPosition());
    }

    @Test
    public void holdModeOffSendsTheThrottleAtZero() throws Exception {
        // hold_mode is written before sticksOn opens the screen.
        app.getSharedPreferences("data", 0).edit().putBoolean("hold_mode", false).commit();
        HDManualCtrlActivity hd = sticksOn();
        List<byte[]> frames = sticks();
        // No stick is touched, and frames are matched on byte 3 equal to 0.
        assertNotNull(waitFor(frames, f -> f.length == 13 && f[3] == 0));
    }

    @Test
    public void heldThrottleStaysWhereItIsLetGo() throws Exception {
        app.getSharedPreferences("data", 0).edit().putBoolean("hold_mode", false).commit();
        HDManualCtrlActivity hd = sticksOn();
        List<byte[]> frames = sticks();
        View stick = hd.findViewById(R.id.leftRudder);
        // y grows downward, so a quarter height is above the centre. For a 200 px tall stick the
        // finger goes to y=50, 50 px above the centre at 100.
        float x = stick.getWidth() / 2f, y = stick.getHeight() / 4f;
        push(stick, x, y);
        long t = SystemClock.uptimeMillis();
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the 40 ms loop takes the released stick
        Thread.sleep(100);
        // Cleared after the release has been processed, so only frames sent after the release are
        // judged.
        frames.clear();
        byte[] f = waitFor(frames, b -> b.length == 13);
        // The throttle byte must stay above 160 after release; 128 would be the centre.
        assertTrue("the throttle pushed up stays up after release: " + (f[3] & 0xFF), (f[3] & 0xFF) > 160);
    }

    @Test
    public void familyBTelemetryShowsBatteryHeightAndWarning() throws Exception {
        HDManualCtrlActivity hd = open("192.168.28.100", "M8-drone");
        joinFamilyB(app);
        // A 15-byte telemetry frame whose byte 13 starts at 0 and is filled by the loop below.
        byte[] r = {0x66, 0x0F, 0, 123, 0x08, 0, 0, 0, 0, 0, 0, 0x00, (byte) 250, 0, (byte) 0x99};
        // XOR-accumulating bytes 2 to 12 into byte 13 leaves their XOR. Here 123^0x08^250 = 0x89,
        // since every other byte in that range is 0.
        for (int i = 2; i < 13; i++) r[13] ^= r[i];
        sendToApp(7081, r);
        // Polls up to 50 times, with 40 ms real sleep and a looper idle each time, until the
        // battery text reads "12.3V".
        for (int i = 0; i < 50 && !"12.3V".contentEquals(((TextView) hd.findViewById(R.id.tv_baterry)).getText()); i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("12.3V", ((TextView) hd.findViewById(R.id.tv_baterry)).getText().toString());
        assertEquals("H: 2.5m", ((TextView) hd.findViewById(R.id.tv_height)).getText().toString());
        assertEquals(View.VISIBLE, hd.findViewById(R.id.tv_bat_warnning).getVisibility());
    }

    /** Family B's replies on 7081: a calibration result or a remote shutter, as FH frames (key at [3], state at [6]). */
    private HDManualCtrlActivity familyBSends(byte[] reply) throws Exception {
        HDManualCtrlActivity hd = open("192.168.28.100", "M8-drone");
        joinFamilyB(app);
        sendToApp(7081, reply);
        // Runs 20 rounds of 40 ms real time and 50 ms looper time, 800 ms real in all, with no
        // early exit.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return hd;
    }

    @Test
    public void calibrationResultsOfChainedFrames() throws Exception {
        // Two 7-byte frames arrive back to back in one datagram, with states 0x11 and 0x12. The
        // success toast must appear at some point and the fail toast must be the latest, so both
        // frames are parsed, in order.
        familyBSends(new byte[]{0x46, 0x48, 0, 0x66, 0, 0, 0x11, 0x46, 0x48, 0, 0x66, 0, 0, 0x12});
        assertTrue(ShadowToast.showedToast(app.getString(R.string.calibration_success)));
        assertEquals(app.getString(R.string.calibration_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteShutterTakesAPhotoWithTheClick() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup(); // loads the sounds
        familyBSends(new byte[]{0x46, 0x48, 0, (byte) 0xA0, 0, 0, 0x01});
        // The singleton's private soundpool is read by reflection so its shadow can report which
        // resources were played.
        SoundPool sounds = ReflectionHelpers.getField(SoundPoolHelper.getInstance(), "soundpool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.camera_click));
    }

    @Test
    public void takeoffAndLandSpeakTheirPrompts() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        HDManualCtrlActivity hd = open("192.168.80.100", "drone-A");
        SoundPool sounds = ReflectionHelpers.getField(SoundPoolHelper.getInstance(), "soundpool");
        hd.findViewById(R.id.con_takeoff).performClick();
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.chinese_master_i_will_fly));
        hd.findViewById(R.id.con_land).performClick();
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.chinese_land));
    }

    @Test
    public void rollFlipsTowardsTheStickPushed() throws Exception {
        HDManualCtrlActivity hd = sticksOn();
        List<byte[]> frames = sticks();
        hd.findViewById(R.id.con_roll).performClick();
        View stick = hd.findViewById(R.id.rightRudder);
        // width-1 is the last pixel inside the view, the farthest right the push can go.
        push(stick, stick.getWidth() - 1, stick.getHeight() / 2f);
        // Matches a 13-byte frame with bit 0x08 set in byte 5.
        byte[] f = waitFor(frames, b -> b.length == 13 && (b[5] & 0x08) != 0);
        assertNotNull("the roll flag", f);
        assertEquals("the axis pushed past 64 from centre (channel 2 here) is sent at its end", (byte) 0xFF, f[2]);
    }

    @Test
    public void familyBVideoFramesReachTheView() throws Exception {
        HDManualCtrlActivity hd = open("192.168.28.100", "M8-drone");
        joinFamilyB(app);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An all-black 64×48 JPEG is encoded in memory and sent whole in one datagram.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ByteArrayOutputStream fragment = new ByteArrayOutputStream();
        // The four header bytes come before the JPEG data in the same datagram.
        fragment.write(new byte[]{1, 1, 1, 0});
        jpeg.writeTo(fragment);
        sendToApp(7070, fragment.toByteArray());
        // dataWidth is private, so it is read by reflection on each poll until it reaches 64 or 50
        // rounds pass.
        Field width = HDManualCtrlActivity.class.getDeclaredField("dataWidth");
        width.setAccessible(true);
        for (int i = 0; i < 50 && width.getInt(hd) != 64; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("the decoded frame's width went to the view", 64, width.getInt(hd));
    }

    @Test
    public void landscapeMenuShowsTheFunctionButtons() throws Exception {
        // The display rotation and the +land qualifier together make the screen open in landscape
        // resources.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        RuntimeEnvironment.setQualifiers("+land");
        app.getSharedPreferences("data", 0).edit().putBoolean("roll_mode", true).commit();
        MainApplication m = MainApplication.getApplication();
        // The chained assignment sets all three flags to true before the screen opens.
        m.isBodyFollowShow = m.isPalmFollowShow = m.isLightShow = true;
        HDManualCtrlActivity hd = open("192.168.80.100", "drone-A");
        hd.findViewById(R.id.con_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View top = hd.getWindow().getDecorView();
        List<Rect> taken = new ArrayList<>();
        for (int id : new int[]{R.id.con_menu, R.id.con_rockercon, R.id.con_palm, R.id.con_palm_follow, R.id.con_body, R.id.con_drawline,
                R.id.con_zhongli, R.id.con_rotation, R.id.con_roll, R.id.con_vr, R.id.con_light}) {
            View v = hd.findViewById(id);
            // Buttons not shown skip both checks, so hidden ones may overlap anything.
            if (!v.isShown()) continue;
            int[] at = new int[2];
            v.getLocationInWindow(at);
            // The rectangle is built from the window position and the size. For example, a view at
            // (10,20) that is 50×40 gives Rect(10,20,60,60).
            Rect r = new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
            String name = app.getResources().getResourceEntryName(id);
            // contains needs the whole rectangle inside the decor view's bounds, not just part of
            // it.
            assertTrue(name + " whole on screen at " + r, new Rect(0, 0, top.getWidth(), top.getHeight()).contains(r));
            // Each shown button is checked against every earlier one, so the array order decides
            // which name a failure reports.
            for (Rect o : taken) assertFalse(name + " at " + r + " clear of " + o, Rect.intersects(o, r));
            taken.add(r);
        }
        assertEquals(View.VISIBLE, hd.findViewById(R.id.con_drawline).getVisibility());
        assertEquals(View.VISIBLE, hd.findViewById(R.id.con_zhongli).getVisibility());
        assertEquals(View.VISIBLE, hd.findViewById(R.id.hd_con_rev).getVisibility());
        assertEquals("roll as saved in the settings", View.VISIBLE, hd.findViewById(R.id.con_roll).getVisibility());
        // The second menu click is what leaves con_panorama GONE.
        hd.findViewById(R.id.con_menu).performClick();
        assertEquals(View.GONE, hd.findViewById(R.id.con_panorama).getVisibility());
    }

    @Test
    public void portraitMenuIsTheFunctionGridAndMotionIsRefusedThere() throws Exception {
        // With no rotation set the screen is portrait, where the menu opens a GpsFuncDialog
        // instead of the landscape buttons.
        HDManualCtrlActivity hd = open("192.168.80.100", "drone-A");
        hd.findViewById(R.id.con_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog grid = ShadowDialog.getLatestDialog();
        assertTrue(grid instanceof GpsFuncDialog && grid.isShowing());
        RecyclerView items = grid.findViewById(R.id.mGridRecyclerView);
        // The dialog's RecyclerView is measured and laid out by hand so its item views exist. A
        // raw 1000 has no mode bits, so as a MeasureSpec it is UNSPECIFIED with size 1000.
        items.measure(1000, 1000);
        items.layout(0, 0, 1000, 1000);
        View motion = null;
        // Only laid-out children are searched, so the motion item must fall within the 1000 px
        // layout.
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView title = items.getChildAt(i).findViewById(R.id.text_title);
            if (app.getString(R.string.func_mode_zhongli).contentEquals(title.getText())) motion = items.getChildAt(i).findViewById(R.id.img_icon);
        }
        assertNotNull(motion);
        // Clicking the icon closes the grid and shows the warning toast instead of entering motion
        // mode.
        motion.performClick();
        assertFalse(grid.isShowing());
        assertEquals(app.getString(R.string.func_msg_warn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void motionModeTakesTheSticks() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Only the rotation is set here, not the +land qualifier.
        HDManualCtrlActivity hd = open("192.168.80.100", "drone-A");
        hd.findViewById(R.id.con_zhongli).performClick();
        // Turning motion on also shows the stick switch as off.
        assertEquals(R.mipmap.bg_motion_press, shadowOf(((ImageView) hd.findViewById(R.id.con_zhongli)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.off, shadowOf(((ImageView) hd.findViewById(R.id.con_rockercon)).getDrawable()).getCreatedFromResId());
        hd.findViewById(R.id.con_zhongli).performClick();
        assertEquals(R.mipmap.bg_motion, shadowOf(((ImageView) hd.findViewById(R.id.con_zhongli)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawAPathTurnsTheSticksIntoAPathAndEndsMotion() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        HDManualCtrlActivity hd = open("192.168.80.100", "drone-A");
        List<byte[]> frames = sticks();
        hd.findViewById(R.id.con_zhongli).performClick();
        // Drawing a path while motion is on switches motion back off, as the next two checks show.
        hd.findViewById(R.id.con_drawline).performClick();
        assertEquals(R.mipmap.bg_trail_pre, shadowOf(((ImageView) hd.findViewById(R.id.con_drawline)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.bg_motion, shadowOf(((ImageView) hd.findViewById(R.id.con_zhongli)).getDrawable()).getCreatedFromResId());
        assertNotNull("the sticks are still sent", waitFor(frames, f -> f.length == 13));
        View pad = hd.findViewById(R.id.rocker_right_pathview);
        long t = SystemClock.uptimeMillis();
        // The touch starts at the pad's centre.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
        for (int i = 1; i <= 10; i++) { // each point is flown for 40 ms
            // All ten moves go to the same point, one eighth of the height from the top and so
            // above the centre.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, pad.getWidth() / 2f, pad.getHeight() / 8f, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 8f, 0));
        // Matches a frame with byte 2 above 160 after the path is drawn.
        assertNotNull("a path drawn up flies forward (pitch above 128)", waitFor(frames, f -> f.length == 13 && (f[2] & 0xFF) > 160));
        // In path mode, the stick switch only answers with the lineMode toast.
        hd.findViewById(R.id.con_rockercon).performClick();
        assertEquals(app.getString(R.string.lineMode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceOrTheExitButtonLeavesTheScreen() throws Exception {
        HDManualCtrlActivity hd = open(null, null);
        // No looper time passes between the two presses.
        hd.onBackPressed();
        assertFalse(hd.isFinishing());
        assertEquals(app.getString(R.string.id_doubleClickToExit), ShadowToast.getTextOfLatestToast());
        hd.onBackPressed();
        assertTrue(hd.isFinishing());

        HDManualCtrlActivity again = open(null, null);
        // The exit button finishes the screen on a single click, with no confirming toast.
        again.findViewById(R.id.con_backc).performClick();
        assertTrue(again.isFinishing());
    }
}
