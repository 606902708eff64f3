/*
 * Runs a chain of filters in drawFilters: filter i renders into intermediate FBO i, whose colour
 * texture becomes the input of filter i+1, and the last filter renders into the target
 * framebuffer. onFilterChanged must run after the filters are added, because it sizes one FBO for
 * each filter but the last; until then drawing is skipped. Tasks queued from any thread through
 * addPreDrawTask run on the GL thread at the start of the next draw, which is how changeMode swaps
 * the filter at index 1 without racing the renderer.
 */
package com.jalravex.ads.vrlib.filters.base;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 滤镜链：每个滤镜画进自己的中间 FBO，最后一个画到目标帧缓冲。
 * 通过 addPreDrawTask 提交的任务在下一帧绘制前于 GL 线程执行。
 */
public class FilterGroup extends AbsFilter {
    private final List<AbsFilter> filters = new ArrayList<>();
    private final List<FBO> fbos = new ArrayList<>();
    /**
     * A concurrent queue lets other threads enqueue tasks while the GL thread drains it.
     */
    private final ConcurrentLinkedQueue<Runnable> preDrawTasks = new ConcurrentLinkedQueue<>();
    private boolean initialized;

    public void addFilter(AbsFilter filter) {
        filters.add(filter);
    }

    public void addPreDrawTask(Runnable task) {
        preDrawTasks.add(task);
    }

    private void runPreDrawTasks() {
        Runnable task;
        // Drains the queue until it is empty, so tasks added during the drain also run in this
        // pass.
        while ((task = preDrawTasks.poll()) != null) {
            task.run();
        }
    }

    @Override
    public void init() {
        for (AbsFilter filter : filters) {
            filter.init();
        }
        initialized = true;
    }

    @Override
    public void onFilterChanged(int surfaceWidth, int surfaceHeight) {
        super.onFilterChanged(surfaceWidth, surfaceHeight);
        for (FBO fbo : fbos) {
            fbo.destroy();
        }
        fbos.clear();
        // A chain of n filters needs n-1 FBOs. With a single filter, or none (size - 1 is then
        // -1), no FBO is made and the filter draws straight to the target.
        for (int i = 0; i < filters.size() - 1; i++) {
            fbos.add(FBO.newInstance().create(surfaceWidth, surfaceHeight));
        }
        for (AbsFilter filter : filters) {
            filter.onFilterChanged(surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void setScreenSize(int screenWidth, int screenHeight) {
        super.setScreenSize(screenWidth, screenHeight);
        for (AbsFilter filter : filters) {
            filter.setScreenSize(screenWidth, screenHeight);
        }
    }

    @Override
    public void setRenderType(int renderType) {
        super.setRenderType(renderType);
        for (AbsFilter filter : filters) {
            filter.setRenderType(renderType);
        }
    }

    /**
     * 换掉模式滤镜（紧跟输入滤镜的那个），在下一帧前生效
     */
    public void changeMode(final AbsFilter modeFilter) {
        addPreDrawTask(new Runnable() {
            @Override
            public void run() {
                replaceFilter(1, modeFilter);
            }
        });
    }

    /**
     * 换掉最后一个滤镜；须在 GL 线程调用（例如在预绘制任务里）
     */
    public void switchLastFilter(AbsFilter filter) {
        replaceFilter(filters.size() - 1, filter);
    }

    private void replaceFilter(int index, AbsFilter filter) {
        if (index < 0 || index >= filters.size()) {
            return;
        }
        AbsFilter old = filters.set(index, filter);
        // Swapping in the same instance does nothing, and before init the new filter is left for
        // init to set up. Otherwise the old filter is destroyed and the new one receives the
        // group's current sizes and render type, so it draws like the filter it replaces.
        if (initialized && old != filter) {
            old.destroy();
            filter.init();
            filter.setScreenSize(screenWidth, screenHeight);
            filter.setRenderType(renderType);
            filter.onFilterChanged(surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void onDrawFrame(int textureId) {
        runPreDrawTasks();
        int[] binding = new int[1];
        // Reads the framebuffer bound right now so that the last filter draws back into the
        // caller's target rather than always to the screen.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, binding, 0);
        drawFilters(textureId, null, binding[0]);
    }

    /**
     * 把 bitmap 交给输入滤镜（Image2DFilter）上传并绘制，整条链的结果画进 fbo（null 时画到屏幕）
     */
    public void drawBitmapToFBO(int textureId, FBO fbo, Bitmap bitmap) {
        runPreDrawTasks();
        drawFilters(textureId, bitmap, fbo == null ? 0 : fbo.getFrameBufferId());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void drawFilters(int textureId, Bitmap bitmap, int targetFrameBuffer) {
        // Skips the frame when too few FBOs exist for the chain, for example before the first
        // onFilterChanged or after a filter is added later.
        if (fbos.size() < filters.size() - 1) {
            return;
        }
        for (int i = 0; i < filters.size(); i++) {
            boolean last = i == filters.size() - 1;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, last ? targetFrameBuffer : fbos.get(i).getFrameBufferId());
            AbsFilter filter = filters.get(i);
            if (i == 0 && bitmap != null && filter instanceof Image2DFilter) {
                Image2DFilter imageFilter = (Image2DFilter) filter;
                // A texture id of 0 means the caller has none, so the image filter's own texture
                // receives the bitmap upload.
                imageFilter.onDrawFrame(textureId != 0 ? textureId : imageFilter.getGl2DTexture().getTextureId(), bitmap);
            } else {
                filter.onDrawFrame(textureId);
            }
            if (!last) {
                // Example with three filters: the input texture goes through filter 0 into FBO 0,
                // FBO 0's texture goes through filter 1 into FBO 1, and FBO 1's texture goes
                // through filter 2 into the target.
                textureId = fbos.get(i).getFrameBufferTextureId();
            }
        }
    }

    @Override
    public void destroy() {
        for (AbsFilter filter : filters) {
            filter.destroy();
        }
        for (FBO fbo : fbos) {
            fbo.destroy();
        }
        fbos.clear();
        // Cleared so that a later replaceFilter does not init replacements until init runs again.
        initialized = false;
    }
}
