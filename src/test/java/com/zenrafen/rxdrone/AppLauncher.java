package com.zenrafen.rxdrone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.window.SplashScreen;
import android.window.SplashScreenView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Starts the manifest's launcher activity with the launcher
 * intent, follows each activity the app starts, prints each screen and saves a PNG of it (and of a
 * dialog showing over it) under target/screens/. Run:
 *   mvn -B -q test -Dtest=AppLauncher [-Dlaunch.family=A|B|C] [-Dlaunch.taps=id,id,...] [-Dlaunch.fresh=true]
 * The host does what the device does and no more: it runs the services the app starts, answers the
 * app's network requests while the phone's WiFi is on a drone subnet (launch.family; the device
 * sockets then point at 127.0.0.1 unless rxdrone.device.host is given), keeps the app's
 * preferences and files between starts (target/launcher-data/; launch.fresh starts without them)
 * and performs the user's taps (view id names, in order, on the showing dialog or else the screen).
 * It prints the toasts shown and the text of the views named in launch.show (default m_ssid).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppLauncher.HostActivityShadow.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId, toasts;
    private boolean onDroneWifi;

    @Test
    public void start() throws Exception {
        String family = System.getProperty("launch.family", "");
        boolean setHost = !family.isEmpty() && System.getProperty("rxdrone.device.host") == null;
        if (setHost) System.setProperty("rxdrone.device.host", "127.0.0.1");
        if (setHost) System.setProperty("rxdrone.device.portshift", String.valueOf(drone.DroneStandIn.SHIFT));
        File kept = new File("target/launcher-data");
        if (!Boolean.getBoolean("launch.fresh")) keepData(kept, true);
        if (!family.isEmpty()) {
            phoneOnWifi(app, family.equals("A") ? "192.168.80.100" : family.equals("B") ? "192.168.28.100" : "192.168.8.100", "drone-" + family);
            onDroneWifi = true;
        }
        Deque<String> taps = new ArrayDeque<>();
        for (String t : System.getProperty("launch.taps", "").split(",")) if (!t.trim().isEmpty()) taps.add(t.trim());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File old : dir.listFiles()) old.delete();
        Dialog saved = null;
        ActivityController<? extends Activity> last = null;
        try {
            for (int n = 1; intent != null && n <= 10; n++) {
                if (last != null) last.pause().stop();
                if (last != null && last.get().isFinishing()) last.destroy();
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                last = Robolectric.buildActivity(cls, intent).setup();
                Activity activity = last.get();
                endSplash(activity);
                host(4000);
                System.out.println("screen " + n + ": " + cls.getSimpleName());
                for (String name : System.getProperty("launch.show", "m_ssid").split(",")) {
                    View v = activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
                    if (v instanceof TextView) System.out.println("  " + name + ": " + ((TextView) v).getText());
                }
                save(activity.getWindow().getDecorView(), new File(dir, n + "-" + cls.getSimpleName() + ".png"));
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog != saved && dialog.isShowing()) {
                    saved = dialog;
                    System.out.println("dialog over screen " + n + ": " + dialog.getClass().getSimpleName());
                    save(dialog.getWindow().getDecorView(), new File(dir, n + "-" + cls.getSimpleName() + "-" + dialog.getClass().getSimpleName() + ".png"));
                }
                while (!taps.isEmpty()) {
                    Dialog showing = ShadowDialog.getLatestDialog();
                    View root = showing != null && showing.isShowing() ? showing.getWindow().getDecorView() : activity.getWindow().getDecorView();
                    View v = root.findViewById(app.getResources().getIdentifier(taps.peek(), "id", app.getPackageName()));
                    if (v == null) break;
                    System.out.println("tap " + taps.poll() + " on " + (root == activity.getWindow().getDecorView() ? cls : showing.getClass()).getSimpleName());
                    v.performClick();
                    host(1000);
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
            if (!taps.isEmpty()) System.out.println("taps not found: " + taps);
        } finally {
            keepData(kept, false);
            if (setHost) System.clearProperty("rxdrone.device.host");
            if (setHost) System.clearProperty("rxdrone.device.portshift");
        }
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
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
            }
        }
    }

    /** The phone's WiFi connection: its address and SSID. */
    public static void phoneOnWifi(Context app, String ip, String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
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

    /** A device keeps the app's data between starts: its preferences and files dir. */
    private void keepData(File kept, boolean restore) throws Exception {
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        for (File d : new File[]{new File(app.getDataDir(), "shared_prefs"), app.getFilesDir()}) {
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
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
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
}
