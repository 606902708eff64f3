/*
 * Wraps a native AVI muxer that combines audio and picture or video data into one file. The
 * constructor prepares native field and method IDs and creates a native instance. The Java side
 * keeps only that instance's handle, a recording flag and a listener, and every public operation
 * passes the handle to a matching native method. Recording-end status codes are translated into
 * listener calls: an optional error report followed by a completion notice.
 */
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

/**
 * Description : avi audio-video muxer to one file
 */
public class AVIStreamer implements ICommon {
    private final String logTag = getClass().getSimpleName();
    /**
     * Native muxer handle from nativeNew. It stays 0 if ID setup fails or nativeNew throws, and
     * later calls still pass it unchanged.
     */
    private long nativeHandle;
    private OnRecordListener recordListener;
    /**
     * Tracks only the last start or stop call made through this object, not what the native side
     * returned.
     */
    private boolean recording = false;

    /**
     * Type codes accepted by addData: 1 for audio, 2 for video, and 0 for a picture (the picture
     * code is only visible to subclasses and the package).
     */
    public static final int TYPE_AVI_AUDIO = 1;
    protected static final int TYPE_AVI_PIC = 0;
    public static final int TYPE_AVI_VIDEO = 2;
    static {
        try {
            System.loadLibrary("avimuxer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class RecordError {
        /**
         * Written as 32-bit hex so they compare equal to the negative int status that onRecordEnd
         * receives.
         */
        public static final int ERROR_NO_JPEG = 0xFFFFFFFD;//-3
        public static final int ERROR_NO_PCM = 0xFFFFFFFE;//-2
        public static final int ERROR_OUT_OF_STORAGE_SPACE = 0xFFFFFFFC;//-4
        public static final int ERROR_UNKNOWN = 0xFFFFFFFF;//-1
    }
    public AVIStreamer() {
        // If ID setup fails, the constructor returns before nativeNew, so no native instance is
        // created.
        if (nativeInitId()) {
            Dbug.d(logTag, "Initialize native FieldID and MethodID success.");
        } else {
            Dbug.e(logTag, "Initialize native FieldID and MethodID fail. Native callback will be not working.");
            return;
        }
        try {
            nativeHandle = nativeNew();
        } catch (NativeException e) {
            e.printStackTrace();
        }
    }

    public boolean release(){
        // The listener is cleared first, so no callback reaches it after release.
        recordListener = null;
        return nativeRelease(nativeHandle);
    }
    public boolean configureVideo(int width, int height, int frameRate){
        return nativeConfigureVideo(nativeHandle, width, height, frameRate);
    }
    public boolean configureAudio(int dataSize, int sampleRate, int channelCount){
        return nativeConfigureAudio(nativeHandle, dataSize, sampleRate, channelCount);
    }

    public boolean setDuration(long duration){
        // The duration is sent as the maximum duration, and the size limit is always passed as 0.
        return nativeSetDurationAndSize(nativeHandle, duration, 0);
    }
    public boolean setFilePath(String filePath){
        return nativeSetFilePath(nativeHandle, filePath);
    }
    public boolean addData(int type, byte[] data, int length){
        return nativeAddData(nativeHandle, type, data, length);
    }
    public boolean startRecording(){
        // The flag is set before the native call and is kept even if that call returns false.
        recording = true;
        return nativeStartRecording(nativeHandle);
    }
    public boolean stopRecording(){
        recording = false;
        return nativeStopRecording(nativeHandle);
    }

    public boolean isRecording() {
        return recording;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        recordListener = listener;
    }

    protected void onRecordStart(String path){
        if (recordListener != null) {
            recordListener.onStart(path);
        }
    }
    /**
     * Any code of 0 or more counts as success, and only 1 also marks the file valid; for example,
     * 0 gives success=true and fileValid=false. The four known negative codes report onError
     * first. Any other negative code, such as -5, skips onError but still ends with
     * onCompletion(path, false, false).
     */
    protected void onRecordEnd(String path, int errorCode) {
        Dbug.w(logTag, "status=" + errorCode + ", onRecordEnd = " + path);
        if (recordListener != null) {
            boolean success = false, fileValid = false;
            if (errorCode >= 0) {
                success = true;
                fileValid = errorCode == 1;
            } else {
                switch (errorCode) {
                case RecordError.ERROR_UNKNOWN:
                    recordListener.onError(errorCode, "Unknown error");
                    break;
                case RecordError.ERROR_NO_PCM:
                    recordListener.onError(errorCode, "Not found PCM");
                    break;
                case RecordError.ERROR_NO_JPEG:
                    recordListener.onError(errorCode, "Not found JPEG");
                    break;
                case RecordError.ERROR_OUT_OF_STORAGE_SPACE:
                    recordListener.onError(errorCode, "Out of storage space");
                    break;
                }
            }
            // Runs for every code while a listener is set, always after any onError call.
            recordListener.onCompletion(path, success, fileValid);
        }
    }

    private native boolean nativeInitId();

    private native long nativeNew() throws NativeException;

    private native boolean nativeRelease(long nativeHandle);

    private native boolean nativeConfigureVideo(long nativeHandle, int width, int height, int frameRate);

    private native boolean nativeConfigureAudio(long nativeHandle, int dataSize, int sampleRate, int channelCount);

    private native boolean nativeSetDurationAndSize(long nativeHandle, long maxDuration, int maxSize);

    private native boolean nativeSetFilePath(long nativeHandle, String filePath);

    private native boolean nativeAddData(long nativeHandle, int type, byte[] data, int length);

    private native boolean nativeStartRecording(long nativeHandle);

    private native boolean nativeStopRecording(long nativeHandle);
}
