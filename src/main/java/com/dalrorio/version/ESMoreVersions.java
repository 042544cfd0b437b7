/*
 * Version rules for the ESMore product: the inherited update keys and path are pointed at esmore
 * meta-data entries, calibration and snap hints are always reported as supported, and no update
 * strategies are registered.
 */
package com.dalrorio.version;

import android.content.Context;

public class ESMoreVersions extends Versions {


    public ESMoreVersions(Context context) {
        super(context);
    }

    @Override
    protected void versionsLoaded() {
        super.versionsLoaded();
        UPDATE_CAM_VERSION_KEY = "esmore_cam_version";
        UPDATE_FC_VERSION_KEY = "esmore_fc_version";
        UPDATE_OP_VERSION_KEY = "esmore_op_version";
        UPDATE_FILE_PATH = "update/esmore/";
        UPDATE_CAM_FILE_KEY = "esmore_cam_file";
        UPDATE_FC_FILE_KEY = "esmore_fc_file";
        UPDATE_OP_FILE_KEY = "esmore_op_file";
        addFeatureSupport(FEATURE_CALIBRATION, new CalibrationSupport());
        addFeatureSupport(FEATURE_SNAP_HINT, new SnapHintSupport());
    }

    @Override
    public boolean supportFcType() {
        // Any non-empty FC version other than exactly E03D-000000 counts as supporting the
        // feature; versions are never compared.
        String fcVersion = getFcVersion();
        if (fcVersion == null || fcVersion.length() <= 0) return false;
        //No FC
        if ("E03D-000000".equals(fcVersion)) return false;
        return true;
    }

    @Override
    public boolean supportFcBootloaderVersion() {
        String fcVersion = getFcVersion();
        if (fcVersion == null || fcVersion.length() <= 0) return false;
        //No FC
        if ("E03D-000000".equals(fcVersion)) return false;
        return true;
    }

    private class CalibrationSupport implements FeatureSupport {
        @Override
        public boolean support() {
            // Unconditional: neither feature depends on camera or FC versions for this product.
            return true;
        }
    }

    private class SnapHintSupport implements FeatureSupport {
        @Override
        public boolean support() {
            return true;
        }
    }
}
