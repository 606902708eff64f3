// Stand-in for the native com.utility.MatUtil (JNI that copies a YUV frame into an OpenCV Mat by
// its native address). The native part is not rebuilt: the Mat is left as it is (empty), so the
// caller finds nothing in that frame.
package com.utility;

public class MatUtil {

    public static void getMat(byte[] yuv, int width, int height, long matNativeObj) {
    }
}
