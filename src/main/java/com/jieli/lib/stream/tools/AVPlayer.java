/*
 * Drives a native real-time stream player that connects to a host and port and delivers received
 * audio, video and photo data to a listener. createSocket creates the native player and stores its
 * handle. startListening, setQueueMax, clearCache and destroy all act on that stored handle.
 * Incoming data arrives through onRTStreamReceive, which routes each item to the listener by its
 * data type. The playing-state queries read the shared CommandHub rather than this player.
 */
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

public class AVPlayer implements ICommon {

    private static final String TAG = AVPlayer.class.getSimpleName();

    static {
        try {
            System.loadLibrary("av_stream");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final int RTS_CHANNEL_FRONT = 0x01;
    public static final int RTS_CHANNEL_REAR = 0x02;

    /**
     * Data-type codes seen by onRTStreamReceive. TYPE_RESOLUTION_DEFAULT shares the value 2 with
     * TYPE_RT_VIDEO, so it is routed as video.
     */
    public static final int TYPE_RT_AUDIO = 1;
    public static final int TYPE_RT_VIDEO = 2;
    public static final int TYPE_RT_PHOTO = 3;
    public static final int TYPE_RESOLUTION_DEFAULT = 2;
    public static final int TYPE_RESOLUTION_VGA = 4;
    public static final int TYPE_RESOLUTION_720P = 5;
    public static final int TYPE_REAR_RESOLUTION_VGA = 6;
    public static final int TYPE_REAR_RESOLUTION_720P = 7;

    /**
     * -1 marks that no native player exists.
     */
    private long playerHandle = -1;
    private OnRTStreamListener rtStreamListener;

    public AVPlayer() {
        if (initNativeID()) {
            Dbug.d(TAG ,"Initialize native FieldID and MethodID success.");
        } else {
            Dbug.w(TAG, "Initialize native FieldID and MethodID fail. Native callback will be not working.");
        }
    }

    /**
     * create socket connection
     *
     * @param sock_type  socket type
     * @param pri        buffer pri
     * @param host       IP address
     * @param port       Port
     * @return true if the native player was created
     */
    public boolean createSocket(int sock_type, int pri, String host, int port) {
        try {
            // The previous native player is destroyed first, so each object holds at most one. If
            // DVPlayerNew throws, the handle is left at -1 and the method returns false.
            if (playerHandle != -1) {
                DVPlayerDestroy(playerHandle);
                playerHandle = -1;
            }
            playerHandle = DVPlayerNew(sock_type, pri, host, port);
            return true;
        } catch (AVPlayerException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setQueueMax(int ms, int is_new, int max_count) {
        // Uses the current handle as is; nothing here checks it against -1.
        return setQueueMaxElemsNumber(playerHandle, ms, is_new, max_count);
    }

    /**
     * start to receive data
     *
     * @throws AVPlayerException exception
     */
    public void startListening() throws AVPlayerException {
        DVPlayerStartProcess(playerHandle);
    }

    /**
     * destroy
     *
     * @throws AVPlayerException exception
     */
    public void destroy() throws AVPlayerException {
        // Fields are reset only after the native destroy returns. If it throws, the handle and
        // listener are kept.
        DVPlayerDestroy(playerHandle);
        playerHandle = -1;
        rtStreamListener = null;
    }

    /**
     * clear cache
     *
     * @throws AVPlayerException exception
     */
    public void clearCache() throws AVPlayerException {
        DVPlayerClearCache(playerHandle);
    }

    private native boolean initNativeID();

    private native void DVPlayerStartProcess(long handle) throws AVPlayerException;

    private native void DVPlayerDestroy(long handle) throws AVPlayerException;

    private native void DVPlayerClearCache(long handle) throws AVPlayerException;

    private native long DVPlayerNew(int sock_type, int pri, String host, int port) throws AVPlayerException;

    private native boolean setQueueMaxElemsNumber(long playerHandle, int ms, int is_new, int max_count);

    public void setOnRTStreamListener(OnRTStreamListener listener) {
        Dbug.i(TAG, "setOnRTStreamListener=" +listener);
        rtStreamListener = listener;
    }

    protected void onRTStreamReceive(int is_front, int is_vbuf, int data_type, byte[] dat) {
        // Each data type goes to one listener method. Audio goes to onAudio, photo goes to
        // onPhoto, and plain video plus all four resolution codes go to onVideo. is_vbuf is not
        // used.
        switch (data_type) {
        case TYPE_RT_AUDIO:
            if (rtStreamListener != null) {
                rtStreamListener.onAudio(dat);
            }
            break;
        case TYPE_RT_VIDEO:
        case TYPE_RESOLUTION_VGA:
        case TYPE_RESOLUTION_720P:
        case TYPE_REAR_RESOLUTION_VGA:
        case TYPE_REAR_RESOLUTION_720P:
            if (rtStreamListener != null) {
                // The original type code and front flag are passed through; for example, data_type
                // 5 with is_front 1 becomes onVideo(dat, 5, 1).
                rtStreamListener.onVideo(dat, data_type, is_front);
            }
            break;
        case TYPE_RT_PHOTO:
            if (rtStreamListener != null) {
                rtStreamListener.onPhoto(dat);
            }
            break;
        default:
            // Unrecognised types are only logged and never reach the listener.
            Dbug.e(TAG, "Unknown resolution type=" + data_type);
        }
    }

    public boolean isFrontStreamPlaying() {
        // Reflects the state held in the CommandHub singleton, not this player's handle.
        return CommandHub.getInstance().isFrontStreamPlaying();
    }
    public boolean isRearStreamPlaying() {
        return CommandHub.getInstance().isRearStreamPlaying();
    }
}
