/*
 * Integer constants for the display layouts (single, dual, fit, fill) and one interaction mode,
 * touch.
 */
package com.jalravex.ads.vrlib.constant;

/**
 * 显示模式与交互模式
 */
public class PanoMode {
    public static final int SINGLE_SCREEN = 0;
    public static final int DUAL_SCREEN = 1;
    public static final int SINGLE_SCREEN_FIT = 2;
    public static final int SINGLE_SCREEN_FILL = 3;

    public static final int TOUCH = 10;
}
