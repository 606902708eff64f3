/*
 * Encodes queued frames on one background thread. StartThread sets the running flag and starts
 * encode. encode configures the H.264 encoder, feeds frames from MATQueue one input buffer at a
 * time and drains the output into an MP4 muxer. StopThread only clears the flag; the loop then
 * empties the queue, sends end-of-stream and stops when the encoder returns its last buffer. The
 * callbacks run on the encoder thread.
 */
package com.zenrafen.widget;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.fh.hdutil.PathUtil;
import com.jieli.lib.stream.util.Dbug;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Records frames to an H.264 MP4 (REC_<ms>.mp4 in the DCIM folder). Frames are queued in MATQueue
 * as RGBA Mats of the encoder size (setJpeg(true), frames decoded from JPEG) or as I420 Mats;
 * the encoder thread turns them into YUV420 for MediaCodec and muxes the output. StopThread ends
 * the file and reports onSuccess(path), or onFailed() when no frame was written.
 */
public class AvcEncoder {
    private static final String TAG = "AvcEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits up to 10 ms, so an idle loop keeps checking the queue and the running
     * flag.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Each polled Mat is released in toI420 after its bytes are copied.
     */
    public ConcurrentLinkedQueue<Mat> MATQueue = new ConcurrentLinkedQueue<>();

    private final int width;
    private final int height;
    private final int frameRate;
    private final int bitRate;
    private boolean isJpeg;
    /**
     * Volatile so the encoder thread sees the write made by StopThread.
     */
    private volatile boolean isRunning;
    private H264CallBack callBack;

    public AvcEncoder(int width, int height, int frameRate, int bitRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
    }

    public void setJpeg(boolean jpeg) {
        isJpeg = jpeg;
    }

    public void setH264CallBack(H264CallBack callBack) {
        this.callBack = callBack;
    }

    public void StartThread() {
        isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        }, TAG).start();
    }

    public void StopThread() {
        isRunning = false;
    }

    private void encode() {
        String path = PathUtil.DCIM_PATH + File.separator + "REC_" + System.currentTimeMillis() + ".mp4";
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        int track = -1;
        long frameIndex = 0;
        boolean written = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // One key frame per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    // Peeked, not polled, so a frame stays queued while no input buffer is free
                    // and is not lost on a timeout.
                    Mat mat = MATQueue.peek();
                    if (mat != null) {
                        int in = codec.dequeueInputBuffer(TIMEOUT_US);
                        if (in >= 0) {
                            MATQueue.poll();
                            byte[] yuv = toI420(mat);
                            ByteBuffer buffer = codec.getInputBuffer(in);
                            buffer.clear();
                            buffer.put(yuv);
                            // Timestamps come from the frame count, not the clock: at 25 fps,
                            // frame 3 gets 3 * 1000000 / 25 = 120000 µs.
                            codec.queueInputBuffer(in, 0, yuv.length, frameIndex * 1000000L / frameRate, 0);
                            frameIndex++;
                            if (callBack != null) callBack.onRate();
                        }
                    } else if (!isRunning) {
                        int in = codec.dequeueInputBuffer(TIMEOUT_US);
                        if (in >= 0) {
                            codec.queueInputBuffer(in, 0, 0, frameIndex * 1000000L / frameRate,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    } else {
                        Thread.sleep(5);
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // The muxer can only get its track once the encoder's output format is known; the
                // track check below drops any buffer that comes before it.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(out);
                    // Codec config data is carried in the output format given to addTrack, so it
                    // is not written as a sample.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size > 0 && track >= 0) {
                        // A copy for onFrame; the position is set back so the muxer reads the same
                        // bytes.
                        byte[] frame = new byte[info.size];
                        data.position(info.offset);
                        data.get(frame);
                        data.position(info.offset);
                        muxer.writeSampleData(track, data, info);
                        written = true;
                        if (callBack != null) callBack.onFrame(frame);
                    }
                    codec.releaseOutputBuffer(out, false);
                    // The loop ends only after the end-of-stream buffer comes back, so everything
                    // queued to the codec is drained.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError: OpenCV's native part is missing and no frame can be converted.
            Dbug.e(TAG, "encode failed: " + e);
        } finally {
            if (codec != null) {
                codec.release();
            }
            if (muxer != null) {
                try {
                    // stop is only valid after start, which ran only if a track was added.
                    if (track >= 0) muxer.stop();
                    muxer.release();
                } catch (IllegalStateException e) {
                    Dbug.e(TAG, "muxer stop failed: " + e);
                }
            }
            // Frames left after a failure are dropped.
            MATQueue.clear();
        }
        if (callBack == null) {
            return;
        }
        // written turns true once a sample reaches the muxer, so a failure after some frames still
        // reports success with what was written; with no sample the empty file is deleted and
        // onFailed is called.
        if (written) {
            callBack.onSuccess(path);
        } else {
            new File(path).delete();
            callBack.onFailed();
        }
    }

    private byte[] toI420(Mat mat) {
        Mat yuv = mat;
        if (isJpeg) {
            yuv = new Mat();
            Imgproc.cvtColor(mat, yuv, Imgproc.COLOR_RGBA2YUV_I420);
            mat.release();
        }
        // total times channels is the byte count: RGBA 640x480 converts to an I420 Mat of 720 rows
        // by 640 columns with one channel, 460800 bytes, one and a half bytes per pixel.
        byte[] data = new byte[(int) (yuv.total() * yuv.channels())];
        yuv.get(0, 0, data);
        yuv.release();
        return data;
    }

    public interface H264CallBack {
        void onSuccess(String path);

        void onFailed();

        void onFrame(byte[] bytes);

        void onRate();
    }
}
