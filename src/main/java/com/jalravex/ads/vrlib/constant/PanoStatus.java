/*
 * Holds one status constant, IDLE, whose value is zero.
 */
package com.jalravex.ads.vrlib.constant;

public class PanoStatus {
    public static final int IDLE = 0;
}
