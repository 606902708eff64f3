package com.zenrafen.rxdrone;

import com.fh.hdutil.FTPClientUtil;

class SettingActivity$18$1 implements Runnable {
    final com.zenrafen.rxdrone.SettingActivity$18 this$1;

    SettingActivity$18$1(com.zenrafen.rxdrone.SettingActivity$18 outer) {
        this.this$1 = outer;
    }

    @Override
    public void run() {
        // Each later check overrides the earlier ones, so the product type has the final say.
        String firmwareType = "JL_AC5X.bfu";
        if (!MainApplication.getApplication().getJPEG()) {
            firmwareType = "JL_AC54.bfu";
        }
        if (MainApplication.getApplication().getDeviceSettingInfo().getFrontFormat() == 0) {
            firmwareType = "JL_AC5X.bfu";
        }
        if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("54")) {
            firmwareType = "JL_AC54.bfu";
        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("52")) {
            firmwareType = "JL_AC5X.bfu";
        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("79")) {
            firmwareType = "update-ota.ufw";
        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("AC79X")) {
            firmwareType = "update-ota.ufw";
        }
        if (FTPClientUtil.getInstance().uploadFile(firmwareType, "", this.this$1.this$0.mHandler, this.this$1.this$0)) {
            // 256 and 257 must stay equal to MSG_UPLOAD_FINISH and MSG_UPLOAD_FAILED in
            // SettingActivity.
            this.this$1.this$0.mHandler.sendEmptyMessage(256);
        } else {
            this.this$1.this$0.mHandler.sendEmptyMessage(257);
        }
    }
}
