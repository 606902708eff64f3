package com.Util;

/**
 * One scanned Wi-Fi network in the Wi-Fi list: its SSID and a level text ("rssi:-50").
 */
public class WifiDevice {
    private String ssid;
    private String level;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
