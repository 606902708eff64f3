package com.Util.json.listener;

public interface OnCompletedListener<T> {
    void onCompleted(T result);
}
