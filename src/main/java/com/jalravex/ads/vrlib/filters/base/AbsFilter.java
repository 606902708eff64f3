/*
 * Base of all filters: it keeps the output size, screen size and render type that a filter chain
 * pushes down, and declares the GL-thread lifecycle of init, draw and destroy.
 */
package com.jalravex.ads.vrlib.filters.base;

import android.opengl.GLES20;

/**
 * 滤镜基类。surfaceWidth/Height 为本滤镜输出的大小（onFilterChanged），
 * screenWidth/Height 为屏幕大小。init/onDrawFrame/destroy 在 GL 线程调用。
 */
public abstract class AbsFilter {
    protected int surfaceWidth;
    protected int surfaceHeight;
    protected int screenWidth;
    protected int screenHeight;
    protected int renderType;

    public abstract void init();

    /**
     * Clears both colour and depth of the currently bound framebuffer to opaque black before a
     * filter draws.
     */
    public void onPreDrawElements() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    public abstract void onDrawFrame(int textureId);

    public abstract void destroy();

    public void onFilterChanged(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }
}
