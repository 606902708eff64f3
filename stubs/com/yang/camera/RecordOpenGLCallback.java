// Stand-in for the com.yang.camera GL recorder library's RecordOpenGLCallback: the result of a
// recording.
package com.yang.camera;

public interface RecordOpenGLCallback {
    void onSuccess(String videoPath);

    void onFailed();
}
