/*
 * Replaces Sphere2DPlugin's mesh with an open cylinder. It also replaces the view matrix with one
 * driven by the stored pan angles, the touch pan and the extra horizontal drag.
 */
package com.jalravex.ads.vrlib.filters.vr;

import android.opengl.Matrix;

import com.jalravex.ads.vrlib.utils.StatusHelper;

/**
 * 柱面模式：画面贴在圆柱内壁，水平可转一圈；deltaX/deltaY 为平移角度（度），mTransX 为附加的水平拖动量。
 */
public class Cylinder2DPlugin extends Sphere2DPlugin {
    private int deltaX;
    private int deltaY;
    private float mTransX;

    public Cylinder2DPlugin(StatusHelper statusHelper) {
        super(statusHelper);
    }

    @Override
    protected void buildMesh() {
        // 64 slices of two triangles each: six vertices per slice, with three floats per position
        // and two per texture coordinate.
        int slices = 64;
        // 高度按 16:9 的画面铺满一圈
        float halfHeight = (float) (Math.PI * RADIUS * 9 / 16);
        // The circumference 2πR stands for the picture width, so the height is 2πR·9/16 and
        // halfHeight is half of that.
        float[] vertices = new float[slices * 6 * 3];
        float[] texCoords = new float[slices * 6 * 2];
        int v = 0;
        int t = 0;
        int[][] corners = {{0, 0}, {1, 0}, {0, 1}, {0, 1}, {1, 0}, {1, 1}};
        for (int j = 0; j < slices; j++) {
            for (int[] c : corners) {
                float s = (j + c[0]) / (float) slices;
                // s runs from 0 to 1 around the circle. x = R sin and z = -R cos put the seam
                // straight ahead on -z, and a c[1] of 0 marks the top edge.
                double theta = s * 2 * Math.PI;
                vertices[v++] = (float) (RADIUS * Math.sin(theta));
                vertices[v++] = c[1] == 0 ? halfHeight : -halfHeight;
                vertices[v++] = (float) (-RADIUS * Math.cos(theta));
                texCoords[t++] = s;
                texCoords[t++] = c[1];
            }
        }
        setMesh(vertices, texCoords);
    }

    /**
     * 进入柱面模式：手势变换回到初始状态
     */
    public void setMode() {
        setTouchTransform(1f, 0f, 0f, 0f);
    }

    public void setDeltaX(int deltaX) {
        this.deltaX = deltaX;
    }

    public void setDeltaY(int deltaY) {
        this.deltaY = deltaY;
    }

    public void setmTransX(float mTransX) {
        this.mTransX = mTransX;
    }

    @Override
    protected void updateViewMatrix() {
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.rotateM(viewMatrix, 0, touchAngle, 0f, 0f, 1f);
        // Touch pan maps a translation of 1 to 90 degrees, so a horizontal drag of 0.5 adds 45
        // degrees of yaw on top of deltaX.
        Matrix.rotateM(viewMatrix, 0, deltaY - touchTransY * 90f, 1f, 0f, 0f);
        Matrix.rotateM(viewMatrix, 0, deltaX + (touchTransX + mTransX) * 90f, 0f, 1f, 0f);
    }
}
