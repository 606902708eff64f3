/*
 * Shared render state that the filters read: run status, single or dual screen, interaction mode
 * and projection shape, plus the Context it was built with. Plain getters and setters with
 * defaults; Sphere2DPlugin reads the display mode on every frame, so a change takes effect on the
 * next frame drawn.
 */
package com.jalravex.ads.vrlib.utils;

import android.content.Context;

import com.jalravex.ads.vrlib.constant.PanoMode;
import com.jalravex.ads.vrlib.constant.PanoStatus;

/**
 * 渲染状态：显示模式、交互模式、投影模式，供各滤镜读取
 */
public class StatusHelper {
    private final Context context;
    private int panoStatus = PanoStatus.IDLE;
    /**
     * Single screen by default; switching to DUAL_SCREEN makes the sphere filter draw two
     * viewports.
     */
    private int panoDisPlayMode = PanoMode.SINGLE_SCREEN;
    private int panoInteractiveMode = PanoMode.TOUCH;
    /**
     * 0 平面, 1 球面, 2 柱面
     */
    private int panoMatrixAtMode;

    public StatusHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getPanoStatus() {
        return panoStatus;
    }

    public void setPanoStatus(int panoStatus) {
        this.panoStatus = panoStatus;
    }

    public int getPanoDisPlayMode() {
        return panoDisPlayMode;
    }

    public void setPanoDisPlayMode(int panoDisPlayMode) {
        this.panoDisPlayMode = panoDisPlayMode;
    }

    public int getPanoInteractiveMode() {
        return panoInteractiveMode;
    }

    public void setPanoInteractiveMode(int panoInteractiveMode) {
        this.panoInteractiveMode = panoInteractiveMode;
    }

    public int getPanoMatrixAtMode() {
        return panoMatrixAtMode;
    }

    public void setPanoMatrixAtMode(int panoMatrixAtMode) {
        this.panoMatrixAtMode = panoMatrixAtMode;
    }
}
