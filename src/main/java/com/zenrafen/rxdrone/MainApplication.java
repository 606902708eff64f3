/*
 * Application singleton holding process-wide state for the app: connection and device info, media
 * file lists, feature switches, picture sizes and the selected language. onCreate records the
 * instance for getApplication() and derives APP_ID from an installation UUID; initApp and
 * initOther are separate from onCreate, so the fields they fill stay null until they are called.
 * Requests to CommunicationService travel as Intents carrying an integer "service_command" extra.
 * A stack of BaseActivity instances lets all of them be finished together, and releaseAppResource
 * closes the client connection and live stream and clears device info, which the lazy getters then
 * recreate empty.
 */
package com.zenrafen.rxdrone;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.Util.FileUtil;
import com.Util.InstallationUUID;
import com.Util.LiveStreamManager;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.valtetor.util.PreferencesHelper;
import com.tencent.bugly.crashreport.CrashReport;
import com.daldanex.bean.Song;
import com.daldanex.utils.UIUtils;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.bean.DeviceSettingInfo;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.service.hdservice.CommunicationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class MainApplication extends Application implements IConstant {
	public final String WIFI_VERSION = "B8.2230.H0T17.02.HFWIFI";
	public final String WIFI_VERSION_QZ = "v_1.0";
	public final String WIFI_SSID = "wifi";
	/**
	 * Sets up crash reporting with a channel built from the app name, the version from getVerName
	 * and a callback that adds a device and version summary. getAppName is null until initApp
	 * runs, so calling this first yields a channel of "HF:null-国内".
	 */
	public void initBugly(){
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
		strategy.setAppChannel("HF:"+getAppName()+"-"+"国内");  //设置渠道
		strategy.setAppVersion(getVerName()); //设置app版本
		strategy.setAppPackageName(getPackageName());  //设置包名
		//崩溃时间
		strategy.setAppReportDelay(10000);
		strategy.setDeviceID("userdefinedId");
		strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
			//当程序发生Crash的时候，BUGLY.CRH会通过回调收到通知，让开发者来设置是否需要上报一些自定义数据
			@Override
			public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage,
																	   String errorStack) {
				// Both start empty so the summary still builds when package info is missing; a
				// null versionName is written as the literal "null".
				String version = "";
				String appVersionCode = "";
				try {
					PackageInfo pi = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_ACTIVITIES);
					if (pi == null) {

					} else {
						version = pi.versionName == null ? "null" : pi.versionName;
						appVersionCode = "" + pi.versionCode;
					}
				} catch (PackageManager.NameNotFoundException e) {}
				LinkedHashMap<String, String> map = new LinkedHashMap();
				//上报后的Crash会显示该字段
				map.put("key", "testValue");
				String crashInfo =
						("--CrashType=" + crashType + " ,errorType="
								+ errorType + " ,errorMessage=" + errorMessage
								+ "\n --Build.VERSION.RELEASE=" + Build.VERSION.RELEASE
								+ " ,SDK:" + Build.VERSION.SDK_INT
								+ " ,Vendor:" + Build.MANUFACTURER
								+ " ,CPU ABI:" + Build.CPU_ABI
								+ "\n --VersionName=" + version
								+ ((" ,versionCode=") + appVersionCode)
								+ "\n --ErrorStack=" + errorStack);
				FileUtil.writeStringToSD(PathUtil.CRASH_PATH, "Debug.txt", crashInfo, true);
				return map;
			}
			@Override
			public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage,
					String errorStack) {
				try {
					// UTF-8 is a charset every Java platform must support, so this encoding does
					// not throw in practice; the catch only satisfies the checked exception.
					return "Extra data.".getBytes("UTF-8");
				} catch (Exception e) {
					return null;
				}
			}

		});
		//配置Bugly  第一个参数为上下文对象Context，第二个参数是 注册时分配的APPID ，第三个参数是 是否开启调试模式，调试模式下会输出错误日志以及日志开发者可以定位问题，建议测试阶段开启，发布时关闭
		CrashReport.initCrashReport(this, "BUGLY_APP_ID",false,strategy);
		//设置用户id
		CrashReport.setUserId("userID");

	}
	/**
	 * Non-final statics are shared across the whole process and keep their value until it ends;
	 * the final ones are fixed switches.
	 */
	public static int STREAM_SIZE = 720;
	public static int PROTOCOL_PLANE = 0;
	public static int WIFI_Name = 0;
	public static boolean useMediacodec;
	public static final boolean APP_BAT_SHOW = false;
	public final static int APP_NAME = 1;
	public final static boolean APP_NAME_KE = false;
	public final static boolean APP_SMAO = false;
	public static final boolean APP_VOICE_SWITCH = true;
	public static final boolean APP_HELP_PDF = true;
	public static float screenWidth;
	public static float screenHeight;
	//====== 固件升级开始
	public static String APP_ID = "HFUFO_";
	public final boolean OPEN_UDATE = false;
	public final boolean OPEN_MAIN_UDATE = false;
	public final boolean OPEN_pd_UDATE = false;
	public final boolean UDP_00=false;
	public final boolean ORIENTATION_SET = true;
	//====== 固件升级结束
	public static final boolean SET_KAIFPV_LOGO = false;
	/**
	 * Read by HelpActivity.onConfigurationChanged: 0 to 9 select Chinese through Korean, so the
	 * default 0 means Chinese.
	 */
	public int portraitCodec = 0;
	public int languageMode = 0;
	public static final boolean APP_HGufo = false;
	public static boolean isFactoryMode;

	/**
	 * Created lazily by pushActivity; popActivity, getTopActivity and popAllActivity use it
	 * directly, so at least one push must come first.
	 */
	private Stack<com.zenrafen.bean.BaseActivity> activityStack;

	private boolean isConnected = false; // default false
	private DeviceDesc deviceDesc;
	private DeviceSettingInfo deviceSettingInfo;

	private String UUID;// 设备唯一识别号

	private int captureSize;// 默认为快照
	
	private int searchMode;

	private int appVersion;
	private String appName;
	private String appVersionName;
	private boolean isUpgrading;

	/**
	 * Defaults: still pictures 3840x2160, front video 1920x1080, rear video and photo 640x480.
	 */
	public static int PICTURE_SIZE =1;
	public static int PICTURE_WIDTH =3840;
	public static int PICTURE_HEIGHT = 2160;
	public static boolean VIDEO1080P_SUPPORT=false;
	public int videoWidthSave = 1920;
	public int videoHeightSave = 1080;
	public int videoRearWidthSave = 640;
	public int videoRearHeightSave = 480;
	public int photoRearWidthSave = 640;
	public int photoRearHeightSave = 480;

	public static int PLANE_TYPE =0;
	public static boolean isQuanzhi;

	public static boolean hasReadPixel = true;

	/**
	 * Set in onCreate; getApplication() returns null before that.
	 */
	private static MainApplication sInstance = null;


	private String deviceUUID;// wifi获取的
	private boolean isModifySSID;
	private boolean isModifyPWD;
	private boolean sdcardExist;

	/**
	 * Stays "" until initOther sets it to PathUtil.CACHE_PATH, so getPath returns "" before then.
	 */
	private String outputPath = "";

	public static boolean isGuangJiao;
	private boolean isAbnormalExitThread;

	public boolean isRollShow = false;//翻滚动作放开


	public boolean isLightShow = false;//LED闪烁显隐


	public boolean isBzShow = false;// 避障


	public boolean isPanoShow = false;//全景


	public boolean isPipShow = false;//画中画


	public boolean isBodyFollowShow = false;//体感跟随


	public boolean isPalmFollowShow = false;//掌心跟随


	/**
	 * All lists and the map stay null until initOther; each call to initOther replaces them with
	 * new empty ones, dropping earlier contents.
	 */
	public List<FileInfo> debug_list;
	public List<FileInfo> All_list;
	public List<FileInfo> snapshot_list;  //快照
	public List<FileInfo> record_list;   //录像
	public List<Song> music_list;
	public  List<Song> music_LocalList;
	public Map<String,Integer> mMp3Map;
	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// APP_ID becomes the installation UUID plus a trailing underscore, replacing the "HFUFO_"
		// value set when the class loads.
		APP_ID= InstallationUUID.getInstallationUUID(this)+"_";

	}


	/**
	 * Uses the name saved under "key_root_path_name" when non-empty, else the manifest label. It
	 * also replaces both device objects with fresh ones, discarding previous device info.
	 */
	public  void initApp() {
		String preConfigName = PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("key_root_path_name", null);
		PackageManager pm = getPackageManager();
		appName = TextUtils.isEmpty(preConfigName) ? getApplicationInfo().loadLabel(pm).toString() : preConfigName;

		// get version info
		try {
			// Two lookups of the same package; if the first throws, the second is skipped, leaving
			// appVersion at 0 and appVersionName null on a first call.
			appVersion = pm.getPackageInfo(
					getPackageName(), 0).versionCode;
			appVersionName = pm.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		deviceDesc = new DeviceDesc();
		deviceSettingInfo = new DeviceSettingInfo();
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	private String getVerName() {
		PackageManager pm=getPackageManager();
		String verName = "";
		try {
			verName = pm.getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	public  void initOther() {
		UIUtils.init(this);
		debug_list = new ArrayList<FileInfo>();
		All_list = new ArrayList<FileInfo>();
		snapshot_list  = new ArrayList<FileInfo>();
		record_list  = new ArrayList<FileInfo>();
		music_list  = new ArrayList<Song>();
		music_LocalList  = new ArrayList<Song>();
		mMp3Map = new HashMap<>();
		outputPath = PathUtil.CACHE_PATH;
	}

	/**
	 * Returns the instance stored in onCreate; the lock only covers this read of the static field.
	 */
	public static synchronized MainApplication getApplication() {
		return sInstance;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public String getAppName() {
		return appName;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public int getCaptureSize() {
		return captureSize;
	}

	public void setCaptureSize(int captureSize) {
		this.captureSize = captureSize;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public boolean isModifySSID() {
		return isModifySSID;
	}

	public void setModifySSID(boolean isModifySSID) {
		this.isModifySSID = isModifySSID;
	}

	public boolean isModifyPWD() {
		return isModifyPWD;
	}

	public void setModifyPWD(boolean isModifyPWD) {
		this.isModifyPWD = isModifyPWD;
	}


	public boolean isSdcardExist() {
		return sdcardExist;
	}

	public void setSdcardExist(boolean sdcardExist) {
		this.sdcardExist = sdcardExist;
	}

	private boolean isRearLastTimePlaying = false;

	private boolean isFrontLastTimePlaying = false;
	public boolean getRearLastState(){
		return isRearLastTimePlaying;
	}
	public void setRearLastState(boolean bool){
		isRearLastTimePlaying = bool;
	}
	public boolean getFrontLastState(){
		return isFrontLastTimePlaying;
	}
	public void setFrontLastState(boolean bool){
		isFrontLastTimePlaying = bool;
	}


	private boolean isBrowsing = false;

	public void setIsOffLineMode(boolean isOffLineMode){
		this.isOffLineMode = isOffLineMode;
	}


	private boolean isOffLineMode = false;

	public boolean getIsOffLineMode(){
		return  isOffLineMode;
	}


	public void setIsBrowsing(boolean isBrowsing){
		this.isBrowsing = isBrowsing;
	}


	public boolean getIsBrowsing(){
		return isBrowsing;
	}

	private boolean isFirstReadData = false;

	public void setIsFirstReadData(boolean isFirstReadData){

		this.isFirstReadData = isFirstReadData;
	}

	public boolean getIsFirstReadData(){

		return isFirstReadData;
	}

	private boolean isAllowEnterBrowseMode = true;

	public boolean isAllowEnterBrowseMode() {
		return isAllowEnterBrowseMode;
	}

	public void setAllowEnterBrowseMode(boolean isAllowEnterBrowseMode) {

		this.isAllowEnterBrowseMode = isAllowEnterBrowseMode;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		this.UUID = uUID;
	}

	// 设备信息
	public DeviceSettingInfo getDeviceSettingInfo() {
		// Recreated on demand, so callers never get null, even after releaseAppResource; a
		// recreated object holds defaults, not values read from a device.
		if (deviceSettingInfo == null) {
			deviceSettingInfo = new DeviceSettingInfo();
		}

		return deviceSettingInfo;
	}

	// app版本号
	public String getAppVersionName() {
		return appVersionName;
	}

	public void setDeviceDesc(DeviceDesc desc) {
		// A null argument is ignored and the current description stays.
		if (desc != null)
			deviceDesc = desc;
	}

	public DeviceDesc getDeviceDesc() {
		if (deviceDesc == null) {
			deviceDesc = new DeviceDesc();
		}
		return deviceDesc;
	}


	public boolean isUpgrading() {
		return isUpgrading;
	}

	public void setUpgrading(boolean isUpgrading) {
		this.isUpgrading = isUpgrading;
	}

	public boolean connectedWifi = false;//是否已连接上wifi
	public boolean refuseWifi=false;

	/**
	 * 利用该命令不断在连接服务--从不可访问状态到可访问状态切换时
	 * 需要通过该命令通知jni 打开socket连接
	 * @param iConnectCommand
	 */
	public void sendCommandToService(final int iConnectCommand,String ip){
		// The command number rides in "service_command"; "connect_ip" is added only for a
		// non-empty ip, since TextUtils.isEmpty also covers null. startService creates the service
		// if needed and otherwise delivers the Intent to the running one.
		Dbug.i("connect-msg", "AppSendCommandToService22: ");
		Intent serviceIntent = new Intent(getApplicationContext(), CommunicationService.class);
		serviceIntent.putExtra("service_command", iConnectCommand);
		if(ip!=null && !TextUtils.isEmpty(ip)){
			serviceIntent.putExtra("connect_ip", ip);
		}
		startService(serviceIntent);
	}

	//通知jni 关闭socket连接
	public void CloseSocket(){
		// Same Intent shape as sendCommandToService with command 2 and no ip.
		Dbug.i("connect-msg", "CloseSocket: ");
		Intent serviceIntent = new Intent(getApplicationContext(), CommunicationService.class);
		serviceIntent.putExtra("service_command", 2);
		startService(serviceIntent);
	}
	//通知jni 关闭udp风暴 退出服务
	public void restartSdp(){
		// Command 15 on the same extra, with no ip.
		Dbug.i("connect-msg", "restartSdp: ");
		Intent serviceIntent = new Intent(getApplicationContext(), CommunicationService.class);
      serviceIntent.putExtra("service_command", 15);
		startService(serviceIntent);
	}

	public void setAppName(String name) {
		appName = name;
	}

	public String getCameraDir() {
		String cameraDir = "";
		// Reads through the lazy getter, so it also works before initApp and after
		// releaseAppResource. Camera type 1 maps to "RMedia", anything
		// else to "FMedia".
		int shaftType = getDeviceSettingInfo().getCameraType();
		if (shaftType == 1) {
			cameraDir = "RMedia";
		} else {
			cameraDir = "FMedia";
		}

		return cameraDir;
	}

	public boolean isChangePwd=false;
	public boolean isShowPwd=false;
	public boolean isGestureShow=true;
	private boolean isJPEG = false;
	public boolean isAbnormalExitThread() {
		return isAbnormalExitThread;
	}

	public void setAbnormalExitThread(boolean isAbnormalExitThread) {
		this.isAbnormalExitThread = isAbnormalExitThread;
	}

	public int getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}
	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		super.onTerminate();
	}

	/**
	 * Changes only the passed Configuration; resources see the locale only once the caller applies
	 * that configuration.
	 */
	public void updateConfiguration(Configuration pConfiguration,Locale pLocale){
		pConfiguration.setLocale(pLocale);
	}

	public void setJPEG(boolean isJPEG) {
		this.isJPEG = isJPEG;
	}
	public boolean getJPEG() {
		return isJPEG;
	}
	public String getPath(){
		return outputPath;
	}

	/**
	 * Stack.add appends at the end, so getTopActivity's lastElement is the most recently pushed;
	 * the same activity can be pushed twice.
	 */
	public void pushActivity(com.zenrafen.bean.BaseActivity activity) {
		if (activityStack == null) {
			activityStack = new Stack<com.zenrafen.bean.BaseActivity>();
		}
		activityStack.add(activity);
	}

	public void popActivity(com.zenrafen.bean.BaseActivity activity) {
		// Stack.remove(Object) drops only the first matching entry.
		activityStack.remove(activity);
	}

	public com.zenrafen.bean.BaseActivity getTopActivity() {
		// lastElement throws NoSuchElementException when the stack is empty.
		return activityStack.lastElement();
	}

	public void popAllActivity() {
		// Only finish() is called here; entries stay in the stack until popActivity removes them.
		for (final com.zenrafen.bean.BaseActivity act : activityStack) {
			if (act != null) {
				act.finish();
			}
		}
	}

	public boolean getConncetion() {
		return isConnected;
	}
	public void setConncetion(boolean isConnected) {
		this.isConnected = isConnected;
	}


	/**
	 * The address that a socket to the device at ip opens: the host named by the system property
	 * rxdrone.device.host (a device stand-in on this machine), or ip itself while it is unset.
	 */
	public static String deviceHost(String ip) {
		return System.getProperty("rxdrone.device.host", ip);
	}

	/**
	 * The port that a socket to the device's port opens: port moved by the system property
	 * rxdrone.device.portshift (where a device stand-in on this machine listens), or port itself
	 * while it is unset. The ports the app binds for itself stay as they are.
	 */
	public static int devicePort(int port) {
		// Integer.getInteger returns the default 0 when the property is absent or not an integer.
		// Example: a shift of 10000 turns port 2224 into 12224.
		return port + Integer.getInteger("rxdrone.device.portshift", 0);
	}

	public static void sendToService(Context pContext, Intent intent){
		try {
			// Any exception from startService, such as the IllegalStateException Android raises
			// when a background app may not start a service, is swallowed and the caller carries
			// on.
			pContext.startService(intent);
		}catch(Exception e){
		}

	}
	public void releaseAppResource(){
		Dbug.w("ConnectionMSG", "releaseAppResource");
		// close is called once, then again if the client still reports connected. Nulling the
		// device fields afterwards makes the next getDeviceDesc or getDeviceSettingInfo return a
		// new empty object.
		ClientManager.getClient().close();
		if(ClientManager.getClient().isConnected()){
			ClientManager.getClient().close();
		}
		LiveStreamManager.release();
		deviceSettingInfo = null;
		deviceDesc = null;
	}



}
