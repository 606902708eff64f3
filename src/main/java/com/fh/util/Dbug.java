package com.fh.util;

/**
 * The app's log wrapper: the same one as com.jieli.lib.stream.util.Dbug (d/e/i/w), switched by its
 * openOrCloseDebug.
 */
public class Dbug extends com.jieli.lib.stream.util.Dbug {
}
