package com.fh.hdutil;

import com.Util.UDPClientVideo;
import com.Util.UDPServerGPS;

/**
 * Closes the UDP video client and the UDP reply server of family B when the app leaves.
 */
public class UDPClientManager {

    public static void release() {
        UDPClientVideo.getInstance().closeUdp();
        UDPServerGPS.getInstance().closeUdp();
    }
}
