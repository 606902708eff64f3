/*
 * Holds one process-wide RealtimeStream, created lazily under double-checked locking. codecId is
 * used only by the call that creates the stream; later calls get the existing one. release() frees
 * the stream so the next getInstance builds a new one.
 */
package com.Util;

import com.jieli.lib.dv.control.player.RealtimeStream;

public final class LiveStreamManager {
    private static volatile RealtimeStream instance;
    public static RealtimeStream getInstance(int codecId) {
        if (instance == null) {
            synchronized (LiveStreamManager.class) {
                if (instance == null) {
                    instance = new RealtimeStream(codecId); // 整个进程只创建一次
                }
            }
        }
        return instance;
    }
    public static synchronized void release() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}
