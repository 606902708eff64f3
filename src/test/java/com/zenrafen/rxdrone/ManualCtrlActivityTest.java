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
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.CommandHub;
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

import drone.DroneStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy flight screen (family C): the phone at 192.168.8.1 opens it from the main screen's start
 * button. The device is the stand-in (family C, its CTP port moved by the port shift): the tests read
 * the frames it received; what a device tells on its own (a card put in while the screen is open,
 * a saved photo's text, a full card) is sent here as a CTP frame to the app's UDP 3333.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualCtrlActivityTest {

    /**
     * Created fresh in every setup and closed in close, so each test starts with an empty record
     * of received frames.
     */
    private DroneStandIn device;
    /**
     * Background threads add to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /**
     * The handler that was in place before open replaced it, put back in close. It is null if the
     * test never called open.
     */
    private Thread.UncaughtExceptionHandler appHandler;
    private ServiceController<CommunicationService> service;
    private ActivityController<ManualCtrlActivity> screen;

    @Before
    public void phoneOnFamilyC() throws Exception {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        // The app reads this shift to reach the device's moved CTP port on loopback.
        System.setProperty("rxdrone.device.portshift", String.valueOf(DroneStandIn.SHIFT));
        device = new DroneStandIn("C");
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the main screen built in open sees the agreement.
        PreferencesHelper.getSharedPreferences(app).edit().putBoolean("has_agreed_with_agreement", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.8.1"));
        // Unlike MainActivityTest, the SSID is given here with its quotes already in place.
        shadowOf(info).setSSID("\"drone-C\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // AppUtils' double-click clock is static and Robolectric's clock restarts with each test.
        Field last = com.fh.hdutil.AppUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    @After
    public void close() throws Exception {
        // The screen goes first, then the service, then the device, so the app stops sending
        // before the device's sockets close.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        device.close();
        System.clearProperty("rxdrone.device.host");
        System.clearProperty("rxdrone.device.portshift");
        // The link closes on the app's executor: the next test binds 3333 again only once it is free.
        for (int i = 0; i < 40; i++) {
            try (DatagramSocket free = new DatagramSocket(3333)) {
                break;
            } catch (java.net.SocketException busy) {
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        // Closing the link races UdpClientImpl's receive thread (it reads the socket that the close
        // nulls, l.556): that NullPointerException is the only background failure let through.
        for (Throwable e : uncaught) {
            // Only the top stack frame is checked. The first other throwable fails the test
            // wrapped in an AssertionError.
            boolean closeRace = e instanceof NullPointerException && e.getStackTrace()[0].getClassName().endsWith("UdpClientImpl$ReceiveThread");
            if (!closeRace) throw new AssertionError(e);
        }
    }

    /** Main screen -> its CTP connection (the system starts the service it asks for) -> start button. */
    private ManualCtrlActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app's crash handler (set up by the main screen) would end the test's JVM.
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // Robolectric does not run services on its own, so the service is created from the intent
        // the main screen started. It is given start flags 0 and start id 1.
        service = Robolectric.buildService(CommunicationService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // Blocks for up to about 2.5 s of real time until the CTP link to the device is up.
        assertTrue(await(() -> CommandHub.getInstance().isActive()));
        // the device reports its card when the app connects, before the screen is there
        assertTrue(await(() -> org.robolectric.shadows.ShadowToast.showedToast(main.getString(R.string.sdcard_online))));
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
        // Each of up to 50 rounds sleeps 50 ms of wall time for the app's threads and idles 50 ms
        // of looper time for main-thread posts. The condition is checked once more at the end, and
        // an interrupt gives false.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** A device's message to the app: a CTP frame to the app's UDP 3333. */
    private static void device(String cmd, String params) throws Exception {
        // The length field is the parameter string's length padded to four digits. For example,
        // device("0011", "1 online") sends "CTP:0001 0011 0008 1 online". The length matches the
        // byte count because the text is ASCII.
        byte[] frame = String.format("CTP:0001 %s %04d %s", cmd, params.length(), params).getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), 3333));
        }
    }

    private boolean sentFrame(String frame) {
        // From these checks, each entry in received is the command number, a space, then its
        // parameters.
        return await(() -> device.received.contains(frame));
    }

    /** What AVPlayer's native part hands on for each frame of the stream. */
    private static void streamFrame(ManualCtrlActivity activity, int width, int height) throws Exception {
        // A solid-colour bitmap compressed to JPEG at quality 90 stands for one decoded video
        // frame of the given size.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Field field = ManualCtrlActivity.class.getDeclaredField("mAVPlayer");
        field.setAccessible(true);
        Method receive = AVPlayer.class.getDeclaredMethod("onRTStreamReceive", int.class, int.class, int.class, byte[].class);
        receive.setAccessible(true);
        // Calls the private callback on the screen's own AVPlayer with the real-time video type,
        // as if the stream had delivered the JPEG.
        receive.invoke(field.get(activity), 1, 1, AVPlayer.TYPE_RT_VIDEO, jpeg.toByteArray());
    }

    /** The front stream opened as the screen asks: the device's closed state, the open command, its playing reply. */
    private ManualCtrlActivity openWithStream() throws Exception {
        ManualCtrlActivity activity = open();
        // The screen asks the device to open the front stream with "0050 5 1". The playing state
        // only turns true once the device replies.
        assertTrue(sentFrame("0050 5 1"));
        assertTrue(await(() -> CommandHub.getInstance().isFrontStreamPlaying()));
        return activity;
    }

    @Test
    public void videoFromTheStreamReachesTheView() throws Exception {
        ManualCtrlActivity activity = openWithStream();
        // By the time the stream plays, the app has also sent a "0056" command.
        assertTrue(device.received.contains("0056 "));
        streamFrame(activity, 320, 180);
        idle(100);
        MjpegView view = activity.findViewById(R.id.jpegview);
        // The view records the frame's size, so 320 × 180 arriving here shows the frame reached
        // it.
        assertEquals(320, view.getContrastCompressWidth());
        assertEquals(180, view.getContrastCompressHeight());
    }

    /** The last stick frame the app sent (CTP 3/0139, Protocol1 in hex), as bytes. */
    private int[] stickFrame() {
        // Searches from the newest entry, so the frame returned is the latest one the app sent.
        for (int i = device.received.size() - 1; i >= 0; i--) {
            if (device.received.get(i).startsWith("0139 ")) {
                String hex = device.received.get(i).substring(5);
                int[] b = new int[hex.length() / 2];
                // Each hex pair becomes one unsigned byte: "0139 6680A5" gives {0x66, 0x80, 0xA5}.
                // The method returns null until any stick frame has arrived.
                for (int k = 0; k < b.length; k++) b[k] = Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
                return b;
            }
        }
        return null;
    }

    private long stickFrames() {
        // Counts the device's separate list of stick frames, which the timing checks use.
        return device.sticks.size();
    }

    private ManualCtrlActivity openWithSticks(int operateMode) {
        // The operation mode is saved before the screen opens, so the screen picks its layout from
        // it when created.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("operateMode", operateMode).commit();
        ManualCtrlActivity activity = open();
        activity.findViewById(R.id.con_rockercon).performClick();
        // The rocker button turns the stick frames on. More than three arriving shows the sender
        // is running.
        assertTrue(await(() -> stickFrames() > 3));
        return activity;
    }

    /** A finger on ManualView's right rocker, moved left by a sixth of its width (or let go). */
    private static void rightStick(ManualCtrlActivity activity, int action) {
        stick(activity.findViewById(R.id.manualView_ma).findViewById(R.id.rightRudder), action);
    }

    private static void stick(android.view.View rocker, int action) {
        // DOWN lands at the rocker's centre, and MOVE or UP lands a sixth of the width to the
        // left. For a 300 px rocker, DOWN is at 150 and MOVE at 100, both at half height.
        float x = rocker.getWidth() / 2f - (action == android.view.MotionEvent.ACTION_DOWN ? 0 : rocker.getWidth() / 6f);
        rocker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, rocker.getHeight() / 2f, 0));
    }

    /** The app's clock and the wall clock go on together for ms. */
    private static void run(int ms) {
        // Only whole 20 ms steps are run: run(400) does 20 steps and run(30) only one.
        for (int i = 0; i < ms / 20; i++) {
            idle(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    private boolean frameShows(java.util.function.Predicate<int[]> what) {
        // Waits until the latest stick frame meets the predicate, or until await gives up.
        return await(() -> stickFrame() != null && what.test(stickFrame()));
    }

    @Test
    public void sticksGoOutEvery40msAndFollowTheRockers() {
        ManualCtrlActivity activity = openWithSticks(2);
        // Turning the sticks on sends "0068 1" and "0129 1" besides the frames themselves.
        assertTrue(device.received.contains("0068 1") && device.received.contains("0129 1"));
        // A centred frame starts with 0x66, has 0x80 in the right stick's byte and 0xA5 at index
        // 12.
        assertTrue(frameShows(f -> f[0] == 0x66 && f[1] == 0x80 && f[12] == 0xA5));
        long before = stickFrames();
        run(400);
        long ten = stickFrames() - before;
        // One frame every 40 ms gives 10 in 400 ms. The 8-to-12 range allows for the two clocks
        // drifting.
        assertTrue("frames in 400 ms: " + ten, ten >= 8 && ten <= 12);
        rightStick(activity, android.view.MotionEvent.ACTION_DOWN);
        rightStick(activity, android.view.MotionEvent.ACTION_MOVE);
        // Moving the right rocker left brings byte 1 below the centre value 0x80, and letting go
        // brings it back.
        assertTrue(frameShows(f -> f[1] < 0x80));
        rightStick(activity, android.view.MotionEvent.ACTION_UP);
        assertTrue(frameShows(f -> f[1] == 0x80));
        activity.findViewById(R.id.con_rockercon).performClick();
        run(200); // a frame already on its way lands
        long off = stickFrames();
        run(400);
        // After the off tap and the settling run, no stick frames at all arrive for 400 ms.
        assertEquals("frames after the sticks' off tap", off, stickFrames());
        activity.findViewById(R.id.con_rockercon).performClick();
        assertTrue(await(() -> stickFrames() > off + 3));
    }

    @Test
    public void leftStickTurnsOnTheHeadingChannel() {
        ManualCtrlActivity activity = openWithSticks(2);
        android.view.View left = activity.findViewById(R.id.manualView_ma).findViewById(R.id.leftRudder);
        stick(left, android.view.MotionEvent.ACTION_DOWN);
        stick(left, android.view.MotionEvent.ACTION_MOVE);
        // The left rocker's sideways move shows in byte 4.
        assertTrue(frameShows(f -> f[4] < 0x80));
    }

    @Test
    public void operationModesShowTheirControls() {
        ManualCtrlActivity activity = openWithSticks(3);
        // Mode 3 shows hide_layout and hides the rocker view itself.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.hide_layout).getVisibility());
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.manualView_ma).getVisibility());
    }

    @Test
    public void oneKeyCommandsSetTheirFlagsInTheFrames() {
        ManualCtrlActivity activity = openWithSticks(2);
        activity.findViewById(R.id.con_takeoff).performClick();
        // Each one-key button sets its own bit in byte 5: takeoff 0x01, land 0x02, stop 0x04, roll
        // 0x08 and calibration 0x80. Return sets bit 0x01 of byte 10 instead.
        assertTrue(frameShows(f -> (f[5] & 0x01) != 0));
        // Land only becomes visible after takeoff, so takeoff has to be tapped first.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.con_land).getVisibility());
        activity.findViewById(R.id.con_land).performClick();
        assertTrue(frameShows(f -> (f[5] & 0x02) != 0));
        activity.findViewById(R.id.con_roll).performClick();
        assertTrue(frameShows(f -> (f[5] & 0x08) != 0));
        activity.findViewById(R.id.con_calibration).performClick();
        assertTrue(frameShows(f -> (f[5] & 0x80) != 0));
        activity.findViewById(R.id.con_return).performClick();
        assertTrue(frameShows(f -> (f[10] & 0x01) != 0));
        activity.findViewById(R.id.con_stop).performClick();
        assertTrue(frameShows(f -> (f[5] & 0x04) != 0));
    }

    @Test
    public void speedButtonScalesTheSticks() {
        ManualCtrlActivity activity = openWithSticks(2);
        rightStick(activity, android.view.MotionEvent.ACTION_DOWN);
        rightStick(activity, android.view.MotionEvent.ACTION_MOVE);
        assertTrue(frameShows(f -> f[1] < 0x80));
        // The same finger move is recorded first at full speed.
        int full = stickFrame()[1];
        rightStick(activity, android.view.MotionEvent.ACTION_UP);
        assertTrue(frameShows(f -> f[1] == 0x80));
        activity.findViewById(R.id.con_speed).performClick();
        rightStick(activity, android.view.MotionEvent.ACTION_DOWN);
        rightStick(activity, android.view.MotionEvent.ACTION_MOVE);
        // After the speed tap the same move lands between that value and 0x80, so the speed tap
        // scales the stick's output toward centre.
        assertTrue(frameShows(f -> f[1] < 0x80 && f[1] > full));
    }

    @Test
    public void headlessTogglesItsFlag() {
        ManualCtrlActivity activity = openWithSticks(2);
        activity.findViewById(R.id.con_nohead).performClick();
        // Each tap of the headless button flips bit 0x10 of byte 5.
        assertTrue(frameShows(f -> (f[5] & 0x10) != 0));
        activity.findViewById(R.id.con_nohead).performClick();
        assertTrue(frameShows(f -> (f[5] & 0x10) == 0));
    }

    private static java.io.File[] cameraFiles(String prefix) {
        java.io.File[] files = new java.io.File(com.fh.hdutil.AppUtils.getCameraPath()).listFiles((d, n) -> n.startsWith(prefix));
        // listFiles returns null when the folder is not there, so a missing folder counts as no
        // files.
        return files == null ? new java.io.File[0] : files;
    }

    @Test
    public void photoSavesTheNextFrameAsJpeg() throws Exception {
        ManualCtrlActivity activity = openWithStream();
        // With no card reported, the photo is taken by the app from the next stream frame.
        activity.findViewById(R.id.con_takephoto).performClick();
        streamFrame(activity, 320, 180);
        assertTrue(await(() -> cameraFiles("JPG_").length == 1));
        String path = cameraFiles("JPG_")[0].getPath();
        // Once saved, the latest toast shows the file's path.
        assertTrue(await(() -> path.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        byte[] jpeg = java.nio.file.Files.readAllBytes(cameraFiles("JPG_")[0].toPath());
        android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        // The saved JPEG has the app's picture size rather than the 320 × 180 frame, so the frame
        // is scaled before saving. Decoding only the bounds reads that size without building the
        // bitmap.
        assertEquals(MainApplication.PICTURE_WIDTH, size.outWidth);
        assertEquals(MainApplication.PICTURE_HEIGHT, size.outHeight);
    }

    @Test
    public void videoRecordsWhileTheTimerRuns() throws Exception {
        ManualCtrlActivity activity = openWithStream();
        com.fh.hdutil.AppUtils.getCameraPath(); // the phone's camera folder is there
        // The looper is moved 1.6 s on before each video tap here and in the card variant.
        idle(1600);
        activity.findViewById(R.id.con_video).performClick();
        // The recording timer row shows while recording and is gone after the second tap.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.rl_rec_time).getVisibility());
        streamFrame(activity, 320, 180);
        idle(1600);
        activity.findViewById(R.id.con_video).performClick();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.rl_rec_time).getVisibility());
        // OpenCV's native part is missing here, so the encoder gets no frame: the save fails
        // after the stop, and the album opens again.
        assertTrue(await(() -> "Save failed".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        activity.findViewById(R.id.con_file_ma).performClick();
        assertEquals(com.daldanex.activity.AlbumListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumAndMusicButtonsOpenTheirScreens() {
        ManualCtrlActivity activity = open();
        activity.findViewById(R.id.con_file_ma).performClick();
        assertEquals(com.daldanex.activity.AlbumListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.con_music_select).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult music = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.daldanex.activity.MusicLibraryActivity.class.getName(), music.intent.getComponent().getClassName());
        // The music library opens for a result with request code 10086.
        assertEquals(10086, music.requestCode);
    }

    @Test
    public void followAndPalmModesSwitchTheScreen() {
        ManualCtrlActivity activity = openWithSticks(2);
        android.widget.TextView mode = activity.findViewById(R.id.text_mode);
        activity.findViewById(R.id.con_palm_follow).performClick();
        // The palm/follow button switches to hand mode and shows the rectangle view. A second tap
        // returns to flight mode.
        assertEquals(activity.getString(R.string.hand_mode), mode.getText().toString());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.rect_view_ma).getVisibility());
        activity.findViewById(R.id.con_palm_follow).performClick();
        assertEquals(activity.getString(R.string.flight_mode), mode.getText().toString());
        activity.findViewById(R.id.mode_layout).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.text_sure).performClick();
        // Choosing a mode in the dialog updates the label only after the 2 s idle.
        idle(2000);
        assertEquals(activity.getString(R.string.master_mode), mode.getText().toString());
    }

    @Test
    public void classicButtonsDriveTheThrottleWhileHeld() throws Exception {
        ManualCtrlActivity activity = openWithSticks(0);
        android.view.View up = activity.findViewById(R.id.left_up_img_ma);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.classic_left_layout_ma).getVisibility());
        // In mode 0 the classic buttons replace the rockers, and holding the up arrow drives the
        // throttle.
        up.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Its sender sleeps with SystemClock, which races Robolectric's clock: the 40 ms frames
        // would flood while it is held, so the held frame is read where it is built.
        Field field = ManualCtrlActivity.class.getDeclaredField("protocol1");
        field.setAccessible(true);
        com.fh.util.Protocol1 protocol = (com.fh.util.Protocol1) field.get(activity);
        // Polls in real time, up to 400 × 5 ms = 2 s, until byte 3 of the frame being built reads
        // 165 (0xA5).
        for (int i = 0; i < 400 && protocol.packaging()[3] != (byte) 165; i++) Thread.sleep(5);
        int held = protocol.packaging()[3] & 0xff;
        // The button is released before the assertion, so a failing check still leaves it let go.
        up.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(165, held);
    }

    @Test
    public void gunGripShowsTheMotionControlsAndItsStickTurns() {
        ManualCtrlActivity activity = openWithSticks(1);
        // Mode 1 shows the motion controls and the top rocker. That rocker's sideways move also
        // lands in byte 4.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.motion_right_ma).getVisibility());
        android.view.View top = activity.findViewById(R.id.topRudder_ma);
        assertEquals(android.view.View.VISIBLE, top.getVisibility());
        stick(top, android.view.MotionEvent.ACTION_DOWN);
        stick(top, android.view.MotionEvent.ACTION_MOVE);
        assertTrue(frameShows(f -> f[4] < 0x80));
    }

    /** The device reports its card while the screen is open, and has its video mode. */
    private ManualCtrlActivity openWithCard() throws Exception {
        ManualCtrlActivity activity = openWithStream();
        // The device reports an online card while the screen is open. The app marks the card
        // present and then reads "0" as the device's state for command 0001.
        device("0011", "1 online");
        assertTrue(await(((MainApplication) RuntimeEnvironment.getApplication())::isSdcardExist));
        assertTrue(deviceStatus("0001", "0"));
        return activity;
    }

    private boolean deviceStatus(String cmd, String value) {
        return await(() -> value.equals(com.valtetor.util.CommandManager.getInstance().getDeviceStatus(cmd)));
    }

    private boolean toastShows(String text) {
        return await(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withACardThePhotoButtonAsksTheDevice() throws Exception {
        ManualCtrlActivity activity = openWithCard();
        activity.findViewById(R.id.con_takephoto).performClick();
        // the device is asked into photo mode first, then for the photo
        assertTrue(sentFrame("0001 1"));
        // The photo command goes to the device after the switch to photo mode. The device's reply
        // text after its leading number, "saved", is shown as a toast.
        assertTrue(sentFrame("0013 1"));
        device("0013", "0 saved");
        assertTrue(toastShows("saved"));
    }

    @Test
    public void withACardTheVideoButtonStartsAndStopsTheDeviceRecord() throws Exception {
        ManualCtrlActivity activity = openWithCard();
        idle(1600);
        activity.findViewById(R.id.con_video).performClick();
        assertTrue(sentFrame("0014 1"));
        device("0014", "1 recording");
        // The record reply's text is shown, and the device's state for command 0027 turns to 1
        // while recording.
        assertTrue(toastShows("recording"));
        assertTrue(deviceStatus("0027", "1"));
        idle(1600);
        activity.findViewById(R.id.con_video).performClick();
        assertTrue(sentFrame("0015 1"));
        // Stopping sends "0015 1" and sets 0027 back to 0. A "1 full" reply then shows the
        // close-failed message built with "full " and its trailing space.
        assertTrue(deviceStatus("0027", "0"));
        device("0015", "1 full");
        assertTrue(toastShows(activity.getString(R.string.take_video_close_failed, "full ")));
    }

    /** The stitcher's no-op native would report success with an empty picture: here it finds no match. */
    @org.robolectric.annotation.Implements(com.nortavel.openCVJni.class)
    public static class StitcherFindsNoMatch {
        /**
         * Replaces the static native stitch start so it returns -1. This shadow is applied only to
         * the panorama test through its Config.
         */
        @org.robolectric.annotation.Implementation
        protected static int stitchImageStart(long src, int inW, int inH, int mode, float mSucScale, float mReturnRect) {
            return -1;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = StitcherFindsNoMatch.class)
    public void panoramaStitchesTenFrames() throws Exception {
        ManualCtrlActivity activity = openWithStream();
        idle(1600);
        activity.findViewById(R.id.con_panorama).performClick();
        // Confirming the panorama dialog starts the turns. Ten frames sent at once during the
        // first turn must not produce the stitch result.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        idle(400);
        for (int i = 0; i < 10; i++) streamFrame(activity, 320, 180);
        // toastShows waits its full 2.5 s before giving false, so this check also waits out any
        // late result.
        assertFalse("frames during a turn are not taken", toastShows("合成失败"));
        for (int i = 1; i < 10; i++) {
            idle(1400); // one frame per turn: the yaw stops after 1 s and the next frame is taken 300 ms later
            streamFrame(activity, 320, 180);
        }
        // Once the later frames have been taken, the stitch runs and the -1 result shows the toast
        // text awaited here.
        assertTrue(toastShows("合成失败"));
    }
}
