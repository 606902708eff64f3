/*
 * Robolectric tests that drive the flight screen's vision and camera controls and check what it
 * shows or sends. Each test first calls open, which fakes a Wi-Fi connection, sets the device-host
 * property, runs the main screen's start, and then launches HDManualCtrlActivity in online mode.
 * Tests then click views, or feed results straight into the running detector's callback without
 * running any model. They also watch UDP packets looping back through the UDPClientGPS singleton,
 * and read private fields by reflection. Real-time sleeps let other threads progress, while idle()
 * advances only the main looper's clock. clear() undoes the static state that open and the touch
 * test set, so later tests start from defaults.
 */
package com.zenrafen.rxdrone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.Util.UDPClientGPS;
import com.fh.hdutil.AppUtils;
import com.fh.util.Protocol1;
import com.task.IGpsListener;
import com.zenrafen.widget.DetectorThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera and vision features (gesture, follow, avoidance, camera switch, panorama, VR, view) on the family-B flight screen (phone on 192.168.28.x, device host 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class VisionTest {

    /**
     * The property and the faked connection info are put in place before any activity is built.
     * PLANE_TYPE and the device description are set only after MainActivity's setup, so they hold
     * the values given here when HDManualCtrlActivity is created.
     */
    private HDManualCtrlActivity open(String deviceDesc) throws Exception {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.28.100"));
        // Android reports SSIDs wrapped in double quotes, so the faked one carries them too.
        shadowOf(info).setSSID("\"drone-B\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // the main screen's start: paths, screen size, model files copied from R.raw
        Robolectric.buildActivity(MainActivity.class).setup();
        // This is a real-time wait, not a looper idle: the main looper's clock stays put, so only
        // work on other threads can progress during it.
        Thread.sleep(300);
        MainApplication.PLANE_TYPE = 1;
        // deviceDesc is JSON text; tests pass "{}" or one with camera_num set to 2.
        MainApplication.getApplication().setDeviceDesc(AppUtils.parseDeviceDescTxt(deviceDesc));
        Intent i = new Intent(app, HDManualCtrlActivity.class).putExtra("online", true);
        // setup() takes the activity through create, start, resume and visible; the 500 ms idle
        // then runs the tasks it posted that fall due in that time.
        HDManualCtrlActivity a = Robolectric.buildActivity(HDManualCtrlActivity.class, i).setup().get();
        idle(500);
        return a;
    }

    @After
    public void clear() {
        System.clearProperty("rxdrone.device.host");
        MainApplication.PLANE_TYPE = 0;
        com.zenrafen.widget.IjkVideoView.isBitmapShow = false;
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; threads other
     * than the main one are not waited for.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the clicked view so a call can be nested in icon(...).
     */
    private static View click(HDManualCtrlActivity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        return v;
    }

    /**
     * Gives the resource id the ImageView's current drawable was inflated from, so tests can tell
     * a pressed icon from a plain one. A view that is not an ImageView throws ClassCastException.
     */
    private static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * getDeclaredField looks only at the object's own runtime class. A field declared in a
     * superclass is not found, and the NoSuchFieldException comes out wrapped in
     * IllegalStateException.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The detector's result as the running DetectorThread hands it to the screen. */
    private static DetectorThread.DetectorCallBack detector(HDManualCtrlActivity a) throws Exception {
        DetectorThread t = (DetectorThread) field(a, "detectorThread");
        // its loop marks itself running once its thread has started
        for (int n = 0; n < 40 && !t.isRunning(); n++) Thread.sleep(25);
        // Polls at most 40 times, 25 ms apart (about 1 s of real time), and fails the test if the
        // thread never reports running.
        assertTrue(t.isRunning());
        // The test calls this callback the way the thread would, so the screen's reaction can be
        // checked without running any model.
        return (DetectorThread.DetectorCallBack) field(t, "detectorCallBack");
    }

    /** Waits for a packet of the given command byte as it comes back to the app's own UDP socket. */
    private static byte[] sent(LinkedBlockingQueue<byte[]> q, int cmd) throws Exception {
        // Waits at most 60 rounds of 50 ms real time (about 3 s). Each round idles the main looper
        // so sends posted there can run, then drains the queue and drops packets that do not
        // match. On timeout it returns null, which the tests' assertNotNull turns into a failure.
        for (int n = 0; n < 60; n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (byte[] b; (b = q.poll()) != null; ) {
                // The & 0xff turns signed bytes into 0–255 before comparing: a header byte read as
                // -52 becomes 204, which is 0xcc.
                if ((b[0] & 0xff) == 0xcc && (b[5] & 0xff) == cmd) return b;
            }
        }
        return null;
    }

    private static LinkedBlockingQueue<byte[]> listen() {
        // A thread-safe queue, so the listener can add packets from any thread while the test
        // thread polls. Errors are ignored, so a failed socket shows up only as a timeout in
        // sent().
        LinkedBlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
        UDPClientGPS.getInstance().registerGpsUdpListener(new IGpsListener() {
            public void onGpsResult(byte[] data) { q.add(data); }
            public void onError(int code, String message) { }
        });
        return q;
    }

    @Test
    public void palmGestureCountsDownThenTakesPhoto() throws Exception {
        // Across 4.1 s of looper time, the countdown view is visible 1.1 s after the broadcast and
        // hidden again 3 s later. A second click restores the plain icon and hides the rectangle
        // overlay.
        HDManualCtrlActivity a = open("{}");
        assertEquals(R.mipmap.bg_palm1_press, icon(click(a, R.id.con_palm)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rect_view).getVisibility());
        // the broadcast the detector sends on a palm streak
        a.sendBroadcast(new Intent("com.jieli.dv.running2_take_photo"));
        idle(1100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hd_con_time).getVisibility());
        idle(3000);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.hd_con_time).getVisibility());
        a.findViewById(R.id.con_palm).performClick();
        assertEquals(R.mipmap.bg_palm1, icon(a.findViewById(R.id.con_palm)));
        assertEquals(View.GONE, a.findViewById(R.id.rect_view).getVisibility());
    }

    /**
     * Reports a 20 px target at the picture's centre (the reference) and then at (x, y) as the
     * running detector does, and returns the stick protocol that the screen sends.
     */
    private static Protocol1 follow(HDManualCtrlActivity a, float x, float y) throws Exception {
        // The activity's own Protocol1 is returned, so callers read the channel values the screen
        // set in reaction to the second rectangle.
        Protocol1 p = (Protocol1) field(a, "protocol1");
        View v = a.findViewById(R.id.videoview1);
        // x and y are fractions of the video view's size. For a 1280 px wide view, x = 0.9 gives
        // cx = 1152, and a rectangle from 1142 to 1162.
        int cx = (int) (x * v.getWidth()), cy = (int) (y * v.getHeight());
        DetectorThread.DetectorCallBack d = detector(a);
        // the channels move only once the target is 80 px away from the first rectangle
        d.onFollowRects(new Rect(v.getWidth() / 2 - 10, v.getHeight() / 2 - 10, v.getWidth() / 2 + 10, v.getHeight() / 2 + 10));
        // Yaw still reads its neutral 128 after the reference rectangle alone.
        assertEquals(128, p.getChannel4() & 0xff);
        d.onFollowRects(new Rect(cx - 10, cy - 10, cx + 10, cy + 10));
        return p;
    }

    @Test
    public void palmFollowTurnsToTheReportedRectangle() throws Exception {
        HDManualCtrlActivity a = open("{}");
        assertEquals(R.mipmap.bg_palm_pre, icon(click(a, R.id.con_palm_follow)));
        // a palm at the right edge: yaw (channel 4) turns right
        assertTrue((follow(a, 0.9f, 0.5f).getChannel4() & 0xff) > 128);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rect_view).getVisibility());
    }

    @Test
    public void faceFollowDrivesTheChannels() throws Exception {
        HDManualCtrlActivity a = open("{}");
        // Shows that the main screen's start in open copied the face model file into DETE_PATH.
        assertTrue(new java.io.File(com.fh.hdutil.PathUtil.DETE_PATH, "face.caffemodel").exists());
        assertEquals(R.mipmap.bg_face, icon(click(a, R.id.con_face)));
        // a face at the top left: yaw turns left, the drone climbs
        Protocol1 p = follow(a, 0.1f, 0.1f);
        // With the target at 0.1, 0.1 of the picture, yaw falls below its neutral 128 and channel
        // 3 rises above it.
        assertTrue((p.getChannel4() & 0xff) < 128);
        assertTrue((p.getChannel3() & 0xff) > 128);
    }

    @Test
    public void obstacleAvoidanceAfterConfirmCapsForward() throws Exception {
        HDManualCtrlActivity a = open("{}");
        // The click only opens a confirmation dialog; the pressed icon appears only after its OK
        // button is clicked.
        a.findViewById(R.id.con_bizhang).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_ok).performClick();
        assertEquals(R.mipmap.bizhang_pre, icon(a.findViewById(R.id.con_bizhang)));
        Protocol1 p = (Protocol1) field(a, "protocol1");
        // Channel 2 is pushed to 220, above its 128 centre. After the detector reports true and
        // 100 ms of looper time pass, it reads 128 again and the tip is shown.
        p.setChannel2(220);
        detector(a).onBiZhangResult(true);
        idle(100);
        assertEquals(128, p.getChannel2() & 0xff);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tip_bizhang).getVisibility());
    }

    @Test
    public void cameraSwitchAndFlipGoToTheDevice() throws Exception {
        HDManualCtrlActivity a = open("{\"camera_num\":2}");
        // The listener is registered after open, so only packets sent from here on are counted.
        // camera_num 2 in the description sets up the two-camera case.
        LinkedBlockingQueue<byte[]> q = listen();
        a.findViewById(R.id.hd_con_vga).performClick();
        assertNotNull(sent(q, 0x39));
        a.findViewById(R.id.hd_con_rev).performClick();
        assertNotNull(sent(q, 0x41));
    }

    @Test
    public void panoramaAsksTheSpeedAndStarts() throws Exception {
        HDManualCtrlActivity a = open("{}");
        // past the 1 s double-tap guard (its last tap may come from an earlier test's clock)
        idle(10_000);
        a.findViewById(R.id.con_panorama).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.numberET)).setText("10");
        d.findViewById(R.id.yes).performClick();
        idle(500);
        assertEquals(a.getString(R.string.pano_tip), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void vrSplitsAndReturns() throws Exception {
        HDManualCtrlActivity a = open("{}");
        View layout = a.findViewById(R.id.video_layout);
        a.findViewById(R.id.con_vr).performClick();
        // The first click turns video_layout's background black, and the second puts back the
        // tranlate colour. Both checks cast the background to ColorDrawable.
        assertEquals(a.getColor(R.color.black), ((android.graphics.drawable.ColorDrawable) layout.getBackground()).getColor());
        a.findViewById(R.id.con_vr).performClick();
        assertEquals(a.getColor(R.color.tranlate), ((android.graphics.drawable.ColorDrawable) layout.getBackground()).getColor());
    }

    @Test
    public void ptzRotateAndFilterChangeTheView() throws Exception {
        HDManualCtrlActivity a = open("{}");
        a.findViewById(R.id.ptz).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ptz_picture).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tranRudder).getVisibility());
        a.findViewById(R.id.ptz_picture).performClick();
        // Clicking ptz_picture hides the stick again, while the picture view itself stays.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tranRudder).getVisibility());
        a.findViewById(R.id.con_rotate).performClick();
        // The rotate button's state is carried by its background, not an ImageView drawable, so
        // icon() cannot be used here.
        assertEquals(R.mipmap.btn_rotate_press, shadowOf(a.findViewById(R.id.con_rotate).getBackground()).getCreatedFromResId());
        a.findViewById(R.id.con_filter).performClick();
        // Picks the second render option in the filter dialog, which leaves the filter button
        // showing its selected icon.
        ShadowDialog.getLatestDialog().findViewById(R.id.render_two).performClick();
        assertEquals(R.mipmap.bg_filter_select_press, icon(a.findViewById(R.id.con_filter)));
    }

    /** A touch of one or two pointers (x, y pairs) at the given time (ms after start). */
    private static void touch(View v, long t, int action, float... xy) {
        // Pointers are taken in pairs, so a trailing odd value is ignored. Each pointer's id is
        // its position in the list.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Robolectric's SystemClock stands still unless the looper is idled, so t alone spaces the
        // events in time. This is why the double tap's two downs come exactly 100 ms apart.
        long start = SystemClock.uptimeMillis();
        // The remaining arguments are meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        v.dispatchTouchEvent(MotionEvent.obtain(start, start + t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchDragDoubleTapAndPtzStickMoveThePicture() throws Exception {
        com.zenrafen.widget.IjkVideoView.isBitmapShow = true; // as the main screen's family B start sets it
        HDManualCtrlActivity a = open("{}");
        com.zenrafen.widget.IjkVideoView video = a.findViewById(R.id.videoview1);
        // the system's part: the video view's surface becomes available
        TextureView surface = (TextureView) field(video, "mRenderView");
        // A 1280 × 720 surface is handed to the view's listener by hand, since no real surface is
        // ever created here.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 1280, 720);
        // The renderer's runtime class is searched by reflection for getTouchRenderHelper. Its
        // scale and translate fields are read below.
        Object helper = video.getVideoTextureRenderer().getClass().getMethod("getTouchRenderHelper").invoke(video.getVideoTextureRenderer());
        // pinch: two fingers 500 px apart, then 700 px
        int twoDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // ACTION_POINTER_DOWN is 5 and the pointer index is shifted 8 bits, so twoDown is 0x105:
        // the second finger, at index 1, going down.
        touch(video, 0, MotionEvent.ACTION_DOWN, 500, 400);
        touch(video, 10, twoDown, 500, 400, 600, 400);
        touch(video, 20, MotionEvent.ACTION_MOVE, 300, 400, 800, 400);
        touch(video, 30, MotionEvent.ACTION_MOVE, 200, 400, 900, 400);
        assertEquals(View.VISIBLE, a.findViewById(R.id.scale_num).getVisibility());
        // The label 1.4x matches 700 / 500, the ratio between the spans of the two moves.
        assertEquals("1.4x", ((android.widget.TextView) a.findViewById(R.id.scale_num)).getText().toString());
        touch(video, 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 900, 400);
        touch(video, 50, MotionEvent.ACTION_UP, 200, 400);
        // The label hides once both fingers have lifted.
        assertEquals(View.GONE, a.findViewById(R.id.scale_num).getVisibility());
        // drag right: the picture moves right
        touch(video, 1000, MotionEvent.ACTION_DOWN, 400, 400);
        touch(video, 1050, MotionEvent.ACTION_MOVE, 500, 400);
        touch(video, 1100, MotionEvent.ACTION_MOVE, 600, 400);
        touch(video, 1150, MotionEvent.ACTION_UP, 600, 400);
        // The drag starts 950 ms after the pinch ended and moves one finger 200 px to the right in
        // two steps.
        assertTrue((float) field(helper, "translateX") > 0);
        // double tap: back to the whole picture
        for (long t : new long[]{2000, 2100}) {
            touch(video, t, MotionEvent.ACTION_DOWN, 400, 400);
            touch(video, t + 30, MotionEvent.ACTION_UP, 400, 400);
        }
        assertEquals(1f, (float) field(helper, "scale"), 0f);
        assertEquals(0f, (float) field(helper, "translateX"), 0f);
        // the PTZ stick pushed up and right moves the picture and the view point
        a.findViewById(R.id.ptz).performClick();
        idle(100);
        View stick = a.findViewById(R.id.tranRudder);
        // Pressing the stick's top-right corner (full width, y 0) counts as up and right. It moves
        // the picture left and down and gives rudderLessX a positive value.
        touch(stick, 3000, MotionEvent.ACTION_DOWN, stick.getWidth(), 0);
        assertTrue((float) field(helper, "translateX") < 0 && (float) field(helper, "translateY") > 0);
        assertTrue((float) field(a, "rudderLessX") > 0);
    }
}
