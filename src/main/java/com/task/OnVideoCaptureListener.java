package com.task;

/**
 * 采集器监听
 */
public interface OnVideoCaptureListener {
    /**
     * @param data     JPEG 数据
     * @param isSaving 是否随后保存到本地
     */
    void onSuccess(byte[] data, boolean isSaving);

    void onCompleted(String path);

    void onFailed();
}
