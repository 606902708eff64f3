package com.zenrafen.rxdrone;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;

import drone.DroneStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J42: update_btn uploads the firmware over FTP to the device (the stand-in); the result comes through mHandler. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUploadTest {

    @After
    public void clear() {
        System.clearProperty("rxdrone.device.host");
        System.clearProperty("rxdrone.device.portshift");
    }

    /** Opens the settings as the main screen does, the device's ports at the stand-in's, and taps update. */
    private static SettingActivity upload() {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        System.setProperty("rxdrone.device.portshift", String.valueOf(DroneStandIn.SHIFT));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.linear_set).performClick();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        s.findViewById(R.id.update_btn).performClick();
        return s;
    }

    /** Runs the screen until it shows the text as its latest toast (the upload runs on a thread of its own). */
    private static String toastAfterUpload(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void updateUploadsTheFirmwareToTheDevice() throws Exception {
        try (DroneStandIn device = new DroneStandIn("C")) {
            SettingActivity s = upload();
            assertEquals(s.getString(R.string.update_succ), toastAfterUpload(s.getString(R.string.update_succ)));
            try (InputStream raw = s.getResources().openRawResource(R.raw.jl_ac5x)) {
                assertArrayEquals(raw.readAllBytes(), device.stored.get("JL_AC5X.bfu"));
            }
        }
    }

    @Test
    public void noDeviceOnTheLineReportsTheFailure() throws Exception {
        SettingActivity s = upload();
        assertEquals(s.getString(R.string.update_fail), toastAfterUpload(s.getString(R.string.update_fail)));
    }
}
