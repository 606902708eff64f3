package com.daldanex.utils;

import android.content.Context;
import android.content.Intent;

import com.daldanex.bean.PlayCmd;
import com.daldanex.service.MusicPlayerService;

/**
 * Sends the album and music screens' broadcasts, and the preview commands to MusicPlayerService.
 * The broadcasts stay inside the app.
 */
public class MusicControlUtils {
    private static MusicControlUtils instance;
    /** The list last chosen through changeMusicList; refreshMusicList keeps showing it. */
    private boolean isSystemMusic = true;

    public static synchronized MusicControlUtils getInstance() {
        if (instance == null) {
            instance = new MusicControlUtils();
        }
        return instance;
    }

    public void cmd_start(Context context, String path) {
        sendCmd(context, PlayCmd.Type.start, path);
    }

    public void cmd_stop(Context context) {
        sendCmd(context, PlayCmd.Type.stop, null);
    }

    private void sendCmd(Context context, PlayCmd.Type type, String data) {
        Intent intent = new Intent(context, MusicPlayerService.class);
        intent.putExtra("CMD", type);
        if (data != null) {
            intent.putExtra("DATA", data);
        }
        context.startService(intent);
    }

    /** The album pages enter select mode. */
    public void sedSelectSwitchStatusMsg(Context context, boolean open) {
        send(context, new Intent("com.RxDrone.SWITCH_STATUS_BROADCAST"));
    }

    /** The album pages leave select mode. */
    public void cancelSelectSwitchStatusMsg(Context context, boolean open) {
        send(context, new Intent("com.RxDrone.SWITCH_CANCEL_BROADCAST"));
    }

    /** The album pages redraw their lists. */
    public void changeNotify(Context context) {
        send(context, new Intent("com.RxDrone.SWITCH_CHANGE_BROADCAST"));
    }

    /** The album pages take the lists of a finished scan. */
    public void sedScanMsg(Context context) {
        send(context, new Intent("com.RxDrone.SCAN_SUCCESS_BROADCAST"));
    }

    /** The music page shows the system (bundled) list or the local one. */
    public void changeMusicList(Context context, boolean systemMusic) {
        isSystemMusic = systemMusic;
        send(context, new Intent("com.RxDrone.CHANGE_LIST").putExtra("SystemMusic", systemMusic));
    }

    /** The music page reloads both lists after a scan. */
    public void refreshMusicList(Context context) {
        send(context, new Intent("com.RxDrone.REFRESHDATA").putExtra("SystemMusic", isSystemMusic));
    }

    private void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
