/*
 * Holds one gallery entry: whether it is an image, its date, its byte size and its path. It also
 * carries UI state, such as its bound ImageView and a selection flag.
 */
package com.fh.lib;

import android.widget.ImageView;

import java.util.Date;

public class Album {
    public ImageView image_view;
    private boolean image;
    private Date t;
    private long size;
    private String path;
    public boolean selected = false;
    public boolean no_player;

    public boolean getImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public Date getDate() {
        return t;
    }

    public void setDate(Date t) {
        this.t = t;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Uses binary units with one decimal, so 1536 bytes gives "1.5KB" and 3145728 gives "3.0MB";
     * the switch to MB happens at 1048576 bytes.
     */
    public String getDataSize() {
        if (this.size < 1024 * 1024) {
            return String.format("%.1fKB", (float) this.size / 1024);
        } else {
            return String.format("%.1fMB", (float) this.size / (1024 * 1024));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Album album = new Album();
        album.setImage(this.image);
        album.setSize(this.size);
        album.setDate(this.t);
        album.setPath(this.path);
        album.image_view = this.image_view;
        return album;
    }
}
