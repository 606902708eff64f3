/*
 * Streams a firmware image to the device over one TCP connection and reads the device's status
 * headers back. A single shared instance owns the socket and its streams. A background connect
 * thread opens the socket and then starts a receive thread that parses each incoming header.
 * uploadFile sends the image in chunks, each with a little-endian header and an additive checksum,
 * and stopUpload sends a header-only abort frame. Progress and the final result reach the
 * registered listeners on the main looper, so the connection must be made with startGpsUdp before
 * any upload or stop call has an effect.
 */
package com.Util;

import com.zenrafen.rxdrone.MainApplication;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fh.util.Dbug;
import com.jieli.lib.dv.control.utils.Dlog;
import com.zenrafen.rxdrone.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;

import javolution.io.Struct;

public class TCPClientGPS {
    private static final String TAG = TCPClientGPS.class.getSimpleName();
    /**
     * Created lazily on the first registration and set back to null by releaseListener and
     * closeGpsUdp, so every reader checks it for null first.
     */
    private HashSet<ITcpListener> tcpListeners;
    /**
     * The backing buffer of uploadHeadDataR, fetched once and reused for every received header.
     */
    private ByteBuffer receiveHeadBuffer;

    private TCPClientGPS() {

    }

    private Socket mSocket;

    private OutputStream mOutStream;
    private InputStream mInStream;
    /**
     * Lazily created singleton; closeGpsUdp sets it back to null, so the next getInstance call
     * builds a fresh client with no listeners.
     */
    private static TCPClientGPS tcpClientGPS = null;
    private int mPort = UPLOAD_TCP_PORT;
    private String mDeviceIP = "192.168.80.1";
    private static final int UPLOAD_TCP_PORT = 3335;
    private ReceiveThread mReceiveThread;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public static TCPClientGPS getInstance() {
        if (tcpClientGPS == null)
            tcpClientGPS = new TCPClientGPS();
        return tcpClientGPS;
    }

    public void startGpsUdp(int protocol) {
        createTCPClient();
    }

    public void disconnectGpsUdp() {
        closeTcpClient();
    }

    /**
     * Unlike disconnectGpsUdp, this also drops every listener and forgets the singleton.
     */
    public void closeGpsUdp() {
        closeTcpClient();
        if (tcpListeners != null) {
            tcpListeners.clear();
            tcpListeners = null;
        }
        tcpClientGPS = null;
    }

    /**
     * 创建TCP连接，连接到设备端TCPServer
     */
    private boolean createTCPClient() {
        // Connecting runs on its own thread, so this returns true at once, before the outcome is
        // known.
        SocketConnectThread socketConnectThread = new SocketConnectThread();
        socketConnectThread.start();
        return true;
    }

    class SocketConnectThread extends Thread {
        @Override
        public void run() {
            try {
                // MainApplication supplies the final host and port, with the fields here as
                // defaults. On failure the exception is only printed and no listener is told.
                mSocket = new Socket(MainApplication.deviceHost(mDeviceIP), MainApplication.devicePort(mPort));
                if (mSocket != null) {
                    mOutStream = mSocket.getOutputStream();
                    mInStream = mSocket.getInputStream();
                    startRecvThread();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            Dbug.i(TAG, "connect success");
        }
    }

    /**
     * The receive thread is flagged to stop first. Closing the socket then makes a blocked read
     * fail, so the thread can see the flag and leave its loop.
     */
    private void closeTcpClient() {
        try {
            stopRecvThread();
            if (mOutStream != null) {
                mOutStream.close();
                mOutStream = null;
            }

            if (mInStream != null) {
                mInStream.close();
                mInStream = null;
            }

            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean registerGpsUdpListener(ITcpListener listener) {
        if (tcpListeners == null) {
            tcpListeners = new HashSet<>();
        }
        // A null listener is rejected and a duplicate is not added twice, because the set's add
        // returns false.
        return listener != null ? tcpListeners.add(listener) : false;
    }

    public boolean unregisterGpsUdpListener(ITcpListener listener) {
        return listener != null && tcpListeners != null ? tcpListeners.remove(listener)
                : false;
    }

    public void releaseListener() {
        if (tcpListeners != null) {
            tcpListeners.clear();
            tcpListeners = null;
        }
    }

    /**
     * Callbacks run on the main thread. Because tcpListeners is read again when the runnable runs,
     * a release made before then silently drops the notification.
     */
    private void notifyResult(final int result) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tcpListeners != null) {
                        // Iterating a copy lets a listener register or unregister from inside its
                        // own callback without breaking the loop.
                        HashSet<ITcpListener> tmp = (HashSet<ITcpListener>) tcpListeners
                                .clone();
                        for (ITcpListener listener : tmp) {
                            listener.onTcpResult(result);
                        }
                    }
                }
            });
        }
    }

    private void notifyProgress(final int progress) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tcpListeners != null) {
                        HashSet<ITcpListener> tmp = (HashSet<ITcpListener>) tcpListeners
                                .clone();
                        for (ITcpListener listener : tmp) {
                            listener.onProgress(progress);
                        }
                    }
                }
            });
        }
    }

    private void writeMsg(String msg) {
        if (msg.length() == 0 || mOutStream == null) {
            return;
        }

        try {
            mOutStream.write(msg.getBytes());
            mOutStream.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void writeMsg(byte[] data) {
        if (data.length == 0 || mOutStream == null) {
            return;
        }

        try {
            mOutStream.write(data);
            mOutStream.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blocks until bytes arrive. End of stream (-1) or an IOException ends the receive loop
     * through stopRecvThread.
     */
    private void readMsg(byte[] data) {
        try {
            if (mInStream.read(data) == -1) {
                stopRecvThread();
                return;
            }
            if(receiveHeadBuffer == null){
                receiveHeadBuffer = uploadHeadDataR.getByteBuffer();
            }
            receiveHeadBuffer.clear();
            try {
                // Copies only the first limit() bytes, which is the header size (five packed
                // 32-bit fields, 20 bytes), from the 50-byte read buffer into the struct.
                receiveHeadBuffer.put(data, 0, receiveHeadBuffer.limit());
                uploadHeadDataR.setByteBuffer(receiveHeadBuffer, 0);
                // Fields are logged only when the checksum is nonzero. The parsed Status stays in
                // uploadHeadDataR either way, and uploadFile echoes it back.
                if (uploadHeadDataR.SumCheck.get() != 0) {
                    Dbug.i("uploadFile", "Status = " + uploadHeadDataR.Status.get());
                    Dbug.i("uploadFile", "ReadSize = " + uploadHeadDataR.ReadSize.get());
                    Dbug.i("uploadFile", "SeekAddr = " + uploadHeadDataR.SeekAddr.get());
                    Dbug.i("uploadFile", "SumCheck = " + uploadHeadDataR.SumCheck.get());
                    Dbug.i("uploadFile", "AllSize = " + uploadHeadDataR.AllSize.get());
                    Dbug.i("uploadFile", "flyStateData = " + uploadHeadDataR);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            stopRecvThread();
        }

    }

    private void startRecvThread() {
        // Guards against starting a second reader while one is still looping.
        if (mReceiveThread != null && mReceiveThread.isThreadAlive) {
            return;
        }
        mReceiveThread = new ReceiveThread();
        mReceiveThread.start();
    }

    private void stopRecvThread() {
        if (mReceiveThread != null) {
            if (mReceiveThread.isThreadAlive) {
                mReceiveThread.stopThread();
            }
            mReceiveThread = null;
        }
    }

    /**
     * Reader loop controlled by a volatile flag that other threads may clear.
     */
    private class ReceiveThread extends Thread {
        private volatile boolean isThreadAlive = false;

        /**
         * Sets the flag before the thread starts, so run() never sees false on its first check.
         */
        public synchronized void start() {
            isThreadAlive = true;
            super.start();
        }

        private synchronized void stopThread() {
            isThreadAlive = false;
        }

        @Override
        public void run() {
            // Each pass allocates a fresh 50-byte buffer and does one blocking read. The loop
            // leaves when the flag is cleared or when the socket or its stream has already been
            // released.
            while (isThreadAlive) {
                if (mSocket == null || mInStream == null) {
                    Dlog.i(TAG, "mSocket == null...");
                    break;
                }
                byte[] data = new byte[50];
                readMsg(data);
            }
            isThreadAlive = false;
        }
    }

    /**
     * uploadHeadData is the outgoing header, reused for every chunk. uploadHeadDataR holds the
     * last header received.
     */
    private UploadHeadData uploadHeadData = new UploadHeadData();
    private UploadHeadData uploadHeadDataR = new UploadHeadData();

    /**
     * Only mode 1 does anything. The stream writes and the two-second sleep run on the calling
     * thread. The remote path is not used by this method, and the name is only logged.
     */
    public void uploadFile(String remoteFilePath, String remoteFileName,Context context,int mode) {

        if(mode == 1){
            InputStream ins = context.getResources().openRawResource(R.raw.update_b8);
            if (ins != null) {
                try {
                    // available() on the raw resource stream is taken as the whole file size, and
                    // it becomes AllSize in every header.
                    long lLocalFileSize = ins.available();
                    Dbug.i(TAG, "-uploadFile- connect ftp success, localFileSize = " + lLocalFileSize+" ,filename= "+remoteFileName);
                    int processedDataSize = 0;
                    byte b[] = new byte[20 * 1024];
                    int bufferReadLen = 0;
                    if(mOutStream != null){
                        uploadHeadData.AllSize.set((int) lLocalFileSize);
                        // Status is copied from the latest header received, so the value sent
                        // depends on what the receive thread has parsed so far.
                        uploadHeadData.Status.set(uploadHeadDataR.Status.get());
                        while ((bufferReadLen = ins.read(b)) != -1) {
                            uploadHeadData.ReadSize.set(bufferReadLen);

                            byte[] headSource = uploadHeadData.getByteBuffer().array();
                            byte b2;
                            long hs = 0L;
                            long bs = 0L;
                            // Sums the header bytes after the first four, which are SumCheck
                            // itself, so the old checksum value never feeds into the new one.
                            for (int i = 0; i < headSource.length - 4; i++) {
                                b2 = headSource[i + 4];
                                hs += (b2 & 0xFF);
                                hs &= 0xFFFFFFFFL;
                            }
                            // Sums only the bytes read this time, not the whole 20 KiB buffer.
                            for (int i = 0; i < bufferReadLen; i++) {
                                b2 = b[i];
                                bs += (b2 & 0xFF);
                                bs &= 0xFFFFFFFFL;
                            }
                            // Example: header bytes summing to 300 and chunk bytes summing to 1000
                            // give SumCheck 1300. Each partial sum is kept to 32 bits, and the int
                            // cast keeps the low 32 bits of their total.
                            uploadHeadData.SumCheck.set((int) (hs + bs));

                            byte[] headSendData = uploadHeadData.getByteBuffer().array();
                            // Each frame is the 20-byte header followed straight away by the chunk
                            // payload.
                            byte[] sendData = new byte[headSendData.length + bufferReadLen];
                            System.arraycopy(headSendData, 0, sendData, 0, headSendData.length);
                            System.arraycopy(b, 0, sendData, headSendData.length, bufferReadLen);

                            mOutStream.write(sendData, 0, sendData.length);

                            processedDataSize += bufferReadLen;
                            // Example: 40960 of 102400 bytes sent gives 40960*100/102400 = 40.
                            // That is even, so listeners get 40, while odd percentages are
                            // skipped.
                            if (lLocalFileSize > 0) {
                                // 通知目前已经上传的数据长度
                                int progress = (int) (processedDataSize * 100 / lLocalFileSize);
                                if (progress % 2 == 0) {// 偶数更新进度
                                    Dbug.i(TAG, "-uploadFile- progress : " + progress);
                                    notifyProgress(progress);
                                }
                            }
                        }
                        // Waits two seconds after the last chunk before reporting. Success (1) is
                        // reported only when at least the whole size was sent, and a partial
                        // upload reports nothing.
                        SystemClock.sleep(2000);
                        Dbug.i(TAG, "-uploadFile- size : "+processedDataSize + " ,localFileSize = "+lLocalFileSize);
                        if(processedDataSize >= lLocalFileSize){
                            notifyResult(1);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Dbug.i(TAG, "-uploadFile- IOException : " + e.getMessage());

                } finally {
                    // Closes the resource and flushes the socket even after a failed write, but
                    // leaves the socket open for further use.
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (mOutStream != null) {
                        try {
                            mOutStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Dbug.i(TAG, "upload-File-null: ");
            }
        }
    }

    /**
     * Sends a header with no payload: both sizes are zero and Status is 16.
     */
    public void stopUpload() {

        if(mOutStream != null){
            uploadHeadData.AllSize.set(0);
            uploadHeadData.ReadSize.set(0);
            uploadHeadData.Status.set(16);
            byte[] headSource = uploadHeadData.getByteBuffer().array();
            byte b2;
            long hs = 0L;
            // Same header checksum as in uploadFile, but with no payload term, so SumCheck covers
            // only the four fields after it.
            for (int i = 0; i < headSource.length - 4; i++) {
                b2 = headSource[i + 4];
                hs += (b2 & 0xFF);
                hs &= 0xFFFFFFFFL;
            }
            uploadHeadData.SumCheck.set((int) (hs));

            byte[] headSendData = uploadHeadData.getByteBuffer().array();
            try {
                mOutStream.write(headSendData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wire header of five signed 32-bit fields in declaration order: SumCheck at offset 0, then
     * SeekAddr, ReadSize, AllSize and Status.
     */
    public static class UploadHeadData extends Struct {
        public final Signed32 SumCheck = new Signed32();// 校验位
        public final Signed32 SeekAddr = new Signed32();
        public final Signed32 ReadSize = new Signed32();// 要读取的大小
        public final Signed32 AllSize = new Signed32();// 文件大小
        public final Signed32 Status = new Signed32();// 当前状态

        /**
         * The fields are laid out little-endian on the wire.
         */
        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        @Override
        public boolean isPacked() {
            return true;
        }

        public boolean isUnion() {
            return false;
        }

    }

}
