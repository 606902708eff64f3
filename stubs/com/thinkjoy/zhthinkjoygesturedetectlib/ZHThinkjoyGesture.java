// Stand-in for the thinkjoy gesture SDK's ZHThinkjoyGesture (not served by any registry): its native
// vision engine is not rebuilt, so every detection finds no gesture and leaves the list empty.
package com.thinkjoy.zhthinkjoygesturedetectlib;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public class ZHThinkjoyGesture {

    private static ZHThinkjoyGesture sInstance;

    private ZHThinkjoyGesture() {
    }

    public static synchronized ZHThinkjoyGesture getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ZHThinkjoyGesture();
        }
        return sInstance;
    }

    public void init() {
    }

    public void gestureDetect(Bitmap bitmap, List<GestureInfo> result) {
    }

    public void gestureDetect(byte[] data, int format, int width, int height, List<GestureInfo> result) {
    }
}
