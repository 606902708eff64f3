package com.daldanex.bean;

/**
 * Commands for MusicPlayerService, sent as the serializable extra "CMD".
 */
public class PlayCmd {
    public enum Type {
        init, start_raw, start, pause, release, stop
    }
}
