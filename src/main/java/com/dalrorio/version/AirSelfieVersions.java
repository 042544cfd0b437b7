/*
 * Version rules for the AirSelfie product: the inherited update keys and path are pointed at
 * airselfie-specific app meta-data, calibration and snap-hint checks plus two update strategies
 * are registered, and feature support is decided by comparing the reported camera and
 * flight-controller versions with fixed minimum builds through VersionUtils.validateVersion. A
 * result of VERSION_AVAILABLE (equal) or VERSION_NEWER counts as supported; VERSION_OLDER,
 * VERSION_ILLEGAL and VERSION_UNKNOWN do not. When the flight controller reports the GD type, the
 * update version and file path switch to GD-specific values.
 */
package com.dalrorio.version;

import android.content.Context;

public class AirSelfieVersions extends Versions {

    /**
     * Each minimum has the prefix-main-build form validateVersion needs, and its prefix must equal
     * the checked version's, so an FC version not starting with SLFD gives VERSION_ILLEGAL and
     * fails every FC check.
     */
    private static final String SUPPORT_CALIBRATION_MIN_FC_VERSION = "SLFD-2.0.2-170505 13:09:38";
    private static final String SUPPORT_SNAP_MIN_CAM_VERSION = "SLFC-2.2.1-000000 00:00:00";
    private static final String SUPPORT_FC_CRC_MIN_FC_VERSION = "SLFD-2.0.4-170607 13:36:31";
    private static final String SUPPORT_FC_CRC_MIN_CAM_VERSION = "SLFC-2.2.1-170607 16:40:27";
    private static final String SUPPORT_FC_TYPE_MIN_FC_VERSION = "SLFD-2.0.5-170814 00:00:00";
    private static final String SUPPORT_FC_TYPE_MIN_CAM_VERSION = "SLFC-2.2.4-170812 10:17:15";
    private static final String SUPPORT_FC_LOADER_MIN_FC_VERSION = "SLFD-2.0.5-170906 00:00:00";
    private static final String SUPPORT_FC_LOADER_MIN_CAM_VERSION = "SLFC-2.2.5-170906 00:00:00";
    private static final String UPDATE_FC_GD_VERSION_KEY = "airselfie_fc_gd_version";
    private static final String UPDATE_GD_FILE_PATH = "update/airselfie/gd/";


    public AirSelfieVersions(Context context) {
        super(context);
    }

    @Override
    protected void versionsLoaded() {
        super.versionsLoaded();
        UPDATE_CAM_VERSION_KEY = "airselfie_cam_version";
        UPDATE_FC_VERSION_KEY = "airselfie_fc_version";
        UPDATE_OP_VERSION_KEY = "airselfie_op_version";
        UPDATE_FILE_PATH = "update/airselfie/";
        UPDATE_CAM_FILE_KEY = "airselfie_cam_file";
        UPDATE_FC_FILE_KEY = "airselfie_fc_file";
        UPDATE_OP_FILE_KEY = "airselfie_op_file";
        addFeatureSupport(FEATURE_CALIBRATION, new CalibrationSupport());
        addFeatureSupport(FEATURE_SNAP_HINT, new SnapHintSupport());
        addUpdateStrategy(new UpdateStrategy1());
        addUpdateStrategy(new UpdateStrategy2());
    }

    @Override
    public String getUpdateFcVersion() {
        // The GD key is used only when the versions allow a type check and the reported type is
        // FC_GD_TYPE; otherwise the base class decides.
        if (supportFcType() && FC_GD_TYPE.equals(getFcType())) {
            return mAppInfo.metaData.getString(UPDATE_FC_GD_VERSION_KEY);
        }
        return super.getUpdateFcVersion();
    }

    @Override
    public String getUpdateFcFilePath() {
        // GD boards still take the file name from the airselfie_fc_file meta-data entry but under
        // the gd folder, so a value of fc.bin gives update/airselfie/gd/fc.bin.
        if (supportFcType() && FC_GD_TYPE.equals(getFcType())) {
            return UPDATE_GD_FILE_PATH + mAppInfo.metaData.getString(UPDATE_FC_FILE_KEY);
        }
        return super.getUpdateFcFilePath();
    }

    @Override
    public boolean supportFcType() {
        // True only when both camera and FC reach the FC-type minimums; camera SLFC-2.2.5-170906
        // 00:00:00 has main version 2.2.5 above 2.2.4 and gives VERSION_NEWER, while a null or
        // empty version gives VERSION_ILLEGAL and false.
        int camSupport = VersionUtils.validateVersion(getCamVersion(), SUPPORT_FC_TYPE_MIN_CAM_VERSION);
        int fcSupport = VersionUtils.validateVersion(getFcVersion(), SUPPORT_FC_TYPE_MIN_FC_VERSION);
        return (camSupport == VersionUtils.VERSION_AVAILABLE || camSupport == VersionUtils.VERSION_NEWER)
                && (fcSupport == VersionUtils.VERSION_AVAILABLE || fcSupport == VersionUtils.VERSION_NEWER);
    }

    @Override
    public boolean supportFcBootloaderVersion() {
        int camSupport = VersionUtils.validateVersion(getCamVersion(), SUPPORT_FC_LOADER_MIN_CAM_VERSION);
        int fcSupport = VersionUtils.validateVersion(getFcVersion(), SUPPORT_FC_LOADER_MIN_FC_VERSION);
        return (camSupport == VersionUtils.VERSION_AVAILABLE || camSupport == VersionUtils.VERSION_NEWER)
                && (fcSupport == VersionUtils.VERSION_AVAILABLE || fcSupport == VersionUtils.VERSION_NEWER);
    }

    private class CalibrationSupport implements FeatureSupport {
        @Override
        public boolean support() {
            int rc = VersionUtils.validateVersion(getFcVersion(), SUPPORT_CALIBRATION_MIN_FC_VERSION);
            if (rc == VersionUtils.VERSION_AVAILABLE || rc == VersionUtils.VERSION_NEWER) return true;
            return false;
        }
    }

    private class SnapHintSupport implements FeatureSupport {
        @Override
        public boolean support() {
            // The build part of this minimum is all zeros, so any camera on main version 2.2.1 or
            // later with a digit-bearing build part passes.
            int rc = VersionUtils.validateVersion(getCamVersion(), SUPPORT_SNAP_MIN_CAM_VERSION);
            if (rc == VersionUtils.VERSION_AVAILABLE || rc == VersionUtils.VERSION_NEWER) return true;
            return false;
        }
    }

    private class UpdateStrategy1 implements UpdateStrategy {
        @Override
        public boolean applyUpdateStrategy() {
            // True when the packaged FC update reaches the CRC minimum but the camera is still
            // below its CRC minimum; getUpdateFcVersion is the overridden one, so GD boards are
            // judged by the GD update version.
            int fcRc = VersionUtils.validateVersion(getUpdateFcVersion(), SUPPORT_FC_CRC_MIN_FC_VERSION);
            int camRc = VersionUtils.validateVersion(getCamVersion(), SUPPORT_FC_CRC_MIN_CAM_VERSION);
            if ((fcRc == VersionUtils.VERSION_AVAILABLE || fcRc == VersionUtils.VERSION_NEWER)
                    && camRc == VersionUtils.VERSION_OLDER) return true;
            return false;
        }
    }

    private class UpdateStrategy2 implements UpdateStrategy {
        @Override
        public boolean applyUpdateStrategy() {
            // Same rule with the FC-type minimums; only VERSION_OLDER for the camera qualifies, so
            // an empty or mismatched camera version gives false.
            int fcRc = VersionUtils.validateVersion(getUpdateFcVersion(), SUPPORT_FC_TYPE_MIN_FC_VERSION);
            int camRc = VersionUtils.validateVersion(getCamVersion(), SUPPORT_FC_TYPE_MIN_CAM_VERSION);
            if ((fcRc == VersionUtils.VERSION_AVAILABLE || fcRc == VersionUtils.VERSION_NEWER)
                    && camRc == VersionUtils.VERSION_OLDER) return true;
            return false;
        }
    }
}
