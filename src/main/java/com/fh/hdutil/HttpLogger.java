package com.fh.hdutil;

import com.fh.util.Dbug;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Writes OkHttp's request and response log lines to the app log.
 */
public class HttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        Dbug.i("HttpLogger", message);
    }
}
