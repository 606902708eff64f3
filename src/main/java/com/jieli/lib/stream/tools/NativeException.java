package com.jieli.lib.stream.tools;

/**
 * Thrown by AVIStreamer's native calls.
 */
public class NativeException extends Exception {

    public NativeException(String message) {
        super(message);
    }
}
