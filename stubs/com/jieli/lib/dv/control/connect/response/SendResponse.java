// Stand-in for the JieLi DV control SDK's SendResponse: the result of sending one command,
// 1 when it was written to the device.
package com.jieli.lib.dv.control.connect.response;

public interface SendResponse {
    void onResponse(Integer code);
}
