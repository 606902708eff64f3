/*
 * Holds the firmware version that ParseHelper extracts from the device's version text; it is null
 * until set.
 */
package com.jieli.lib.stream.beans;

public class DeviceVersionInfo {
    private String firmwareVersion;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
