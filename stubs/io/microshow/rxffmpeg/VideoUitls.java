// Stand-in for RxFFmpeg's VideoUitls (io.microshow.rxffmpeg, not served by any registry): reads a
// media file's length with MediaMetadataRetriever.
package io.microshow.rxffmpeg;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class VideoUitls {

    /** Length of the file in milliseconds, 0 when it cannot be read. */
    public static int getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
