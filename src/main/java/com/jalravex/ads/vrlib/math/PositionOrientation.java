/*
 * Fluent value holder for a hotspot's placement: a height and two rotation angles, all zero until
 * set, with each setter returning this for chaining.
 */
package com.jalravex.ads.vrlib.math;

/**
 * 热点在场景中的位置(y)与朝向(绕 x、y 轴的角度)
 */
public class PositionOrientation {
    /**
     * Only a y coordinate is held; the placement has no x or z.
     */
    private float y;
    private float angleX;
    private float angleY;

    public static PositionOrientation newInstance() {
        return new PositionOrientation();
    }

    public PositionOrientation setY(float y) {
        this.y = y;
        return this;
    }

    public PositionOrientation setAngleX(float angleX) {
        this.angleX = angleX;
        return this;
    }

    public PositionOrientation setAngleY(float angleY) {
        this.angleY = angleY;
        return this;
    }

    public float getY() {
        return y;
    }

    public float getAngleX() {
        return angleX;
    }

    public float getAngleY() {
        return angleY;
    }
}
