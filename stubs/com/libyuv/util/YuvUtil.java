// Stand-in for the libyuv JNI wrapper com.libyuv.util.YuvUtil: the two colour conversions the app
// calls, done in plain Java (BT.601).
package com.libyuv.util;

public class YuvUtil {

    /**
     * I420 (Y plane, U plane, V plane) to NV21 (Y plane, interleaved V/U).
     */
    public static void yuvI420ToNV21(byte[] i420, byte[] nv21, int width, int height) {
        int ySize = width * height;
        int quarter = ySize / 4;
        System.arraycopy(i420, 0, nv21, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            nv21[ySize + 2 * i] = i420[ySize + quarter + i];
            nv21[ySize + 2 * i + 1] = i420[ySize + i];
        }
    }

    /**
     * 32-bit pixels, bytes in the order R, G, B, A (as Bitmap.copyPixelsToBuffer gives an
     * ARGB_8888 bitmap), to NV12 (Y plane, interleaved U/V).
     *
     * @param stride source row length in pixels
     */
    public static void ARGBToNV12(byte[] argb, byte[] nv12, int stride, int width, int height) {
        int ySize = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = (j * stride + i) * 4;
                int r = argb[p] & 0xFF;
                int g = argb[p + 1] & 0xFF;
                int b = argb[p + 2] & 0xFF;
                nv12[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int uv = ySize + (j / 2) * width + i;
                    nv12[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    nv12[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
