/*
 * Lists eight colour filters, each a 4x4 matrix that PassThroughFilter's fragment shader
 * multiplies with the sampled RGBA. The declaration order gives the index that FilterFactory
 * accepts.
 */
package com.jalravex.ads.vrlib.filters.advanced;

/**
 * 可选的 8 种滤镜（序号 0-7 与滤镜对话框一致），每种是一个作用于 RGBA 的颜色矩阵（列主序）
 */
public enum FilterType {
    NORMAL(new float[]{
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f}),
    /**
     * In column-major order the first column carries input red's weight into every output channel,
     * so R, G and B all become 0.299R + 0.587G + 0.114B.
     */
    GRAY(new float[]{
            0.299f, 0.299f, 0.299f, 0f,
            0.587f, 0.587f, 0.587f, 0f,
            0.114f, 0.114f, 0.114f, 0f,
            0f, 0f, 0f, 1f}),
    SEPIA(new float[]{
            0.393f, 0.349f, 0.272f, 0f,
            0.769f, 0.686f, 0.534f, 0f,
            0.189f, 0.168f, 0.131f, 0f,
            0f, 0f, 0f, 1f}),
    /**
     * The diagonal negates each colour channel and the last column adds input alpha to it. With
     * alpha 1 each channel becomes 1 - c, while alpha itself is kept.
     */
    INVERT(new float[]{
            -1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, -1f, 0f,
            1f, 1f, 1f, 1f}),
    WARM(new float[]{
            1.1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 0.9f, 0f,
            0f, 0f, 0f, 1f}),
    COOL(new float[]{
            0.9f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1.1f, 0f,
            0f, 0f, 0f, 1f}),
    VIVID(new float[]{
            1.3505f, -0.1495f, -0.1495f, 0f,
            -0.2935f, 1.2065f, -0.2935f, 0f,
            -0.057f, -0.057f, 1.443f, 0f,
            0f, 0f, 0f, 1f}),
    BRIGHT(new float[]{
            1.2f, 0f, 0f, 0f,
            0f, 1.2f, 0f, 0f,
            0f, 0f, 1.2f, 0f,
            0f, 0f, 0f, 1f});

    private final float[] colorMatrix;

    FilterType(float[] colorMatrix) {
        this.colorMatrix = colorMatrix;
    }

    /**
     * Returns the field array itself, so a change made through it affects every filter built from
     * this value.
     */
    public float[] getColorMatrix() {
        return colorMatrix;
    }
}
