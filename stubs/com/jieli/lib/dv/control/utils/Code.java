// Stand-in for the JieLi DV control SDK's Code: text for the error types that device replies carry
// (the ones the app's code names; any other is shown by number).
package com.jieli.lib.dv.control.utils;

public class Code {
    public static String getCodeDescription(int code) {
        switch (code) {
            case 0:
                return "success";
            case 15:
                return "pull stream is not enabled";
            case 16:
                return "rear camera is not supported";
            case 17:
                return "failed to open the stream";
            default:
                return "error " + code;
        }
    }
}
