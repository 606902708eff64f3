package com.jieli.lib.stream.tools;

import android.text.TextUtils;

import com.jieli.lib.stream.beans.DeviceVersionInfo;

/**
 * Parses the texts that the device sends.
 */
public class ParseHelper {

    /**
     * The version text (reply to ICommon.CMD_DEVICE_VERSION) is a list of "key:value" items
     * separated by ';', e.g. "firmware_version:V1.0.2;product_type:AC52". Returns null for an
     * empty text.
     */
    public static DeviceVersionInfo parseDeviceVersionText(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        DeviceVersionInfo info = new DeviceVersionInfo();
        for (String item : text.split(";")) {
            int index = item.indexOf(':');
            if (index > 0 && "firmware_version".equals(item.substring(0, index).trim())) {
                info.setFirmwareVersion(item.substring(index + 1).trim());
            }
        }
        return info;
    }
}
