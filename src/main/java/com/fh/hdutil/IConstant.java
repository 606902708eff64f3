package com.fh.hdutil;

/**
 * Constants shared by the screens and services.
 */
public interface IConstant {
    /** Name prefix of recorded videos: REC_<ms>.mp4 */
    String REC_PREFIX = "REC_";
}
