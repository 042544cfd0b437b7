package com.dalrorio.IPCameraManager.mr100;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MR100 camera state as its system parameters report it: SD card status and space (MB), and
 * whether it records and since when. Later SD card messages update the card part.
 */
public class CameraInfo {

    /**
     * The card status on the wire is the ordinal.
     */
    public enum STS_SD {
        STS_SD_PLUG_OUT,
        STS_SD_PLUG_IN
    }

    private int mStatus;
    private int mSdcardFreeSpace;
    private int mSdcardUsedSpace;
    private int mSdcardTotalSpace;
    private boolean mRecording;
    private long mRecordStartTime;

    /**
     * Reads the reply to the system parameter request: its PARAM holds "online", "freeSpace",
     * "usedSpace", "totalSpace", "record" (1 while recording) and "recordTime" (seconds recorded).
     */
    public static CameraInfo parseSystemParameter(JSONObject reply) throws JSONException {
        JSONObject param = reply.getJSONObject("PARAM");
        CameraInfo info = new CameraInfo();
        info.mStatus = param.getInt("online");
        info.mSdcardFreeSpace = param.getInt("freeSpace");
        info.mSdcardUsedSpace = param.getInt("usedSpace");
        info.mSdcardTotalSpace = param.getInt("totalSpace");
        info.mRecording = param.getInt("record") == 1;
        info.mRecordStartTime = System.currentTimeMillis() - param.getInt("recordTime") * 1000L;
        return info;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getSdcardFreeSpace() {
        return mSdcardFreeSpace;
    }

    public void setSdcardFreeSpace(int freeSpace) {
        mSdcardFreeSpace = freeSpace;
    }

    public void setSdcardUsedSpace(int usedSpace) {
        mSdcardUsedSpace = usedSpace;
    }

    public int getSdcardTotalSpace() {
        return mSdcardTotalSpace;
    }

    public void setSdcardTotalSpace(int totalSpace) {
        mSdcardTotalSpace = totalSpace;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public long getRecordStartTime() {
        return mRecordStartTime;
    }
}
