package com.task;

/**
 * 录像状态监听
 */
public interface OnRecordStateListener {
    void onPrepared();

    void onStop(String url);

    void onError(String error);
}
