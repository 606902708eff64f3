// Stand-in for RxFFmpeg's OnEditorListener (io.microshow.rxffmpeg, not served by any registry): the
// result of one EpEditor job.
package io.microshow.rxffmpeg;

public interface OnEditorListener {

    void onSuccess();

    void onFailure(String msg);

    void onProgress(float progress);
}
