// Stand-in for the JieLi media codec SDK's MediaMeta: the size of a converted picture.
package com.jieli.media.codec.bean;

public class MediaMeta {
    public final int width;
    public final int height;

    public MediaMeta(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
