// Stand-in for the JieLi media codec SDK's FrameCodec: turns one H.264 I-frame into a JPEG with
// the framework's MediaCodec decoder and YuvImage, on its own thread.
package com.jieli.media.codec;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.jieli.media.codec.bean.MediaMeta;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FrameCodec {
    private static final long TIMEOUT_US = 20000;

    public interface OnFrameCodecListener {
        void onCompleted(byte[] jpeg, MediaMeta mediaMeta);

        void onError(String message);
    }

    private final HandlerThread mThread = new HandlerThread("FrameCodec");
    private final Handler mHandler;
    private volatile OnFrameCodecListener mListener;

    public FrameCodec() {
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public void setOnFrameCodecListener(OnFrameCodecListener listener) {
        mListener = listener;
    }

    /**
     * @param frame      an H.264 I-frame (Annex B, with SPS/PPS)
     * @param outputPath where to write the JPEG as well; null keeps it in memory only
     */
    public void convertToJPG(final byte[] frame, final int width, final int height, final String outputPath) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(frame, width, height, outputPath);
            }
        });
    }

    private void decode(byte[] frame, int width, int height, String outputPath) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), null, null, 0);
            codec.start();
            int in = codec.dequeueInputBuffer(TIMEOUT_US);
            if (in < 0) {
                throw new IOException("decoder has no input buffer");
            }
            ByteBuffer input = codec.getInputBuffer(in);
            input.clear();
            input.put(frame);
            codec.queueInputBuffer(in, 0, frame.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < 50; i++) {
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out < 0) {
                    continue;
                }
                Image image = codec.getOutputImage(out);
                byte[] jpeg = image == null ? null : toJpeg(image);
                MediaMeta meta = image == null ? null : new MediaMeta(image.getWidth(), image.getHeight());
                codec.releaseOutputBuffer(out, false);
                if (jpeg != null) {
                    if (outputPath != null) {
                        try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                            fos.write(jpeg);
                        }
                    }
                    OnFrameCodecListener listener = mListener;
                    if (listener != null) {
                        listener.onCompleted(jpeg, meta);
                    }
                    return;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            throw new IOException("no picture decoded");
        } catch (Exception e) {
            OnFrameCodecListener listener = mListener;
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        } finally {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException ignored) {
                }
                codec.release();
            }
        }
    }

    /**
     * YUV_420_888 image to NV21, then to JPEG
     */
    private static byte[] toJpeg(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        for (int row = 0; row < height; row++) {
            y.position(row * yRowStride);
            y.get(nv21, row * width, width);
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        int offset = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                nv21[offset++] = v.get(index);
                nv21[offset++] = u.get(index);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null)
                .compressToJpeg(new Rect(0, 0, width, height), 90, bos);
        return bos.toByteArray();
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mThread.quitSafely();
    }
}
