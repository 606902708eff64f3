package com.jieli.lib.stream.beans;

/**
 * A command waiting in the send queue: CTP id, command number and the params joined by spaces.
 */
public class DataForm {
    private String id;
    private String cmd;
    private String params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
