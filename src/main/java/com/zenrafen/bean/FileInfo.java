package com.zenrafen.bean;

import android.net.Uri;

/**
 * One photo or video of the album (local file or a file on the device's card).
 */
public class FileInfo {
    private String name;
    private String path;
    private boolean isVideo;
    private long size;
    private String createTime;
    private int type;
    public boolean isSelected;
    private int duration;
    public boolean isLastSelected;
    private String cameraType;
    /**
     * The media store Uri of the entry; null for entries known by path only.
     */
    private Uri uri;

    public FileInfo(String name, String path, boolean isVideo, long size, String createTime, int type, boolean isSelected, int duration) {
        this.name = name;
        this.path = path;
        this.isVideo = isVideo;
        this.size = size;
        this.createTime = createTime;
        this.type = type;
        this.isSelected = isSelected;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public long getSize() {
        return size;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setIsLastSelected(boolean lastSelected) {
        isLastSelected = lastSelected;
    }

    @Override
    public String toString() {
        return "FileInfo{name=" + name + ", path=" + path + ", isVideo=" + isVideo + ", size=" + size
                + ", createTime=" + createTime + ", cameraType=" + cameraType + ", duration=" + duration + "}";
    }
}
