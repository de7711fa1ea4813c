package com.solvofen.recoil;

public final class R {
    public static final class array {
        public static final int pref_entries_cameraIndex = 0x7f050000;
        public static final int pref_entries_cameraResolution = 0x7f050001;
        public static final int pref_entryValues_cameraIndex = 0x7f050002;
        public static final int pref_entryValues_cameraResolution = 0x7f050003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_banner = 0x7f020000;
        public static final int app_icon = 0x7f020001;
        public static final int ic_action_notify_cancel = 0x7f020002;
        public static final int ic_stat_notify_dfu = 0x7f020003;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int dfu_action_abort = 0x7f040001;
        public static final int dfu_status_aborted = 0x7f040002;
        public static final int dfu_status_aborted_msg = 0x7f040003;
        public static final int dfu_status_aborting = 0x7f040004;
        public static final int dfu_status_completed = 0x7f040005;
        public static final int dfu_status_completed_msg = 0x7f040006;
        public static final int dfu_status_connecting = 0x7f040007;
        public static final int dfu_status_connecting_msg = 0x7f040008;
        public static final int dfu_status_disconnecting = 0x7f040009;
        public static final int dfu_status_disconnecting_msg = 0x7f04000a;
        public static final int dfu_status_error = 0x7f04000b;
        public static final int dfu_status_error_msg = 0x7f04000c;
        public static final int dfu_status_initializing = 0x7f04000d;
        public static final int dfu_status_starting = 0x7f04000e;
        public static final int dfu_status_starting_msg = 0x7f04000f;
        public static final int dfu_status_switching_to_dfu = 0x7f040010;
        public static final int dfu_status_switching_to_dfu_msg = 0x7f040011;
        public static final int dfu_status_uploading = 0x7f040012;
        public static final int dfu_status_uploading_msg = 0x7f040013;
        public static final int dfu_status_uploading_part = 0x7f040014;
        public static final int dfu_status_validating = 0x7f040015;
        public static final int dfu_status_validating_msg = 0x7f040016;
        public static final int dfu_unknown_name = 0x7f040017;
        public static final int menuItem_settings = 0x7f040018;
        public static final int prefCategory_title_camera = 0x7f040019;
        public static final int pref_defaultValue_cameraResolution = 0x7f04001a;
        public static final int pref_title_cameraIndex = 0x7f04001b;
        public static final int pref_title_cameraResolution = 0x7f04001c;
    }
    public static final class style {
        public static final int UnityThemeSelector = 0x7f060000;
    }
    public static final class xml {
        public static final int preferences = 0x7f030000;
    }
}
