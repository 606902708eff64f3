// Stand-in for the native com.utility.WF_VCodec (an FFmpeg H.264 decoder/encoder over JNI). The
// native codec is not rebuilt: every call returns -1 and leaves the output buffers and sizes as
// they are, so no frame is decoded.
package com.utility;

public class WF_VCodec {

    public static int WFVC_Init() {
        return -1;
    }

    public static int WFVC_Uninit() {
        return -1;
    }

    public static int WFVC_Create(int[] handle) {
        return -1;
    }

    public static int WFVC_Destroy(int[] handle) {
        return -1;
    }

    public static int WFVC_Decode(int handle, byte[] h264, int h264Size, byte[] outYuv420, int[] outYuv420Size,
                                  byte[] outRgb24, int[] outRgb24Size, byte[] outRgb565, int[] outRgb565Size,
                                  int[] outWidth, int[] outHeight) {
        return -1;
    }

    public static int WFVC_Encode(int handle, byte[] rgb, int rgbSize, byte[] outH264, int[] outH264Size) {
        return -1;
    }
}
