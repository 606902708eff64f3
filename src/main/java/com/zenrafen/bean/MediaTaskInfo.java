package com.zenrafen.bean;

/**
 * A task for MediaTask: the operation and the device file it works on.
 */
public class MediaTaskInfo {
    private int op;
    private FileInfo info;

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }

    public FileInfo getInfo() {
        return info;
    }

    public void setInfo(FileInfo info) {
        this.info = info;
    }
}
