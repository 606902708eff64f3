/*
 * Covers the launch path from splash through the agreement screen to the main screen, run under
 * AppLauncher.HostActivityShadow. next moves the main looper two seconds forward so that delayed
 * starts fire, then returns the intent the activity started. The first test runs three starts in a
 * row because preferences written by the first start persist within the test and decide where the
 * later starts go.
 */
package com.zenrafen.rxdrone;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.Util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash -> agreement -> main screen, and the second start straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.HostActivityShadow.class)
public class StartTest {

    private Intent next(android.app.Activity activity) {
        // Two seconds covers the delayed navigation from the splash and agreement screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsAgreementAndAcceptingLeadsToMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Ends the system splash so the splash activity's exit path runs.
        AppLauncher.endSplash(splash);
        Intent flash = next(splash);
        assertEquals(FlashActivity.class.getName(), flash.getComponent().getClassName());

        FlashActivity activity = Robolectric.buildActivity(FlashActivity.class, flash).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((CheckBox) dialog.findViewById(R.id.agreement_checkbox)).setChecked(true);
        dialog.findViewById(R.id.tv_agree).performClick();

        Intent main = next(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(PreferencesHelper.getSharedPreferences(activity).getBoolean("has_agreed_with_agreement", false));
        // first_install defaults to true here, so a missing key fails.
        assertFalse(PreferencesHelper.getSharedPreferences(activity).getBoolean("first_install", true));
        assertNotNull(Robolectric.buildActivity(MainActivity.class, main).setup().get());

        // Agreement is already stored, so this start skips the agreement screen.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppLauncher.endSplash(second);
        assertEquals(MainActivity.class.getName(), next(second).getComponent().getClassName());

        // Started so that the system shows no splash screen: no exit listener runs.
        SplashActivity third = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(third).getComponent().getClassName());
    }

    @Test
    public void decliningStillGoesOnWithoutAgreement() {
        FlashActivity activity = Robolectric.buildActivity(FlashActivity.class).setup().get();
        // Refusing still leads to the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_refuse).performClick();
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        // A default of true makes a missing key fail, so the check passes only if false was
        // stored.
        assertFalse(PreferencesHelper.getSharedPreferences(activity).getBoolean("has_agreed_with_agreement", true));
    }
}
