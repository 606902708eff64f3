/*
 * Home screen of the app. It reads the Wi-Fi IP subnet to tell which kind of drone link the phone
 * is on, starts the matching connection, and sends button taps to the control, settings and help
 * screens. For 192.168.80.x it starts CommunicationService aimed at 192.168.80.1. For 192.168.28.x
 * it runs the UDP GPS client and server against 192.168.28.1. For 192.168.8.x it starts the other
 * CommunicationService through initSocket. onConnected, onError and wifi_scan share the online
 * flag, the type field and application-wide state such as connectedWifi and PLANE_TYPE, while
 * broadcasts from the services arrive in MenuBroadcastReceiver and upload results in mHandler.
 */
package com.zenrafen.rxdrone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.PreferencesHelper;
import com.Util.SoundPoolHelper;
import com.Util.UDPClientGPS;
import com.Util.UDPServerGPS;
import com.Util.WifiHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.FTPClientUtil;
import com.fh.hdutil.PathUtil;
import com.fh.hdutil.UDPClientManager;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.FlyCommand;
import com.fh.util.ToastUtils;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.ViewUtils;
import com.valtetor.view.annotation.ViewInject;
import com.valtetor.view.annotation.event.OnClick;
import com.task.IGpsListener;
import com.daldanex.service.ScanLocationService;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.device.cmd.CommandHandler;
import com.zenrafen.dialog.GpsDialog;
import com.zenrafen.dialog.PwdDialog;
import com.zenrafen.service.hdservice.CommunicationService;
import com.zenrafen.widget.DetectorThread;
import com.zenrafen.widget.IjkVideoView;

import java.util.List;
import java.util.Locale;

/**
 * Implements OnWifiCallBack so that mWifiHelper can deliver onConnected and onError; onCreate
 * registers this activity with it.
 */
public class MainActivity extends BaseActivity implements ICommon, FlyCommand,OnWifiCallBack{

	private static final String TAG = "MainActivity";

	/**
	 * SSID last read from mWifiHelper. When Wi-Fi is off or the subnet is unknown it is replaced
	 * by a label string from resources or set to null, so it does not always hold a real network
	 * name.
	 */
	private String connectedSSID;

	@ViewInject(R.id.main_ac)
    private RelativeLayout main_ac;
	
	@ViewInject(R.id.m_ssid)
	private TextView m_ssid;
	
	@ViewInject(R.id.mian_setting)
	private TextView mian_setting;

	@ViewInject(R.id.btnRL_hfun)
	private RelativeLayout btnRL_hfun;

	@ViewInject(R.id.ll_hfcam)
	private LinearLayout ll_hfcam;

	@ViewInject(R.id.main_help)
	private TextView main_help;

	@ViewInject(R.id.linear_set)
	private LinearLayout linear_set;

	@ViewInject(R.id.linear_help)
	private LinearLayout linear_help;

	@ViewInject(R.id.openwifi)
	private TextView openwifi;

	@ViewInject(R.id.website)
	private ImageView website;

	@ViewInject(R.id.startBtn)
	private TextView startBtn;

	@ViewInject(R.id.startBtn_hfun)
	private TextView startBtn_hfufo;

	@ViewInject(R.id.text_setting)
	private TextView text_setting;
	@ViewInject(R.id.text_start)
	private TextView text_start;
	@ViewInject(R.id.text_operation)
	private TextView text_operation;

	@ViewInject(R.id.hfun_settingBtn)
	private TextView settingBtn;


	/**
	 * Read from the "data" preferences. setRadioListener writes true and commits before onStart
	 * reads it back, so it is true after every onStart.
	 */
	private boolean flight = true;
	/**
	 * Editor on the "data" preferences. getEdit creates it before setRadioListener first uses it
	 * in onStart, and onStart replaces it after that call.
	 */
	private SharedPreferences.Editor editor;
	private int languageModeMain = -1;
	/**
	 * Fetched lazily by openWIFI. Until then isExsits returns null without a lookup.
	 */
	private WifiManager wifiMgr;


	private MenuBroadcastReceiver mReceiver;

	@ViewInject(R.id.wifi_drop_layout)
	private LinearLayout chooseWIFI;

	@ViewInject(R.id.btnRL_hrwifi)
	private LinearLayout btnRL_hrwifi;

	@ViewInject(R.id.wifi_open_img)
	private ImageView openWifiSetting;


	@ViewInject(R.id.startBtn_drc)
	private ImageView startBtn_drc;

	@ViewInject(R.id.setting_rc)
	private TextView setting_rc;

	@ViewInject(R.id.help_rc)
	private TextView help_rc;

	@ViewInject(R.id.view_4drc)
	private RelativeLayout view_4drc;

	@ViewInject(R.id.bg_top_logo)
	private ImageView bg_top_logo;

	/**
	 * Link kind chosen from the subnet: 0 for 192.168.8.x, 1 for 192.168.80.x (and for an
	 * unrecognised subnet in startBtnClick), 2 for 192.168.28.x. It stays -1 until one is picked,
	 * and udateRunnable passes it to AppUtils.getDeviceVersion.
	 */
	private int type = -1;
	/**
	 * These are the same values FirmwareUploadRunnable sends to mHandler, so both files must
	 * change together.
	 */
	private static final int MSG_UPLOAD_FINISH = 256;
	private static final int MSG_UPLOAD_FAILED = MSG_UPLOAD_FINISH + 1;

	/**
	 * Holds the latest dialog opened by openProgressDialog. closeProgressDialog dismisses it only
	 * while it is showing, so a delayed handler message after a manual dismissal does nothing.
	 */
	ProgressDialog pDialog;

	/**
	 * Created on the first "device_pwd_set" broadcast and reused afterwards; show is skipped while
	 * it is already on screen.
	 */
	PwdDialog pwdDialog;
	
	/**
	 * The no-title feature has to be requested before setContentView, or the platform throws.
	 * ViewUtils.inject must run before getEdit and showUI because both write to the injected
	 * views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉信息栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mApplication.initBugly();

		setContentView(R.layout.activity_main);

		ToastUtils.init(getApplicationContext());
		PathUtil.initPath(getApplicationContext());
		// Clears the cached device version text at each launch, so a value stored by an earlier
		// run is not carried into this one.
		com.valtetor.util.PreferencesHelper.remove(getApplicationContext(), "device_version_msg");
		SoundPoolHelper.getInstance().init(this);
		mApplication.initApp();
		mApplication.initOther();
		com.jieli.lib.stream.util.Dbug.openOrCloseDebug(false);
		mWifiHelper.registerOnWifiCallback(this);
		ViewUtils.inject(this);

		getEdit();
		initReceiver();
		DetectorThread.initOpencvJni(this);
		showUI();

	}
	

	/**
	 * Chooses the device link from the Wi-Fi IP's subnet. Each matching subnet returns early, and
	 * a null, empty or unknown address falls through to closing the socket and showing the
	 * disconnected label.
	 */
	@Override
	public void onConnected(WifiInfo wifiInfo) {
		connectedSSID = mWifiHelper.getCurrentConnectedSsid();
		Dbug.w(tag, "ConnectionMSG: SSID=" + connectedSSID);
		// state 2: the client is still connecting
		if (ClientManager.getClient().getState() == 2) {
			Dbug.w(tag, "ConnectionMSG- DEVICE_STATE_CONNECTING: it is connecting");
			return;
		}
		// Uses the open-Wi-Fi text in place of a missing SSID, so the label set on a matching
		// subnet is never blank.
		if (connectedSSID == null || connectedSSID.isEmpty()) {
			connectedSSID = getString(R.string.open_wifi);
		}
		String ip = mWifiHelper.getWifiIP(wifiInfo);
		if (ip != null && !TextUtils.isEmpty(ip)) {
			if (ip.contains("192.168.80.")) {
				mApplication.connectedWifi = true;
				mApplication.PLANE_TYPE = 0;
				online = true;
				setWifiName(connectedSSID);
				m_ssid.setText(connectedSSID);
				connectDevice("192.168.80.1");
				return;
			}
			if (ip.contains("192.168.28.")) {
				initQuanZhi();
				mApplication.connectedWifi = true;
				online = true;
				setWifiName(connectedSSID);
				m_ssid.setText(connectedSSID);
				ToastUtils.show(R.string.connectsucces);
				return;
			}
			// The 192.168.8.x link skips setWifiName. initSocket starts its service only when
			// CommandHub is not already active.
			if (ip.contains("192.168.8.")) {
				mApplication.connectedWifi = true;
				online = true;
				type = 0;
				initSocket();
				m_ssid.setText(connectedSSID);
				return;
			}
		}
		// Reached for a null or empty IP or any other subnet. connectedSSID is cleared and then
		// set to the disconnected label text, which m_ssid then shows.
		mApplication.connectedWifi = false;
		connectedSSID = null;
		if (mApplication != null) {
			mApplication.CloseSocket();
		}
		getApplicationContext().sendBroadcast(new Intent("com.jieli.dv.running2_connection_timeout"));
		connectedSSID = getString(R.string.disconnect_wifi);
		online = false;
		mApplication.connectedWifi = false;
		m_ssid.setText(R.string.disconnect_wifi);
	}

	/**
	 * Handles five error codes from mWifiHelper; any other code is only logged. The named cases
	 * are identified by their own log messages.
	 */
	@Override
	public void onError(int errorCode) {
		Dbug.e(tag, "ConnectionMSG:ConnectionMSG- onError >>> errCode = " + errorCode);
		NetworkInfo info = null;
		switch (errorCode) {
		case 61169:
			closeUdpServer();
			break;
		case 61171: {
			// For this code the stored SSID is only read and logged; connection state is left
			// unchanged.
			String ssid = PreferencesHelper.getSharedPreferences(getApplicationContext())
					.getString("current_wifi_ssid", "");
			Dbug.w(tag, "ConnectionMSG- ERROR_WIFI_PWD_NOT_MATCH: ssid=" + ssid);
			if (ssid != null) {
				ssid.contains("wifi_camera_ac54_");
				return;
			}
			break;
		}
		case 61172:
		// Treated like the unmatched-subnet path in onConnected. It also closes the ClientManager
		// client if connected and stops the UDP GPS server.
		case 61174:
			Dbug.e(tag, "ConnectionMSG:ConnectionMSG- onError ERROR_NETWORK_NOT_OPEN");
			if(ClientManager.getClient().isConnected()){
				ClientManager.getClient().close();
			}
			mApplication.connectedWifi = false;
			connectedSSID = null;
			getApplicationContext().sendBroadcast(new Intent("com.jieli.dv.running2_connection_timeout"));
			Dbug.e(tag, "ConnectionMSG- Wi-Fi is disable !!");
			connectedSSID = getString(R.string.disconnect_wifi);
			online = false;
			mApplication.connectedWifi = false;
			m_ssid.setText(R.string.disconnect_wifi);
			closeUdpServer();
			return;
		case 61173: {
			Dbug.e(tag, "ConnectionMSG:ConnectionMSG- onError ERROR_WIFI_IS_CONNECTED");
			// When an active network exists and the Wi-Fi IP is on 192.168.80.x, the device
			// connection is started again. The extraInfo test only affects logging.
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				info = connectivityManager.getActiveNetworkInfo();
			}
			if (info != null) {
				String extraInfo = info.getExtraInfo();
				String ip = WifiHelper.getWifiIP(mApplication);
				Dbug.e(tag, "ConnectionMSG- getExtraInfo=" + extraInfo + ", " + info.getDetailedState());
				if (TextUtils.isEmpty(extraInfo) || !extraInfo.contains("wifi_camera_ac54_")
						|| info.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {
					Dbug.e(tag, "ConnectionMSG- getExtraInfo is null");
				}
				if (ip.contains("192.168.80.")) {
					connectDevice("192.168.80.1");
				}
			}
			closeUdpServer();
			return;
		}
		default:
			break;
		}

	}
	
	 /**
     * 外部设备挂载状态信息回调
     *
     * @param mountType 当前设备挂载类型
     * @param path      挂载路径
     */
	public void onMountState(String mountType, String path) {
		// The mount type arrives as a string. "0" marks the SD card absent, "1" marks it present
		// and shows a toast, and other values leave the stored state as it is.
		switch (mountType){
			case "0":
				mApplication.setSdcardExist(false);
				break;
			case "1":
				mApplication.setSdcardExist(true);
				ToastUtils.show(getString(R.string.sdcard_online));
				break;
			case "-1":
				if (!TextUtils.isEmpty(path)) {
				}
				break;
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Puts the app's chosen locale back on the resources on every configuration change, so the
		// app language stays in force after a system change. Mode -1, or any value outside 0 to
		// 10, keeps Locale.US; mode 6, for example, gives ru_RU. The updated configuration, not
		// newConfig, is passed to super.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Configuration config = getResources().getConfiguration();
		config.locale = Locale.US;
		if (mApplication.languageMode == 0) {
			config.locale = Locale.CHINESE;
		} else if (mApplication.languageMode == 1) {
			config.locale = Locale.ENGLISH;
		} else if (mApplication.languageMode == 2) {
			config.locale = Locale.GERMAN;
		} else if (mApplication.languageMode == 3) {
			config.locale = Locale.FRENCH;
		} else if (mApplication.languageMode == 4) {
			config.locale = Locale.JAPANESE;
		} else if (mApplication.languageMode == 5) {
			config.locale = Locale.ITALIAN;
		} else if (mApplication.languageMode == 6) {
			config.locale = new Locale("ru", "RU");
		} else if (mApplication.languageMode == 7) {
			config.locale = new Locale("pl", "PL");
		} else if (mApplication.languageMode == 8) {
			config.locale = new Locale("es", "ES");
		} else if (mApplication.languageMode == 9) {
			config.locale = Locale.KOREAN;
		} else if (mApplication.languageMode == 10) {
			config.locale = new Locale("pt", "PT");
		}
		getResources().updateConfiguration(config, dm);
		super.onConfigurationChanged(getResources().getConfiguration());
	}
	

	/**
	 * Opens the system screen that grants this package write-settings access when it is not yet
	 * granted; it does not wait for the user's answer.
	 */
	private void requestWrite() {
		boolean isHasPermission = Settings.System.canWrite(this);
	    if (!isHasPermission) {  
	        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);  
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        intent.setData(Uri.parse("package:" + getPackageName()));  
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        startActivity(intent);  
	    }  
	}

	
	
	
	/**
	 * Only request code 110 is handled. For each granted coarse-location permission, GPS off
	 * brings up the GPS dialog and GPS on starts a Wi-Fi scan that keeps any existing client.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 110:
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {// PERMISSION_GRANTED
					if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

						boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

						if (!isGPS) {
							showGPSDialog();

						} else {
							wifi_scan(false);
						}
					}
				}
			}
			break;
		}
	}


	/**
	 * An existing mReceiver is reused. It is registered on the application context, so onDestroy
	 * must unregister it from that same context. From API 26 the not-exported flag limits it to
	 * broadcasts from the app itself.
	 */
	private void initReceiver() {
		if (null == mReceiver) {
			mReceiver = new MenuBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jieli.dv.running2_init_ctp_socket_success");
		filter.addAction("com.jieli.dv.running2_device_connection_error");
		filter.addAction("com.jieli.dv.running2_device_wifi_disconnect");
		filter.addAction("com.jieli.dv.running2_sdcard_state");
		filter.addAction("com.jieli.dv.running2_dev_access");
		filter.addAction("com.jieli.dv.running2_5g_state");
		filter.addAction("device_pwd_set");
		if (Build.VERSION.SDK_INT >= 26) {
			this.getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.getApplicationContext().registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * Starts ScanLocationService with command 2002 only while the application's snapshot list is
	 * empty. Because this runs in every onResume, each resume with an empty list sends the command
	 * again.
	 */
	private void initService() {
		if (MainApplication.getApplication().snapshot_list.size()<1){
			Intent i = new Intent("com.daldanex.service.scanlocation");
			i.setClass(this, ScanLocationService.class);
			i.putExtra("cmd", 2002);
			startService(i);
		}

	}

	/**
	 * Reads the "data" preferences, with languageMode defaulting to -1. languageModeMain records
	 * the mode in use so that onStart can tell when another screen has changed it. setLanguage
	 * applies the stored language and prompt voice before refresh() sets the texts.
	 */
	private void getEdit() {
		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		mApplication.languageMode = sp.getInt("languageMode", -1);
		languageModeMain = mApplication.languageMode;
		setLanguage();
		flight = sp.getBoolean("flight", true);
		mApplication.portraitCodec = sp.getInt("orentation_mode", 0);
		editor = sp.edit();
		refresh();
	}

	/**
	 * Writes flight=true and the current light-show flag with commit, which writes synchronously,
	 * then reads flight back from the same file.
	 */
	public void setRadioListener() {
		editor.putBoolean("flight", true);
		editor.putBoolean("light_mode", mApplication.isLightShow);
		editor.commit();

		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		flight = sp.getBoolean("flight", true);

	}

	private boolean is_rx(String s) {
		return s.contains("192.168.80.") || s.equals("192.168.8.");
	}

	/**
	 * Sets isQuanzhi from the SSID: any SSID containing "M8" makes it true, and every other SSID
	 * makes it false. It also resets the top logo. A null SSID leaves both untouched.
	 */
	private void setWifiName(String ssid) {
		if (ssid == null)
			return;

		if (ssid.contains("M8"))
			mApplication.isQuanzhi = true;
		else
			mApplication.isQuanzhi = false;

		if (ssid.contains("KAI")) {
			if (ssid.contains("FPV")) {

			} else {

			}

		}
		bg_top_logo.setImageResource(R.mipmap.background_main_top);
	}

	/**
	 * True while the phone is on one of the three recognised subnets. It is passed to the control
	 * screens as the "online" extra and checked in onResume to decide whether to scan again.
	 */
	private boolean online;

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the camera type to 0 on every resume, before any reconnect below.
		mApplication.getDeviceSettingInfo().setCameraType(0);
		
		// Scans only when offline and isHasAgree is set, so an established link is not restarted
		// on each resume.
		if(!online && isHasAgree)
		{
			wifi_scan(false);
		}
		getScreenSize();
		
		initService();
	}

	/**
	 * Tracks the switch state on this screen only. It starts false whatever the real Wi-Fi state
	 * is, so the first tap always tries to turn Wi-Fi on.
	 */
	boolean open = false;

	/**
	 * Does nothing beyond setting the "unknow" label value while Wi-Fi is off. closeClient closes
	 * an existing client before reconnecting on the 192.168.80 subnet.
	 */
	private void wifi_scan(boolean closeClient) {

		connectedSSID = "unknow";
		if (mWifiHelper.isWifiOpen()) {
			connectedSSID = mWifiHelper.getCurrentConnectedSsid();
			String ip_connected = mWifiHelper.getWifiIP(getApplicationContext());
			Dbug.i(tag, "ConnectionMSG:connect-msg >ssid: " + connectedSSID+" ,ip = "+ip_connected);
			// Uses the same subnet dispatch as onConnected, but also records type. For
			// 192.168.80.x it copies the device's video_eis flag into IjkVideoView.isBitmapShow
			// before connecting.
			if (ip_connected.contains("192.168.80.")) {
				online = true;
				setWifiName(connectedSSID);
				// Closes the old client first only when the caller asks for it, so connectDevice
				// then starts from a closed connection.
				if (closeClient && ClientManager.getClient().isConnected()) {
					ClientManager.getClient().close();
					Dbug.i(tag, "ConnectionMSG:wifi_scan-close: ");
				}
				showUI();
				type=1;
				mApplication.PLANE_TYPE = 0;
				IjkVideoView.isBitmapShow = mApplication.getDeviceDesc().getVideo_eis();
				connectDevice("192.168.80.1");
				m_ssid.setText(connectedSSID);
			}
			else if (ip_connected.contains("192.168.28.")) {//quanzhi
				online = true;
				setWifiName(connectedSSID);
				showUI();
				type=2;
				initQuanZhi();
				m_ssid.setText(connectedSSID);
			}
			else if (ip_connected.contains("192.168.8.")) {
				online = true;
				type=0;
				initSocket();
				m_ssid.setText(connectedSSID);
			}
			else {
				connectedSSID = null;
				online = false;
				mApplication.connectedWifi=false;
				m_ssid.setText(R.string.disconnect_wifi);
			}
		}
	}

	/**
	 * Hands the connection to CommunicationService with service command 1. The connect_ip extra is
	 * left out for a null or empty address. startService is asynchronous, so this returns before
	 * any connection exists.
	 */
	public void connectDevice(String connectIP) {
		ClientManager.getClient().isConnected();
		Intent i = new Intent(this.getApplicationContext(), CommunicationService.class);
		i.putExtra("service_command", 1);
		if (connectIP != null && !TextUtils.isEmpty(connectIP)) {
			i.putExtra("connect_ip", connectIP);
		}

		startService(i);
	}

	/**
	 * Goes through MainApplication.sendToService only when CommandHub reports itself inactive, so
	 * repeated calls while active send nothing.
	 */
	public void initSocket() {
		if(!CommandHub.getInstance().isActive()) {
			Intent in = new Intent(this, com.zenrafen.service.CommunicationService.class);
			in.putExtra("service_command", 1);
			MainApplication.sendToService(this, in);
		}
		
	}

	
	
	@Override
	protected void onStart() {
		super.onStart();
		setRadioListener();
		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		flight = sp.getBoolean("flight", true);

		editor = sp.edit();

		// For example, with languageModeMain 1 and languageMode 3 after a settings change, the
		// texts are reset once and languageModeMain becomes 3, so the next onStart skips refresh.
		if (mApplication.languageMode != languageModeMain) {
			languageModeMain = mApplication.languageMode;
			refresh();
		}
	}

	

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Stops both communication services and the UDP server before unregistering the receiver. It
	 * then removes all pending handler messages, so delayed upload toasts and dialog closes do not
	 * run after the activity is gone. ClientManager and UDPClientManager are released last, before
	 * super.
	 */
	@Override
	protected void onDestroy() {
		Dbug.i(tag, "ConnectionMSG:destroy main");
		stopService(new Intent(this, CommunicationService.class));
		stopService(new Intent(this, com.zenrafen.service.CommunicationService.class));
		closeUdpServer();
		if (mReceiver != null) {
			this.getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		UDPClientGPS.getInstance().closeGpsUdp();
		ClientManager.release();
		UDPClientManager.release();
		super.onDestroy();
	}

	
	// get disPlay_width
	private void getScreenSize() {
		// Stores the default display size in pixels in static MainApplication fields. A 1920x1080
		// landscape screen, for example, gives screenWidth 1920 and screenHeight 1080.
		WindowManager wm = this.getWindowManager();
		
		Display display = wm.getDefaultDisplay();
		
		Point size = new Point();
		
		display.getSize(size);
		
		MainApplication.screenHeight = size.y;
		
		MainApplication.screenWidth = size.x;

	}

	/**
	 * Reassigns every label from resources so the labels follow the current locale after a
	 * language change.
	 */
	private void refresh() {
		startBtn_hfufo.setText(R.string.start_hf);
		mian_setting.setText(R.string.Setting);
		settingBtn.setText(R.string.Setting);
		help_rc.setText(R.string.help);
		setting_rc.setText(R.string.Setting);
		main_help.setText(R.string.help);
		openwifi.setText(R.string.open_wifi);
		startBtn.setText(R.string.start_hf);
		text_setting.setText(R.string.Setting);
		text_start.setText(R.string.start_hf);
		text_operation.setText(R.string.instructions);
	}

	/**
	 * All three start views share startBtnClick, so its OTA, permission and double-tap checks
	 * apply to each of them.
	 */
	@OnClick(value ={R.id.btnRL_hfun})
	private void startHfcamClick(View view) {
		startBtnClick();
	}
	
	@OnClick(value ={R.id.startBtn})
	private void startBtnClick(View view) {
		startBtnClick();
	}
	@OnClick(value ={R.id.startBtn_hfun})
	private void startBtnHFClick(View view) {
		startBtnClick();
	}
	
	/**
	 * With Wi-Fi off, the control screen opens offline. With Wi-Fi on, it opens only once
	 * ClientManager's client is connected; otherwise the user gets two toasts and stays here.
	 */
	@OnClick(value ={R.id.startBtn_drc})
	private void startBtnRCClick(View view) {
		if (mWifiHelper.isWifiClosed()) {
			ToastUtils.show(R.string.disconnect_wifi);
			startBtnClick();
			return;
		}
		if (ClientManager.getClient().isConnected()) {
			startBtnClick();
		} else {
			ToastUtils.show(R.string.pair_txt);
			ToastUtils.show("关闭WiFi可以进入操控页面");
		}
	}

	/**
	 * The gates run in order: a pending OTA step 1 blocks everything, requestPermissions1 must
	 * pass, then AppUtils.isFastDoubleClick(500) can drop a repeated tap. After that the subnet
	 * picks the screen. 192.168.8.x opens ManualCtrlActivity and every other case opens
	 * HDManualCtrlActivity; an unknown subnet sends online=false and switches the bitmap view off.
	 */
	private void startBtnClick() {
		if(mApplication.getDeviceDesc().getOtaStep()==1) {
			ToastUtils.show(getString(R.string.must_continue_to_be_upgraded));
			return;
		}
		if(requestPermissions1()) {
			Dbug.i(tag, "ConnectionMSG:MainConnectDevice click: " + ClientManager.getClient().isConnected());
			if (AppUtils.isFastDoubleClick(500)) {
				return;
			}
			if (mWifiHelper.isWifiClosed()) {
				Intent i = new Intent(this, HDManualCtrlActivity.class);
				i.putExtra("online", false);
				startActivity(i);
				return;
			}
			String ip_connected = mWifiHelper.getLocalIpAddress();
			if (ip_connected.contains("192.168.80.")) {
				type = 1;
				mApplication.PLANE_TYPE = 0;
				IjkVideoView.isBitmapShow = mApplication.getDeviceDesc().getVideo_eis();
				Intent i = new Intent(this, HDManualCtrlActivity.class);
				i.putExtra("online", online);
				startActivity(i);

			} else if(ip_connected.contains("192.168.28.")){
				type = 2;
				initQuanZhi();
				Intent i = new Intent(this, HDManualCtrlActivity.class);
				i.putExtra("online", online);
				startActivity(i);
				
			}else if(ip_connected.contains("192.168.8.")){
				type = 0;
				Intent i = new Intent(this, ManualCtrlActivity.class);
				i.putExtra("online", online);
				startActivity(i);
			}else{
				type=1;
				mApplication.PLANE_TYPE = 0;
				IjkVideoView.isBitmapShow = false;
				Intent i = new Intent(this, HDManualCtrlActivity.class);
				i.putExtra("online", false);
				startActivity(i);
			}
			Dbug.i(tag, "ConnectionMSG: type= " + type+" ,online= "+online);

		}		
		
	}
	
	/**
	 * The GPS check only adds a dialog. The Wi-Fi settings screen opens and isOK is set true in
	 * every case.
	 */
	@OnClick(value = { R.id.wifi_open_img})
	private void openWIFISetting(View view) {
		if(requestPermissions1()) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!isGPS) {
				showGPSDialog();

			}
		}
		isOK = true;
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

		startActivity(intent);
	}

	/**
	 * && skips requestPermissions2 when the first check fails, so the success toast needs both
	 * checks to pass.
	 */
	@OnClick(value = { R.id.bt_request})
	private void requestPermission(View view) {
		if(requestPermissions1() && requestPermissions2()){
			ToastUtils.show(getString(R.string.get_permissions_suc));
		}
	}

	/**
	 * Behaves the same as openWIFISetting, for the drop-down layout.
	 */
	@OnClick(value = { R.id.wifi_drop_layout})
	private void openWIFISetting_(View view) {
		if (requestPermissions1()) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!isGPS) {
				showGPSDialog();
			}
		}
		isOK = true;
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(intent);
	}
	
	@OnClick(value = { R.id.refresh_wifi})
	private void refreshWifi(View view) {
	}
	
	@OnClick(value = { R.id.hfun_settingBtn})
	private void settingBtnClick(View view) {
		goToSetting();
	}
	
	@OnClick(value = { R.id.website})
	private void sebsiteBtnClick(View view) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse("http://www.drone-maker.example/");
		intent.setData(content_url);
		startActivity(intent);
	}
	
	@OnClick(value = { R.id.linear_help})
	private void toHfcamHelp(View view) {
		Intent i = new Intent(this , HelpActivity.class);
		startActivity(i);
	}
	
	@OnClick(value = { R.id.help_rc})
	private void toHelp(View view) {
		
		Intent i = new Intent(this , PdfActivity.class);
		startActivity(i);
	}
	
	@OnClick(value = { R.id.setting_rc})
	private void toRCHelp(View view) {
		toHelp(view);
	}
	
	@OnClick(value = { R.id.linear_set})
	private void toHfcamSet(View view) {
		goToSetting();
	}
	
	@OnClick(value = { R.id.main_help})
	private void toSet(View view) {
		goToSetting();
	}
	
	@OnClick(value = { R.id.mian_setting})
	private void toRCSet(View view) {
		goToSetting();
	}

	/**
	 * SettingActivity gets video_type 1 for 192.168.80.x, 2 for 192.168.28.x, and 0 for anything
	 * else, including 192.168.8.x and no Wi-Fi.
	 */
	private void goToSetting(){
		String ip_connected = mWifiHelper.getLocalIpAddress();
		if (ip_connected.contains("192.168.80.")) {
			Intent i = new Intent(this, SettingActivity.class);
			i.putExtra("video_type", 1);
			startActivity(i);
		}else if (ip_connected.contains("192.168.28.")) {//quanzhi
			Intent i = new Intent(this, SettingActivity.class);
			i.putExtra("video_type", 2);
			startActivity(i);
		}
		else{
			Intent i = new Intent(this, SettingActivity.class);
			i.putExtra("video_type", 0);
			startActivity(i);
		}
	}
	
	/**
	 * A repeat tap filtered by isFastDoubleClick(1000) is ignored. Otherwise open is flipped and
	 * Wi-Fi is switched to match, with the icon changed first.
	 */
	@OnClick(value = {R.id.openwifi})
	private void openWIFI(View view) {
		if (null == wifiMgr) {
			wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		}

		if (AppUtils.isFastDoubleClick(1000)) {
			return;
		}

		open = !open;
		if (open) {
			ToastUtils.show(getString(R.string.opening_wifi));
			openWifiSetting.setImageResource(R.drawable.btn_switch);
			wifiMgr.setWifiEnabled(true);
		} else {
			openWifiSetting.setImageResource(R.drawable.btn_btn_switch_pre);
			wifiMgr.setWifiEnabled(false);
		}

	}

	/**
	 * Builds an open network profile (key management NONE) with the SSID wrapped in double quotes,
	 * as WifiConfiguration expects. It adds the profile, then enables it while disabling the
	 * others, and returns what enableNetwork reports.
	 */
	public boolean connectWifiNoPassword(WifiManager wifiManager, String SSID) {
		WifiConfiguration wiConfiguration = new WifiConfiguration();
		wiConfiguration.SSID = "\"" + SSID + "\"";
		wiConfiguration.status = WifiConfiguration.Status.ENABLED;
		wiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		return wifiManager.enableNetwork(wifiManager.addNetwork(wiConfiguration), true);
	}

	/**
	 * Removing the runnable before posting keeps at most one check pending, and each call restarts
	 * the 1200 ms delay.
	 */
	private void checkUdate() {
		mHandler.removeCallbacks(udateRunnable);
		mHandler.postDelayed(udateRunnable, 1200);

	}

	private AlertDialog dialogUpdate;

	private GpsDialog mUpdateDialog;
	
	private GpsDialog set5GHz;
	
	private GpsDialog gpsUpdate;

	private boolean isOK = true;

	/**
	 * Reads the device version for the current type. A null string, or one containing "null",
	 * leaves check unchanged. Otherwise it selects FTP choose type 0 and sets check true unless
	 * the version equals the one fixed string below.
	 */
	private Runnable udateRunnable = new Runnable() {
		@Override
		public void run() {
			String version_str = AppUtils.getDeviceVersion(type);
			
			if (version_str != null && !version_str.contains("null")) {
				//for the upgrade
				FTPClientUtil.getInstance().setChooseType(0);
				
			    if (!version_str.equals("B8.2230.H0T17.02.HFWIFI")) {
					check = true;
				} else {
					check = false;
				}
			}
		}
	};

	/**
	 * Set by udateRunnable and by upload results in mHandler: true after a failed upload and false
	 * after a successful one.
	 */
	private boolean check = false;

	/**
	 * The dialog is built once and reused, and its texts are set again on each show. Confirm calls
	 * udateDevice; cancel sets isOK false.
	 */
	private void showNormalDialog() {
		if (mUpdateDialog == null) {
			mUpdateDialog = new GpsDialog(this, new GpsDialog.DialogListener() {

				@Override
				public void on_dialog_listener(boolean isSubmit) {

					if (isSubmit) {
						udateDevice();
					} else {
						isOK = false;
					}

				}
			});
		}
		mUpdateDialog.setdTitle(R.string.update_tip_m);
		mUpdateDialog.setdMessage(R.string.update_warn);

		mUpdateDialog.setdPositiveButton(R.string.submit);
		mUpdateDialog.setdNegativeButton(R.string.cancel);

		mUpdateDialog.show();
	}
	
	/**
	 * Unlike showNormalDialog, the texts are set only when the dialog is first built. Confirm asks
	 * DeviceClientCmd to switch the device Wi-Fi to 5G; cancel does nothing.
	 */
	private void show5GHzDialog() {
		if (set5GHz == null) {
			set5GHz = new GpsDialog(this, new GpsDialog.DialogListener() {

				@Override
				public void on_dialog_listener(boolean isSubmit) {

					if (isSubmit) {
							DeviceClientCmd.getInstance().changeWifiOn5G(true);
					} 
				}
			});
			set5GHz.setdTitle(R.string.set_5g);
			set5GHz.setdMessage(R.string.set_5g_message);

			set5GHz.setdPositiveButton(R.string.submit);
			set5GHz.setdNegativeButton(R.string.cancel);
		}
		
		set5GHz.show();
	}

	/**
	 * Shows a plain dialog titled with the app version name and keeps it in dialogUpdate.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_gcoding);
		builder.setTitle(getString(R.string.app_version) + "  " + mApplication.getAppVersionName());
		builder.setMessage(getString(R.string.update_tip));
		dialogUpdate = builder.show();

	}

	/**
	 * Builds a new GpsDialog on every call and replaces gpsUpdate. Confirm opens the system
	 * location settings with request code 0.
	 */
	private void showGPSDialog() {
		gpsUpdate = new GpsDialog(this, new GpsDialog.DialogListener() {

			@Override
			public void on_dialog_listener(boolean isSubmit) {

				if (isSubmit) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}

			}
		});
		gpsUpdate.show();

	}

	public void udateDevice() {
	}

	/**
	 * Built with the constructing thread's looper, which for an activity field is the main thread,
	 * so the code below can touch dialogs and toasts. Returning false lets the Handler's own
	 * handleMessage run as well.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			// On success it waits 10 seconds before closing the progress dialog and showing the
			// toast; on failure it waits 1 second.
			case MSG_UPLOAD_FINISH:
				mHandler.postDelayed(new Runnable() {
					public void run() {
						closeProgressDialog();
						Toast.makeText(getApplicationContext(), getString(R.string.update_succ), Toast.LENGTH_SHORT)
								.show();
					}
				}, 10 * 1000);

				break;
			case MSG_UPLOAD_FAILED:
				mHandler.postDelayed(new Runnable() {
					public void run() {
						closeProgressDialog();
						ToastUtils.show(R.string.update_fail);
					}
				}, 1 * 1000);

				break;
			// The obj of message 260 carries a status text, which is compared with the upload
			// result strings from resources; any other text is ignored. On success a CommandHub
			// command is sent first and the dialog closes 8 seconds later. On failure check
			// becomes true and the dialog closes at once.
			case 260:
				String text = (String) msg.obj;
				if (text != null) {
					if (text.equals(getString(R.string.upload_file_success))) {
						Dbug.e("MainActivity", "upload_file_success == 2333333");
						CommandHub.getInstance().sendCommand("1", "0035", "1");
						check = false;
						mHandler.postDelayed(new Runnable() {
							public void run() {
								closeProgressDialog();
								Toast.makeText(getApplicationContext(), getString(R.string.update_succ),
										Toast.LENGTH_SHORT).show();
								check = false;
							}
						}, 8 * 1000);
					} else if (text.equals(getString(R.string.upload_file_failed))) {
						Dbug.e("MainActivity", "upload_file_failed == 555555");
						check = true;
						closeProgressDialog();
						Toast.makeText(getApplicationContext(), getString(R.string.update_fail), Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			}
			return false;
		}
	});
	
	/**
	 * Each call creates a new indeterminate dialog and stores it in pDialog, so
	 * closeProgressDialog reaches only the latest one.
	 */
	private void openProgressDialog(String title, String message) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(title);
		pDialog.setMessage(message);
		pDialog.setIndeterminate(true);
		pDialog.show();
	}

	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	
	/**
	 * Both SSID and password must be non-empty, or the method returns false. A saved network with
	 * the same quoted SSID is enabled as it is, and that result is returned. Otherwise
	 * setWifiParams removes matching profiles, a WPA-PSK profile with the quoted password is added
	 * and enabled, and the method returns false.
	 */
	public boolean addNetWorkAndConnectOnAndroidM(WifiManager wifiManager, List<WifiConfiguration> wifiConfigurationList,
			String ssid, String password) {
		if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {

			WifiConfiguration wifiConfiguration = isWifiConfigurationSaved(wifiConfigurationList, ssid);
			if (wifiConfiguration != null) {
				boolean enable = wifiManager.enableNetwork(wifiConfiguration.networkId, true);
				return enable;
			}
			WifiConfiguration newConfig = setWifiParams(wifiManager, wifiConfigurationList, ssid);
			newConfig.allowedKeyManagement.clear();
			newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			newConfig.preSharedKey = "\"" + password + "\"";
			int netId = wifiManager.addNetwork(newConfig);
			wifiManager.enableNetwork(netId, true);
		}

		return false;
	}

	/**
	 * Compares against the SSID in double quotes, as WifiConfiguration stores it; ssid cam1, for
	 * example, matches the stored value "cam1" with its quotes. Returns the first match, or null.
	 */
	private WifiConfiguration isWifiConfigurationSaved(List<WifiConfiguration> wifiConfigurationList, String ssid) {
		if (null == wifiConfigurationList) {
			if (null != wifiMgr) {
				wifiConfigurationList = wifiMgr.getConfiguredNetworks();
			}
		}
		for (WifiConfiguration config : wifiConfigurationList) {
			if (!TextUtils.isEmpty(config.SSID) && config.SSID.equals("\"" + ssid + "\"")) {
				return config;
			}
		}
		return null;
	}

	/**
	 * 设置wifi参数
	 *
	 * @param wifiManager
	 * @param configurationList
	 * @param ssid
	 * @return
	 */
	public WifiConfiguration setWifiParams(WifiManager wifiManager, List<WifiConfiguration> configurationList,
			String ssid) {
		WifiConfiguration apConfig = new WifiConfiguration();
		apConfig.allowedAuthAlgorithms.clear();
		apConfig.allowedGroupCiphers.clear();
		apConfig.allowedKeyManagement.clear();
		apConfig.allowedPairwiseCiphers.clear();
		apConfig.allowedProtocols.clear();

		// Removes every saved network with the same quoted SSID first, so the profile added next
		// is not a duplicate.
		for (WifiConfiguration config : configurationList) {
			if (!TextUtils.isEmpty(config.SSID) && config.SSID.equals("\"" + ssid + "\"")) {
				wifiManager.removeNetwork(config.networkId);
			}
		}

		apConfig.SSID = "\"" + ssid + "\"";

		apConfig.hiddenSSID = false;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		// Starts as an open network; addNetWorkAndConnectOnAndroidM then switches it to WPA-PSK.
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		return apConfig;
	}

	/**
	 * Exact match on the quoted SSID over wifiMgr's saved networks. Returns null when wifiMgr has
	 * not been created yet or nothing matches.
	 */
	private WifiConfiguration isExsits(String SSID) {

		if (wifiMgr == null)
			return null;

		List<WifiConfiguration> existingConfigs = wifiMgr.getConfiguredNetworks();

		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}
		return null;
	}

	/**
	 * Builds an open profile; the static variant below also marks the network hidden, so the
	 * system probes for it by name.
	 */
	private WifiConfiguration createWifiInfo(String SSID) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + SSID + "\"";

		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
	}

	public static WifiConfiguration createWifiConfiguration(String SSID) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedKeyManagement.clear();
		config.allowedAuthAlgorithms.clear();
		config.hiddenSSID = true;
		config.SSID = "\"" + SSID + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;

	}

	/**
	 * Shows the SSID, the Wi-Fi row and the switch, and hides main_help. It is called from
	 * onCreate and from wifi_scan on the 192.168.80 and 192.168.28 subnets.
	 */
	private void showUI() {
		m_ssid.setVisibility(View.VISIBLE);
		btnRL_hrwifi.setVisibility(View.VISIBLE);
		openwifi.setVisibility(View.VISIBLE);
		main_help.setVisibility(View.INVISIBLE);
	}

	private void initQuanZhi() {
		initQZ("192.168.28.1");
		mApplication.PLANE_TYPE = 1;
		IjkVideoView.isBitmapShow = true;
		mApplication.getDeviceSettingInfo().setFrontFormat(0);
	}

	UDPClientGPS clientGPS;

	/**
	 * clientGPS is fetched once and kept. Each call restarts its UDP link with 150 and the given
	 * IP, resumes it and requests a message, then starts the server on port 7081.
	 */
	private void initQZ(String connectIP) {
		if (clientGPS == null) {
			clientGPS = UDPClientGPS.getInstance();
			clientGPS.setUpdate(false);
		}
		clientGPS.startGpsUdp(150, connectIP);
		clientGPS.resume();
		clientGPS.requestMessage();
		initUdpServer(connectIP, 7081);
	}

	/**
	 * Closes the server and releases its listener before dropping the reference, so initUdpServer
	 * fetches a new instance on the next call.
	 */
	private void closeUdpServer() {
		if (udpServerGPS != null) {
			udpServerGPS.closeUdp();
			udpServerGPS.releaseListener();
			udpServerGPS = null;
		}
	}

	/**
	 * When a server exists but getSocketState reports false, the reference is dropped and nothing
	 * starts in this call; the following call creates it again.
	 */
	private void initUdpServer(String connectIP, int port) {
		if (udpServerGPS == null) {
			udpServerGPS = UDPServerGPS.getInstance();
			udpServerGPS.registerListener(iGpsListener);
			udpServerGPS.startUdp(connectIP, port);// 192.168.28.1,7081
		} else {
			if (!udpServerGPS.getSocketState()) {
				udpServerGPS = null;
			} else {
				udpServerGPS.registerListener(iGpsListener);
				udpServerGPS.startUdp(connectIP, port);// 192.168.28.1,7081
			}
		}
	}

	private UDPServerGPS udpServerGPS;

	/**
	 * Toasts are posted with runOnUiThread so they run on the main thread, whichever thread
	 * delivers the frame.
	 */
	private IGpsListener iGpsListener = new IGpsListener() {

		@Override
		public void onGpsResult(byte[] srcData) {
			// frame header 0xCC 0x5A, type 0x01, group 0x82; srcData[4] holds the length, srcData[5] the command
			if (srcData != null && srcData.length >= 6
					&& srcData[0] == (byte) 0xCC && srcData[1] == (byte) 0x5A
					&& srcData[2] == (byte) 0x01 && srcData[3] == (byte) 0x82) {
				// Masking with 0xff reads the length byte as 0 to 255 instead of a signed value.
				// For example, srcData[4] of 0x0A gives 8 payload bytes, copied from index 6
				// through 13.
				final int len_message = (srcData[4] & 0xff) - 2;
				byte cmd = srcData[5];
				switch (cmd) {
				case (byte) 0x40:
					if (srcData.length < 8) {
						break;
					}
					if (srcData[7]  == (byte) 0x00) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(R.string.update_succ);
							}
						});
						// When the status byte at index 7 is zero, a success toast is shown and
						// the device is restarted; any other value only shows the failure toast.
						UDPClientGPS.getInstance().restartDevice();
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(R.string.update_fail);
							}
						});
					}
					break;
				case (byte) 0x42:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastUtils.show(R.string.update_succ);
						}
					});
					UDPClientGPS.getInstance().restartDevice();
					break;
				case (byte) 0x43:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.show(R.string.update_fail);
						}
					});
					break;
				case (byte) 0x45:
					// Rejects a declared length that would read past the frame. Eight payload
					// bytes, for example, need srcData to hold at least 14 bytes.
					if (len_message < 0 || len_message > srcData.length - 6) {
						Dbug.e(tag, "Device descTxt length is invalid!");
						break;
					}
					byte[] msg_content = new byte[len_message];
					System.arraycopy(srcData, 6, msg_content, 0, len_message);
					// new String(byte[]) decodes with the platform default charset.
					String descTxt = new String(msg_content);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.show(descTxt);
						}
					});
					// Returning here has the same effect as break, since nothing runs after the
					// switch.
					if (TextUtils.isEmpty(descTxt)) {
						Dbug.e(tag, "Device descTxt is empty!");
						return;
					}
					
					DeviceDesc dd = AppUtils.parseDeviceDescTxt(descTxt);
					if (dd == null || TextUtils.isEmpty(dd.getFirmware_version())) {
						Dbug.e(tag, "DeviceDesc is null or Firmware_version is empty !");
						return;
					}
					
					// A valid description replaces the application's DeviceDesc and resets default
					// parameters; Vr_state, Headness_state and Music_state are then set true.
					mApplication.setDeviceDesc(dd);
					CommandHandler.setDefautParam();
					mApplication.getDeviceDesc().setVr_state(true);
					mApplication.getDeviceDesc().setHeadness_state(true);
					mApplication.getDeviceDesc().setMusic_state(true);
					break;
				case (byte) 0x46:
					if (srcData.length < 8) {
						break;
					}
					int step = srcData[7];
					break;
				case (byte) 0x47:
					if (srcData.length < 8) {
						break;
					}
					int upgrade_state = srcData[7];
					break;
				default:
					break;
				}
			}

		}

		@Override
		public void onError(int port, String msg) {

		}

	};

	
	
	 /**
	  * Receives the actions registered in initReceiver on the main thread, since no handler was
	  * given at registration, so it can show toasts and dialogs directly.
	  */
	 private class MenuBroadcastReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent == null) {
	                return;
	            }
	            String action = intent.getAction();
	            switch (action){
	                case "com.jieli.dv.running2_init_ctp_socket_success":
	                	Toast.makeText(getApplicationContext(), R.string.connectsucces, Toast.LENGTH_LONG).show();
						// Requests three statuses from CommandHub as soon as the socket is
						// reported up.
						CommandHub.getInstance().requestStatus("1","0001");
						CommandHub.getInstance().requestStatus("1","0027");
						CommandHub.getInstance().requestStatus("1","0009");
	                    break;
	                case "com.jieli.dv.running2_device_connection_error":
	                	Toast.makeText(getApplicationContext(), R.string.connecterror, Toast.LENGTH_LONG).show();
	                    break;
	                case "com.jieli.dv.running2_device_wifi_disconnect":
	                	Toast.makeText(getApplicationContext(), R.string.disconnect, Toast.LENGTH_LONG).show();
	                	Dbug.i(TAG,"onReceive: 连接断开");
	                    break;
	                case "com.jieli.dv.running2_sdcard_state":
	                    boolean isTSFState = intent.getBooleanExtra("TF_state",false);
	                    ToastUtils.show(isTSFState?getString(R.string.sdcard_online):getString(R.string.sdcard_offline));
	                    break;
	                case "com.jieli.dv.running2_dev_access":
	                    boolean isAllow = intent.getBooleanExtra("allow_access",false);
	                    Dbug.w(TAG,"ConnectionMSG isAllow : "+isAllow);
	                    if (isAllow){
	                    	//连接设备成功提示成功
	                    	ToastUtils.show(R.string.connectsucces);

							//检测OTA升级状态
							if (mApplication.getDeviceDesc().getOtaStep() == 1) {
								ToastUtils.show(getString(R.string.must_continue_to_be_upgraded));
								goToSetting();
							}
							mApplication.setConncetion(true);
							UDPClientGPS.getInstance().startGpsUdp(150);
	                    }else{
	                        ToastUtils.show(R.string.dev_refused_access);
	                    }
						break;
					case "device_pwd_set":
						if(pwdDialog==null)
							pwdDialog = new PwdDialog(MainActivity.this, false, false);
						if(!pwdDialog.isShowing()){
							pwdDialog.show();
						}
						break;
	            }
	        }
	    }
	
}
