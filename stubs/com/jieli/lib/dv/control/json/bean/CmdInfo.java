// Stand-in for the JieLi DV control SDK's CmdInfo: one CTP message, a topic with its operation
// (PUT / GET / NOTIFY), string parameters and the device's error type (0 = none). On the wire it is
// one JSON object per line (see com.fh.util.ClientManager).
package com.jieli.lib.dv.control.json.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class CmdInfo {
    private String topic;
    private String operation;
    private Map<String, String> params;
    private int errorType;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(String key, String value) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, value);
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{topic=" + topic + ", operation=" + operation
                + ", errorType=" + errorType + ", params=" + params + "}";
    }
}
