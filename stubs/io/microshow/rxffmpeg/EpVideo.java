// Stand-in for RxFFmpeg's EpVideo (io.microshow.rxffmpeg, not served by any registry): one input
// file of an EpEditor job, with the ffmpeg filters asked for it.
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.List;

public class EpVideo {

    final String path;
    /** Kept as asked; the EpEditor stand-in has no filter engine and copies the streams as they are. */
    final List<String> filters = new ArrayList<>();

    public EpVideo(String path) {
        this.path = path;
    }

    public void addFilter(String filter) {
        filters.add(filter);
    }
}
