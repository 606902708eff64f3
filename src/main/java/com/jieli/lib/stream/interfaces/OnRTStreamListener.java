package com.jieli.lib.stream.interfaces;

/**
 * Real-time stream data from AVPlayer.
 */
public interface OnRTStreamListener {

    void onVideo(byte[] data, int type, int isFront);

    void onAudio(byte[] data);

    void onPhoto(byte[] data);
}
