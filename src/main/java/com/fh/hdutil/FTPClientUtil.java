/*
 * Uploads one firmware file to the device over FTP in a single blocking call. uploadFile gets the
 * bytes from openFirmware, connects, logs in, and stores them in binary passive mode. It reports
 * the boolean outcome as its return value and also as a message to the caller's handler. The
 * singleton holds one piece of state, chooseType, which setChooseType must set before an upload of
 * the AC5X name for the chosen build to be sent.
 */
package com.fh.hdutil;

import com.zenrafen.rxdrone.MainApplication;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fh.util.Dbug;
import com.zenrafen.rxdrone.R;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a firmware file to the drone's FTP server (the device at the Wi-Fi gateway 192.168.8.1,
 * port 21). The file comes from the app's raw resources (jl_ac5x, jl_ac51..53, jl_ota) or, when not
 * bundled, from PathUtil.VERSION_PATH. Message 260 with the upload_file_success or
 * upload_file_failed text goes to the screen's handler.
 */
public class FTPClientUtil {
    private static final String TAG = "FTPClientUtil";
    private static final String FTP_HOST = "192.168.8.1";
    private static final int FTP_PORT = 21;
    private static final String FTP_USER = "anonymous";
    private static final String FTP_PASSWORD = "";
    private static final int MSG_UPLOAD_STATE = 260;
    private static FTPClientUtil instance;
    /** Which AC5X firmware build is sent for JL_AC5X.bfu: 0 jl_ac5x, 1 to 3 jl_ac51 to jl_ac53. */
    private int chooseType = 0;

    /**
     * Lazily creates the one shared instance. Because of the synchronized keyword, two threads
     * can't each build their own, so every caller shares the same chooseType.
     */
    public static synchronized FTPClientUtil getInstance() {
        if (instance == null) {
            instance = new FTPClientUtil();
        }
        return instance;
    }

    /**
     * Only openFirmware reads this, and only for the JL_AC5X.bfu name. Values outside 0..3 fall
     * back to build 0 there.
     */
    public void setChooseType(int chooseType) {
        this.chooseType = chooseType;
    }

    /**
     * Stores fileName in remotePath ("" for the FTP root) on the device. Blocks: call it off the
     * main thread.
     */
    public boolean uploadFile(String fileName, String remotePath, Handler handler, Context context) {
        // Stays false on every path that doesn't reach a successful storeFile: a missing file, a
        // refused greeting or login, and any IOException.
        boolean success = false;
        FTPClient ftpClient = new FTPClient();
        InputStream in = null;
        try {
            in = openFirmware(fileName, context);
            if (in == null) {
                Dbug.e(TAG, "firmware not found: " + fileName);
            } else {
                // Bounds only the connect step, at 10 s (10 * 1000 ms); it does not bound the
                // transfer itself.
                ftpClient.setConnectTimeout(10 * 1000);
                ftpClient.connect(MainApplication.deviceHost(FTP_HOST), MainApplication.devicePort(FTP_PORT));
                // The greeting reply must be a 2xx positive completion and the login must succeed.
                // Otherwise nothing is stored and success stays false, though the reply is still
                // logged below.
                if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
                        && ftpClient.login(FTP_USER, FTP_PASSWORD)) {
                    // Binary type sends the firmware bytes unaltered. Passive mode makes the
                    // client open the data connection; both are set before the transfer starts.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    ftpClient.enterLocalPassiveMode();
                    // A null or empty remotePath stores into the login directory.
                    if (remotePath != null && !remotePath.isEmpty()) {
                        ftpClient.changeWorkingDirectory(remotePath);
                    }
                    // storeFile reads the stream to its end and uploads it under the same name
                    // that was used to look it up locally.
                    success = ftpClient.storeFile(fileName, in);
                    ftpClient.logout();
                }
                Dbug.i(TAG, "upload " + fileName + " reply=" + ftpClient.getReplyString());
            }
        } catch (IOException e) {
            Dbug.e(TAG, "upload failed: " + e.getMessage());
        } finally {
            // Releases the stream and the control connection on every path, including after an
            // exception or a failed login.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The message is sent after cleanup, and context is needed for its text even when the
        // upload failed early, so context must be non-null whenever handler is.
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_UPLOAD_STATE,
                    context.getString(success ? R.string.upload_file_success : R.string.upload_file_failed));
            handler.sendMessage(msg);
        }
        return success;
    }

    /**
     * Picks the source by name. The two known firmware names map to bundled raw resources; any
     * other name is looked for in PathUtil.VERSION_PATH, and null is returned when no such regular
     * file exists. Example: chooseType 2 with "JL_AC5X.bfu" gives R.raw.jl_ac52, while chooseType
     * 7 gives index 0, R.raw.jl_ac5x.
     */
    private InputStream openFirmware(String fileName, Context context) throws IOException {
        int resId = 0;
        if ("JL_AC5X.bfu".equals(fileName)) {
            int[] builds = {R.raw.jl_ac5x, R.raw.jl_ac51, R.raw.jl_ac52, R.raw.jl_ac53};
            resId = builds[chooseType >= 0 && chooseType < builds.length ? chooseType : 0];
        } else if ("JL_OTA.bfu".equals(fileName)) {
            resId = R.raw.jl_ota;
        }
        // Android resource ids are never 0, so 0 here means neither bundled name matched.
        if (resId != 0) {
            return context.getResources().openRawResource(resId);
        }
        File file = new File(PathUtil.VERSION_PATH, fileName);
        return file.isFile() ? new FileInputStream(file) : null;
    }
}
