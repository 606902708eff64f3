/*
 * Callbacks for the start of a recording, its end with success and file-validity flags, and
 * errors.
 */
package com.jieli.lib.stream.interfaces;

/**
 * Recording events from AVIStreamer.
 */
public interface OnRecordListener {

    void onStart(String path);

    void onCompletion(String path, boolean success, boolean fileValid);

    void onError(int code, String message);
}
