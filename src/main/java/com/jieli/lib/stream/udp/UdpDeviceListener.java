package com.jieli.lib.stream.udp;

import com.jieli.lib.stream.beans.StateInfo;

/**
 * Events of UdpClientImpl, called on the main thread.
 */
public interface UdpDeviceListener {

    void onCreateSuccess();

    void onError(int code, String message);

    void onReceive(StateInfo stateInfo);
}
