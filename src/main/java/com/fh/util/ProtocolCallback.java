package com.fh.util;

/**
 * Holder kept by the legacy flight screen for protocol replies.
 */
public class ProtocolCallback {
}
