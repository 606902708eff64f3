/*
 * Callback interface reporting a percentage progress value and an integer result code.
 */
package com.Util;

public interface ITcpListener {
    void onProgress(int current_percent);
    void onTcpResult(int errorcode);
}
