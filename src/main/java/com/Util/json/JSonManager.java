package com.Util.json;

import android.text.TextUtils;

import com.Util.json.listener.OnCompletedListener;
import com.fh.util.Dbug;
import com.zenrafen.bean.FileInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device's file list. A file is described by a JSON object
 * {"name":..,"path":..,"video":"0|1","size":..,"time":..,"cameraType":"0|1","duration":..}
 * (path relative to the device's HTTP root; name defaults to the path's last part); a list is
 * {"file_list":[file, ...]}.
 */
public class JSonManager {
    private static final String tag = "JSonManager";
    private static JSonManager instance;
    private List<FileInfo> infoList;
    private String listJson;

    public static synchronized JSonManager getInstance() {
        if (instance == null) {
            instance = new JSonManager();
        }
        return instance;
    }

    public List<FileInfo> getInfoList() {
        return infoList;
    }

    /**
     * Parses a file list; onCompleted tells whether it differs from the one held before.
     */
    public void parseJSonData(String json, OnCompletedListener<Boolean> listener) {
        List<FileInfo> list = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("file_list");
            for (int i = 0; i < array.length(); i++) {
                list.add(toFileInfo(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Dbug.e(tag, "parseJSonData: " + e.getMessage());
            return;
        }
        boolean isUpdate = !json.equals(listJson);
        infoList = list;
        listJson = json;
        if (listener != null) {
            listener.onCompleted(isUpdate);
        }
    }

    /**
     * Makes infos the list held and returns it as JSON.
     */
    public static String convertJson(List<FileInfo> infos) {
        JSONArray array = new JSONArray();
        try {
            for (FileInfo info : infos) {
                JSONObject obj = new JSONObject();
                obj.put("name", info.getName());
                obj.put("path", info.getPath());
                obj.put("video", info.isVideo() ? "1" : "0");
                obj.put("size", info.getSize());
                obj.put("time", info.getCreateTime());
                obj.put("cameraType", info.getCameraType());
                obj.put("duration", info.getDuration());
                array.put(obj);
            }
            String json = new JSONObject().put("file_list", array).toString();
            JSonManager manager = getInstance();
            manager.infoList = infos;
            manager.listJson = json;
            return json;
        } catch (JSONException e) {
            Dbug.e(tag, "convertJson: " + e.getMessage());
            return null;
        }
    }

    /**
     * One file's description, or null when it is not JSON.
     */
    public static FileInfo parseFileInfo(String json) {
        try {
            return toFileInfo(new JSONObject(json));
        } catch (JSONException e) {
            Dbug.e(tag, "parseFileInfo: " + e.getMessage());
            return null;
        }
    }

    private static FileInfo toFileInfo(JSONObject obj) {
        String path = obj.optString("path");
        String name = obj.optString("name");
        if (TextUtils.isEmpty(name)) {
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        FileInfo info = new FileInfo(name, path, "1".equals(obj.optString("video")), obj.optLong("size"),
                obj.optString("time"), 0, false, obj.optInt("duration"));
        info.setCameraType(obj.optString("cameraType", "0"));
        return info;
    }
}
