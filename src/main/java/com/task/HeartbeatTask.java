package com.task;

import android.content.Context;
import android.content.Intent;

import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.jieli.lib.dv.control.json.bean.RequestCmd;

/**
 * Sends CTP_KEEP_ALIVE to the device every period seconds. Each send counts a miss until the
 * device's CTP_KEEP_ALIVE reply resets the count (resetTimeoutCount); after timeout misses in a
 * row the link is taken as lost: the client is closed and running2_heartbeat_timeout is broadcast.
 */
public class HeartbeatTask extends Thread {
    private final String tag = getClass().getSimpleName();
    private final Context mContext;
    private volatile boolean isRunning = true;
    private volatile int period = 5;
    private volatile int timeout = 6;
    private volatile int timeoutCount = 0;

    public HeartbeatTask(Context context) {
        super("HeartbeatTask");
        mContext = context;
    }

    /**
     * @param period  seconds between two heartbeats
     * @param timeout heartbeats without a reply before the link counts as lost
     */
    public void setPeriodAndTimeout(int period, int timeout) {
        this.period = period;
        this.timeout = timeout;
    }

    public void resetTimeoutCount() {
        timeoutCount = 0;
    }

    public void stopRunning() {
        isRunning = false;
        interrupt();
    }

    @Override
    public void run() {
        while (isRunning) {
            if (timeoutCount >= timeout) {
                Dbug.w(tag, "heartbeat timeout");
                isRunning = false;
                ClientManager.getClient().close();
                mContext.sendBroadcast(new Intent("com.jieli.dv.running2_heartbeat_timeout"));
                break;
            }
            RequestCmd cmd = new RequestCmd();
            cmd.setTopic("CTP_KEEP_ALIVE");
            ClientManager.getClient().tryToGet(cmd, null);
            timeoutCount++;
            try {
                Thread.sleep(period * 1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
