/*
 * A dialog that lists nearby Wi-Fi networks whose SSID contains an underscore and, when one is
 * tapped, enables a configuration the system already has saved for that SSID. The refresh button
 * runs getWifiSSID. It checks the GPS provider, starts ScanWifiThread to call startScan once a
 * second, and fills the list from the scan results WifiManager already holds. wifiDevices is
 * shared by reference with DeviceAdapter, so a tapped position indexes the same entry that is
 * shown. onStop interrupts the scanning thread.
 */
package com.Util;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fh.util.ToastUtils;
import com.zenrafen.rxdrone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiDialog extends Dialog {
     /**
      * Saved configurations captured by getWifiSSID. Until the first refresh this is null, and
      * isWifiConfigurationSaved then fetches them itself.
      */
     List<WifiConfiguration> wifiConfigurationList;

    /**
     * 搜索无线网络的类
     */
    private WifiManager wifiMgr;
    /**
     * 无线网络的相关信息
     */
    private WifiInfo currentWifiInfo;
    private Button btn_scan, btn_cancel;
    /**
     * 搜索到的局域网的设备id
     */
    private List<String> listDeviceName;
    /**
     * 搜索到的局域网的设备的信息
     */
    private List<ScanResult> listDevice;
    private ArrayAdapter<String> adapter;
    /**
     * 显示设备信息的listview
     */
    private ListView listView;
    /**
     * 显示所有设备
     */
    private DeviceAdapter deviceAdapter;
    private Context mContext;
    private Map<String, Integer> devRssiValues;
    private String ssid = "";
    private ScanWifiThread scanWifiThread;
    /**
     * Cancel closes the dialog; refresh rescans and rebuilds the list.
     */
    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    dismiss();
                    break;
                case R.id.btn_refesh:
                    getWifiSSID();
                    break;
            }
        }
    };
    /**
     * Taps before any refresh find an empty list and are ignored. The connect call only enables a
     * saved configuration, and its result is not checked, so the toast appears whether or not
     * anything connects.
     */
    AdapterView.OnItemClickListener onItemClick = new  AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (wifiDevices == null ) {
                return;
            }
            if(wifiDevices.size() <= 0){
                return;
            }
            if(wifiMgr == null){
                wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            }
            Toast.makeText(mContext.getApplicationContext(), "connecting...", Toast.LENGTH_SHORT).show();
            addNetWorkAndConnectOnAndroidM(wifiMgr,wifiConfigurationList,wifiDevices.get(position).getSsid(),"password");
        }
    };

    /**
     * Filtered scan results shown in the list. Each getWifiSSID call replaces it with a new list
     * and a new adapter.
     */
    ArrayList<WifiDevice> wifiDevices;

    int yourChoice;
    public WifiDialog(Context context) {
        super(context);
        wifiDevices = new ArrayList<WifiDevice>();
        mContext = context;
        wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R.layout.wifidialog, null);
        setContentView(view);
        initView();
        deviceAdapter = new DeviceAdapter(mContext);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A scan that a dismiss stopped goes on when the dialog shows again.
        if (scanWifiThread != null) {
            scanWifiThread = new ScanWifiThread();
            scanWifiThread.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Interrupting ends the loop at its next sleep. The field keeps the stopped thread, and
        // onStart checks it to decide whether to scan again.
        if (scanWifiThread != null) {
            scanWifiThread.interrupt();
        }
    }

    private void initView() {
        listDevice = new ArrayList<>();
        listDeviceName = new ArrayList<>();
        listView = (ListView) findViewById(R.id.new_devices);

        btn_scan = (Button) findViewById(R.id.btn_refesh);
        btn_scan.setOnClickListener(onClick);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(onClick);

        adapter = new ArrayAdapter<String>(mContext,
                R.layout.wifiitem, listDeviceName);
        deviceAdapter = new DeviceAdapter(mContext,wifiDevices );
        listView.setAdapter(deviceAdapter);
    }

    /**
     * Turns Wi-Fi on, then walks the saved networks in order. The first one whose quoted SSID
     * contains ssid is enabled with all others disabled, and each one before it is disabled.
     * Returns false if Wi-Fi could not be enabled or no entry matched; once Wi-Fi is on, reconnect
     * is requested either way.
     */
    boolean enableNework(String ssid, Context context) {
        boolean isEnable = false;
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        //设置wifi可用
        if (mWifiManager.setWifiEnabled(true)) {
            for (WifiConfiguration conf : mWifiManager.getConfiguredNetworks()) {
                if (conf.SSID.contains(ssid)) {
                    isEnable = mWifiManager.enableNetwork(conf.networkId, true);
                    break;
                } else {
                    mWifiManager.disableNetwork(conf.networkId);
                }
            }
            mWifiManager.reconnect();
        }
        return isEnable;
    }

    /**
     * Connects only to a network that is already saved, and adds nothing even when a password is
     * given. Returns false for an empty ssid or pwd, an unsaved network, or a failed
     * enableNetwork. Passing true to enableNetwork disables every other saved network.
     */
    public boolean addNetWorkAndConnectOnAndroidM(WifiManager wifiManager,
                                                  List<WifiConfiguration> wifiConfigurationList, String ssid,
                                                  String pwd) {
        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pwd)) {
            WifiConfiguration wifiConfiguration = isWifiConfigurationSaved(
                    wifiConfigurationList, ssid);
            // already saved WifiConfiguration.
            if (wifiConfiguration != null) {
                if (wifiManager.enableNetwork(wifiConfiguration.networkId, true)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Saved SSIDs are stored in double quotes, so the bare name is wrapped before comparing: cam_1
     * matches the stored value "cam_1" with its quotes. Returns the first match, or null.
     */
    private WifiConfiguration isWifiConfigurationSaved(
            List<WifiConfiguration> wifiConfigurationList, String ssid) {
        WifiConfiguration config = null;

        if (wifiConfigurationList == null) {
            wifiConfigurationList = wifiMgr.getConfiguredNetworks();
        }

        for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
            if (!TextUtils.isEmpty(wifiConfiguration.SSID) && wifiConfiguration.SSID.equals("\"" + ssid + "\"")) {
                config = wifiConfiguration;
                break;
            }
        }

        return config;
    }

    /**
     * The GPS check gates only the scanning thread. The list below is rebuilt from whatever
     * results WifiManager holds either way, so results from a scan started here show up on a later
     * refresh.
     */
    public void getWifiSSID() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsService = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsService) {
            ToastUtils.show(R.string.request_gps);
        } else {
            // Each call replaces the previous thread with one that rescans once a second until it is interrupted.
            if (scanWifiThread != null) {
                scanWifiThread.interrupt();
            }
            scanWifiThread = new ScanWifiThread();
            scanWifiThread.start();
        }

        wifiConfigurationList = wifiMgr.getConfiguredNetworks();
        final List<ScanResult> scanResults = wifiMgr.getScanResults();
        wifiDevices = new ArrayList<WifiDevice>();

        for (int i = 0; i < scanResults.size(); i++) {
            if (scanResults.get(i).SSID.contains("")) {
                // calculateSignalLevel maps the dBm reading onto 5 steps, 0 to 4. For example, a
                // reading of -40 gives rssi:4 and -90 gives rssi:0.
                int level = WifiManager.calculateSignalLevel(scanResults.get(i).level, 5);
                WifiDevice wifiDevice = new WifiDevice();
                wifiDevice.setSsid(scanResults.get(i).SSID);
                wifiDevice.setLevel("rssi:" + String.valueOf(level));
                String ssid = scanResults.get(i).SSID;
                if (ssid.contains(this.ssid))
                {

                }
                // Only networks whose SSID contains an underscore are listed.
                if(ssid.contains("_")){
                    wifiDevices.add(wifiDevice);
                }
            }
        }

        // A new adapter over the new list keeps the click listener's positions aligned with the
        // rows shown.
        deviceAdapter = new DeviceAdapter(mContext,wifiDevices );
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(onItemClick);
    }

    /**
     * Runs until interrupted. startScan only requests a scan; its results are read later through
     * getScanResults, not by this thread.
     */
    class ScanWifiThread extends Thread {
        public void run() {
            while (true) {
                currentWifiInfo = wifiMgr.getConnectionInfo();

                //开始搜索
                wifiMgr.startScan();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void scanWifi(boolean isScanner){

    }

    /**
     * 用来显示搜索到的设备信息的数据类
     *
     */
    class DeviceAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<WifiDevice> wifiDevices;

        public DeviceAdapter(Context context) {
            wifiDevices = new ArrayList<>();
        }

        public DeviceAdapter(Context context , ArrayList<WifiDevice> wifiDevices ) {
            inflater = LayoutInflater.from(context);
            this.wifiDevices = wifiDevices;
        }

        /**
         * Duplicates are judged by WifiDevice.equals.
         */
        public void addDevice(WifiDevice device) {
            if (!wifiDevices.contains(device)) {
                wifiDevices.add(device);
            }
        }

        public void clear() {
            wifiDevices.clear();
        }

        @Override
        public int getCount() {
            return wifiDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return wifiDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A recycled row view is reused rather than inflated. The SSID and level text are set only
         * when the SSID is not empty.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewGroup vg;

            if (view != null) {
                vg = (ViewGroup) view;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.wifiitem, null);
            }

            WifiDevice device = wifiDevices.get(i);

            TextView ssidTV = (TextView) vg.findViewById(R.id.tv_ssid);
            TextView macTV = (TextView) vg.findViewById(R.id.tv_mac);

            ssidTV.setVisibility(View.VISIBLE);
            device.getLevel();

            if (!device.getSsid().isEmpty())
            {
                ssidTV.setText(device.getSsid());
                macTV.setText(String.valueOf(device.getLevel()));
            }
            return vg;
        }

    }
}
