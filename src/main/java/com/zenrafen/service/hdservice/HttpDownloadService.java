/*
 * Runs an HttpServer as a started service. Each start command creates the server once and calls
 * start; onDestroy or task removal stops it and drops the reference.
 */
package com.zenrafen.service.hdservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrafen.widget.HttpServer;

import java.io.IOException;

/**
 * 这是一个HttpServer的服务,所有的操作都交给HttpServer完成
 */
public class HttpDownloadService extends Service {
    private HttpServer httpServer;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The instance is reused across start commands, though start is called each time; an
        // IOException is only printed.
        if (httpServer == null) {
            httpServer = new HttpServer(this);
        }

        try {
            httpServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Here the server is stopped only if it is still alive, while onTaskRemoved stops any
        // non-null server.
        if (httpServer != null && httpServer.isAlive()) {
            httpServer.stop();
            httpServer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        super.onTaskRemoved(rootIntent);
    }
}
