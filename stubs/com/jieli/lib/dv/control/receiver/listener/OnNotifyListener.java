// Stand-in for the JieLi DV control SDK's OnNotifyListener: receives each message the device sends.
package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

public interface OnNotifyListener {
    void onNotify(NotifyInfo info);
}
