// Stand-in for the JieLi DV control SDK's RequestCmd: a query to the device (operation GET unless
// set otherwise).
package com.jieli.lib.dv.control.json.bean;

public class RequestCmd extends CmdInfo {
    public RequestCmd() {
        setOperation("GET");
    }
}
