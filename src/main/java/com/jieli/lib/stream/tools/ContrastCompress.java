/*
 * Holds a native image-processing instance from the image_proc library as a handle. The
 * constructor creates it; compress, updateLightLevel and setStrength act on it; release frees it.
 * Each of these methods returns false without calling native code when the handle is 0.
 */
package com.jieli.lib.stream.tools;

import android.graphics.Bitmap;

import com.jieli.lib.stream.util.Dbug;

public class ContrastCompress {
    private static String tag = "ContrastCompress";
    /**
     * Opaque native handle. A value of 0 means nativeInit failed, and every method then returns
     * false.
     */
    private long handle = 0;

    static {
        try {
            System.loadLibrary("image_proc");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ContrastCompress(int width, int high, int strength, int lightLevel, int clipRatio) {
        // A result of 0 counts as failure: the object is still built, but its methods return
        // false.
        handle = nativeInit(width, high, strength, lightLevel, clipRatio);
        if (handle == 0) {
            Dbug.e(tag, "nativeInit failure");
        } else {
            Dbug.i(tag, "nativeInit success");
        }
    }

    /**
     * Bitmap数据压缩处理
     */
    public boolean compress(Bitmap bitmap) {
        if (handle == 0) {
            return false;
        }
        // Passes the handle and bitmap to native code and returns its boolean result as is.
        if (nativeCompressProcess(handle, bitmap)) {
            return true;
        }
        return false;
    }

    /**
     * 更新亮度级别
     */
    public boolean updateLightLevel(int level) {
        if (handle == 0) {
            return false;
        }
        if (nativeUpdateLightLevel(handle, level)) {
            return true;
        }
        return false;
    }

    /**
     * 设置强度
     */
    protected boolean setStrength(int strength) {
        if (handle == 0) {
            return false;
        }
        if (nativeSetStrength(handle, strength)) {
            return true;
        }
        return false;
    }

    /**
     * 释放资源
     */
    public boolean release() {
        if (handle == 0) {
            return false;
        }
        if (nativeRelease(handle)) {
            return true;
        }
        return false;
    }

    private native long nativeInit(int width, int high, int strength, int lightLevel, int clipRatio);

    private native boolean nativeCompressProcess(long handle, Bitmap bitmap);

    private native boolean nativeRelease(long handle);

    private native boolean nativeUpdateLightLevel(long handle, int level);

    private native boolean nativeSetStrength(long handle, int strength);
}
