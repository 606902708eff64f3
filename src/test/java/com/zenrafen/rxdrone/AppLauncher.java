package com.zenrafen.rxdrone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboSplashScreen;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Starts the manifest's launcher activity with the launcher
 * intent, follows each activity the app starts, prints each screen and saves a PNG of it under
 * target/screens/. Run: mvn -B test -Dtest=AppLauncher [-Dlaunch.family=A|B|C]
 * With launch.family the host puts the phone's WiFi on that family's subnet and, unless
 * rxdrone.device.host is given, points the device sockets at 127.0.0.1. A dialog showing over a
 * screen is saved too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppLauncher.HostActivityShadow.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String family = System.getProperty("launch.family", "");
        boolean setHost = !family.isEmpty() && System.getProperty("rxdrone.device.host") == null;
        if (setHost) System.setProperty("rxdrone.device.host", "127.0.0.1");
        if (!family.isEmpty()) {
            String phone = family.equals("A") ? "192.168.80.100" : family.equals("B") ? "192.168.28.100" : "192.168.8.100";
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(phone));
            shadowOf(info).setSSID("drone-" + family);
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setConnectionInfo(info);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        Dialog saved = null;
        try {
            for (int n = 1; intent != null && n <= 10; n++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                endSplash(activity);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                System.out.println("screen " + n + ": " + cls.getSimpleName());
                save(activity.getWindow().getDecorView(), new File(dir, n + "-" + cls.getSimpleName() + ".png"));
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog != saved && dialog.isShowing()) {
                    saved = dialog;
                    System.out.println("dialog over screen " + n + ": " + dialog.getClass().getSimpleName());
                    save(dialog.getWindow().getDecorView(), new File(dir, n + "-" + cls.getSimpleName() + "-" + dialog.getClass().getSimpleName() + ".png"));
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            if (setHost) System.clearProperty("rxdrone.device.host");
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
