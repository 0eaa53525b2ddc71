package com.valbenex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034664;
        public static int dvr_accent = 2131034759;
        public static int dvr_rec = 2131034760;
        public static int dvr_surface = 2131034761;
        private color() {}
    }

    public static final class drawable {
        public static int birdview_logo = 2131165271;
        public static int ic_launcher_background = 2131165305;
        public static int ic_launcher_foreground = 2131165306;
        public static int ic_notification = 2131165312;
        public static int ic_step_next = 2131165314;
        public static int ic_step_prev = 2131165313;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492885;
        public static int ic_launcher_round = 2131492886;
        private mipmap() {}
    }

    public static final class raw {
        public static int beep_danger = 2131623938;
        public static int beep_go = 2131623939;
        public static int beep_info = 2131623940;
        public static int beep_lock = 2131623941;
        public static int voice_adas_off = 2131623948;
        public static int voice_adas_on = 2131623949;
        public static int voice_animal = 2131623950;
        public static int voice_auto_locked = 2131623951;
        public static int voice_cam_100 = 2131623952;
        public static int voice_cam_110 = 2131623953;
        public static int voice_cam_120 = 2131623954;
        public static int voice_cam_130 = 2131623955;
        public static int voice_cam_20 = 2131623956;
        public static int voice_cam_30 = 2131623957;
        public static int voice_cam_40 = 2131623958;
        public static int voice_cam_50 = 2131623959;
        public static int voice_cam_60 = 2131623960;
        public static int voice_cam_70 = 2131623961;
        public static int voice_cam_80 = 2131623962;
        public static int voice_cam_90 = 2131623963;
        public static int voice_camera = 2131623964;
        public static int voice_collision = 2131623965;
        public static int voice_dvr_connected = 2131623966;
        public static int voice_dvr_disconnected = 2131623967;
        public static int voice_go = 2131623968;
        public static int voice_lane_left = 2131623969;
        public static int voice_lane_right = 2131623970;
        public static int voice_limit_10 = 2131623971;
        public static int voice_limit_100 = 2131623972;
        public static int voice_limit_110 = 2131623973;
        public static int voice_limit_120 = 2131623974;
        public static int voice_limit_130 = 2131623975;
        public static int voice_limit_20 = 2131623976;
        public static int voice_limit_30 = 2131623977;
        public static int voice_limit_40 = 2131623978;
        public static int voice_limit_5 = 2131623979;
        public static int voice_limit_50 = 2131623980;
        public static int voice_limit_60 = 2131623981;
        public static int voice_limit_70 = 2131623982;
        public static int voice_limit_80 = 2131623983;
        public static int voice_limit_90 = 2131623984;
        public static int voice_limit_end = 2131623985;
        public static int voice_locked = 2131623986;
        public static int voice_mic_off = 2131623987;
        public static int voice_mic_on = 2131623988;
        public static int voice_no_card = 2131623989;
        public static int voice_no_overtaking = 2131623990;
        public static int voice_overspeed = 2131623991;
        public static int voice_overtake_allowed = 2131623992;
        public static int voice_pedestrian = 2131623993;
        public static int voice_photo = 2131623994;
        public static int voice_rec_off = 2131623995;
        public static int voice_rec_on = 2131623996;
        public static int voice_unlocked = 2131623997;
        public static int voice_vehicle_close = 2131623998;
        public static int watermark_fragment = 2131623999;
        public static int watermark_vertex = 2131624000;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int btn_back = 2131689504;
        public static int btn_format_storage = 2131689505;
        public static int btn_grant_permission = 2131689506;
        public static int btn_settings = 2131689507;
        public static int btn_switch_camera = 2131689508;
        public static int dialog_cancel = 2131689531;
        public static int dialog_confirm = 2131689532;
        public static int notif_action_open = 2131689654;
        public static int notif_action_stop = 2131689655;
        public static int notif_channel_name = 2131689656;
        public static int notif_text_no_camera = 2131689657;
        public static int notif_text_recording = 2131689658;
        public static int notif_title_idle = 2131689659;
        public static int notif_title_recording = 2131689660;
        public static int permission_rationale = 2131689690;
        public static int settings_about = 2131689704;
        public static int settings_about_usb_connected = 2131689705;
        public static int settings_about_usb_disconnected = 2131689706;
        public static int settings_about_version = 2131689707;
        public static int settings_flip_h = 2131689708;
        public static int settings_flip_v = 2131689709;
        public static int settings_format_confirm_text = 2131689710;
        public static int settings_format_confirm_title = 2131689711;
        public static int settings_min_free_space = 2131689712;
        public static int settings_resolution = 2131689713;
        public static int settings_segment_length = 2131689714;
        public static int settings_title = 2131689715;
        public static int storage_available = 2131689717;
        public static int storage_full = 2131689718;
        public static int storage_low = 2131689719;
        public static int storage_missing = 2131689720;
        private string() {}
    }

    public static final class style {
        public static int Theme_ValbeNex = 2131755460;
        public static int Theme_ValbeNex_NoActionBar = 2131755461;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886081;
        public static int usb_device_filter = 2131886087;
        private xml() {}
    }
}
