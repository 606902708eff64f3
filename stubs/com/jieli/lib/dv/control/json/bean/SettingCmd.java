// Stand-in for the JieLi DV control SDK's SettingCmd: a setting sent to the device (operation PUT
// unless set otherwise).
package com.jieli.lib.dv.control.json.bean;

public class SettingCmd extends CmdInfo {
    public SettingCmd() {
        setOperation("PUT");
    }
}
