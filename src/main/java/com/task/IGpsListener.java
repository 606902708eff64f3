package com.task;

/**
 * 接收设备经 UDP 上报的数据
 */
public interface IGpsListener {
    void onGpsResult(byte[] data);

    void onError(int code, String message);
}
