/*
 * Builds setting and request command beans for a connected device and sends them through the
 * shared client from ClientManager, one method per topic: flight flip, flight control data, the
 * two real-time streams, camera type and WiFi mode. Each method sets a topic, usually an operation
 * and string parameters, then calls tryToPut or tryToGet with a SendResponse; every callback that
 * checks the code treats 1 as a successful send. Only openFixRTS, changeFixRTS and openSecondRTS
 * pass the result back to the caller; the rest log it or ignore it. A single instance is created
 * lazily and holds no state of its own.
 */
package com.fh.hdutil;

import androidx.collection.ArrayMap;

import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

public class DeviceClientCmd {
    private static DeviceClientCmd deviceClientCmd = null;
    private static String TAG = "DeviceClientCmd";

    /**
     * The instance is created on the first call and returned on every later one.
     */
    public static DeviceClientCmd getInstance(){
        if (deviceClientCmd == null) {
            deviceClientCmd = new DeviceClientCmd();
        }
        return deviceClientCmd;
    }
    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private DeviceClientCmd() {
    }

    public void exchangeRev(int exchange) {
        SettingCmd settingCmd = new SettingCmd();
        settingCmd.setTopic("FLIGHT_FLIP");
        settingCmd.setOperation("PUT");
        // The value sent is the inverse of the argument: exchange 0 sends FLIP_VALUE "1", and any
        // other value sends "0". The log line names the value actually sent.
        if (exchange == 0) {
            Dbug.i(TAG,"值为1");
            settingCmd.setParams("FLIP_VALUE", "1");
        }else {
            Dbug.i(TAG,"值为0");
            settingCmd.setParams("FLIP_VALUE", "0");
        }
        ClientManager.getClient().tryToPut(settingCmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                }

            }
        });
    }
    /**
     * Sends a GET on FLIGHT_FLIP. Only the send status reaches the callback here, and nothing is
     * done with it.
     */
    public void requstFlip(){
        RequestCmd requestCmd = new RequestCmd();
        requestCmd.setTopic("FLIGHT_FLIP");
        requestCmd.setOperation("GET");
        ClientManager.getClient().tryToGet(requestCmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                }
            }
        });
    }

    /**
     * checkSum is forwarded unchanged as the DRONE_DATA parameter. There is no connection check or
     * validation, and the send status is ignored.
     */
    public void sendControlCmd(String checkSum) {
        SettingCmd cmd = new SettingCmd();

        cmd.setTopic("FLIGHT_CONTROL");
        cmd.setOperation("PUT");
        cmd.setParams("DRONE_DATA",checkSum);
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                }
            }
        });

    }
    /**
     * 打开第一路实时码流
     * @param format    码流类型
     * @param width     宽
     * @param height    高
     * @param fps       fps
     * @param rate      比特率
     * @param sendResponse 回调
     */
    public void openFixRTS(int format, int width, int height, int fps, int rate, SendResponse sendResponse) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("OPEN_FIX_RT_STREAM");
        cmd.setOperation("PUT");
        // Each integer is sent as its decimal string under the keys format, w, h, fps and rate;
        // width 1280 becomes w = "1280".
        ArrayMap<String,String> params = new ArrayMap<>();

        params.put("format",String.valueOf(format));
        params.put("w", String.valueOf(width));
        params.put("h", String.valueOf(height));
        params.put("fps", String.valueOf(fps));
        params.put("rate", String.valueOf(rate));
        cmd.setParams(params);

        //发送打开实时流命令
        if (ClientManager.getClient().isConnected()) {
            // Runs only while the client reports a connection. Otherwise nothing is sent and the
            // caller's callback gets 0 at once on the calling thread, so sendResponse must be
            // non-null on both paths.
            ClientManager.getClient().tryToPut(cmd, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    // The caller gets the result before a failure is logged.
                    sendResponse.onResponse(integer);
                    if(integer != 1){
                        // 失败返回
                        Dbug.i(TAG,"openFixRTS-SEND_FAILED-tcp: ");
                    }else {
                    }
                }
            });
        } else {
            sendResponse.onResponse(0);
        }
    }

    /**
     * 关闭第一路实时码流
     */
    public void closeFixRTS() {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("CLOSE_FIX_RT_STREAM");
        cmd.setOperation("PUT");
        // The close request always sends status "1".
        cmd.setParams("status","1");
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if(integer != 1){
                    // 失败返回
                    Dbug.i(TAG, "CLOSE_FIX-SEND_FAILED: ");
                }
            }
        });
    }

    /**
     * 修改第一路实时码流
     */
    public void changeFixRTS(int format, int width, int height, int fps, int rate, SendResponse sendResponse) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("CHG_FIX_RT_STREAM");
        cmd.setOperation("PUT");
        ArrayMap<String,String> params = new ArrayMap<>();
        params.put("format",String.valueOf(format));
        params.put("w", String.valueOf(width));
        params.put("h", String.valueOf(height));
        params.put("fps", String.valueOf(fps));
        params.put("rate", String.valueOf(rate));
        cmd.setParams(params);
        // Unlike openFixRTS there is no connection check, and the caller's callback gets the
        // client's response directly.
        ClientManager.getClient().tryToPut(cmd, sendResponse);
    }
    /**
     * 检查视频流是否打开
     */
    public void checkFixRTS() {
        RequestCmd requestCmd = new RequestCmd();
        // The check sends GET on the close topic. Only a failed send is logged; the device's
        // answer is not read here.
        requestCmd.setTopic("CLOSE_FIX_RT_STREAM");
        requestCmd.setOperation("GET");
        ClientManager.getClient().tryToGet(requestCmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if(integer != 1){
                    Dbug.e(TAG,"Send failed!!!");

                }else {

                }
            }
        });
    }
    public void TryToGetCameraType() {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("CAMERA_TYPE");
        cmd.setOperation("GET");

        // A GET operation is carried in a SettingCmd and sent through tryToPut rather than
        // tryToGet; only a failed send is logged.
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    Dbug.e(TAG, "Send failed!!!");
                } else {

                }
            }
        });

    }

    //请求WiFi频率
    public void requestWifiHz() {
        RequestCmd requestCmd = new RequestCmd();
        // Only the topic is set, with no operation, before the request goes out through tryToGet.
        requestCmd.setTopic("WIFI_RUN_MODE");
        ClientManager.getClient().tryToGet(requestCmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    // 失败返回
                    Dbug.i(TAG,"requestWifiHz-SEND_FAILED: ");
                } else {
                }
            }
        });
    }
    //请求WiFi模式
    public void getWifiChange() {
        RequestCmd requestCmd = new RequestCmd();
        // Queries WIFI_MODE, the same topic changeWifiOn5G writes with PUT; only a failed send is
        // logged.
        requestCmd.setTopic("WIFI_MODE");
        ClientManager.getClient().tryToGet(requestCmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    // 失败返回
                    Dbug.i(TAG,"requestWifiHz-SEND_FAILED: ");
                } else {

                }
            }
        });
    }
    public void changeWifiOn5G(boolean isOn5G){
        // true sends status "1" and false sends "0". Otherwise both branches build the same
        // WIFI_MODE PUT and log success or failure.
        if(isOn5G)
        {
            SettingCmd cmd = new SettingCmd();
            cmd.setTopic("WIFI_MODE");
            cmd.setOperation("PUT");
            cmd.setParams("status",String.valueOf(1));
            ClientManager.getClient().tryToPut(cmd, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer != 1) {
                        // 失败返回
                        Dbug.i(TAG,"WIFI_MODE-SEND_FAILED: ");
                    } else {
                        Dbug.i(TAG,"WIFI_MODE-SEND_Success: ");

                    }
                }
            });
        }else{
            SettingCmd cmd = new SettingCmd();
            cmd.setTopic("WIFI_MODE");
            cmd.setOperation("PUT");
            cmd.setParams("status",String.valueOf(0));
            ClientManager.getClient().tryToPut(cmd, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer != 1) {
                        // 失败返回
                        Dbug.i(TAG,"changeWifiOn5G-SEND_FAILED: ");
                    } else {
                        Dbug.i(TAG,"WIFI_MODE-SEND_Success: ");
                    }
                }
            });
        }
    }

    /**第二路**/
    /**
     * 打开第二路实时码流
     */
    public void openSecondRTS(int format, int width, int height, int fps, int rate, SendResponse sendResponse) {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("OPEN_SECOND_RT_STREAM");
        cmd.setOperation("PUT");
        ArrayMap<String,String> params = new ArrayMap<>();
        // Uses the same parameter keys and string conversion as openFixRTS, but for the second
        // stream.
        params.put("format",String.valueOf(format));
        params.put("w", String.valueOf(width));
        params.put("h", String.valueOf(height));
        params.put("fps", String.valueOf(fps));
        params.put("rate", String.valueOf(rate));
        cmd.setParams(params);
        //发送打开实时流命令
        if (ClientManager.getClient().isConnected()) {
            // The caller's callback is used.
            ClientManager.getClient().tryToPut(cmd, sendResponse);
        } else {
            // When disconnected, nothing is sent and the callback gets 0 at once, as in
            // openFixRTS.
            sendResponse.onResponse(0);
        }
    }

    /**
     * 关闭第二路实时码流
     */
    public void closeSecondRTS() {
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("CLOSE_SECOND_RT_STREAM");
        cmd.setOperation("PUT");
        // Mirrors closeFixRTS for the second stream, with status "1"; only a failed send is
        // logged.
        cmd.setParams("status","1");
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if(integer != 1){
                    // 失败返回
                    Dbug.i(TAG,"CLOSE_FIX-SEND_FAILED: ");
                }
            }
        });
    }


}
