package com.zenrafen.rxdrone;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fh.util.ClientManager;
import com.zenrafen.dialog.PwdDialog;
import com.zenrafen.service.hdservice.CommunicationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J40: the drone WiFi password, from settings and forced by the device's default password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private ServerSocket device;
    private BufferedReader fromApp;
    private PrintWriter toApp;
    private ServiceController<CommunicationService> service;

    /** The in-test device on 127.0.0.1:3333 takes the app's CTP link; it announces ssid/pwd. */
    @Before
    public void connect() throws Exception {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        device = new ServerSocket();
        device.setReuseAddress(true);
        device.bind(new InetSocketAddress("127.0.0.1", 3333));
        device.setSoTimeout(5000);
        service = Robolectric.buildService(CommunicationService.class).create();
        ClientManager.getClient().create("192.168.80.1", 3333);
        Socket link = device.accept();
        link.setSoTimeout(5000);
        fromApp = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
        toApp = new PrintWriter(link.getOutputStream(), true);
        assertEquals("APP_ACCESS", receive().getString("topic"));
    }

    @After
    public void disconnect() throws Exception {
        service.destroy();
        device.close();
        System.clearProperty("rxdrone.device.host");
    }

    private JSONObject receive() throws Exception {
        for (int n = 0; n < 50; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (fromApp.ready()) {
                return new JSONObject(fromApp.readLine());
            }
            Thread.sleep(20);
        }
        return new JSONObject(fromApp.readLine());
    }

    private void announce(String ssid, String pwd) throws Exception {
        toApp.println("{\"topic\":\"AP_SSID_INFO\",\"operation\":\"NOTIFY\",\"params\":{\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\"}}");
        for (int n = 0; n < 20; n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void type(Dialog dialog, int id, String text) {
        EditText field = dialog.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    @Test
    public void shortPasswordIsRefusedAndAGoodOneReachesTheDevice() throws Exception {
        announce("RX-12345678", "12345678");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mian_setting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View entry = settings.findViewById(R.id.device_pwd_set);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PwdDialog);

        type(dialog, R.id.pwd_setting_old_pwd, "12345678");
        type(dialog, R.id.pwd_setting_et, "1234");
        type(dialog, R.id.pwd_setting_comfir_et, "1234");
        assertFalse(dialog.findViewById(R.id.tv_confirm_pwd).isEnabled());

        type(dialog, R.id.pwd_setting_et, "skyhigh99");
        type(dialog, R.id.pwd_setting_comfir_et, "skyhigh99");
        dialog.findViewById(R.id.pwd_setting_old_pwd).requestFocus();
        dialog.findViewById(R.id.pwd_setting_et).requestFocus();
        assertTrue(dialog.findViewById(R.id.tv_confirm_pwd).isEnabled());
        dialog.findViewById(R.id.tv_confirm_pwd).performClick();
        JSONObject put = receive();
        assertEquals("AP_SSID_INFO", put.getString("topic"));
        assertEquals("skyhigh99", put.getJSONObject("params").getString("pwd"));
        assertEquals("RX-12345678", put.getJSONObject("params").getString("ssid"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theDevicesDefaultPasswordForcesThePrompt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        announce("RX-drone", "1200099422");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PwdDialog);
        assertTrue(dialog.isShowing());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tv_pwd_back).getVisibility());
        assertEquals("1200099422", ((EditText) dialog.findViewById(R.id.pwd_setting_old_pwd)).getText().toString());
    }
}
