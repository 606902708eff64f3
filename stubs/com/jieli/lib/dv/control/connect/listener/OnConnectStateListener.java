// Stand-in for the JieLi DV control SDK's OnConnectStateListener: told each change of the CTP
// client's state (see com.fh.util.ClientManager: -1 unready, 0 connected, 1 disconnected,
// 2 connecting, 3/4 connect failed by timeout / otherwise).
package com.jieli.lib.dv.control.connect.listener;

public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
