package com.dalrorio.rc;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int img_airselfie2 = 2131230935;
        public static final int img_esfun = 2131230936;
        public static final int img_esmore = 2131230937;
        public static final int img_esultra = 2131230938;

        private drawable() {}
    }

    public static final class raw {
        public static final int fw_cam = 2131755013;
        public static final int fw_fc = 2131755014;
        public static final int fw_fc_gd = 2131755015;
        public static final int fw_op = 2131755016;

        private raw() {}
    }
    
    public static final class string {
        public static final int app_name=2131820585;
        public static final int upd_cam_http_response_failed=2131821192;
        public static final int upd_cam_startup=2131821193;
        public static final int upd_cam_waiting=2131821194;
        public static final int upd_delete_file_failed=2131821198;
        public static final int upd_delete_file_finish=2131821199;
        public static final int upd_failed=2131821201;
        public static final int upd_fc_failed=2131821203;
        public static final int upd_fc_http_response_failed=2131821204;
        public static final int upd_fc_op_startup=2131821205;
        public static final int upd_fc_op_waiting=2131821206;
        public static final int upd_finish=2131821207;
        public static final int upd_finish_rebooting=2131821208;
        public static final int upd_fw_failed=2131821209;
        public static final int upd_fw_http_response_failed=2131821210;
        public static final int upd_fw_startup=2131821211;
        public static final int upd_fw_waiting=2131821212;
        public static final int upd_name_camera=2131821214;
        public static final int upd_name_firmware=2131821215;
        public static final int upd_name_optical_flow=2131821216;
        public static final int upd_name_title=2131821217;
        public static final int upd_name_united_fw=2131821218;
        public static final int upd_no_file=2131821219;
        public static final int upd_op_failed=2131821220;
        public static final int upd_power_off_drone=2131821221;
        public static final int upd_power_off_drone_failed=2131821222;
        public static final int upd_timeout=2131821223;
        public static final int upd_upload_failed=2131821225;
        public static final int upd_upload_success=2131821226;
        public static final int upd_upload_success_wait=2131821227;
        public static final int upd_uploading=2131821228;

        private string() {}
    }
    
}
