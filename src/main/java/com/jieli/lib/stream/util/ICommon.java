package com.jieli.lib.stream.util;

/**
 * Constants of the legacy CTP (UDP) protocol: device address, broadcast actions with their
 * extras, and the command numbers that CommandHub treats specially.
 */
public interface ICommon {
    String DEFAULT_DEV_IP = "192.168.8.1";
    /** UDP port of the device's CTP service; UdpClientImpl binds the same number locally. */
    int DEFAULT_DEV_PORT = 3333;

    /* Broadcasts sent by CommandHub */
    String ACTION_INIT_CTP_SOCKET_SUCCESS = "com.jieli.dv.running2_init_ctp_socket_success";
    String ACTION_DEVICE_CONNECTION_ERROR = "com.jieli.dv.running2_device_connection_error";
    String ACTION_DEVICE_WIFI_DISCONNECT = "com.jieli.dv.running2_device_wifi_disconnect";
    String ACTION_SPECIAL_DATA = "com.jieli.dv.running2_special_data";
    String ACTION_GENERIC_DATA = "com.jieli.dv.running2_generic_data";
    String ACTION_FLYING_DATA = "com.jieli.dv.running2_flying_data";
    String ACTION_SDCARD_STATE = "com.jieli.dv.running2_sdcard_state";
    String ACTION_SDCARD_ONLINE = "com.jieli.dv.running2_sdcard_online";
    String ACTION_DEVICE_LANGUAGE_CHANGED = "com.jieli.dv.running2_device_language_changed";

    /* Extras of those broadcasts */
    String KEY_SPECIAL_STATE = "special_state";        // StateInfo, special and flying data
    String KEY_GENERIC_STATE = "generic_state";        // StateInfo, generic data
    String KEY_SDCARD_STATE = "sdcard_state";          // StateInfo: param 0 "1"/"0", param 1 mount message
    String KEY_TF_STATE = "TF_state";                  // boolean, card present
    String KEY_DEVICE_CONNECTION_ERROR = "device_connection_error"; // int, UdpClientCode

    /* Command numbers */
    String CMD_DEVICE_LANGUAGE = "0002";
    String CMD_SDCARD_STATE = "0011";
    String CMD_DEVICE_VERSION = "0040";   // params: the version text, kept unsplit
    String CMD_RT_STREAM_OPEN = "0050";   // reply: 0 definition open(0/1) width height light frameInterval(us)
    String CMD_RT_STREAM_CLOSE = "0051";
    String CMD_REAR_RTS_OPEN = "0061";    // reply as 0050
    String CMD_REAR_RTS_CLOSE = "0062";

    String ARGS_SUCCESS = "0";
    String ARGS_STREAM_OPENED = "1";
}
