package com.jieli.lib.stream.beans;

/**
 * One parsed CTP frame: the id, the command number and its params.
 */
public class CmdInfo {
    private String ctpId;
    private String command;
    private String[] cmdParams;

    public void setCtpId(String ctpId) {
        this.ctpId = ctpId;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCmdParams(String[] cmdParams) {
        this.cmdParams = cmdParams;
    }
}
