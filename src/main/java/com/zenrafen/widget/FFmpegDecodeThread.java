/*
 * Buffers incoming H.264 frames in a bounded queue and decodes them on a background thread through
 * the native WF_VCodec decoder. Each decoded I420 picture is converted to NV21 with YuvUtil and
 * passed to the registered OnSelectedListener. Callers call initYuvDecoder to create the codec
 * handle, feed frames with addData, start the worker with startDecoderThread, and stop it with
 * uninit or release. The worker destroys and uninitialises the codec when its loop ends. The flags
 * decodeRunning, decodeUninit, decodeInit and firstDecodec are read and written by both the caller
 * thread and the worker.
 */
package com.zenrafen.widget;

import android.content.Context;

import com.fh.hdutil.AppUtils;
import com.libyuv.util.YuvUtil;
import com.utility.WF_VCodec;
import com.zenrafen.interfaces.OnSelectedListener;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * H264 数据解码线程，解码后输出 NV21 数据
 */
public class FFmpegDecodeThread {
    private static final String TAG = "FFmpegDecodeThread";

    private Context mContext;
    private OnSelectedListener<byte[]> onSelectedListener;
    /**
     * decodeRunning keeps the worker loop alive, and decodeUninit asks it to exit at its next
     * check. decodeInit records that a codec handle exists, and firstDecodec makes decoding wait
     * for a frame whose type check gives 0xA1A1.
     */
    private boolean decodeRunning = false;
    private boolean decodeUninit = false;
    private boolean decodeInit = false;
    private boolean firstDecodec = true;
    private LinkedBlockingQueue<byte[]> h264FrameList;
    /**
     * When true, the worker never polls the queue, so no frame is decoded.
     */
    private boolean fromIcatchData = false;

    /**
     * The worker uses width times height times 2 to size its initial scratch array, so set these
     * with setDataResolution before starting it.
     */
    private int dataWidth;
    private int dataHeight;

    private static final int MAX_FRAMEBUF_720P = 1280 * 720 * 3;
    /**
     * 1920 * 1080 * 3 / 2 = 3,110,400 bytes, which is the size of one 1080p I420 picture and of
     * the per-frame output buffers.
     */
    private static final int MAX_FRAMEBUF_1080P = 1920 * 1080 * 3 / 2;
    private static final int MAX_FRAMEBUF = 1280 * 720 * 3 / 2;

    /**
     * This one-element array receives the handle from WFVC_Create, and -1 is written before
     * creation.
     */
    int m_handleVideoCodec[] = new int[1];
    //用于装载解码Y、U、V数据的数组
    byte[]   out_yuv420;
    int[] out_yuv420Size = new int[1];
    //用于装载解码RGB24数据的数组
    byte[]   out_RGB24;
    int[] out_RGB24Size = new int[1];
    //用于装载解码RGB565数据的数组
    byte[]   out_RGB565;
    int[] out_RGB565Size = new int[1];
    //用于装载解码后视频的宽高
    int[] out_width = new int[1];
    int[] out_heigh = new int[1];

    public FFmpegDecodeThread(Context context) {
        mContext = context;
        if (h264FrameList == null) {
            // The queue holds at most 25 frames, so put in addData blocks while it is full.
            h264FrameList = new LinkedBlockingQueue<byte[]>(25);
        }
    }

    long startFrme = System.currentTimeMillis();
        /**
     * 初始化FFmpeg解码器
     */
    public void initYuvDecoder() {
        // The size array passed to the decoder is reset to the 1080p I420 size on every init.
        out_yuv420Size[0] = MAX_FRAMEBUF_1080P;
        out_RGB24Size[0] = MAX_FRAMEBUF_1080P * 2;
        decodeUninit = false;
        // A codec is created only once until the worker exits and clears decodeInit.
        if (!decodeInit) {
            m_handleVideoCodec[0] = -1;
            WF_VCodec.WFVC_Init();
            WF_VCodec.WFVC_Create(m_handleVideoCodec);
            decodeInit = true;
        }
        firstDecodec = true;
    }

    public void uninit() {
        // If the worker is running, decodeUninit makes it leave the loop and tear down the codec;
        // otherwise the flag is cleared so a later start is not cut short.
        if (decodeRunning) {
            decodeUninit = true;
        } else {
            decodeUninit = false;
        }
        decodeRunning = false;
    }

    public void setDetectorCallBack(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public void addData(byte[] data) {
        // 如果遍历到 I 帧，则清空 h264FrameList 队列数据
        if (AppUtils.checkFrameType(data) == 0xA1A1 && h264FrameList.size() > 4) {
            h264FrameList.clear();
        }
        try {
            h264FrameList.put(data);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setDataResolution(int width, int height) {
        dataWidth = width;
        dataHeight = height;
    }

    public boolean isRunning() {
        return decodeRunning;
    }

    public void release() {
        // Only the flag is cleared here; the worker destroys the codec when it sees the flag.
        decodeRunning = false;
        h264FrameList.clear();
    }

    public void startDecoderThread(boolean fromIcatchData) {
        if (decodeRunning)
            return;
        this.fromIcatchData = fromIcatchData;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a 1280x720 resolution this is 1,843,200 bytes, and the array is replaced by
                // the first polled frame.
                byte nowByte[] = new byte[dataWidth * dataHeight * 2];
                boolean havedata = false;
                decodeRunning = true;
                while (decodeRunning) {
                    if (decodeUninit) {
                        decodeUninit = false;
                        decodeRunning = false;
                        break;
                    }
                    if (fromIcatchData || !h264FrameList.isEmpty()) {
                        if (fromIcatchData) {
                            havedata = false;
                        } else {
                            nowByte = h264FrameList.poll();
                            havedata = true;
                        }
                        if (havedata)
                            h264ToYUV(nowByte);

                        // Checking again after each decode lets an uninit issued during a decode
                        // stop the loop before the next frame.
                        if (decodeUninit) {
                            decodeUninit = false;
                            decodeRunning = false;
                            break;
                        }
                    } else {
                        try {
                            // The 2 ms sleep keeps an empty queue from busy-waiting.
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // decodeInit is cleared so that the next initYuvDecoder creates a fresh codec
                // after this destroy and uninit.
                decodeInit = false;
                WF_VCodec.WFVC_Destroy(m_handleVideoCodec);
                WF_VCodec.WFVC_Uninit();
                h264FrameList.clear();
            }
        }).start();
    }

    /**
     * 解码
     */
    private void h264ToYUV(byte[] h264FrameData) {
        if (h264FrameData != null) {
            // After each init, frames are skipped until one whose type is 0xA1A1, and decoding
            // continues from there.
            if (firstDecodec) {
                // 判断如果不是 I 帧则退出
                if (AppUtils.checkFrameType(h264FrameData) != 0xA1A1)
                    return;
                else
                    firstDecodec = false;
            }
            // New buffers are allocated per frame, so the listener receives an array that later
            // frames do not overwrite.
            byte[] out_yuv420 = new byte[MAX_FRAMEBUF_1080P];
            byte[] out_nv21 = new byte[MAX_FRAMEBUF_1080P];

            // The RGB output arguments are passed as null, so only the I420 buffer and the width
            // and height arrays are requested.
            WF_VCodec.WFVC_Decode(m_handleVideoCodec[0], h264FrameData, h264FrameData.length, out_yuv420, out_yuv420Size, null, null, null, null, out_width, out_heigh);
            YuvUtil.yuvI420ToNV21(out_yuv420, out_nv21, out_width[0], out_heigh[0]);

                if (onSelectedListener != null)
                    onSelectedListener.onSelected(out_nv21);
        }
    }

    private void rgbToH264(byte[] rgb_frame) {
        if (rgb_frame != null) {
            byte[] out_yuv420 = new byte[MAX_FRAMEBUF_1080P];
            WF_VCodec.WFVC_Encode(m_handleVideoCodec[0], rgb_frame, rgb_frame.length, out_yuv420, out_yuv420Size);

            for (int i = 0; i < 50; i++) {
                String.format("%02x", out_yuv420[i]);
            }
        }
    }

}
