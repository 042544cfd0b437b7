/*
 * Turns a command number and its arguments into the request string for the MR100 camera; each
 * public builder prepares its PARAM value and passes it to request, which serialises the finished
 * object.
 */
package com.dalrorio.IPCameraManager.mr100;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the MR100 camera requests: one JSON object each, with the request number as "CMD" and
 * its arguments, if any, as "PARAM".
 */
public class JsonUtil {

    /**
     * Adds PARAM only when param is non-null, so creatJson(3) yields {"CMD":3} while creatJson(13,
     * 2) yields {"CMD":13,"PARAM":2}; param may be a number, a string or a JSONObject.
     */
    private static String request(int cmd, Object param) {
        JSONObject json = new JSONObject();
        try {
            json.put("CMD", cmd);
            if (param != null)
                json.put("PARAM", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String creatJson(int cmd) {
        return request(cmd, null);
    }

    public static String creatJson(int cmd, int value) {
        return request(cmd, value);
    }

    public static String creatJson(int cmd, String value) {
        return request(cmd, value);
    }

    /**
     * PARAM becomes an object: picNum 3 and interval 2 give "PARAM":{"picNum":3,"interval":2}.
     */
    public static String creatTakePicJson(int cmd, int picNum, int interval) {
        JSONObject param = new JSONObject();
        try {
            param.put("picNum", picNum);
            param.put("interval", interval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(cmd, param);
    }

    /**
     * The phone's current date and time, "yyyy-MM-dd HH:mm:ss".
     */
    public static String creatTimeJson(int cmd) {
        // Locale.US keeps the digits ASCII whatever the phone's language, so the camera always
        // gets the same pattern.
        return request(cmd, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    }

    public static String createFormatSDJson() {
        return request(Config.SEQ_CMD.CMD_REQ_FORMAT.ordinal(), null);
    }

    /**
     * The names keep the order of files; an empty array still sends "files":[] next to the folder.
     */
    public static String createDeleteFilesJson(int cmd, String folder, String[] files) {
        JSONObject param = new JSONObject();
        try {
            param.put("folder", folder);
            JSONArray names = new JSONArray();
            for (String file : files)
                names.put(file);
            param.put("files", names);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(cmd, param);
    }
}
