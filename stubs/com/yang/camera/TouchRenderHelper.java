// Stand-in for the com.yang.camera GL recorder library's TouchRenderHelper: keeps the gesture
// state (zoom, pan, rotation) and hands it to the plane, sphere and cylinder filters.
package com.yang.camera;

import com.jalravex.ads.vrlib.filters.base.OrthoFilter;
import com.jalravex.ads.vrlib.filters.vr.Cylinder2DPlugin;
import com.jalravex.ads.vrlib.filters.vr.Sphere2DPlugin;
import com.jalravex.ads.vrlib.utils.StatusHelper;

public class TouchRenderHelper {
    private final OrthoFilter orthoFilter;
    private final Sphere2DPlugin spherePlugin;
    private final Cylinder2DPlugin cylinderPlugin;
    private float scale = 1f;
    private float translateX;
    private float translateY;
    private int rotation;

    public TouchRenderHelper(StatusHelper statusHelper, OrthoFilter orthoFilter,
                             Sphere2DPlugin spherePlugin, Cylinder2DPlugin cylinderPlugin) {
        this.orthoFilter = orthoFilter;
        this.spherePlugin = spherePlugin;
        this.cylinderPlugin = cylinderPlugin;
    }

    public float getScale() {
        return scale;
    }

    /**
     * @param relative true: multiply the current zoom by value; false: value is the zoom
     */
    public void setScale(float value, boolean relative) {
        scale = relative ? scale * value : value;
        apply();
    }

    public void setTranslate(float dx, float dy) {
        translateX += dx;
        translateY += dy;
        apply();
    }

    /**
     * @param degrees rotation of the picture
     */
    public void setRotationScale(int degrees) {
        rotation = degrees;
        apply();
    }

    public void reset() {
        scale = 1f;
        translateX = 0f;
        translateY = 0f;
        rotation = 0;
        apply();
    }

    private void apply() {
        orthoFilter.setTouchTransform(scale, translateX, translateY, rotation);
        spherePlugin.setTouchTransform(scale, translateX, translateY, rotation);
        cylinderPlugin.setTouchTransform(scale, translateX, translateY, rotation);
    }
}
