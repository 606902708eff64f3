package com.zenrafen.rxdrone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboSplashScreen;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowIoUtils;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Starts the manifest's launcher activity with the launcher
 * intent, moves to each activity the app starts (and back to the one under a finished one, with
 * its result), prints each screen and saves a PNG of it (and of a dialog showing over it) under
 * target/screens/, and again as n-Class-after.png after the taps on it. Run:
 *   mvn -B -q test -Dtest=AppLauncher [-Dlaunch.family=A|B|C] [-Dlaunch.taps=id,id,...] [-Dlaunch.show=id,...]
 *       [-Dlaunch.orientation=landscape] [-Dlaunch.fresh=true]
 * The host does what the device does and no more: it runs the services the app starts, answers the
 * app's network requests while the phone's WiFi is on a drone subnet (launch.family; the device
 * sockets then point at 127.0.0.1 unless rxdrone.device.host is given), asks the user for the
 * permissions the app requests, prints the intents for other apps, gives the app a device's
 * storage (public DCIM/Camera under the external storage root) and keeps its preferences, files and
 * shared storage between starts (target/launcher-data/; launch.fresh starts without them), shows
 * each screen in the orientation it asks for (turning it when it asks) or as the phone is held and gives window focus to the
 * dialog showing or else the screen, plays mp4 and mp3 files, reads their tracks' timed samples (MediaExtractor) and lengths,
 * hands PdfRenderer its file, answers the native stitcher as the tests do (no match), and performs
 * the user's input (launch.taps, in order, on the showing dialog or else the screen): id taps a
 * view shown as a finger does, a press and a release at its centre (a disabled one does nothing;
 * in a ViewPager only on the page shown; id#n the n-th shown with that id), id=text touches the
 * field and types, id>dx,dy drags (dp), tilt:x,y,z holds the phone so
 * (accelerometer and gravity), wait:s waits s seconds, allow/deny answers a permission request,
 * back is the back key.
 * It prints the toasts shown and the text of the views named in launch.show (default m_ssid).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppLauncher.HostActivityShadow.class, AppLauncher.HostIoUtilsShadow.class, AppLauncher.HostMediaExtractorShadow.class, AppLauncher.HostMediaMetadataRetrieverShadow.class, ManualCtrlActivityTest.StitcherFindsNoMatch.class})
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor[] sensors = {ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)};
    private final float[] tilt = {0, 0, SensorManager.GRAVITY_EARTH};
    private static final Map<String, String> MP4_MIMES = Map.of("avc1", "video/avc", "avc3", "video/avc", "hvc1", "video/hevc", "hev1", "video/hevc",
            "mp4v", "video/mp4v-es", "mp4a", "audio/mp4a-latm", ".mp3", "audio/mpeg");
    private final Deque<ShadowActivity.IntentForResult> asked = new ArrayDeque<>();
    private int startId, toasts;
    private Activity screen;
    private Window focused;
    private boolean onDroneWifi;

    /** A screen on the back stack and the intent (and request code) that started it. */
    private record Screen(ActivityController<? extends Activity> c, ShadowActivity.IntentForResult from) {
    }

    @Test
    public void start() throws Exception {
        String family = System.getProperty("launch.family", "");
        boolean setHost = !family.isEmpty() && System.getProperty("rxdrone.device.host") == null;
        if (setHost) {
            System.setProperty("rxdrone.device.host", "127.0.0.1");
            System.setProperty("rxdrone.device.portshift", String.valueOf(drone.DroneStandIn.SHIFT));
        }
        // A device's storage: the public folders (DCIM) lie under the external storage root; a used phone's camera has made DCIM/Camera.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        File kept = new File("target/launcher-data");
        if (!Boolean.getBoolean("launch.fresh")) keepData(kept, true);
        if (!family.isEmpty()) {
            phoneOnWifi(app, family.equals("A") ? "192.168.80.100" : family.equals("B") ? "192.168.28.100" : "192.168.8.1", "drone-" + family);
            onDroneWifi = true;
            app.sendStickyBroadcast(wifiConnected(app)); // kept by the system: each receiver that registers gets it
        }
        for (Sensor s : sensors) shadowOf(sensorManager).addSensor(s);
        ShadowMediaPlayer.setMediaInfoProvider(AppLauncher::media);
        Deque<String> taps = new ArrayDeque<>();
        // A comma before a number belongs to a drag or a tilt.
        for (String t : System.getProperty("launch.taps", "").split(",(?=\\s*[A-Za-z_])")) if (!t.trim().isEmpty()) taps.add(t.trim());
        ShadowActivity.IntentForResult next = new ShadowActivity.IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File old : dir.listFiles()) old.delete();
        Deque<Screen> stack = new ArrayDeque<>();
        try {
            for (int n = 1; n <= 40; n++) {
                Screen top = stack.peek();
                if (next != null) {
                    if (top != null) top.c.pause();
                    turn(next.intent.getComponent(), ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.push(new Screen(Robolectric.buildActivity(cls, next.intent).setup(), next));
                    if (top != null) top.c.stop();
                    if (top != null && top.c.get().isFinishing()) close(stack, top);
                    screen = stack.peek().c.get();
                    endSplash(screen);
                    host(4000);
                } else {
                    // The screen finished: the one under it resumes.
                    close(stack, top);
                    if (stack.isEmpty()) break;
                    screen = stack.peek().c.restart().start().resume().visible().get();
                    host(1000);
                }
                Screen s = stack.peek();
                turn(s.c);
                String name = n + "-" + s.c.get().getClass().getSimpleName();
                System.out.println("screen " + name.replace("-", ": ") + (next == null ? " (resumed)" : ""));
                show(s.c.get(), dir, name);
                boolean input = false;
                while ((next = started(s.c.get())) == null && !s.c.get().isFinishing() && !taps.isEmpty() && input(taps.peek(), s.c.get())) {
                    taps.poll();
                    input = true;
                    host(1000);
                    turn(s.c);
                }
                if (input) show(s.c.get(), dir, name + "-after");
                if (next == null && !s.c.get().isFinishing()) break;
            }
            if (!taps.isEmpty()) System.out.println("taps not found: " + taps);
        } finally {
            keepData(kept, false);
            if (setHost) {
                System.clearProperty("rxdrone.device.host");
                System.clearProperty("rxdrone.device.portshift");
            }
        }
    }

    /** Prints the launch.show views and saves a PNG of the screen and of a dialog showing over it. */
    private void show(Activity activity, File dir, String name) throws Exception {
        for (String id : System.getProperty("launch.show", "m_ssid").split(",")) {
            View v = activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
            if (v instanceof TextView) System.out.println("  " + id + ": " + ((TextView) v).getText());
        }
        save(activity.getWindow().getDecorView(), new File(dir, name + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + dialog.getClass().getSimpleName());
            save(dialog.getWindow().getDecorView(), new File(dir, name + "-" + dialog.getClass().getSimpleName() + ".png"));
        }
    }

    /**
     * The activities the app started since: a permission request is printed and waits for the
     * user's allow or deny, an intent for another app is printed and the screen stays; the next of
     * the app's own screens is returned.
     */
    private ShadowActivity.IntentForResult started(Activity activity) {
        for (ShadowActivity.IntentForResult s; (s = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction())) {
                System.out.println("  permission request: " + String.join(", ", s.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (allow or deny)");
                asked.add(s);
            } else if (s.intent.getComponent() != null && s.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                return s;
            } else {
                System.out.println("  to another app: " + s.intent + " " + s.intent.getExtras());
            }
        }
        return null;
    }

    /**
     * The user's input on the showing dialog or else the screen: allow/deny answers the permission
     * request, back is the back key, tilt:x,y,z holds the phone so, wait:s waits s seconds, id=text
     * types, id>dx,dy drags (dp) and id taps. False if the view is not there.
     */
    private boolean input(String tap, Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Window.Callback on = dialog != null && dialog.isShowing() ? dialog : activity;
        View root = on == dialog ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        String id = tap.split("[=>:#]")[0], does = tap.substring(id.length()).replaceFirst("^#\\d+", "");
        List<View> shown = new ArrayList<>();
        seen(root, app.getResources().getIdentifier(id, "id", app.getPackageName()), shown);
        int nth = tap.startsWith(id + "#") ? Integer.parseInt(tap.substring(id.length() + 1).split("\\D")[0]) : 1;
        View v = shown.size() < nth ? null : shown.get(nth - 1);
        boolean answer = tap.matches("allow|deny") && !asked.isEmpty();
        if (!answer && !tap.matches("(tilt|wait):.*|back") && v == null) return false;
        System.out.println((tap.contains("=") ? "type " : tap.contains(">") ? "drag " : "tap ") + tap + " on " + on.getClass().getSimpleName());
        if (answer) {
            ShadowActivity.IntentForResult ask = asked.poll();
            String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            if (tap.equals("allow")) shadowOf(app).grantPermissions(names);
            else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (tap.startsWith("tilt:")) {
            String[] xyz = tap.substring(5).split(",");
            for (int i = 0; i < 3; i++) tilt[i] = Float.parseFloat(xyz[i]);
        } else if (tap.startsWith("wait:")) {
            host(Long.parseLong(tap.substring(5)) * 1000);
        } else if (tap.equals("back")) {
            on.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            on.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (does.startsWith(">")) {
            press(root, v, does.substring(1).split(","));
        } else if (v.isEnabled()) { // a finger's tap on a disabled view does nothing; a field touched takes the focus, then the text
            press(root, v, null);
            if (does.startsWith("=")) ((TextView) v).setText(does.substring(1));
        }
        return true;
    }

    /** Adds the views with this id that the user sees, in order: shown, within the window and, in a ViewPager, on the page shown. */
    private static void seen(View v, int id, List<View> found) {
        if (v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new Rect())) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            Object page = v instanceof ViewPager ? ReflectionHelpers.callInstanceMethod(v, "infoForChild", ReflectionHelpers.ClassParameter.from(View.class, child)) : null;
            if (page == null || (int) ReflectionHelpers.getField(page, "position") == ((ViewPager) v).getCurrentItem()) seen(child, id, found);
        }
    }

    /** A finger pressed at the centre of the view's shown part and lifted: a tap, or a drag that moves by dx,dy (dp) and holds a second first. */
    private void press(View root, View v, String[] by) throws Exception {
        Rect shown = new Rect();
        v.getGlobalVisibleRect(shown);
        float x = shown.exactCenterX(), y = shown.exactCenterY(), d = v.getResources().getDisplayMetrics().density;
        float dx = by == null ? 0 : Float.parseFloat(by[0]) * d, dy = by == null ? 0 : Float.parseFloat(by[1]) * d;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; by != null && i <= 5; i++) {
            host(100);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        if (by != null) host(1000);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle(); // the click the release posts runs then
    }

    /** A finished screen goes; the screen under it gets its result if it asked for one. */
    private void close(Deque<Screen> stack, Screen s) {
        boolean top = s == stack.peek();
        if (top) s.c.pause().stop();
        stack.remove(s);
        ShadowActivity done = shadowOf(s.c.get());
        if (top && s.from.requestCode >= 0 && !stack.isEmpty()) {
            shadowOf(stack.peek().c.get()).receiveResult(s.from.intent, done.getResultCode(), done.getResultIntent());
        }
        s.c.destroy();
    }

    /**
     * The system shows a screen in the orientation it asks for (setRequestedOrientation, else the
     * manifest); one that asks for none follows the phone (launch.orientation). True if it turned.
     */
    private boolean turn(ComponentName screen, int asked) throws Exception {
        if (asked == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) asked = app.getPackageManager().getActivityInfo(screen, 0).screenOrientation;
        boolean land = ActivityInfo.isFixedOrientationLandscape(asked)
                || !ActivityInfo.isFixedOrientationPortrait(asked) && "landscape".equals(System.getProperty("launch.orientation"));
        if ((app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) == land) return false;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        return true;
    }

    /**
     * The system applies the orientation the screen asks for with its configuration change: the
     * manifest's configChanges routes it to onConfigurationChanged, else the screen is recreated
     * (and still asks for it).
     */
    private void turn(ActivityController<? extends Activity> c) throws Exception {
        int asked = c.get().getRequestedOrientation();
        if (!turn(c.get().getComponentName(), asked)) return;
        c.configurationChange();
        if (c.get() != screen) (screen = c.get()).setRequestedOrientation(asked);
        host(1000);
    }

    /** Runs the app for the given looper time as the system would, printing the toasts it shows. */
    private void host(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("  service " + s.getComponent().getShortClassName() + " " + s.getExtras());
                ServiceController<?> running = services.get(s.getComponent().getClassName());
                if (running != null) running.withIntent(s).startCommand(0, ++startId);
                else services.put(s.getComponent().getClassName(), startService(s, ++startId));
            }
            if (onDroneWifi) networkAvailable(app);
            for (Sensor s : sensors) {
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, tilt.clone()).setTimestamp(System.nanoTime()).build(), s);
            }
            focus();
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
            }
        }
    }

    /** The system gives window focus to the dialog showing, else the screen, and takes it from the window that had it. */
    private void focus() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Window w = dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.isFinishing() ? null : screen.getWindow();
        if (w == focused) return;
        for (Window each : new Window[]{focused, w}) {
            ViewRootImpl root = each == null ? null : each.getDecorView().getViewRootImpl();
            if (root != null) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(each == w);
        }
        focused = w;
    }

    /** The phone's WiFi connection: its address and SSID. */
    public static void phoneOnWifi(Context app, String ip, String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The system's broadcast that the phone's WiFi connection is up. */
    public static Intent wifiConnected(Context app) {
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiManager.EXTRA_WIFI_INFO, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo());
    }

    /** The system's part when the app starts a service: creates it and hands it the command. */
    public static ServiceController<? extends Service> startService(Intent intent, int startId) throws Exception {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(cls, intent).create().startCommand(0, startId);
    }

    /** The system's part: the WiFi network the app asked for becomes available. */
    public static void networkAvailable(Context app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(cm.getActiveNetwork());
        }
    }

    /** A device keeps the app's data between starts: its preferences, files dir and shared storage. */
    private void keepData(File kept, boolean restore) throws Exception {
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        for (File d : new File[]{new File(app.getDataDir(), "shared_prefs"), app.getFilesDir(), Environment.getExternalStorageDirectory()}) {
            Path data = d.toPath(), keep = kept.toPath().resolve(d.getName());
            if (!restore && Files.exists(keep)) {
                try (Stream<Path> old = Files.walk(keep)) {
                    old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            copyTree(restore ? keep : data, restore ? data : keep);
        }
        if (restore) ReflectionHelpers.callInstanceMethod(app.getBaseContext(), "reloadSharedPreferences");
    }

    private static void copyTree(Path from, Path to) throws Exception {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The device's media player: a file plays for the length its header gives (mp4: mvhd, mp3: its frames' bit rate); another file fails. */
    private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        try {
            byte[] b = Files.readAllBytes(Path.of((String) ReflectionHelpers.getField(source, "dataSource")));
            int[] mp3 = mp3(b);
            if (mp3 != null) return new ShadowMediaPlayer.MediaInfo((int) (mp3Length(b, mp3) / 1000), 0);
            int i = new String(b, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
            ByteBuffer box = ByteBuffer.wrap(b);
            boolean v1 = b[i] == 1;
            long length = v1 ? box.getLong(i + 24) : box.getInt(i + 16) & 0xffffffffL;
            return i < 4 ? null : new ShadowMediaPlayer.MediaInfo((int) (length * 1000 / box.getInt(i + (v1 ? 20 : 12))), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** An mp3's first frame (after an ID3 tag), as frame gives it; null if the file starts with none. */
    private static int[] mp3(byte[] b) {
        return frame(b, b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3' ? 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f) : 0);
    }

    /** An mp3's length (us) from its first frame's bit rate. */
    private static long mp3Length(byte[] b, int[] first) {
        return (b.length - first[0]) * 8_000_000L / first[3];
    }

    /** The mp3 frame at this offset: its offset, sample rate, channels, bit rate (bit/s), size and samples; null if none starts there. */
    private static int[] frame(byte[] b, int at) {
        if (at + 4 > b.length || (b[at] & 0xff) != 0xff || (b[at + 1] & 0xe6) != 0xe2) return null; // frame sync, layer III
        int version = b[at + 1] >> 3 & 3, kbps = (version == 3 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
                : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0})[(b[at + 2] & 0xff) >> 4];
        int rate = new int[]{44100, 48000, 32000, 0}[b[at + 2] >> 2 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int samples = version == 3 ? 1152 : 576;
        return kbps == 0 || rate == 0 ? null : new int[]{at, rate, (b[at + 3] & 0xc0) == 0xc0 ? 1 : 2, kbps * 1000, samples / 8 * kbps * 1000 / rate + (b[at + 2] >> 1 & 1), samples};
    }

    /**
     * The tracks a device's MediaExtractor finds in a file: an mp3's audio (its frames), an mp4's
     * tracks (each trak's sample entry and its samples, gathered from the file by stsc, stsz and
     * stco/co64, timed by stts). The tests register their own.
     */
    private static void addTracks(String path) throws Exception {
        byte[] b = Files.readAllBytes(Path.of(path));
        ByteBuffer f = ByteBuffer.wrap(b);
        int[] mp3 = mp3(b);
        if (mp3 != null) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", mp3[1], mp3[2]);
            format.setLong(MediaFormat.KEY_DURATION, mp3Length(b, mp3));
            List<int[]> frames = new ArrayList<>();
            for (int[] h = mp3; h != null && h[0] + h[4] <= b.length; h = frame(b, h[0] + h[4])) frames.add(h);
            int[] at = new int[frames.size() + 1];
            long[] times = new long[frames.size()];
            for (int i = 0, n = 0; i < times.length; n += frames.get(i++)[5]) {
                times[i] = n * 1_000_000L / mp3[1];
                at[i + 1] = at[i] + frames.get(i)[4];
            }
            addTrack(path, format, new Samples(Arrays.copyOfRange(b, mp3[0], b.length), at, times));
            return;
        }
        int[] moov = box(f, 0, b.length, "moov");
        for (int[] trak = box(f, moov[0], moov[1], "trak"); trak != null; trak = box(f, trak[1], moov[1], "trak")) {
            int[] mdia = box(f, trak[0], trak[1], "mdia"), mdhd = box(f, mdia[0], mdia[1], "mdhd");
            int[] minf = box(f, mdia[0], mdia[1], "minf"), stbl = box(f, minf[0], minf[1], "stbl");
            int entry = box(f, stbl[0], stbl[1], "stsd")[0] + 8;
            String mime = MP4_MIMES.get(new String(b, entry + 4, 4, StandardCharsets.ISO_8859_1));
            if (mime == null) continue;
            MediaFormat format = mime.startsWith("video/") ? MediaFormat.createVideoFormat(mime, f.getShort(entry + 32) & 0xffff, f.getShort(entry + 34) & 0xffff)
                    : MediaFormat.createAudioFormat(mime, f.getShort(entry + 32) & 0xffff, f.getShort(entry + 24));
            boolean v1 = b[mdhd[0]] == 1;
            long scale = f.getInt(mdhd[0] + (v1 ? 20 : 12)), length = v1 ? f.getLong(mdhd[0] + 24) : f.getInt(mdhd[0] + 16) & 0xffffffffL;
            format.setLong(MediaFormat.KEY_DURATION, length * 1_000_000L / scale);
            int[] stsz = box(f, stbl[0], stbl[1], "stsz"), stsc = box(f, stbl[0], stbl[1], "stsc"), stco = box(f, stbl[0], stbl[1], "stco");
            boolean co64 = stco == null;
            if (co64) stco = box(f, stbl[0], stbl[1], "co64");
            ByteArrayOutputStream samples = new ByteArrayOutputStream();
            int count = f.getInt(stsz[0] + 8), sample = 0, largest = 0, stts = box(f, stbl[0], stbl[1], "stts")[0];
            int[] at = new int[count + 1];
            long[] times = new long[count];
            for (int e = 0, s = 0, ticks = 0; e < f.getInt(stts + 4); e++) {
                for (int n = f.getInt(stts + 8 + e * 8); n > 0 && s < count; n--, ticks += f.getInt(stts + 12 + e * 8)) times[s++] = ticks * 1_000_000L / scale;
            }
            for (int chunk = 1, run = 0; chunk <= f.getInt(stco[0] + 4) && sample < count; chunk++) {
                while (run + 1 < f.getInt(stsc[0] + 4) && f.getInt(stsc[0] + 8 + (run + 1) * 12) <= chunk) run++;
                long from = co64 ? f.getLong(stco[0] + 8 + (chunk - 1) * 8) : f.getInt(stco[0] + 8 + (chunk - 1) * 4) & 0xffffffffL;
                for (int n = f.getInt(stsc[0] + 12 + run * 12); n > 0 && sample < count; n--, sample++) {
                    int size = f.getInt(stsz[0] + 4) != 0 ? f.getInt(stsz[0] + 4) : f.getInt(stsz[0] + 12 + sample * 4);
                    samples.write(b, (int) from, size);
                    from += size;
                    at[sample + 1] = at[sample] + size;
                    largest = Math.max(largest, size);
                }
            }
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largest);
            addTrack(path, format, new Samples(samples.toByteArray(), at, times));
        }
    }

    /** A track's samples: its bytes, each sample's start in them (and the end after the last) and its time (us). */
    private record Samples(byte[] data, int[] at, long[] times) {
    }

    private static final Map<String, List<Samples>> SAMPLES = new HashMap<>();

    private static void addTrack(String path, MediaFormat format, Samples samples) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples.data);
        SAMPLES.computeIfAbsent(path, p -> new ArrayList<>()).add(samples);
    }

    /** The first box of this type among the boxes in [from, to): its content's start and its end; null if none. */
    private static int[] box(ByteBuffer f, int from, int to, String type) {
        for (int at = from; at + 8 <= to; ) {
            long size = f.getInt(at) & 0xffffffffL;
            int header = size == 1 ? 16 : 8;
            if (size == 1) size = f.getLong(at + 8);
            else if (size == 0) size = to - at;
            if (new String(f.array(), at + 4, 4, StandardCharsets.ISO_8859_1).equals(type)) {
                return new int[]{at + header, (int) (at + size)};
            }
            if (size < 8) return null;
            at += size;
        }
        return null;
    }

    /** The system's part at the end of the starting window: it runs the activity's exit listener. */
    public static void endSplash(Activity activity) {
        SplashScreen.OnExitAnimationListener listener = ((HostActivityShadow) Shadow.extract(activity)).exitListener;
        if (listener != null) listener.onSplashScreenExit(new SplashScreenView(activity));
    }

    /** Keeps the exit listener that the activity gives its starting window. */
    @Implements(Activity.class)
    public static class HostActivityShadow extends ShadowActivity {
        SplashScreen.OnExitAnimationListener exitListener;

        @Implementation
        @Override
        protected synchronized Object getSplashScreen() {
            return new RoboSplashScreen() {
                @Override
                public void setOnExitAnimationListener(SplashScreen.OnExitAnimationListener listener) {
                    exitListener = listener;
                }
            };
        }
    }

    /**
     * With java.io open (the launcher profile), ParcelFileDescriptor.detachFd (PdfRenderer) hands its
     * file descriptor on through libcore's FileDescriptor owner methods, which the JDK lacks: here it
     * is released as libcore does, by its number.
     */
    @Implements(className = "libcore.io.IoUtils")
    public static class HostIoUtilsShadow extends ShadowIoUtils {
        @Implementation
        protected static int acquireRawFd(FileDescriptor fd) throws Exception {
            Field raw = FileDescriptor.class.getDeclaredField("fd");
            raw.setAccessible(true);
            int number = raw.getInt(fd);
            raw.setInt(fd, -1);
            return number;
        }
    }

    /** The device's media extractor: it reads the tracks of the file it is given (addTracks) and hands over their samples one by one, each with its time. */
    @Implements(MediaExtractor.class)
    public static class HostMediaExtractorShadow extends ShadowMediaExtractor {
        private List<Samples> samples = List.of();
        private int[] next = {};

        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                if (!SAMPLES.containsKey(path)) addTracks(path);
            } catch (Exception e) {
                // not a media file: no tracks
            }
            super.setDataSource(path);
            samples = SAMPLES.getOrDefault(path, List.of());
            next = new int[samples.size()];
        }

        /** The selected track's samples while it has one left, else null. */
        private Samples current() {
            int t = getSampleTrackIndex();
            return t >= 0 && t < samples.size() && next[t] < samples.get(t).times.length ? samples.get(t) : null;
        }

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            Samples s = current();
            if (s == null) return -1;
            int i = next[getSampleTrackIndex()], size = s.at[i + 1] - s.at[i];
            buffer.clear().position(offset);
            buffer.put(s.data, s.at[i], size).flip().position(offset);
            return size;
        }

        @Implementation
        @Override
        protected boolean advance() {
            return current() != null && ++next[getSampleTrackIndex()] < samples.get(getSampleTrackIndex()).times.length;
        }

        @Implementation
        protected long getSampleTime() {
            return current() == null ? -1 : current().times[next[getSampleTrackIndex()]];
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            for (int t = 0; t < samples.size(); t++) {
                for (next[t] = 0; next[t] + 1 < samples.get(t).times.length && samples.get(t).times[next[t] + 1] <= timeUs; ) next[t]++;
            }
        }
    }

    /** The device's metadata retriever: a file's length as the media player has it (media). */
    @Implements(MediaMetadataRetriever.class)
    public static class HostMediaMetadataRetrieverShadow extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected String extractMetadata(int key) {
            ShadowMediaPlayer.MediaInfo info = key == MediaMetadataRetriever.METADATA_KEY_DURATION ? media(ReflectionHelpers.getField(this, "dataSource")) : null;
            return info != null ? String.valueOf(info.duration) : super.extractMetadata(key);
        }
    }
}
