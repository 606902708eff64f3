package com.zenrafen.rxdrone;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisionTest {

    @Test
    public void opens() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HDManualCtrlActivity.class);
        i.putExtra("online", false);
        HDManualCtrlActivity a = Robolectric.buildActivity(HDManualCtrlActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
