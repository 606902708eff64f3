package com.valtetor.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Last known device status of the legacy (192.168.8.x) drone, by CTP command number. Whoever parses
 * the device's status replies stores them through setDeviceStatus; getDeviceStatus returns null for
 * a status not received yet.
 */
public class CommandManager {
    private static CommandManager instance;
    private final ConcurrentHashMap<String, String> deviceStatus = new ConcurrentHashMap<>();

    public static synchronized CommandManager getInstance() {
        if (instance == null) {
            instance = new CommandManager();
        }
        return instance;
    }

    public void setDeviceStatus(String cmdNumber, String param) {
        if (cmdNumber == null) return;
        if (param == null) {
            deviceStatus.remove(cmdNumber);
        } else {
            deviceStatus.put(cmdNumber, param);
        }
    }

    public String getDeviceStatus(String cmdNumber) {
        return deviceStatus.get(cmdNumber);
    }
}
