package com.zenrafen.widget;

/**
 * One scanned WiFi network in the WiFi list.
 */
public class wifiBean {
    private String wifiSSID;
    private int level;
    private boolean state;

    public wifiBean(String wifiSSID, int level, boolean state) {
        this.wifiSSID = wifiSSID;
        this.level = level;
        this.state = state;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public int getLevel() {
        return level;
    }

    /**
     * True when this is the network the phone is connected to.
     */
    public boolean getState() {
        return state;
    }
}
