// Stand-in for the com.yang.camera GL recorder library's CameraRecordEncoder2: records frames
// handed in one by one (JPEG, or NV12 of the output size) to an H.264 MP4 with MediaCodec and
// MediaMuxer, without a GL surface.
package com.yang.camera.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;

import com.libyuv.util.YuvUtil;
import com.yang.camera.RecordOpenGLCallback;

import java.nio.ByteBuffer;

public class CameraRecordEncoder2 {

    public static class EncoderConfig {
        final String outputPath;
        final int srcWidth;
        final int srcHeight;
        final int width;
        final int height;
        final int bitRate;
        final boolean jpegFrames;
        final EGLContext sharedContext;
        final Context context;

        /**
         * @param jpegFrames frames are JPEG pictures (else NV12 of width x height)
         */
        public EncoderConfig(String outputPath, int srcWidth, int srcHeight, int width, int height,
                             int bitRate, boolean jpegFrames, EGLContext sharedContext, Context context) {
            this.outputPath = outputPath;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.jpegFrames = jpegFrames;
            this.sharedContext = sharedContext;
            this.context = context;
        }
    }

    private EncoderConfig mConfig;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mTrackIndex = -1;
    private volatile boolean mRecording;
    private int mTextureId;
    private RecordOpenGLCallback mCallback;

    public void setCallback(RecordOpenGLCallback callback) {
        mCallback = callback;
    }

    /**
     * 0: frames come as data, no texture is drawn.
     */
    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public synchronized void startRecording(EncoderConfig config) {
        if (mRecording) {
            return;
        }
        mConfig = config;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
            mMuxer = new MediaMuxer(config.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mTrackIndex = -1;
            mRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            releaseCodec();
            if (mCallback != null) {
                mCallback.onFailed();
            }
        }
    }

    /**
     * @param frameDurationMs duration of one frame
     * @param frameIndex      number of the frame from the start, gives its time stamp
     */
    public synchronized void frameAvailable(int frameDurationMs, int frameIndex, byte[] frame) {
        if (!mRecording || frame == null) {
            return;
        }
        byte[] nv12 = frame;
        if (mConfig.jpegFrames) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
            if (bitmap == null) {
                return;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, mConfig.width, mConfig.height, true);
            ByteBuffer pixels = ByteBuffer.allocate(mConfig.width * mConfig.height * 4);
            scaled.copyPixelsToBuffer(pixels);
            nv12 = new byte[mConfig.width * mConfig.height * 3 / 2];
            YuvUtil.ARGBToNV12(pixels.array(), nv12, mConfig.width, mConfig.width, mConfig.height);
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
        }
        int index = mEncoder.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = mEncoder.getInputBuffer(index);
            input.clear();
            int size = Math.min(nv12.length, input.remaining());
            input.put(nv12, 0, size);
            mEncoder.queueInputBuffer(index, 0, size, (long) frameIndex * frameDurationMs * 1000L, 0);
        }
        drain(false);
    }

    public synchronized void stopRecording() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        boolean written;
        try {
            int index = mEncoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                mEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
            written = mTrackIndex >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            written = false;
        }
        releaseCodec();
        if (mCallback != null) {
            if (written) {
                mCallback.onSuccess(mConfig.outputPath);
            } else {
                mCallback.onFailed();
            }
        }
    }

    private void drain(boolean endOfStream) {
        mTrackIndex = CameraRecordEncoderCore2.drain(mEncoder, mMuxer, mBufferInfo, mTrackIndex, endOfStream, endOfStream ? 10000 : 0);
    }

    private void releaseCodec() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException ignored) {
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            try {
                if (mTrackIndex >= 0) {
                    mMuxer.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            mMuxer.release();
            mMuxer = null;
        }
        mTrackIndex = -1;
    }
}
