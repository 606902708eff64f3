/*
 * Picks a firmware file name for the connected device and uploads it through the shared FTP
 * client, then reports the result to the activity's handler as message 256 or 257. Later checks
 * override earlier ones: the JPEG flag sets the first choice, a front format of 0 replaces it, and
 * a product type containing "54", "52" or "79" overrides both.
 */
package com.zenrafen.rxdrone;

import com.fh.hdutil.FTPClientUtil;

class FirmwareUploadRunnable implements Runnable {
      final MainActivity mainActivity;

    FirmwareUploadRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        boolean printLog = MainApplication.getApplication().getJPEG();
        String path = "JL_AC5X.bfu";

        if (printLog) {
            path = "JL_AC5X.bfu";
        } else {
            path = "JL_AC54.bfu";
        }

        if (MainApplication.getApplication().getDeviceSettingInfo().getFrontFormat() == 0)
            path = "JL_AC5X.bfu";

        // The product checks run in this order, so a type holding both "54" and "52" gets the 54
        // file; with none of the three, the earlier choice stands.
        if(MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("54"))
        {
            path = "JL_AC54.bfu";
        }
        else if(MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("52"))
        {
            path = "JL_AC5X.bfu";
        }
        else if(MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("79"))
        {
            path = "JL_OTA.bfu";
        }

        boolean flag = FTPClientUtil.getInstance().uploadFile(path, "", mainActivity.mHandler, mainActivity);

        // 256: upload finished, 257: upload failed
        if (flag) {
            mainActivity.mHandler.sendEmptyMessage(256);
        } else {
            mainActivity.mHandler.sendEmptyMessage(257);
        }
    }
}
