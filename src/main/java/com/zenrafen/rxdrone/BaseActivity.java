/*
 * Base screen that keeps the app's Wi-Fi link state in sync with platform broadcasts and applies
 * the user's chosen language before each screen's views are built. onCreate stores the application
 * and a shared WifiHelper in static fields, onStart registers a broadcast receiver on the
 * application context, and onStop unregisters it. The receiver, tryToConnectDevice and wifi_scan
 * report outcomes through WifiHelper's notifyWifiError or notifyWifiConnect and set the
 * application's connectedWifi flag. Every receiver branch does nothing until the user has accepted
 * the agreement, which onResume reads from preferences. Subclasses call the permission helpers and
 * handle the request results.
 */
package com.zenrafen.rxdrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Util.LangUtil;
import com.Util.MultiLanguageService;
import com.Util.PreferencesHelper;
import com.Util.SoundPoolHelper;
import com.Util.WifiHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.zenrafen.service.hdservice.CommunicationService;

import java.util.Locale;

/**
 * Subclasses inherit the receiver lifecycle, language setup and permission helpers; the static
 * fields are shared by every screen and by the static receiver class.
 */
public abstract class BaseActivity extends AppCompatActivity implements IConstant, IActions {
    private static final String TAG = "BaseActivity";
    /**
     * Non-null only between onStart and onStop, so one screen holds at most one registration.
     */
    private BaseWifiBroadcastReceiver mReceiver;
    /**
     * Shared across all screens; static code such as tryToConnectDevice and wifi_scan relies on
     * some screen's onCreate having set it first.
     */
    public static WifiHelper mWifiHelper;
    protected String tag = this.getClass().getSimpleName();

    /**
     * Default list that requestPermissions1 and requestPermissions2 overwrite with whatever they
     * last requested.
     */
    protected String[] permissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Static gate read by the receiver; it keeps the value from the last onResume of any screen
     * and is false before the first one.
     */
    static boolean isHasAgree;
    public static MainApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers the receiver, because the receiver is built
        // with mWifiHelper and reads mApplication.
        mApplication = MainApplication.getApplication();
        mWifiHelper = WifiHelper.getInstance(mApplication);

    }


    @Override
    protected void onStart() {
        super.onStart();
        registerBroadCastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume lets the receiver begin reacting as soon as the agreement is
        // accepted and the user returns to a screen.
        isHasAgree = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getBoolean("has_agreed_with_agreement", false);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is registered on the application context, so it must be removed here
        // explicitly; nulling it makes the next onStart build a new one.
        if (mReceiver != null) {
            MainApplication.getApplication().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Every field is replaced with the base context's current configuration except uiMode. The
        // locale applied in attachBaseContext therefore survives, while the requested day or night
        // mode is still honoured.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context localeContext = MultiLanguageService.getContextLocale(newBase);  //调用多语言工具类
        // From API 33 the base context is passed through unchanged and no locale is forced here.
        if (Build.VERSION.SDK_INT >= 33) {

            super.attachBaseContext(newBase);
        } else {
            // This runs before onCreate, so on the first screen mApplication may still be null and
            // getLanguage falls back to "1". The mode-to-code mapping is also evaluated here,
            // which can initialise prompt voices as a side effect.
            Locale locale = LangUtil.getLanguage(getLanguage());
            // The locale is set on a copy of the configuration so that the context's own
            // configuration object is not modified.
            Configuration configuration = new Configuration(localeContext.getResources().getConfiguration());
            configuration.setLocale(locale);
            super.attachBaseContext(localeContext.createConfigurationContext(configuration));
        }

    }


    /**
     * Listens for Wi-Fi on/off, association, signal strength, supplicant and overall connectivity
     * changes, plus the app's own "reconnect_ctp" action.
     */
    private void registerBroadCastReceiver() {
        if (mReceiver == null) {
            mReceiver = new BaseWifiBroadcastReceiver(mWifiHelper);
        }
        IntentFilter localIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        localIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        localIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        localIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        localIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);


        localIntentFilter.addAction("reconnect_ctp");

        // From API 26 the overload with an export flag is used; newer platforms require such a
        // flag for receivers registered at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            MainApplication.getApplication().registerReceiver(mReceiver, localIntentFilter, RECEIVER_EXPORTED);
        } else {
            MainApplication.getApplication().registerReceiver(mReceiver, localIntentFilter);
        }
    }

    /**
     * Static nested class, so it holds no reference to the screen; it reaches shared state only
     * through static fields and wifi_scan.
     */
    private static class BaseWifiBroadcastReceiver extends BroadcastReceiver {
        WifiHelper mWifiHelper;

        BaseWifiBroadcastReceiver(WifiHelper wifiHelper) {
            mWifiHelper = wifiHelper;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                WifiInfo wifiInfo;
                NetworkInfo networkInfo;
                ConnectivityManager cm;
                // Each case returns without action until isHasAgree is true.
                switch (action) {
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        if (!isHasAgree) return;
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                        int wifiError = 61172;
                        // Only WIFI_STATE_ENABLED breaks out without reporting. Disabling,
                        // enabling, disabled and unknown states, including -1 when the extra is
                        // missing, all fall through and report 61172.
                        if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
                            Dbug.i(TAG, "NETWORK_test  WIFI_STATE_DISABLING: ");
                        } else if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
                            Dbug.i(TAG, "NETWORK_test  WIFI_STATE_ENABLING: ");
                        } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                            Dbug.i(TAG, "NETWORK_test  WIFI_STATE_DISABLED: ");
                        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            Dbug.i(TAG, "NETWORK_test  已经打开: ");
                            break;
                        } else {
                            Dbug.i(TAG, "NETWORK_test  未知状态: ");
                        }

                        mWifiHelper.notifyWifiError(wifiError);
                        break;


                    // Re-runs the subnet check on request, so another component can trigger a
                    // fresh device check.
                    case "reconnect_ctp":
                        if (!isHasAgree) return;

                        Dbug.e(TAG, "connect-msg reconnect_ctp:");
                        wifi_scan();
                        break;

                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        if (!isHasAgree) return;
                        // With Wi-Fi off, the error reported depends on mobile data. Example:
                        // Wi-Fi off and mobile data connected reports 61169; Wi-Fi off and no
                        // mobile data reports 61172.
                        if (!mWifiHelper.isWifiOpen()) {
                            int wifiErrorNo = 61169;

                            if (!WifiHelper.isNetWorkConnectedType(mApplication, ConnectivityManager.TYPE_MOBILE)) {
                                wifiErrorNo = 61172;
                            }

                            mWifiHelper.notifyWifiError(wifiErrorNo);
                            return;
                        }

                        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
                        // With Wi-Fi on, an active Wi-Fi network is checked by wifi_scan. A
                        // missing network or a non-Wi-Fi one reports 61169 and clears
                        // connectedWifi; missing connection info returns silently.
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            WifiInfo wifiInfo2 = mWifiHelper.getWifiConnectionInfo();
                            if (wifiInfo2 == null) return;
                            Dbug.i(TAG, "ConnectionMSG- Have Wifi Connection:" + wifiInfo2.getSSID());
                            wifi_scan();
                        }
                        else {
                            mWifiHelper.notifyWifiError(61169);
                            mApplication.connectedWifi = false;
                            Dbug.e(TAG, "ConnectionMSG- Don't have Wifi Connection");
                        }
                        break;

                    case WifiManager.RSSI_CHANGED_ACTION:
                        if (!isHasAgree) return;


                        WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo connectionInfo = mWifi.getConnectionInfo();
                        // Signal values are read only while associated with an access point
                        // (non-null BSSID). calculateSignalLevel with 5 maps RSSI to levels 0–4,
                        // and this branch sends no notification.
                        if (connectionInfo.getBSSID() != null) {
                            int quality = connectionInfo.getRssi();
                            int percent = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5);
                        }
                        break;

                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        if (!isHasAgree) return;

                        networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        // Without network info the state cannot be judged, so 61168 is reported
                        // and nothing else changes.
                        if (networkInfo == null) {
                            Dbug.i(TAG, "ConnectionMSG- networkInfo is null");
                            mWifiHelper.notifyWifiError(61168);
                            return;
                        }
                        int networkType = networkInfo.getType();

                        if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                            if (networkType == ConnectivityManager.TYPE_WIFI) {
                                // An empty SSID reports 61170, but processing continues: the
                                // connection is still marked and wifi_scan then either confirms it
                                // or reports 61174.
                                if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
                                    Dbug.i(TAG, "ConnectionMSG- wifiInfo is  empty or ssid is null");
                                    mWifiHelper.notifyWifiError(61170);
                                }
                                mApplication.connectedWifi = true;
                                Dbug.i(TAG, "ConnectionMSG- NETWORK_STATE_CHANGED_ACTION");
                                wifi_scan();

                                if (wifiInfo != null) {
                                    int percent = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                                }
                            } else {
                                Dbug.i(TAG, "ConnectionMSG- networkType is not TYPE_WIFI");
                                mWifiHelper.notifyWifiError(61169);
                                mApplication.connectedWifi = false;
                            }
                        } else {
                            // Any state other than CONNECTED, including intermediate ones such as
                            // connecting, counts as disconnected. It reports 61172, clears
                            // connectedWifi and sends command 2 to CommunicationService.
                            Dbug.i(TAG, "ConnectionMSG- isWifiDisconnected");
                            mWifiHelper.notifyWifiError(61172);
                            mApplication.connectedWifi = false;

                            Intent i = new Intent(mApplication.getApplicationContext(), CommunicationService.class);
                            i.putExtra("service_command", 2);
                            mApplication.startService(i);
                        }
                        break;

                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                        if (!isHasAgree) return;

                        SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

                        Dbug.i(TAG, "ConnectionMSG- supplicantError=" + supplicantError
                                + ", state=" + newState);

                        // Constant-first equals also handles a missing state extra. Only a
                        // disconnect caused by an authentication failure reports 61171; other
                        // supplicant changes are just logged.
                        if (SupplicantState.DISCONNECTED.equals(newState) &&
                                supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                            mWifiHelper.notifyWifiError(61171);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Must only be called after some screen's onCreate has set the static helpers. It mirrors the
     * connectivity case, with two differences: CommunicationService is started once Wi-Fi is on,
     * and a Wi-Fi network is announced directly through notifyWifiConnect without wifi_scan's
     * subnet check.
     */
    public static void tryToConnectDevice() {


        boolean isWifiOpen = mWifiHelper.isWifiOpen();
        if (!isWifiOpen) {
            // Same choice as the receiver: 61169 when mobile data is connected, otherwise 61172.
            int wifiErrorNo = 61169;

            if (!WifiHelper.isNetWorkConnectedType(mApplication, ConnectivityManager.TYPE_MOBILE)) {
                wifiErrorNo = 61172;
            }

            mWifiHelper.notifyWifiError(wifiErrorNo);
            return;
        }


        // Started before the active network is examined, so the service runs even when no Wi-Fi
        // network is active yet.
        mApplication.startService(new Intent(mApplication, CommunicationService.class));
        ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo wifiInfo = mWifiHelper.getWifiConnectionInfo();
            if (wifiInfo == null) return;
            Dbug.i(TAG, "tryToConnectDevice:" + wifiInfo.getSSID());

            mWifiHelper.notifyWifiConnect(wifiInfo);

        } else {
            Dbug.e(TAG, "tryToConnectDevice: No Wifi Connection");
        }

    }

    /**
     * 根据当前WiFi的IP网段校验设备，匹配则通知已连接，否则通知设备不匹配
     */
    protected static void wifi_scan() {

        WifiManager mWifi1 = (WifiManager) MainApplication.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = mWifi1.getConnectionInfo();
        // The device is recognised only by the IP address the phone holds on the current network;
        // substring matching is used, not a prefix test.
        String wifiIP = WifiHelper.getWifiIP(connectionInfo);

        //此处根据IP网段验证设备
        if (wifiIP.contains("192.168.80.") || wifiIP.contains("192.168.8.") || wifiIP.contains("192.168.28.")) ;
        else {
            // No match on any listed subnet reports 61174 and clears connectedWifi, even though
            // the phone may be on some other Wi-Fi network.
            mApplication.connectedWifi = false;
            Dbug.e(TAG, "ConnectionMSG- Device error 设备不对!!");
            mWifiHelper.notifyWifiError(61174);
            return;

        }
        // A matching subnet marks the link connected only if WifiHelper still sees Wi-Fi as open;
        // otherwise nothing changes and nothing is reported.
        if (mWifiHelper.isWifiOpened()) {
            mApplication.connectedWifi = true;
            mWifiHelper.notifyWifiConnect(connectionInfo);
        }
    }


    // 按语言模式初始化提示音并返回语言编号
    protected String getLanguage() {
        // Mode -1 defers to the device language. Mode 0 uses prompt voice set 1; modes 1–10 use
        // voice set 3 and return their own code. Example: languageMode 4 initialises voice 3 and
        // returns "3". A null application or any other mode returns "1" without touching the voice
        // prompts.
        if (mApplication != null) {
            if (mApplication.languageMode == -1) {
                return LangUtil.getDeviceLanguageCode(mApplication);
            } else if (mApplication.languageMode == 0) {
                (SoundPoolHelper.getInstance()).initVoice(1);
                return "1";
            } else if (mApplication.languageMode == 1) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "5";
            } else if (mApplication.languageMode == 2) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "7";
            } else if (mApplication.languageMode == 3) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "6";
            } else if (mApplication.languageMode == 4) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "3";
            } else if (mApplication.languageMode == 5) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "8";
            } else if (mApplication.languageMode == 6) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "16";
            } else if (mApplication.languageMode == 7) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "15";
            } else if (mApplication.languageMode == 8) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "11";
            } else if (mApplication.languageMode == 9) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "4";
            } else if (mApplication.languageMode == 10) {
                (SoundPoolHelper.getInstance()).initVoice(3);
                return "10";
            }
        }
        return "1";
    }

    protected void setLanguage() {
        // getLanguage is called for its side effect on the prompt voice as well as for the code.
        String languageCode = getLanguage();
        // Applies the code to this screen at runtime, unlike attachBaseContext, which only affects
        // contexts created after it.
        AppUtils.changeAppLanguageOnId(BaseActivity.this, languageCode);
        Dbug.i("语言", "languageModeMain=  ,mApplication.languageMode=" + mApplication.languageMode + " ,languageIndex=" + languageCode);
    }

    public boolean requestPermissions1() {

        // Agreement is checked first, so no system permission dialog appears until the policy is
        // accepted; the user sees a toast instead.
        if (!PreferencesHelper.getSharedPreferences(MainApplication.getApplication())
                .getBoolean("has_agreed_with_agreement", false)) {
            ToastUtils.show(R.string.read_policy);
            return false;
        }
        // 判断是否用户已同意权限(ContextCompat.checkSelfPermission(获取的当前的上下文context，所请求的权限名称)
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // 发起权限申请(ActivityCompat.requestPermissions(当前上下文this，所请求的权限名称，申请成功标志（用于会调）)；
            permissions = new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            };
            // Only coarse location is checked, but both location permissions are requested under
            // code 110; the result arrives later in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(BaseActivity.this, permissions, 110);

            // false means a request is pending or refused, so the caller must wait for the result
            // before continuing.
            return false;
        }
        // 已有权限,则正常操作
        return true;
    }

    /**
     * Unlike requestPermissions1, no agreement check is made. Both platform paths use request code
     * 111, so a result handler cannot tell them apart by code.
     */
    public boolean requestPermissions2() {
        // 判断是否用户已同意权限(ContextCompat.checkSelfPermission(获取的当前的上下文context，所请求的权限名称)
        // Android13之前 使用能读写的权限

        if (Build.VERSION.SDK_INT >= 33) {

            // From API 33 only image access is checked, but image, video and audio access are
            // requested together.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissions = new String[]{
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_VIDEO,
                        android.Manifest.permission.READ_MEDIA_AUDIO
                };
                // 发起权限申请(ActivityCompat.requestPermissions(当前上下文this，所请求的权限名称，申请成功标志（用于会调）)；
                ActivityCompat.requestPermissions(BaseActivity.this, permissions, 111);

                return false;
            }

        } else {
            // Below API 33, write access is checked, and write and read access are requested
            // together.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                permissions = new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                };
                // 发起权限申请(ActivityCompat.requestPermissions(当前上下文this，所请求的权限名称，申请成功标志（用于会调）)；
                ActivityCompat.requestPermissions(BaseActivity.this, permissions, 111);

                return false;
            }
        }

        // 已有权限,则正常操作

        return true;
    }


}
