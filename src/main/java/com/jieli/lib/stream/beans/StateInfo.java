package com.jieli.lib.stream.beans;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A device reply: the command number and its params. It travels in broadcast extras, so it is
 * Serializable.
 */
public class StateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String cmdNumber;
    private String[] param;

    public String getCmdNumber() {
        return cmdNumber;
    }

    public void setCmdNumber(String cmdNumber) {
        this.cmdNumber = cmdNumber;
    }

    public String[] getParam() {
        return param;
    }

    public void setParam(String[] param) {
        this.param = param;
    }

    @Override
    public String toString() {
        return "StateInfo{cmdNumber=" + cmdNumber + ", param=" + Arrays.toString(param) + "}";
    }
}
