package com.jieli.lib.stream.tools;

/**
 * Thrown by AVPlayer's native calls.
 */
public class AVPlayerException extends Exception {

    public AVPlayerException(String message) {
        super(message);
    }
}
