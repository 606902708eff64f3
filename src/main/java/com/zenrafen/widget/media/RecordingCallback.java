/*
 * Callback set for render output: a texture id, frame pixel data or error text.
 */
package com.zenrafen.widget.media;

import java.nio.IntBuffer;

public interface RecordingCallback {
    void  onTextureID(int textureID);
    void  onBuffer(IntBuffer buffer);
    void  onError(String error);
}
