package com.zenrafen.rxdrone;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.Util.PreferencesHelper;
import com.fh.util.ClientManager;
import com.zenrafen.dialog.PwdDialog;
import com.zenrafen.service.hdservice.CommunicationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import drone.DroneStandIn;

import static com.zenrafen.rxdrone.ConnectTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J40: the drone WiFi password, from settings and forced by the device's factory password (the family A stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * Created in connect and closed in disconnect; its received list is what the assertions
     * search.
     */
    private DroneStandIn device;
    private ServiceController<CommunicationService> service;

    @After
    public void disconnect() throws Exception {
        // Stops the service and releases the shared client before the device's ports are closed.
        service.destroy();
        ClientManager.release();
        device.close();
        // System properties outlive the test, so they are cleared here to keep later tests in the
        // same JVM from inheriting the loopback redirect.
        System.clearProperty("rxdrone.device.host");
        System.clearProperty("rxdrone.device.portshift");
    }

    /** The main screen, then the stand-in (with the given WiFi password) takes the app's CTP link; waits for the password it announces. */
    private MainActivity connect(String pwd) throws Exception {
        // Both properties are set before the device and the client are created, so this connection
        // already sees them.
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        System.setProperty("rxdrone.device.portshift", String.valueOf(DroneStandIn.SHIFT));
        // The second argument is the WiFi password the device announces; passing the factory
        // password is what makes the prompt appear without any user action.
        device = new DroneStandIn("A", pwd);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(CommunicationService.class).create();
        ClientManager.getClient().create("192.168.80.1", 3333);
        // await returns false if the stored password never matches, so a failed handshake stops
        // the test here rather than in a later step.
        assertTrue(await(() -> pwd.equals(PreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication()).getString("current_wifi_pwd", null))));
        return main;
    }

    /** Waits until the device has received the app's new password. */
    private boolean deviceGot(String pwd) throws InterruptedException {
        // A line counts only if it is an AP_SSID_INFO message and holds the exact JSON pair, e.g.
        // "pwd":"skyhigh99"; a message carrying any other password does not match.
        return await(() -> device.received.stream().anyMatch(l -> l.contains("AP_SSID_INFO") && l.contains("\"pwd\":\"" + pwd + "\"")));
    }

    /**
     * The field takes focus before its text is set, so the dialog's focus listeners see the edit
     * as coming from this field.
     */
    private static void type(Dialog dialog, int id, String text) {
        EditText field = dialog.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** Types the new password twice and confirms (the focus change checks the fields). */
    private static void confirm(Dialog dialog, String pwd) {
        type(dialog, R.id.pwd_setting_et, pwd);
        type(dialog, R.id.pwd_setting_comfir_et, pwd);
        // Moving focus to the old-password field and back makes the new-password field lose and
        // regain focus, which triggers the dialog's check.
        dialog.findViewById(R.id.pwd_setting_old_pwd).requestFocus();
        dialog.findViewById(R.id.pwd_setting_et).requestFocus();
        // A rejected password shows up here as a disabled button instead of a missing device
        // message later.
        assertTrue(dialog.findViewById(R.id.tv_confirm_pwd).isEnabled());
        dialog.findViewById(R.id.tv_confirm_pwd).performClick();
    }

    @Test
    public void shortPasswordIsRefusedAndAGoodOneReachesTheDevice() throws Exception {
        // An ordinary password, so no prompt is forced and the dialog has to be opened from the
        // settings screen.
        MainActivity main = connect("12345678");
        main.findViewById(R.id.mian_setting).performClick();
        // The click only records the intent; the settings activity is built from it here.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View entry = settings.findViewById(R.id.device_pwd_set);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PwdDialog);

        // The old-password field gets the password the device announced, so only the new
        // password's length can keep the button disabled.
        type(dialog, R.id.pwd_setting_old_pwd, "12345678");
        type(dialog, R.id.pwd_setting_et, "1234");
        type(dialog, R.id.pwd_setting_comfir_et, "1234");
        // "1234" typed twice is refused even though both entries agree.
        assertFalse(dialog.findViewById(R.id.tv_confirm_pwd).isEnabled());

        confirm(dialog, "skyhigh99");
        assertTrue(deviceGot("skyhigh99"));
        // The same message must carry the SSID "drone-A-12345678" alongside the new password.
        assertTrue(device.received.stream().anyMatch(l -> l.contains("\"pwd\":\"skyhigh99\"") && l.contains("\"ssid\":\"drone-A-12345678\"")));
        // The main looper is moved 200 ms forward so that delayed work runs before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theFactoryPasswordForcesThePromptUntilANewOneIsSet() throws Exception {
        connect("1200099422");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PwdDialog);
        assertTrue(dialog.isShowing());
        // With the back button invisible the forced prompt cannot be dismissed without setting a
        // new password.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tv_pwd_back).getVisibility());
        // The old password is already filled in with the factory one.
        assertEquals("1200099422", ((EditText) dialog.findViewById(R.id.pwd_setting_old_pwd)).getText().toString());
        confirm(dialog, "skyhigh99");
        assertTrue(deviceGot("skyhigh99"));
        assertTrue(await(() -> !dialog.isShowing()));
        // the next connection: the device announces the password it kept, and no prompt shows
        ClientManager.getClient().close();
        ClientManager.getClient().create("192.168.80.1", 3333);
        // Exactly two APP_ACCESS lines, one for each connection, prove that the second connection
        // reached the device.
        assertTrue(await(() -> device.received.stream().filter(l -> l.contains("APP_ACCESS")).count() == 2));
        assertTrue(await(() -> "skyhigh99".equals(PreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication()).getString("current_wifi_pwd", null))));
        assertFalse(dialog.isShowing());
    }
}
