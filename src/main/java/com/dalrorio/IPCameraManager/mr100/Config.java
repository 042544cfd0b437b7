package com.dalrorio.IPCameraManager.mr100;

/**
 * Numbers of the MR100 camera protocol: a request carries its SEQ_CMD ordinal as "CMD", an
 * unsolicited message its REPORT ordinal as "REPORT". The MAX values stay last; they stand for a
 * number this side does not know.
 */
public class Config {

    public enum SEQ_CMD {
        CMD_REQ_VID_ENC_CAPTURE,
        CMD_REQ_VID_ENC_START,
        CMD_REQ_VID_ENC_STOP,
        CMD_REQ_SYS_PARAM_GET,
        CMD_REQ_DATE_TIME_SET,
        CMD_REQ_DISK_THUMBNAIL_LIST_GET,
        CMD_REQ_DISK_FILE_DEL,
        CMD_REQ_FIRMWARE_UPDATE,
        CMD_REQ_FORMAT,
        CMD_REQ_AUTO_AWB_SET,
        CMD_REQ_AE_SET,
        CMD_REQ_CONTRAST_SET,
        CMD_REQ_BRIGHTNESS_SET,
        CMD_REQ_RESOLUTION_SET,
        CMD_REQ_AG_SET,
        CMD_REQ_HUE_SET,
        CMD_REQ_SATURATION_SET,
        CMD_REQ_SHARPNESS_SET,
        CMD_REQ_ISO_SET,
        CMD_REQ_AUTO_FOCUS_SET,
        CMD_REQ_FRM_RATE_SET,
        CMD_REQ_SWITCH_CAMERA,
        CMD_REQ_WIFI_RSSI_START,
        CMD_REQ_WIFI_RSSI_STOP,
        CMD_REQ_MAX
    }

    public enum REPORT {
        MSG_SDCARE,
        MSG_RSSI,
        MSG_MAX
    }
}
