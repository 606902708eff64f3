// Stand-in for RxFFmpeg's EpEditor (io.microshow.rxffmpeg, not served by any registry): no ffmpeg;
// each job copies the streams with MediaExtractor + MediaMuxer on its own thread (no re-encoding, so
// filters and volumes are not applied and inputs that MediaExtractor cannot read, e.g. AVI, fail).
package io.microshow.rxffmpeg;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Each public job method hands a Job to start, which clears the stop flag and runs the job on a
 * new thread named "EpEditor". When the job returns, the listener gets onProgress(1f) and then
 * onSuccess; on an IOException or RuntimeException, the partial output file is deleted and
 * onFailure is called instead. A job either appends raw file bytes, remuxes every track of one
 * input into an MPEG-4 file, or muxes the first video track of one file with the first audio track
 * of another, reporting 0.5 progress between the two copies. copySamples checks the volatile flag
 * before each sample, so stop() makes the running job fail with "stopped". The flag is a single
 * field on the shared instance, so starting a new job also clears a stop that was requested for an
 * earlier one.
 */
public class EpEditor {

    private static EpEditor sInstance;
    private volatile boolean mStopped;

    public static synchronized EpEditor getInstance() {
        if (sInstance == null) {
            sInstance = new EpEditor();
        }
        return sInstance;
    }

    public static class OutputOption {
        final String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    private interface Job {
        void run(OnEditorListener listener) throws IOException;
    }

    private void start(final String outPath, final OnEditorListener listener, final Job job) {
        mStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run(listener);
                } catch (IOException | RuntimeException e) {
                    new File(outPath).delete();
                    listener.onFailure(mStopped ? "stopped" : String.valueOf(e.getMessage()));
                    return;
                }
                listener.onProgress(1f);
                listener.onSuccess();
            }
        }, "EpEditor").start();
    }

    /**
     * Puts the video track of videoPath and the music's audio, repeated and cut to the video's end,
     * into outPath. The video's own sound is left out (the caller turns it down to 0.01).
     */
    public void addBackgroundMusic(final String videoPath, final String musicPath, final String outPath,
                                   float videoVolume, float musicVolume, OnEditorListener listener) {
        start(outPath, listener, new Job() {
            @Override
            public void run(OnEditorListener listener) throws IOException {
                muxWithAudio(videoPath, musicPath, outPath, listener);
            }
        });
    }

    /** Joins the files end to end (mp3 frames stand on their own, so the bytes are appended). */
    public void mergeByLc(Context context, final ArrayList<EpVideo> inputs, final OutputOption output, OnEditorListener listener) {
        start(output.outPath, listener, new Job() {
            @Override
            public void run(OnEditorListener listener) throws IOException {
                try (OutputStream out = new FileOutputStream(output.outPath)) {
                    for (EpVideo input : inputs) {
                        try (InputStream in = new FileInputStream(input.path)) {
                            copy(in, out);
                        }
                    }
                }
            }
        });
    }

    public void videoTranscod(final String videoPath, final OutputOption output, OnEditorListener listener) {
        start(output.outPath, listener, new Job() {
            @Override
            public void run(OnEditorListener listener) throws IOException {
                remux(videoPath, output.outPath);
            }
        });
    }

    public void exec(final EpVideo video, final OutputOption output, OnEditorListener listener) {
        start(output.outPath, listener, new Job() {
            @Override
            public void run(OnEditorListener listener) throws IOException {
                remux(video.path, output.outPath);
            }
        });
    }

    public void execPicture(final EpVideo video, final EpVideo audio, final OutputOption output, OnEditorListener listener) {
        start(output.outPath, listener, new Job() {
            @Override
            public void run(OnEditorListener listener) throws IOException {
                muxWithAudio(video.path, audio.path, output.outPath, listener);
            }
        });
    }

    /** Copies the file the Uri names; only file Uris (or bare paths) are read. */
    public void saveVideo(final Uri uri, final OutputOption output, OnEditorListener listener) {
        start(output.outPath, listener, new Job() {
            @Override
            public void run(OnEditorListener listener) throws IOException {
                if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                    throw new IOException("unsupported uri " + uri);
                }
                try (InputStream in = new FileInputStream(uri.getPath());
                     OutputStream out = new FileOutputStream(output.outPath)) {
                    copy(in, out);
                }
            }
        });
    }

    /** Chose between ffmpeg command lines; there is none here. */
    public void resetCMDString(boolean screen) {
    }

    /** Ends the running job, which then reports failure. */
    public void stop() {
        mStopped = true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private void remux(String inPath, String outPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(inPath);
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] trackMap = new int[extractor.getTrackCount()];
            for (int i = 0; i < trackMap.length; i++) {
                extractor.selectTrack(i);
                trackMap[i] = muxer.addTrack(extractor.getTrackFormat(i));
            }
            muxer.start();
            copySamples(extractor, trackMap, muxer, -1);
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    private void muxWithAudio(String videoPath, String audioPath, String outPath, OnEditorListener listener) throws IOException {
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            video.setDataSource(videoPath);
            audio.setDataSource(audioPath);
            int videoTrack = findTrack(video, "video/");
            int audioTrack = findTrack(audio, "audio/");
            if (videoTrack < 0 || audioTrack < 0) {
                throw new IOException(videoTrack < 0 ? "no video track" : "no audio track");
            }
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] videoMap = new int[video.getTrackCount()];
            int[] audioMap = new int[audio.getTrackCount()];
            video.selectTrack(videoTrack);
            audio.selectTrack(audioTrack);
            videoMap[videoTrack] = muxer.addTrack(video.getTrackFormat(videoTrack));
            audioMap[audioTrack] = muxer.addTrack(audio.getTrackFormat(audioTrack));
            muxer.start();
            long videoEndUs = copySamples(video, videoMap, muxer, -1);
            listener.onProgress(0.5f);
            copySamples(audio, audioMap, muxer, videoEndUs);
            muxer.stop();
        } finally {
            video.release();
            audio.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the selected tracks' samples to the muxer. With limitUs >= 0 the input starts again from
     * its beginning whenever it ends and the copy stops at limitUs. Returns the end time written.
     */
    private long copySamples(MediaExtractor extractor, int[] trackMap, MediaMuxer muxer, long limitUs) throws IOException {
        int bufferSize = 1024 * 1024;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long offsetUs = 0;
        long lastUs = -1;
        long stepUs = 0;
        boolean readInPass = false;
        while (true) {
            if (mStopped) {
                throw new IOException("stopped");
            }
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                if (limitUs < 0 || !readInPass) {
                    break;
                }
                // Starts the input over right after the last sample written.
                offsetUs = lastUs + stepUs;
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                readInPass = false;
                continue;
            }
            long timeUs = offsetUs + extractor.getSampleTime();
            if (limitUs >= 0 && timeUs >= limitUs) {
                break;
            }
            if (lastUs >= 0 && timeUs > lastUs) {
                stepUs = timeUs - lastUs;
            }
            info.set(0, size, timeUs, (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(trackMap[extractor.getSampleTrackIndex()], buffer, info);
            lastUs = Math.max(lastUs, timeUs);
            readInPass = true;
            extractor.advance();
        }
        return lastUs + stepUs;
    }
}
