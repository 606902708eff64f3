package com.task;

import android.text.TextUtils;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.HttpManager;
import com.fh.hdutil.PathUtil;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载设备描述文件
 */

public final class DeviceDescription extends Thread {
    private static final String DEV_DESC_TXT_PATH = "mnt/spiflash/res/dev_desc.txt";
    private String tag = getClass().getSimpleName();
    @Override
    public void run() {
        // Thread.run with no Runnable target does nothing, so this call has no effect.
        super.run();
        String ip = ClientManager.getClient().getAddress();
        if (!TextUtils.isEmpty(ip)) {
            String fileUrl = AppUtils.formatUrl(ip, 8080, DEV_DESC_TXT_PATH);
            Dbug.i(tag, "download url = " + fileUrl);
            HttpManager.downloadFile(fileUrl, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //下载失败
                    Dbug.w(tag, "download failed, reason = " + e.getMessage());
                    // The request is re-enqueued only when the call has not run yet; the failure
                    // is reported either way.
                    if (!call.isExecuted()) {
                        call.enqueue(this);
                    }
                    if (onResultCallback != null) {
                        onResultCallback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Dbug.i(tag, "download code = " + response.code());
                    // Any code other than 200 reports a failure and closes the response.
                    if (response.code() == 200) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // The whole body is read into memory before anything is written.
                            byte[] bytes = body.bytes();
                            if (bytes != null) {
                                String filePath = AppUtils.splicingFilePath(PathUtil.VERSION_PATH, "version", null, null) + File.separator + "dev_desc.txt";

                                // If opening the file fails, the IOException leaves onResponse
                                // without any listener callback.
                                OutputStream os = new FileOutputStream(new File(filePath));
                                try {
                                    os.write(bytes);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (onResultCallback != null) {
                                        onResultCallback.onFailure(e.getMessage());
                                    }
                                    // A write error closes the response here and returns early,
                                    // skipping the success report and the final close.
                                    response.close();
                                    return;
                                } finally {
                                    // A write error is reported as a failure, not as a path.
                                    os.close();
                                }
                                //下载成功，返回文件路径
                                if (onResultCallback != null) {
                                    onResultCallback.onResponse(filePath);
                                }
                            }
                        }
                    } else if (onResultCallback != null) {
                        onResultCallback.onFailure("download code = " + response.code());
                    }
                    // The response is also closed when the body is null, and in that case no
                    // callback is made.
                    response.close();
                }
            });
        }
    }

    /**
     * onFailure receives an exception message, which may be null; onResponse receives the full
     * saved file path.
     */
    public interface OnResultCallback {
        void onFailure(String e);
        void onResponse(String filePath);
    }

    private OnResultCallback onResultCallback;

    /**
     * Passing null disables all reporting, because each callback site checks for null.
     */
    public void setOnResultCallback(OnResultCallback onResultCallback) {
        this.onResultCallback = onResultCallback;
    }
}
