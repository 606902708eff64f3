// Stand-in for the JieLi DV control SDK's OnRealTimeListener: frames and state of a RealtimeStream.
package com.jieli.lib.dv.control.player;

public interface OnRealTimeListener {
    void onStateChanged(int state);

    void onVideo(int frameType, int videoFormat, byte[] data, long timeStamp, long frameSerial);

    void onAudio(int frameType, int audioFormat, byte[] data, long timeStamp, long frameSerial);

    void onError(int code, String message);
}
