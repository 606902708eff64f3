package com.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.HttpManager;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.bean.MediaTaskInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 设备文件任务线程：按 MediaTaskInfo 从设备的 HTTP 服务(8080)下载文件到 savePath，
 * 结果以消息 83 通知 UI（arg1 1 成功 / 0 失败，obj 为保存路径）。
 */
public class MediaTask extends HandlerThread {
    private final String tag = getClass().getSimpleName();
    /**
     * 下载设备文件
     */
    public static final int OP_DOWNLOAD = 163;
    public static final int MSG_DOWNLOAD_RESULT = 83;

    private Context mContext;
    private Handler mUIHandler;
    private Handler mTaskHandler;
    private String savePath;

    public MediaTask(Context context, String name) {
        super(name);
        mContext = context;
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    public void setSavePath(String path) {
        savePath = path;
    }

    /**
     * 任务在本线程排队执行（线程须已 start）
     */
    public void tryToStartTask(MediaTaskInfo info) {
        if (info == null) {
            return;
        }
        if (mTaskHandler == null) {
            mTaskHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    MediaTaskInfo taskInfo = (MediaTaskInfo) msg.obj;
                    if (taskInfo.getOp() == OP_DOWNLOAD) {
                        download(taskInfo.getInfo(), msg.getData().getString("path"));
                    }
                }
            };
        }
        Message msg = mTaskHandler.obtainMessage(info.getOp(), info);
        msg.getData().putString("path", savePath);
        mTaskHandler.sendMessage(msg);
    }

    public void tryToStopTask() {
        if (mTaskHandler != null) {
            mTaskHandler.removeCallbacksAndMessages(null);
        }
    }

    public void release() {
        mUIHandler = null;
        mContext = null;
    }

    private void download(FileInfo fileInfo, final String path) {
        String ip = ClientManager.getClient().getAddress();
        String url = AppUtils.formatUrl(ip, 8080, fileInfo.getPath());
        Dbug.i(tag, "download " + url + " -> " + path);
        if (url == null) {
            notifyResult(false, path);
            return;
        }
        HttpManager.downloadFile(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Dbug.w(tag, "download failed, reason = " + e.getMessage());
                notifyResult(false, path);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean ok = false;
                ResponseBody body = response.body();
                try {
                    if (response.code() == 200 && body != null) {
                        InputStream is = body.byteStream();
                        OutputStream os = new FileOutputStream(path);
                        try {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                os.write(buf, 0, len);
                            }
                            ok = true;
                        } finally {
                            os.close();
                        }
                    }
                } catch (IOException e) {
                    Dbug.w(tag, "download failed, reason = " + e.getMessage());
                    ok = false;
                } finally {
                    response.close();
                }
                notifyResult(ok, path);
            }
        });
    }

    private void notifyResult(boolean success, String path) {
        Handler handler = mUIHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_RESULT, success ? 1 : 0, 0, path));
        }
    }
}
