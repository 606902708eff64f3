// Stand-in for the JieLi DV control SDK's NotifyInfo: a message received from the device.
package com.jieli.lib.dv.control.json.bean;

public class NotifyInfo extends CmdInfo {
}
