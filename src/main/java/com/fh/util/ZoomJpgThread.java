/*
 * Scales one JPEG byte array to the given size on a background thread, re-encodes it as a JPEG at
 * quality 100, writes it to savePath/fileName and reports the outcome on the main thread. Error
 * code 1 means missing input, 2 means scaling returned no bitmap and 3 means writing failed; on
 * success the listener receives the joined file path.
 */
package com.fh.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fh.hdutil.BitmapUtil;
import com.jieli.lib.stream.udp.IActionListener;

import java.io.ByteArrayOutputStream;

public class ZoomJpgThread extends Thread {

    private String savePath, fileName;
    private byte[] data;
    private int zoomWidth, zoomHeight;
    private IActionListener<String> mActionListener;
    private Handler mMainHandler;

    public ZoomJpgThread(byte[] data, String savePath, String fileName, int zoomWidth, int zoomHeight, IActionListener<String> listener) {
        this.data = data;
        this.savePath = savePath;
        this.fileName = fileName;
        this.zoomWidth = zoomWidth;
        this.zoomHeight = zoomHeight;
        this.mActionListener = listener;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        // Input is checked before any decoding, so an empty array or a blank path or name posts
        // code 1 and nothing is written.
        if (data == null || data.length <= 0
                || TextUtils.isEmpty(savePath) || TextUtils.isEmpty(fileName)) {
            notifyErrorEvent(1, "params is error.");
            return;
        }
        Bitmap bm = BitmapUtil.zoomImg(data, zoomWidth, zoomHeight);
        if (bm != null) {
            byte[] des = bitmap2bytes(bm);
            boolean isSaveSuccess = BufChangeHex.byte2File(des, savePath, fileName);
            if (isSaveSuccess) {
                // savePath and fileName are joined with a literal slash, so "/sdcard/a" and
                // "b.jpg" give "/sdcard/a/b.jpg".
                notifyResult(savePath + "/" + fileName);
            } else {
                notifyErrorEvent(3, "save file failed.");
            }
            // The bitmap is recycled after encoding and saving, whichever way the save went, to
            // release its pixel memory.
            bm.recycle();
        } else {
            notifyErrorEvent(2, "zoom image failed.");
        }
    }

    private void notifyResult(final String path) {
        if (mMainHandler != null) {
            // Posting to the main looper makes the listener run on the main thread rather than on
            // this worker.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActionListener != null)
                        mActionListener.onSuccess(path);
                }
            });
        }
    }

    private void notifyErrorEvent(final int code, final String msg) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActionListener != null)
                        mActionListener.onError(code, msg);
                }
            });
        }
    }

    /**
     * Encodes at JPEG quality 100, the highest setting, so the file size is reduced mainly by
     * zoomWidth and zoomHeight rather than by extra compression.
     */
    private byte[] bitmap2bytes(Bitmap bm) {
        if (bm == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
