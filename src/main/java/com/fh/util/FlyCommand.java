package com.fh.util;

/**
 * Marker of the screens that send flight commands.
 */
public interface FlyCommand {
}
