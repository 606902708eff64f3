/*
 * Reports a thumbnail request's stages: preparing, bytes, error code with message, finishing.
 */
package com.zenrafen.adapter;

public interface OnThumbResultCallback {
    void onPrepare();

    void onSuccess(byte[] data);

    void onFailure(int errorCode,String msg);

    void onFinish();
}
