/*
 * Turns notifications from a connected camera device, each keyed by a string topic, into
 * application state: fields of MainApplication's device setting info, shared-preference values and
 * broadcast intents. handleCommand switches on the topic. Most cases read one parameter and store
 * it, either as a boolean where only "1" means on, or as a digit string parsed to int. A few cases
 * manage two per-instance helpers: the SDP streaming server, started by the live-stream topics and
 * stopped on APP_ACCESS, and the heartbeat task, rebuilt by KEEP_ALIVE_INTERVAL and fed by
 * CTP_KEEP_ALIVE. handleErrorCommand reacts to failed replies, and stopCommandHandler shuts both
 * helpers down.
 */
package com.zenrafen.device.cmd;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.Util.LangUtil;
import com.Util.PreferencesHelper;
import com.Util.WifiHelper;
import com.Util.json.JSonManager;
import com.Util.json.listener.OnCompletedListener;
import com.fh.hdutil.AppUtils;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.TimeFormate;
import com.fh.util.ToastUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.task.DeviceDescription;
import com.task.HeartbeatTask;
import com.task.SDPServer;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds a Context used for every broadcast, plus the application singleton whose device setting
 * info collects the state each notification carries.
 */
public final class CommandHandler {
    /**
     * Receives every intent this handler broadcasts, both from handleCommand and from the
     * asynchronous description and JSON callbacks.
     */
    private Context mContext;

    public CommandHandler(Context context) {
        this.mContext = context;
        // The application is taken from the static accessor, not derived from the passed context,
        // so all setting writes go to that one shared instance.
        mApplication = MainApplication.getApplication();
    }

    /**
     * Handles one notification per call, and topics that match no case are ignored by the default
     * branch. In most cases a null params map logs an error and returns. Numeric values pass a
     * non-empty, digits-only check before Integer.parseInt, so "abc", "" and "-1" are dropped and
     * the earlier setting is kept. A digit string beyond int range, such as 9999999999, still
     * reaches parseInt, and parseInt then throws NumberFormatException.
     */
    public void handleCommand(NotifyInfo data) {
        String topic = data.getTopic();
        // The check has to come before the switch, because switching on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(topic)) {
            Dbug.e(tag, "Cmd topic is invalid");
            return;
        }
        // Keep-alives arrive repeatedly for as long as the link is up, so they are left out of the
        // log to keep it readable.
        if (!topic.equals("CTP_KEEP_ALIVE")) {
            Dbug.i(tag, "handleCommand data=" + data);
        }
        String value;
        boolean isOn;
        switch (topic) {
            case "CTP_KEEP_ALIVE": // Receive the heartbeat from the device.
                // The heartbeat task exists only after a KEEP_ALIVE_INTERVAL notification has
                // started it, and keep-alives received before that change nothing.
                if (null != mHeartbeatTask) {
                    mHeartbeatTask.resetTimeoutCount();
                }
                break;
            case "APP_ACCESS": // Reply to the requested connecting command of the device
                // The phone's current local time is formatted and sent so the device clock can be
                // synced. The reply code 1 counts as success, and any other code is only logged.
                String time = TimeFormate.formatYMD_HMS(Calendar.getInstance().getTime());
                ClientManager.getClient().tryToSyncDevDate(time, new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                        if (1 != integer) {
                            Dbug.e(tag, "Send failed");
                        }
                    }
                });
                // While the application reports an upgrade in progress, the description is not
                // fetched, so the allow_access=true broadcast from its callback is not sent
                // either.
                if (!mApplication.isUpgrading()) {
                    handleDeviceDescriptionJSon();
                }
                // Stopping here discards any SDP server left over from an earlier session, so the
                // next OPEN_RT_STREAM builds a new one with fresh parameters.
                stopSdpServer();
                sendLanguageCodeToDevice();
                break;
            case "KEY_VOICE": // Reply to the device oprating the voice
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                // Only the exact string "1" turns the setting on. "0", null, a missing key or any
                // other text turns it off, so a malformed value can never enable it.
                isOn = "1".equals(data.getParams().get("kvo"));
                mApplication.getDeviceSettingInfo().setKeyVoice(isOn);
                break;
            case "BOARD_VOICE": // Reply to the device oprating the voice
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("bvo"));
                mApplication.getDeviceSettingInfo().setOpenBootSound(isOn);
                break;
            case "SCREEN_PRO": // Reply to the device oprating the power saving of screen.
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("pro");
                // An invalid value returns silently, with no log, and leaves the previous setting
                // in place. For example "2" is stored as 2, while "2.5" or "-1" are ignored.
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setScreenOn(Integer.parseInt(value));
                break;
            case "AUTO_SHUTDOWN": // Reply to the device oprating the power shutdowning when no live stream.
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("aff");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setAutoShutdown(Integer.parseInt(value));
                break;
            case "LIGHT_FRE": // Reply to the device oprating the light frequence
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("fre");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setLightFrequece(Integer.parseInt(value));
                break;
            case "SELF_TIMER": // Reply to the device oprating the timer
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("phm");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setSelfTime(Integer.parseInt(value));
                break;
            case "PHOTO_RESO": // Reply to the device oprating the photo resolution
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("res");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setPhotoReso(Integer.parseInt(value));
                break;
            case "PHOTO_EXP": // Reply to the device oprating the photo exposure
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("exp");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setPhotoExp(Integer.parseInt(value));
                break;
            case "PHOTO_SHARPNESS": // Reply to the device oprating the photo sharpness
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("acu");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setPhotoSharpness(Integer.parseInt(value));
                break;
            case "PHOTO_QUALITY": // Reply to the device oprating the photo quality
                if (null == data.getParams()){
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String)data.getParams().get("qua");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)){
                    return;
                }
                mApplication.getDeviceSettingInfo().setPhotoQualityIndex(Integer.parseInt(value));
                break;
            case "PHOTO_DATE": // Reply to the device oprating the photo date
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("dat"));
                mApplication.getDeviceSettingInfo().setPhotoDate(isOn);
                break;
            case "PHOTO_ISO": //Reply to the device operating the photo ISO
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("iso");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setPhotoIso(Integer.parseInt(value));
                break;
            // Both topics update the recording state from "status" and then append the file
            // described in "desc" to the cached media list.
            case "PHOTO_CTRL": // Reply to the device oprating the camera.
            case "VIDEO_FINISH": // Receive the video finished message command from device.
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                // The log label reads PHOTO_CTRL for both topics, so use the logged data to tell
                // them apart.
                Dbug.i(tag, "PHOTO_CTRL: " + data.toString());
                value = (String) data.getParams().get("status");
                if (!TextUtils.isEmpty(value)) {
                    // The recording state is only touched when a status is present. "1" maps to
                    // recording and any other text maps to not recording.
                    updateDeviceRecordState("1".equals(value));
                }
                String fileJson = (String) data.getParams().get("desc");
                // A missing desc ends the call after the recording state has already been updated,
                // so the status is kept even without a file.
                if (TextUtils.isEmpty(fileJson)) {
                    Dbug.e(tag, "CMD:VIDEO_FINISH:desc is null");
                    return;
                }

                // The regex "\\\\" matches one literal backslash, and every backslash is removed.
                // For example {\"name\":\"a.mp4\"} becomes {"name":"a.mp4"} before it is parsed.
                fileJson = fileJson.replaceAll("\\\\", "");
                Dbug.w(tag, "-VIDEO_FINISH- desc = " + fileJson);
                FileInfo fileInfo = JSonManager.parseFileInfo(fileJson);
                // If the description cannot be parsed into a FileInfo, the cached list stays as it
                // is.
                if (null == fileInfo) {
                    break;
                }

                // When no list has been cached yet, an empty one is used, so the first new file
                // still gets written.
                List<FileInfo> infos = JSonManager.getInstance().getInfoList();
                if (null == infos) {
                    infos = new ArrayList<>();
                }
                // A camera type of "1" maps to 1, and any other value, including null, maps to 0.
                int camera_type = "1".equals(fileInfo.getCameraType()) ? 1 : 0;

                // Only files from the camera currently selected are kept. That selection is 0
                // after OPEN_RT_STREAM and 1 after OPEN_PULL_RT_STREAM. A kept file is inserted at
                // index 0, so the newest comes first, and the whole list is converted back to
                // JSON.
                if (camera_type == mApplication.getDeviceSettingInfo().getCameraType()) {
                    infos.add(0, fileInfo);
                    JSonManager.convertJson(infos);
                } else {
                    Dbug.e(tag, "Not cameraType");
                }
                break;
            case "FORWARD_MEDIA_FILES_LIST": // Response of the media file list request
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }

                String type = (String) data.getParams().get("type");
                // A type other than "0", including null, takes the else branch, which only logs
                // the notification.
                if ("0".equals(type)) { // 0:Not exist  1:Exist
                    Dbug.e(tag, "Not found any device's files");
                } else {
                    String path = (String) data.getParams().get("path");
                    Dbug.i(tag, "Device list info:" + data);
                }
                break;
            case "SD_STATUS": // Receives SD card status from device. (0:offline; 1:online)
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                Dbug.i(tag, "TF Card state:" + data.getParams().get("online"));
                // The same action carries both online and offline states, with the TF_state extra
                // telling them apart.
                Intent intent = new Intent("com.jieli.dv.running2_sdcard_state");
                if ("1".equals(data.getParams().get("online"))) {
                    mApplication.setSdcardExist(true);
                    intent.putExtra("TF_state", true);
                    // When the card comes online, the device is asked for its media list starting
                    // at 0. Nothing is done with the reply code.
                    ClientManager.getClient().tryToRequestMediaFiles(0, new SendResponse() {
                        @Override
                        public void onResponse(Integer integer) {

                        }
                    });
                } else {
                    mApplication.setSdcardExist(false);
                    intent.putExtra("TF_state", false);
                    // A card that goes offline also forces the recording state to not recording.
                    updateDeviceRecordState(false);
                }
                // The broadcast goes out after the application state is set, so receivers that
                // read mApplication see the new card state.
                mContext.sendBroadcast(intent);
                break;
            case "FORMAT":
                // This only relays the event to receivers, and no params are read.
                mContext.sendBroadcast(new Intent("com.jieli.dv.running2_format_sdcard"));
                break;
            case "WIFI_MODE":
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("status"));
                // The status of "1" is stored as 5 GHz support, and any other value clears it.
                mApplication.getDeviceSettingInfo().setSupport5G(isOn);
                break;
            case "VIDEO_LOOP": // Reply to the device oprating the video loop
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("cyc");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setVideoLoop(Integer.parseInt(value));
                break;
            case "VIDEO_PAR_CAR": // Reply to the device oprating the garage parking
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("par"));
                mApplication.getDeviceSettingInfo().setVideoParCar(isOn);
                break;
            case "VIDEO_DATE": // Reply to the device oprating the video date
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("dat"));
                mApplication.getDeviceSettingInfo().setVideoDate(isOn);
                break;
            case "VIDEO_INV": //Reply to the device operating the video INV
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("gap");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setVideoInv(Integer.parseInt(value));
                break;
            case "VIDEO_WDR": //Reply to the device operating the video WDR
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("wdr"));
                mApplication.getDeviceSettingInfo().setVideoWdr(isOn);
                break;
            case "VIDEO_EXP": //Reply to the device operating the video EXP
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("exp");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setVideoExp(Integer.parseInt(value));
                break;
            case "VIDEO_MIC": //Reply to the device operating the video MIC
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("mic"));
                mApplication.getDeviceSettingInfo().setVideoMic(isOn);
                break;
            case "BAT_STATUS": //Reply to the device operating the bat Status
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("level");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setBatStatus(Integer.parseInt(value));
                break;
            case "NET_OTA_SINGLE":  //wifi固件升级
                Dbug.i(tag, "NET_OTA_SINGLE:" + data);
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                String status = (String) data.getParams().get("status"); //0/1
                // Only a status of "1" sends the upload broadcast, and every other value is just
                // logged.
                if ("1".equals(status)) {
                    Dbug.e(tag, "NET_OTA_SINGLE: " + 1);
                    mContext.sendBroadcast(new Intent("device_file_upload")); //文件上传
                }else {
                    Dbug.e(tag, "NET_OTA_SINGLE: " + 0);
                }
                break;
            case "ANTI_TREMOR": //Reply to the device operating the anti-tremor
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("sok"));
                mApplication.getDeviceSettingInfo().setAntiTremor(isOn);
                break;
            case "TF_CAP": //Receives the left and total capacity of the TF card
                // Unlike most cases, a null params map returns here without logging.
                if (null == data.getParams()) {
                    return;
                }
                String sSize = (String)data.getParams().get("left");
                String sTot = (String)data.getParams().get("total");
                int size = 0;
                int total = 0;
                // Both parses share one try block. If "left" fails, "total" is never parsed and
                // both stay 0. If only "total" fails, left keeps its parsed value and total is
                // stored as 0. Missing keys also leave 0, and both values are always written.
                try {
                    if (sSize != null){
                        size = Integer.parseInt(sSize);
                    }
                    if (sTot != null){
                        total = Integer.parseInt(sTot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mApplication.getDeviceSettingInfo().setLeftStorage(size);
                mApplication.getDeviceSettingInfo().setTotalStorage(total);
                break;
            case "WIFI_RUN_MODE": //Reply to the operating the device
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                String onoff = (String)data.getParams().get("status");
                // The mode is stored as the strings "1" or "0", and anything other than "1",
                // including null, becomes "0".
                if ("1".equals(onoff)) {
                    mApplication.getDeviceSettingInfo().setWifiMode("1");
                }else {
                    mApplication.getDeviceSettingInfo().setWifiMode("0");
                }
                break;
            case "DOUBLE_VIDEO": //Reply to the device operating the shot
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("two"));
                mApplication.getDeviceSettingInfo().setDoubleVideo(isOn);
                break;
            case "LANGUAGE": // Reply to the device operating the language
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                String language = (String) data.getParams().get("lag");
                if (TextUtils.isEmpty(language) || !TextUtils.isDigitsOnly(language)) {
                    Dbug.w(tag, "lan=" + language);
                    return;
                }
                break;
            case "UUID": // Reply to the device oprating the uuid
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                String uuid = (String) data.getParams().get("uuid");
                // An empty or missing uuid leaves the previously stored one unchanged.
                if (!TextUtils.isEmpty(uuid)) {
                    Dbug.i(tag, "device uuid :" + uuid);
                    mApplication.setUUID(uuid);
                }
                break;
            case "PULL_VIDEO_STATUS": // Reply to the device oprating the video recording
                if (null == data.getParams()) {
                    return;
                }
                // A status of "1" records that a rear view exists, and anything else records that
                // it does not.
                isOn = "1".equals(data.getParams().get("status"));
                mApplication.getDeviceSettingInfo().setExistRearView(isOn);
                break;
            case "VIDEO_CTRL": // The device is operating the video recording status
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                Dbug.i(tag, "VIDEO_CTRL: " + data.toString());
                value = (String) data.getParams().get("status");
                if (!TextUtils.isEmpty(value)) {
                    updateDeviceRecordState("1".equals(value));
                }
                break;
            case "VIDEO_PARAM": // Reply to the device oprating the video parameter
                // Playback parameters go to the front-view preferences, and the connection is
                // marked as established once they are cached.
                cachePlaybackVideoParam(data, "front_view_info");
                mApplication.setConncetion(true);
                break;
            case "PULL_VIDEO_PARAM": // Reply to the device oprating the video parameter
                // The same caching as VIDEO_PARAM, but the rear-view preferences and rear settings
                // are updated because the topic differs.
                cachePlaybackVideoParam(data, "rear_view_info");
                mApplication.setConncetion(true);
                break;
            case "MOVE_CHECK": // Receive the moving check detection message
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                isOn = "1".equals(data.getParams().get("mot"));
                mApplication.getDeviceSettingInfo().setMoveCheck(isOn);
                break;
            case "OPEN_RT_STREAM": // Reply the command of the live streaming
            case "OPEN_SECOND_RT_STREAM": // Reply the command of the second live streaming
                // The camera type is set before the server starts. VIDEO_FINISH uses this value to
                // decide which new files to keep.
                mApplication.getDeviceSettingInfo().setCameraType(0);
                startSdpServer(data, "front_view_info");
                break;
            case "OPEN_PULL_RT_STREAM": // Reply the command of the pull live streaming
                mApplication.getDeviceSettingInfo().setCameraType(1);
                // The rear-camera flag is written as false only when it is currently true, which
                // avoids a needless preference write.
                String passbackVideo = AppUtils.getRearCameraKey(mApplication);
                if (PreferencesHelper.getSharedPreferences(mApplication).getBoolean(passbackVideo, false)) {
                    PreferencesHelper.putBooleanValue(mApplication, passbackVideo, false);
                }
                // If a server is already running, startSdpServer stores the new parameters but
                // does not replace the server, so it keeps its original format and rates.
                startSdpServer(data, "rear_view_info");
                break;
            case "CAMERA_TYPE": // Reply the command of camera type
                if (data.getParams() == null) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                if (data.getParams().get("type") != null) {
                    Dbug.i(tag, "CAMERA_TYPE: " + data.toString());
                    if (((String) data.getParams().get("type")).equals("imx179") ||
                            ((String) data.getParams().get("type")).equals("imx175") ||
                            ((String) data.getParams().get("type")).equals("f37")
                            || ((String) data.getParams().get("type")).equals("F37")
                            || ((String) data.getParams().get("type")).equals("1080p")
                            || ((String) data.getParams().get("type")).equals("1080P")) {

                    } else if (((String) data.getParams().get("type")).equals("f37")) {

                    }
                }
                break;
            case "BEHIND_MEDIA_FILES_LIST": // Reply from the back camera to get the files list
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }

                String types = (String) data.getParams().get("type");
                if ("0".equals(types)) { // 0:Not exist 1:Exist
                    Dbug.e(tag, "Not found any device's files");
                } else {
                    String paths = (String) data.getParams().get("path");
                    Dbug.i(tag, "Device list info:" + data);
                }
                break;
            case "TV_MODE": // Change the tv mode
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("tvm");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setTvMode(Integer.parseInt(value));
                break;
            case "SYSTEM_DEFAULT": // Reply the device when recoverying the system
                if (null == data.getParams()) {
                    return;
                }
                // Only a def of "1" resets the stored rtsp_state flag to false, and any other
                // value leaves it as it is.
                if ("1".equals(data.getParams().get("def"))) {
                    PreferencesHelper.putBooleanValue(mApplication, "rtsp_state", false);
                }
                break;
            case "AP_SSID_INFO":
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                WifiHelper.getInstance(mApplication).getCurrentConnectedSsid();
                // The client's current address is saved next to the SSID and password below.
                final String address = ClientManager.getClient().getAddress();
                String devSsid = (String) data.getParams().get("ssid");
                String pwd = (String)data.getParams().get("pwd");
                // The password is only stored when it is a real one
                String savedPwd = "";
                // A null or empty password, or one that contains the text "null", hides the
                // password and leaves savedPwd empty. In that case an empty string is what gets
                // stored.
                if (pwd == null || pwd.isEmpty()) {
                    mApplication.isShowPwd = false;
                }else if (pwd.contains("null")){
                    mApplication.isShowPwd = false;
                } else {
                    // While a password change is pending, a successful reply only shows the
                    // success toast and hides the password. Otherwise the password is shown either
                    // when it contains the fixed string, which also sends device_pwd_set, or when
                    // the SSID contains it. In every other case it stays hidden.
                    if (mApplication.isChangePwd) {
                        ToastUtils.show(R.string.setting_pwd_success);
                        mApplication.isShowPwd = false;
                    } else {
                        if (pwd.contains("00099422")) {
                            mContext.sendBroadcast(new Intent("device_pwd_set"));
                            mApplication.isShowPwd = true;
                        } else if (devSsid != null && devSsid.contains(pwd)) {
                            mApplication.isShowPwd = true;
                        } else {
                            mApplication.isShowPwd = false;
                        }
                    }
                    // Any real password is stored, whether or not it is shown.
                    savedPwd = pwd;
                }
                // The SSID is stored as received, even when it is null.
                PreferencesHelper.putStringValue(mApplication,"current_wifi_ssid",devSsid);
                PreferencesHelper.putStringValue(mApplication,"current_ip",address);
                PreferencesHelper.putStringValue(mApplication,"current_wifi_pwd",savedPwd);
                break;
            case "GRA_SEN": //Reply to the device operating the gravity sensor
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                value = (String) data.getParams().get("gra");
                if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                    return;
                }
                mApplication.getDeviceSettingInfo().setGravitySensor(Integer.parseInt(value));
                break;
            case "BURST_SHOT": //Reply to the device operating the burst shot
                if (null == data.getParams()) {
                    Dbug.e(tag, topic + ": params is null");
                    return;
                }
                // A cyt value of "1" turns burst shot on.
                isOn = "1".equals(data.getParams().get("cyt"));
                mApplication.getDeviceSettingInfo().setBurstShot(isOn);
                break;
            case "RT_TALK_CTL": //Reply to the device operating the real time voice
                if (null == data.getParams()) {
                    // A null params map returns here without logging.
                    return;
                }
                isOn = "1".equals(data.getParams().get("status"));
                mApplication.getDeviceSettingInfo().setRTVoice(isOn);
                break;
            case "KEEP_ALIVE_INTERVAL": // The timeout interval of the command keeping alive .
                if (null == data.getParams()) {
                    Dbug.e(tag, "KEEP_ALIVE_INTERVAL: data.getParams is null");
                    return;
                }
                // The old task is stopped first, so a new heartbeat task is always built with the
                // new interval. If the timeout is missing, no heartbeat runs afterwards.
                stopHeartBeatTask();
                value = (String) data.getParams().get("timeout");
                if (null != value) {
                    startHeartBeatTask(Integer.parseInt(value));
                } else {
                    Dbug.e(tag, "KEEP_ALIVE_INTERVAL: value is null");
                }
                break;
            default:
                break;

        }
    }

    /**
     * Handles failed replies for three topics, and every other topic is only logged. A failed
     * APP_ACCESS marks the connection as lost and sends the same access action as the success
     * path, but with allow_access=false, so one receiver handles both outcomes. A failed
     * VIDEO_CTRL shows a toast with the error type.
     */
    public void handleErrorCommand(NotifyInfo data) {
        String topic = data.getTopic();
        Dbug.e(tag, "handleErrorCommand data= " + data);
        if ("APP_ACCESS".equals(topic)) {
            mApplication.setConncetion(false);
            Intent intent = new Intent("com.jieli.dv.running2_dev_access");
            intent.putExtra("allow_access", false);
            mContext.sendBroadcast(intent);
        } else if ("CLOSE_PULL_RT_STREAM".equals(topic)) {//Close the live streaming which the cameratype is rear camera
            if (15 == data.getErrorType()) {//the pull live stream is not enable.
                // The camera type goes back to 0, which matches what OPEN_RT_STREAM selects.
                mApplication.getDeviceSettingInfo().setCameraType(0);
            }
        } else if ("VIDEO_CTRL".equals(data.getTopic())) {
            ToastUtils.show("Error:" + data.getErrorType() + "-");
        }
    }

    /**
     * This delegates the whole job to LangUtil.getDeviceLanguageCode with this handler's context.
     */
    private void sendLanguageCodeToDevice() {
        LangUtil.getDeviceLanguageCode(mContext);
    }

    /**
     * Both stop methods check for null, so calling this when neither helper is running does
     * nothing, and calling it twice is the same as calling it once.
     */
    public void stopCommandHandler() {
        stopSdpServer();
        stopHeartBeatTask();
    }

    /**
     * This is non-null only between startSdpServer and stopSdpServer, so at most one server runs
     * per handler.
     */
    private SDPServer mSdpServer;

    /***
     * Start the SDP server which manages the video and audio streaming.
     *
     * @param data       {@link NotifyInfo} Message get from the command.
     * @param sharedName Name of the preferences the live parameters are saved in.
     */
    private void startSdpServer(NotifyInfo data, String sharedName) {
        // Without params no values are cached and no server is started.
        if (data.getParams() == null) {
            Dbug.e(tag, "cachePlaybackVideoParam is null");
            return;
        }

        int width;
        int height;
        int videoFormat;
        int frameRate;
        int sampleRate;

        String format = (String) data.getParams().get("format");
        String fps = (String) data.getParams().get("fps");
        String rate = (String) data.getParams().get("rate");
        String w = (String) data.getParams().get("w");
        String h = (String) data.getParams().get("h");

        // Width and height are only saved to preferences. They have no default because the server
        // is never given them.
        if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w)) {
            width = Integer.parseInt(w);
            PreferencesHelper.putIntValue(sharedName, "live_v_width", width);
        }

        if (!TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
            height = Integer.parseInt(h);
            PreferencesHelper.putIntValue(sharedName, "live_v_height", height);
        }

        // A valid rate is saved and used. A missing or invalid one falls back to 8000 for the
        // server and is not saved.
        if (!TextUtils.isEmpty(rate) && TextUtils.isDigitsOnly(rate)) {
            sampleRate = Integer.parseInt(rate);
            PreferencesHelper.putIntValue(sharedName, "live_a_sample", sampleRate);
        } else {
            sampleRate = 8000;
        }

        // A missing or invalid fps falls back to 30 and is not saved to preferences.
        if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
            frameRate = Integer.parseInt(fps);
            PreferencesHelper.putIntValue(sharedName, "live_v_fps", frameRate);
        } else {
            frameRate = 30;
        }

        // A missing or invalid format becomes -1, which is passed to the server as it is.
        if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
            videoFormat = Integer.parseInt(format);
            PreferencesHelper.putIntValue(sharedName, "live_v_format", videoFormat);
        } else {
            videoFormat = -1;
        }
        // Only format 1 turns JPEG off. For example 0, 2 or the fallback -1 all set JPEG on.
        if (videoFormat == 1) {
            mApplication.setJPEG(false);
        } else {
            mApplication.setJPEG(true);
        }
        // The server is created only when none exists. Its frame rate and sample rate are set
        // before start(), and its SDP, RTP video and RTP audio ports are fixed values.
        if (null == mSdpServer) {
            mSdpServer = new SDPServer(6789, videoFormat);
            mSdpServer.setFrameRate(frameRate);
            mSdpServer.setSampleRate(sampleRate);
            Dbug.i(tag, "format " + videoFormat + ", frameRate=" + frameRate + ", sampleRate=" + sampleRate);
            mSdpServer.setRtpVideoPort(6666);
            mSdpServer.setRtpAudioPort(1234);
            mSdpServer.start();
        }
    }

    private void stopSdpServer() {
        // Stop the SDP server that manages video and audio flow
        if (null != mSdpServer) {
            // After it is stopped, the reference is cleared so the next startSdpServer creates a
            // new server instead of skipping.
            mSdpServer.stopRunning();
            mSdpServer = null;
        }
    }

    private void tryToParseJSon(String JSonData) {
        // The parse runs through JSonManager, and its boolean result is broadcast under the same
        // key as the action name.
        JSonManager.getInstance().parseJSonData(JSonData, new OnCompletedListener<Boolean>() {
            @Override
            public void onCompleted(Boolean isUpdate) {
                Intent intent = new Intent("com.jieli.dv.running2_device_file_json_updated");
                intent.putExtra("device_file_json_updated", isUpdate);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Cache the parameters of playback
     *
     * @param data       {@link NotifyInfo} Message get from the command.
     * @param sharedName Name of the preferences the playback parameters are saved in.
     */
    private void cachePlaybackVideoParam(NotifyInfo data, String sharedName) {
        // Without params nothing is cached. Unlike startSdpServer, missing values here leave
        // existing settings unchanged instead of falling back to defaults.
        if (data.getParams() == null) {
            Dbug.e(tag, "cachePlaybackVideoParam is null");
            return;
        }

        int videolevel = 0;
        int videoWidth;
        int videoHeight;
        int videoFormat;
        int frameRate;
        int sampleRate;

        String w = (String) data.getParams().get("w");
        String h = (String) data.getParams().get("h");
        String format = (String) data.getParams().get("format");
        String fps = (String) data.getParams().get("fps");
        String rate = (String) data.getParams().get("rate");

        // Width and height must both be valid. For example, a valid w with an empty h stores
        // neither and leaves the resolution levels untouched.
        if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w)
                && !TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
            videoWidth = Integer.parseInt(w);
            videoHeight = Integer.parseInt(h);
            PreferencesHelper.putIntValue(sharedName, "playback_v_width", videoWidth);
            PreferencesHelper.putIntValue(sharedName, "playback_a_height", videoHeight);
            // One level computed from the resolution by AppUtils is stored as both the record
            // level and the current level for one camera. VIDEO_PARAM updates the front camera and
            // any other topic updates the rear one.
            videolevel = AppUtils.adjustRtsResolution(videoWidth, videoHeight);
            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontRecordLevel(videolevel);
                mApplication.getDeviceSettingInfo().setFrontLevel(videolevel);
            } else {
                mApplication.getDeviceSettingInfo().setRearRecordLevel(videolevel);
                mApplication.getDeviceSettingInfo().setRearLevel(videolevel);
            }
        }

        if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
            try {
                // The digits check has already passed, so this catch is reached only when the
                // number overflows int, such as 99999999999, which falls back to 1.
                videoFormat = Integer.parseInt(format);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                videoFormat = 1;
            }
            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontFormat(videoFormat);
                PreferencesHelper.putIntValue(sharedName, "playback_v_format", videoFormat);
            } else {
                mApplication.getDeviceSettingInfo().setRearFormat(videoFormat);
                PreferencesHelper.putIntValue(sharedName, "playback_v_format", videoFormat);
            }

        }

        if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
            try {
                // This is reached only on int overflow, which falls back to 30 frames per second.
                frameRate = Integer.parseInt(fps);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                frameRate = 30;
            }
            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontRate(frameRate);
                PreferencesHelper.putIntValue(sharedName, "playback_v_fps", frameRate);
            } else {
                mApplication.getDeviceSettingInfo().setRearRate(frameRate);
                PreferencesHelper.putIntValue(sharedName, "playback_v_fps", frameRate);
            }
        }

        if (!TextUtils.isEmpty(rate) && TextUtils.isDigitsOnly(rate)) {
            try {
                // This is reached only on int overflow, which falls back to 8000.
                sampleRate = Integer.parseInt(rate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                sampleRate = 8000;
            }
            if ("VIDEO_PARAM".equals(data.getTopic())) {
                mApplication.getDeviceSettingInfo().setFrontSampleRate(sampleRate);
                PreferencesHelper.putIntValue(sharedName, "playback_a_sample", sampleRate);
            } else {
                mApplication.getDeviceSettingInfo().setRearSampleRate(sampleRate);
                PreferencesHelper.putIntValue(sharedName, "playback_a_sample", sampleRate);
            }
        }
    }


    /**
     * Handle the device file desc.txt
     */
    private void handleDeviceDescriptionJSon() {
        // The fetch runs as its own task. The callback works only with a full local path to the
        // downloaded description text.
        DeviceDescription mDeviceDescription = new DeviceDescription();
        mDeviceDescription.start();
        mDeviceDescription.setOnResultCallback(new DeviceDescription.OnResultCallback() {
            @Override
            public void onResponse(String fullLocalPath) {
                // Each check below stops on failure with only a log, so no allow_access=true
                // broadcast is sent for an empty file, a missing firmware version or a missing
                // product type.
                String descTxt = AppUtils.readTxtFile(fullLocalPath);
                if (TextUtils.isEmpty(descTxt)) {
                    Dbug.e(tag, "Device descTxt is empty!");
                    return;
                }
                DeviceDesc deviceDesc = AppUtils.parseDeviceDescTxt(descTxt);
                if (null == deviceDesc || TextUtils.isEmpty(deviceDesc.getFirmware_version())) {
                    Dbug.e(tag, "DeviceDesc is null or Firmware_version is empty !");
                    return;
                }
                if (TextUtils.isEmpty(deviceDesc.getProduct_type())){
                    Dbug.e(tag,"Product type is empty!");
                    return;
                }
                // The description must be stored before setDefautParam runs, because that method
                // reads it back from the application.
                mApplication.setDeviceDesc(deviceDesc);
                //配置参数
                setDefautParam();

                Intent intent = new Intent("com.jieli.dv.running2_dev_access");
                // This is the success broadcast, and handleErrorCommand sends the same action with
                // false.
                intent.putExtra("allow_access", true);
                mContext.sendBroadcast(intent);
            }

            @Override
            public void onFailure(String message) {
                Dbug.e(tag, "handleDeviceDescription: fail to get desc txt");
            }
        });
    }

    /**
     * This is non-null only between startHeartBeatTask and stopHeartBeatTask, and CTP_KEEP_ALIVE
     * resets its counter.
     */
    private HeartbeatTask mHeartbeatTask = null;

    /**
     * Start the heartbeat task
     */
    private void startHeartBeatTask(int timeout) {
        // The task is created and started only once, and later calls only change its period and
        // timeout.
        if (mHeartbeatTask == null) {
            mHeartbeatTask = new HeartbeatTask(mContext);
            mHeartbeatTask.start();
        }

        Dbug.i(tag, "Timeout interval:" + timeout);
        // The timeout is split into six periods by integer division. For example 30 gives a period
        // of 5 with a count of 6, and 20 gives a period of 3.
        mHeartbeatTask.setPeriodAndTimeout(timeout / 6, 6);

    }

    /**
     * The task is stopped and its reference cleared, so the next KEEP_ALIVE_INTERVAL creates a new
     * one.
     */
    public void stopHeartBeatTask() {
        if (mHeartbeatTask != null) {
            mHeartbeatTask.stopRunning();
            mHeartbeatTask = null;
        }
    }

    /**
     * Updates the devices recording state.
     *
     * @param isRecording true if the device is recording
     */
    private void updateDeviceRecordState(boolean isRecording) {
        // The record state is stored as 1 for recording and 2 for not recording.
        if (isRecording) {
            mApplication.getDeviceSettingInfo().setRecordState(1);
        } else {
            mApplication.getDeviceSettingInfo().setRecordState(2);
        }
    }

    private MainApplication mApplication;
    /**
     * The log tag is the simple class name, CommandHandler.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Copies capture, save and stream sizes from the stored device description into static and
     * instance fields of MainApplication. It does nothing when no description is stored. A code
     * that matches no branch leaves the earlier values in place.
     */
    public static void setDefautParam() {
        DeviceDesc deviceDesc = MainApplication.getApplication().getDeviceDesc();
        if (deviceDesc != null) {
            String photo_size = deviceDesc.getPhoto_size();
            String videc_save = deviceDesc.getVidec_save();
            String stream_size = deviceDesc.getStream_size();
            String str_proto = deviceDesc.getProtocol_version();
            // The protocol version string is parsed straight into an int with no digits check.
            MainApplication.PROTOCOL_PLANE = Integer.parseInt(str_proto);
            MainApplication.getApplication().isGestureShow = deviceDesc.isGesture_state();
            // A photo code picks a fixed resolution. For example "2" gives 2560x1440 with size
            // index 2, and "-1" gets the same values as "1".
            if (photo_size.equals("0")) {
                MainApplication.PICTURE_WIDTH = 1280;
                MainApplication.PICTURE_HEIGHT = 720;
                MainApplication.PICTURE_SIZE = 0;
            } else if (photo_size.equals("1")) {
                MainApplication.PICTURE_WIDTH = 1920;
                MainApplication.PICTURE_HEIGHT = 1080;
                MainApplication.PICTURE_SIZE = 1;
            } else if (photo_size.equals("2")) {
                MainApplication.PICTURE_WIDTH = 2560;
                MainApplication.PICTURE_HEIGHT = 1440;
                MainApplication.PICTURE_SIZE = 2;
            } else if (photo_size.equals("3")) {
                MainApplication.PICTURE_WIDTH = 3840;
                MainApplication.PICTURE_HEIGHT = 2160;
                MainApplication.PICTURE_SIZE = 3;
            } else if (photo_size.equals("4")) {
                MainApplication.PICTURE_WIDTH = 6144;
                MainApplication.PICTURE_HEIGHT = 3456;
                MainApplication.PICTURE_SIZE = 4;
            } else if(photo_size.equals("5")){
                MainApplication.PICTURE_WIDTH = 7680;
                MainApplication.PICTURE_HEIGHT = 4320;
                MainApplication.PICTURE_SIZE = 5;
            }else if(photo_size.equals("6")){
                MainApplication.PICTURE_WIDTH = 10240;
                MainApplication.PICTURE_HEIGHT = 5760;
                MainApplication.PICTURE_SIZE = 5;
            }else if(photo_size.equals("7")){
                MainApplication.PICTURE_WIDTH = 11520;
                MainApplication.PICTURE_HEIGHT = 6480;
                MainApplication.PICTURE_SIZE = 5;
            }else if(photo_size.equals("-1")){
                MainApplication.PICTURE_WIDTH = 1920;
                MainApplication.PICTURE_HEIGHT = 1080;
                MainApplication.PICTURE_SIZE = 1;
            }
            // A video save code picks the saved width and height. For example "3" gives 2048x1080,
            // and "-1" gets the same 1280x720 as "1".
            if (videc_save.equals("0")) {
                MainApplication.getApplication().videoWidthSave = 640;
                MainApplication.getApplication().videoHeightSave = 480;
            } else if (videc_save.equals("1")) {
                MainApplication.getApplication().videoWidthSave = 1280;
                MainApplication.getApplication().videoHeightSave = 720;
            } else if (videc_save.equals("2")) {
                MainApplication.getApplication().videoWidthSave = 1920;
                MainApplication.getApplication().videoHeightSave = 1080;
            } else if (videc_save.equals("3")) {
                MainApplication.getApplication().videoWidthSave = 2048;
                MainApplication.getApplication().videoHeightSave = 1080;
            } else if (videc_save.equals("4")) {
                MainApplication.getApplication().videoWidthSave = 2560;
                MainApplication.getApplication().videoHeightSave = 1440;
            } else if (videc_save.equals("-1")){
                MainApplication.getApplication().videoWidthSave = 1280;
                MainApplication.getApplication().videoHeightSave = 720;
            }
            // A stream code is saved as a resolution level of the same number, and "-1" is saved
            // as level 1.
            if (stream_size.equals("0")) {
                AppUtils.saveStreamResolutionLevel(0);
            } else if (stream_size.equals("1")) {
                AppUtils.saveStreamResolutionLevel(1);
            } else if (stream_size.equals("2")) {
                AppUtils.saveStreamResolutionLevel(2);
            } else if (stream_size.equals("-1")){
                AppUtils.saveStreamResolutionLevel(1);
            }
        }
    }
}
