package com.zenrafen.rxdrone;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.Util.PreferencesHelper;
import com.fh.hdutil.AppUtils;
import com.fh.util.ClientManager;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.device.cmd.CommandBus;
import com.zenrafen.device.cmd.IObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import drone.DroneStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connect job of each family (J4-J6), against the device stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Shared by the helpers; shadowOf(app) records the services started and the broadcasts sent
     * through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can destroy it; stays null in descriptionTextParsesByFieldType, which never
     * opens the screen.
     */
    private ActivityController<MainActivity> main;
    private ServiceController<?> service;

    @Before
    public void setUp() {
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        System.setProperty("rxdrone.device.portshift", String.valueOf(DroneStandIn.SHIFT));
        PreferencesHelper.putBooleanValue(app, "has_agreed_with_agreement", true);
    }

    @After
    public void tearDown() throws InterruptedException {
        // the receive threads finish the device's last packets first: UDPServerGPS's thread reads
        // its socket field again after each packet, and closing it then throws
        Thread.sleep(300);
        if (service != null) service.destroy();
        if (main != null) main.pause().stop().destroy();
        // Cleared so a later test in the same JVM does not inherit the loopback redirect.
        System.clearProperty("rxdrone.device.host");
        System.clearProperty("rxdrone.device.portshift");
    }

    /** Puts the phone's WiFi on the given address, opens the main screen and starts the service it asks for. */
    private void openMain(String phoneIp, Class<?> expected) throws Exception {
        AppLauncher.phoneOnWifi(app, phoneIp, "drone");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // With null the started-service queue is left untouched, so otherSubnetStartsNoConnection
        // can drain it itself.
        if (expected == null) return;
        // Takes the earliest queued start intent, which must be the service class the subnet
        // selects.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        service = AppLauncher.startService(started, 1);
        // Advances the main looper 600 ms so work the service posts while starting runs before the
        // test checks anything.
        idle(600);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 80 rounds: 100 ms of looper time plus 50 ms of real sleep each, so up to 8 s of
        // looper time and about 4 s of wall time.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a condition that turns true on the last round still
        // counts.
        return done.getAsBoolean();
    }

    private boolean broadcast(String action) {
        // Looks at every broadcast sent since the test began, not only new ones.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private boolean toast(int resId) {
        // Matches any toast shown during the test, not only the latest.
        return ShadowToast.showedToast(app.getString(resId));
    }

    @Test
    public void familyAHandshakeFillsDescriptionAndStatus() throws Exception {
        // A thread-safe list, because the observer may add topics while await reads them on the
        // test thread.
        List<String> topics = new CopyOnWriteArrayList<>();
        IObserver<CmdInfo> observer = cmd -> topics.add(cmd.getTopic());
        CommandBus.getInstance().register(observer);
        try (DroneStandIn device = new DroneStandIn("A")) {
            openMain("192.168.80.100", com.zenrafen.service.hdservice.CommunicationService.class);
            // The family A tests signal network availability after the service starts; the family
            // C tests connect without it.
            AppLauncher.networkAvailable(app);
            MainApplication application = MainApplication.getApplication();
            // Both must hold: the connect toast and a TF_CAP command seen on the bus.
            assertTrue(await(() -> toast(R.string.connectsucces) && topics.contains("TF_CAP")));
            assertEquals("STANDIN_1.0", application.getDeviceDesc().getFirmware_version());
            assertEquals(1, application.getDeviceDesc().getNetMode());
            assertEquals(1920, MainApplication.PICTURE_WIDTH);
            assertTrue(application.getConncetion());
            assertTrue(toast(R.string.sdcard_online));
            assertEquals("standin-0001", application.getUUID());
            assertEquals("12345678", PreferencesHelper.getSharedPreferences(app).getString("current_wifi_pwd", null));
            assertTrue(topics.containsAll(List.of("APP_ACCESS", "KEEP_ALIVE_INTERVAL", "SD_STATUS", "BAT_STATUS", "UUID", "AP_SSID_INFO")));
            // the heartbeat that KEEP_ALIVE_INTERVAL started is answered, so the link stays up
            assertTrue(await(() -> topics.contains("CTP_KEEP_ALIVE")));
            assertTrue(ClientManager.getClient().isConnected());
        } finally {
            // Unregistered in finally so the singleton bus does not keep this test's observer for
            // later tests.
            CommandBus.getInstance().unregister(observer);
        }
    }

    @Test
    public void familyBDescriptionReplySetsPlaneType() throws Exception {
        try (DroneStandIn device = new DroneStandIn("B")) {
            openMain("192.168.28.100", null);
            MainApplication application = MainApplication.getApplication();
            // Read right after openMain without await, while vr_state below needs polling.
            assertEquals(1, application.PLANE_TYPE);
            // vr_state is set last, after the description and its defaults
            assertTrue(await(() -> application.getDeviceDesc().isVr_state()));
            assertEquals("SI-B", application.getDeviceDesc().getProduct_type());
            assertEquals(2, MainApplication.PROTOCOL_PLANE);
        }
    }

    @Test
    public void familyCCommandHubBroadcastsDeviceState() throws Exception {
        try (DroneStandIn device = new DroneStandIn("C")) {
            openMain("192.168.8.100", com.zenrafen.service.CommunicationService.class);
            assertTrue(await(() -> toast(R.string.connectsucces)));
            assertTrue(await(() -> toast(R.string.sdcard_online)));
            assertTrue(broadcast("com.jieli.dv.running2_special_data"));
            assertTrue(await(() -> "STANDIN_1.0".equals(AppUtils.getDeviceVersion(0))));
        }
    }

    @Test
    public void familyAWithoutDeviceTimesOutWithoutAccess() throws Exception {
        openMain("192.168.80.100", com.zenrafen.service.hdservice.CommunicationService.class);
        AppLauncher.networkAvailable(app);
        // Nothing answers on loopback, so this waits up to the full 8 s of looper time for the
        // timeout broadcast.
        assertTrue(await(() -> broadcast("com.jieli.dv.running2_connection_timeout")));
        assertFalse(ClientManager.getClient().isConnected());
        assertFalse(broadcast("com.jieli.dv.running2_dev_access"));
        assertFalse(toast(R.string.connectsucces));
        assertEquals("", MainApplication.getApplication().getDeviceDesc().getFirmware_version());
    }

    @Test
    public void familyCShowsConnectionErrorWhenItsPortIsTaken() throws Exception {
        // Holds UDP port 3333 for the whole test, so the family C service finds it taken and shows
        // connecterror.
        try (DatagramSocket busy = new DatagramSocket(3333)) {
            openMain("192.168.8.100", com.zenrafen.service.CommunicationService.class);
            assertTrue(await(() -> toast(R.string.connecterror)));
            assertFalse(toast(R.string.connectsucces));
        }
    }

    @Test
    public void otherSubnetStartsNoConnection() throws Exception {
        openMain("10.0.0.7", null);
        // Drains every queued start intent and checks that none names a CommunicationService.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(s.getComponent().getClassName().contains("CommunicationService"));
        }
        assertEquals(0, MainApplication.getApplication().PLANE_TYPE);
        assertEquals(app.getString(R.string.disconnect_wifi), ((android.widget.TextView) main.get().findViewById(R.id.m_ssid)).getText().toString());
    }

    @Test
    public void descriptionTextParsesByFieldType() {
        // Each value is converted to its field's type: "1" becomes netMode 1, 1 becomes video_eis
        // true, "true" becomes pip_state true, "two" leaves camera_num 0, 3 becomes
        // protocol_version "3", the unknown key is ignored and the surrounding spaces are
        // accepted.
        DeviceDesc desc = AppUtils.parseDeviceDescTxt(" {\"firmware_version\":\"V2\",\"netMode\":\"1\",\"video_eis\":1,"
                + "\"pip_state\":\"true\",\"camera_num\":\"two\",\"unknown\":5,\"protocol_version\":3} ");
        assertEquals("V2", desc.getFirmware_version());
        assertEquals(1, desc.getNetMode());
        assertTrue(desc.getVideo_eis());
        assertTrue(desc.isPip_state());
        assertEquals(0, desc.getCamera_num());
        assertEquals("3", desc.getProtocol_version());
        // Text that is not a JSON object gives null rather than an empty description.
        assertNull(AppUtils.parseDeviceDescTxt("firmware_version:V2"));
    }
}
