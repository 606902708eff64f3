/*
 * Drives the main screen under Robolectric with the agreement accepted and the first-install flag
 * cleared, then shapes the phone's WiFi, location and permissions through shadows before tapping
 * its views. Each test checks the activities, services, toasts and dialogs that result. open and
 * click both advance the shared main looper by a fixed time, so delayed posts run and click clears
 * the tap guards. phoneOn has to come before any tap whose result depends on the phone's subnet.
 * close tears down whatever open built and clears the host property. The last test checks
 * WifiHelper's address and SSID rules without the screen.
 */
package com.zenrafen.rxdrone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.Util.PreferencesHelper;
import com.Util.WifiHelper;
import com.daldanex.service.ScanLocationService;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;
import com.zenrafen.dialog.GpsDialog;
import com.zenrafen.service.hdservice.CommunicationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (J1 after the agreement, J3): opened as the app opens it, its own buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so these fields come from that test's fresh
     * Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Set only by open(); it stays null in a test that never opens the screen, and close checks
     * for that.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void agreed() throws Exception {
        // The agreement key is flipped back to false in one test to show that the request button
        // then only asks the user to read the policy.
        PreferencesHelper.putBooleanValue(app, "has_agreed_with_agreement", true);
        PreferencesHelper.putBooleanValue(app, "first_install", false);
        // the double-click guard's clock is static and Robolectric's clock starts again per test
        Field last = AppUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Long.MIN_VALUE / 2 rather than MIN_VALUE, so that "now minus last click" stays within
        // long range and still comes out huge. The first tap of every test then passes the guard.
        last.setLong(null, Long.MIN_VALUE / 2);
    }

    @After
    public void close() {
        // Runs the rest of the lifecycle in order so the next test never finds this activity open.
        // The host property is cleared so later tests don't send device sockets to loopback.
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("rxdrone.device.host");
    }

    private MainActivity open() {
        // setup() runs create, start, resume and makes the view visible. The 500 ms idle then runs
        // whatever the screen posted while starting.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        return controller.get();
    }

    private static void idle(long ms) {
        // Moves only Robolectric's main-looper clock and runs the tasks due in that window. No
        // wall-clock time passes, so work on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The phone's WiFi on the given address and SSID, device sockets pointed at this machine. */
    private void phoneOn(String ip, String ssid) throws Exception {
        // Set before the WiFi info changes, so any socket opened by the next broadcast or tap goes
        // to loopback.
        System.setProperty("rxdrone.device.host", "127.0.0.1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        // getIpAddress() and the helpers below derive the phone's address from this. The SSID is
        // stored as given, and getSSID() returns it in quotes.
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // 1100 ms is longer than the 1 s guard on the WiFi switch and the 500 ms guard on the
        // start button, so the next click() always counts.
        idle(1100);
        // Takes the next started intent off the shadow's queue, or returns null if the tap started
        // nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void gpsOff() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    @Test
    public void startCopiesModelFilesAndShowsNoDrone() throws Exception {
        // At this point there is no WiFi connection info, so the SSID row shows the disconnected
        // text.
        MainActivity activity = open();
        assertEquals(app.getString(R.string.disconnect_wifi), ((TextView) activity.findViewById(R.id.m_ssid)).getText().toString());
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(ScanLocationService.class.getName(), scan.getComponent().getClassName());
        // The location scan service is started on open with this command value in its "cmd" extra.
        assertEquals(2002, scan.getIntExtra("cmd", -1));
        // With no connection, refreshing the WiFi row starts no screen.
        assertNull(click(activity, R.id.refresh_wifi));

        File last = new File(PathUtil.DETE_PATH, "vandhandobjs.prototxt");
        // The model files are copied off the main thread, so this polls in real time: up to 50 ×
        // 100 ms = 5 s, until the last file has content.
        for (int i = 0; i < 50 && last.length() == 0; i++) Thread.sleep(100);
        for (String name : new String[]{"face.prototxt", "face.caffemodel", "haarcascade_frontalface.xml", "palm.xml", "vandhandobjs.caffemodel"}) {
            assertTrue(name, new File(PathUtil.DETE_PATH, name).exists());
        }
        // The buffer is sized to the copied file. The read must fill it exactly and match byte for
        // byte, so the copy is as long as the raw resource and equal to it.
        byte[] raw = new byte[(int) last.length()];
        assertEquals(raw.length, app.getResources().openRawResource(R.raw._vandhandobjs2).read(raw));
        assertArrayEquals(raw, Files.readAllBytes(last.toPath()));
    }

    @Test
    public void joiningDroneWifiShowsSsidAndLosingItShowsDisconnected() throws Exception {
        MainActivity activity = open();
        // Drops the services started by open, so the next one read is the one caused by the
        // broadcast.
        shadowOf(app).clearStartedServices();
        phoneOn("192.168.80.100", "RX-FPV-M8");
        // A connected WiFi NetworkInfo in NETWORK_STATE_CHANGED wakes the screen's receiver. It
        // reads the shadowed connection info and shows the SSID without its quotes.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        idle(100);
        TextView ssid = activity.findViewById(R.id.m_ssid);
        assertEquals("RX-FPV-M8", ssid.getText().toString());
        // The 192.168.80.x subnet selects the isQuanzhi family with plane type 0.
        assertTrue(MainApplication.getApplication().isQuanzhi);
        assertEquals(0, MainApplication.getApplication().PLANE_TYPE);
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(CommunicationService.class.getName(), connect.getComponent().getClassName());
        assertEquals("192.168.80.1", connect.getStringExtra("connect_ip"));

        wifi.setWifiEnabled(false);
        // With WiFi off and no mobile network, the connectivity broadcast finds no link and the
        // row goes back to the disconnected text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertEquals(app.getString(R.string.disconnect_wifi), ssid.getText().toString());
    }

    @Test
    public void wifiSwitchTogglesRadioAndIcon() {
        // WiFi starts off, so the first tap turns the radio on and shows the "opening" toast.
        wifi.setWifiEnabled(false);
        MainActivity activity = open();
        ImageView icon = activity.findViewById(R.id.wifi_open_img);
        click(activity, R.id.openwifi);
        assertEquals(app.getString(R.string.opening_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.isWifiEnabled());
        // btn_switch is the icon for WiFi on and btn_btn_switch_pre the icon for WiFi off.
        assertEquals(R.drawable.btn_switch, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(activity, R.id.openwifi);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.btn_btn_switch_pre, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The first of these taps is past the guard because click() idled 1100 ms, so it turns
        // WiFi back on. The second comes at the same looper time and changes nothing.
        activity.findViewById(R.id.openwifi).performClick();
        activity.findViewById(R.id.openwifi).performClick();
        assertTrue("a second tap within 1 s is ignored", wifi.isWifiEnabled());
    }

    @Test
    public void wifiSettingsWithLocationOffAlsoOffersLocationSettings() {
        // Coarse location is granted but GPS is off, so the WiFi settings tap also brings up the
        // location dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        gpsOff();
        MainActivity activity = open();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, click(activity, R.id.wifi_open_img).getAction());
        GpsDialog dialog = (GpsDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_ok).performClick();
        // The dialog's OK opens the location settings for a result, so it is read from the
        // for-result queue.
        Intent location = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
    }

    @Test
    public void permissionsAreAskedFromWifiRowAndRequestButton() {
        gpsOff();
        MainActivity activity = open();
        // Without location permission, the WiFi row still opens WiFi settings and also asks for
        // coarse and fine location with request code 110.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, click(activity, R.id.wifi_drop_layout).getAction());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Feeds the result back by hand; a granted result while GPS is off brings up the
        // GpsDialog.
        activity.onRequestPermissionsResult(110, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue("granted with location off: the location prompt", ShadowDialog.getLatestDialog() instanceof GpsDialog);

        // The request button's first tap asks with code 111. Once READ_MEDIA_IMAGES is granted,
        // the second tap only shows the success toast.
        click(activity, R.id.bt_request);
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(activity, R.id.bt_request);
        assertEquals(app.getString(R.string.get_permissions_suc), ShadowToast.getTextOfLatestToast());

        PreferencesHelper.putBooleanValue(app, "has_agreed_with_agreement", false);
        click(activity, R.id.bt_request);
        assertEquals(app.getString(R.string.read_policy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void websiteOpensBrowser() {
        Intent web = click(open(), R.id.website);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The browser intent carries the site's address as its data.
        assertEquals("http://www.drone-maker.example/", web.getDataString());
    }

    @Test
    public void settingAndHelpButtonsStartTheirScreens() throws Exception {
        MainActivity activity = open();
        // ids and screens are parallel arrays: tapping ids[i] must start screens[i].
        int[] ids = {R.id.hfun_settingBtn, R.id.linear_set, R.id.mian_setting, R.id.main_help, R.id.linear_help, R.id.help_rc, R.id.setting_rc};
        Class<?>[] screens = {SettingActivity.class, SettingActivity.class, SettingActivity.class, SettingActivity.class,
                HelpActivity.class, PdfActivity.class, PdfActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), click(activity, ids[i]).getComponent().getClassName());
        }
        // video_type follows the phone's subnet: 0 with no connection, 1 on 192.168.80.x and 2 on
        // 192.168.28.x.
        assertEquals(0, click(activity, R.id.hfun_settingBtn).getIntExtra("video_type", -1));
        phoneOn("192.168.80.100", "RX");
        assertEquals(1, click(activity, R.id.hfun_settingBtn).getIntExtra("video_type", -1));
        phoneOn("192.168.28.100", "RX");
        assertEquals(2, click(activity, R.id.hfun_settingBtn).getIntExtra("video_type", -1));
    }

    @Test
    public void startButtonPicksScreenByPhoneSubnet() throws Exception {
        // Location is granted up front so the start buttons go straight to the subnet routing
        // instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = open();
        MainApplication application = MainApplication.getApplication();

        phoneOn("192.168.80.100", "RX");
        // On 192.168.80.x the HD flight screen opens and plane type is 0.
        assertEquals(HDManualCtrlActivity.class.getName(), click(activity, R.id.startBtn_hfun).getComponent().getClassName());
        assertEquals(0, application.PLANE_TYPE);

        // family B: initQuanZhi opens its UDP session towards 127.0.0.1, where no device answers
        phoneOn("192.168.28.100", "RX");
        assertEquals(HDManualCtrlActivity.class.getName(), click(activity, R.id.startBtn).getComponent().getClassName());
        assertEquals(1, application.PLANE_TYPE);
        // Nothing answers on loopback for this family, so the firmware version in the device
        // description stays empty.
        assertEquals("", application.getDeviceDesc().getFirmware_version());

        phoneOn("192.168.8.1", "RX");
        assertEquals(ManualCtrlActivity.class.getName(), click(activity, R.id.btnRL_hfun).getComponent().getClassName());

        phoneOn("192.168.8.100", "RX");
        assertEquals(ManualCtrlActivity.class.getName(), click(activity, R.id.startBtn_hfun).getComponent().getClassName());

        phoneOn("192.168.1.100", "RX");
        Intent other = click(activity, R.id.startBtn_hfun);
        assertEquals(HDManualCtrlActivity.class.getName(), other.getComponent().getClassName());
        // An unknown subnet still opens the HD screen, but with "online" false. The default of
        // true makes a missing extra fail.
        assertFalse(other.getBooleanExtra("online", true));

        wifi.setWifiEnabled(false);
        // With WiFi off the tap shows the disconnected toast and still starts a screen, which is
        // offline.
        Intent offline = click(activity, R.id.startBtn_drc);
        assertEquals(app.getString(R.string.disconnect_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(offline.getBooleanExtra("online", true));
    }

    @Test
    public void startButtonWaitsForUpgradeAgreementAndPermission() {
        MainActivity activity = open();
        assertEquals("no location permission: asked first", PackageManager.ACTION_REQUEST_PERMISSIONS,
                click(activity, R.id.startBtn_hfun).getAction());
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A description with otaStep 1 blocks the start button: nothing starts and the upgrade
        // toast shows.
        MainApplication.getApplication().setDeviceDesc(AppUtils.parseDeviceDescTxt("{\"otaStep\":1}"));
        assertNull(click(activity, R.id.startBtn_hfun));
        assertEquals(app.getString(R.string.must_continue_to_be_upgraded), ShadowToast.getTextOfLatestToast());

        MainApplication.getApplication().setDeviceDesc(AppUtils.parseDeviceDescTxt("{\"otaStep\":0}"));
        activity.findViewById(R.id.startBtn_hfun).performClick();
        // Both taps happen at the same looper time, so only the first passes the 500 ms guard.
        activity.findViewById(R.id.startBtn_hfun).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
        assertNull("a second tap within 500 ms is ignored", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wifiHelperAddressAndSsidRules() throws Exception {
        // A null WifiInfo gives the all-zero address rather than an exception.
        assertEquals("0.0.0.0", WifiHelper.getWifiIP((WifiInfo) null));
        phoneOn("192.168.28.100", "drone M8");
        assertEquals("192.168.28.100", WifiHelper.getWifiIP(wifi.getConnectionInfo()));
        // The same address packed as an int, with the first octet in the lowest byte (0xC0 = 192,
        // 0x64 = 100).
        assertEquals(0x641CA8C0, wifi.getConnectionInfo().getIpAddress());
        assertEquals("192.168.28.100", WifiHelper.getLocalIpAddress());
        WifiHelper helper = WifiHelper.getInstance(app);
        assertEquals("the framework quotes it", "\"drone M8\"", wifi.getConnectionInfo().getSSID());
        assertEquals("drone M8", helper.getCurrentConnectedSsid());
        // A lone quote is returned as is, and a string without quotes is left unchanged.
        assertEquals("\"", WifiHelper.formatSSID("\""));
        assertEquals("plain", WifiHelper.formatSSID("plain"));
        phoneOn("192.168.28.100", WifiManager.UNKNOWN_SSID);
        // When the framework reports UNKNOWN_SSID, the helper gives an empty string.
        assertEquals("", helper.getCurrentConnectedSsid());
        wifi.setWifiEnabled(false);
        assertTrue(helper.isWifiClosed());
        assertFalse(helper.isWifiOpen());
    }
}
