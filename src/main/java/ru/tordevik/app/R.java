package ru.tordevik.app;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int capture_enter = 2130771992;
        public static int capture_exit = 2130771993;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034215;
        public static int widget_accent = 2131034216;
        public static int widget_destructive = 2131034217;
        public static int widget_event = 2131034218;
        public static int widget_icon = 2131034219;
        public static int widget_icon_dark = 2131034220;
        public static int widget_keyline = 2131034221;
        public static int widget_keyline_dark = 2131034222;
        public static int widget_label = 2131034223;
        public static int widget_label_secondary = 2131034224;
        public static int widget_label_tertiary = 2131034225;
        public static int widget_record = 2131034226;
        public static int widget_ripple = 2131034227;
        public static int widget_separator = 2131034228;
        public static int widget_stroke = 2131034229;
        public static int widget_stroke_dark = 2131034230;
        public static int widget_surface = 2131034231;
        public static int widget_surface_dark = 2131034232;

        private color() {
        }
    }

    public static final class dimen {
        public static int widget_radius = 2131099783;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_back = 2131165274;
        public static int ic_check = 2131165281;
        public static int ic_close = 2131165282;
        public static int ic_delete = 2131165283;
        public static int ic_keyboard = 2131165284;
        public static int ic_launcher_background = 2131165285;
        public static int ic_launcher_foreground = 2131165286;
        public static int ic_launcher_monochrome = 2131165287;
        public static int ic_m_add = 2131165288;
        public static int ic_m_arrow_back = 2131165289;
        public static int ic_m_arrow_upward = 2131165290;
        public static int ic_m_auto_awesome = 2131165291;
        public static int ic_m_chat_bubble = 2131165292;
        public static int ic_m_check = 2131165293;
        public static int ic_m_check_circle = 2131165294;
        public static int ic_m_checklist = 2131165295;
        public static int ic_m_chevron_left = 2131165296;
        public static int ic_m_chevron_right = 2131165297;
        public static int ic_m_close = 2131165298;
        public static int ic_m_content_copy = 2131165299;
        public static int ic_m_crop = 2131165300;
        public static int ic_m_delete = 2131165301;
        public static int ic_m_description = 2131165302;
        public static int ic_m_drive_file_move = 2131165303;
        public static int ic_m_edit = 2131165304;
        public static int ic_m_event = 2131165305;
        public static int ic_m_event_available = 2131165306;
        public static int ic_m_expand_less = 2131165307;
        public static int ic_m_expand_more = 2131165308;
        public static int ic_m_folder = 2131165309;
        public static int ic_m_format_bold = 2131165310;
        public static int ic_m_format_list_bulleted = 2131165311;
        public static int ic_m_format_quote = 2131165312;
        public static int ic_m_grid_view = 2131165313;
        public static int ic_m_grid_view_filled = 2131165314;
        public static int ic_m_image = 2131165315;
        public static int ic_m_link = 2131165316;
        public static int ic_m_location_on = 2131165317;
        public static int ic_m_lock = 2131165318;
        public static int ic_m_mic = 2131165319;
        public static int ic_m_mic_off = 2131165320;
        public static int ic_m_more_vert = 2131165321;
        public static int ic_m_north_east = 2131165322;
        public static int ic_m_notifications = 2131165323;
        public static int ic_m_person = 2131165324;
        public static int ic_m_play_arrow = 2131165325;
        public static int ic_m_push_pin = 2131165326;
        public static int ic_m_screenshot = 2131165327;
        public static int ic_m_search = 2131165328;
        public static int ic_m_settings = 2131165329;
        public static int ic_m_stop = 2131165330;
        public static int ic_m_swap_horiz = 2131165331;
        public static int ic_m_task_alt = 2131165332;
        public static int ic_mic = 2131165333;
        public static int ic_more = 2131165334;
        public static int ic_notif_blank = 2131165335;
        public static int ic_notif_logo = 2131165336;
        public static int ic_open = 2131165337;
        public static int ic_pause = 2131165338;
        public static int ic_play = 2131165339;
        public static int ic_send = 2131165340;
        public static int ic_share = 2131165341;
        public static int ic_sparkle = 2131165342;
        public static int ic_stop = 2131165343;
        public static int ic_undo = 2131165344;
        public static int ill_mic_off = 2131165345;
        public static int ill_mic_on = 2131165346;
        public static int notif_btn_primary = 2131165348;
        public static int notif_btn_secondary = 2131165349;
        public static int tordevik_logo = 2131165363;
        public static int scene_frame_pixel = 2131165365;
        public static int scene_wallpaper = 2131165366;
        public static int shortcut_keyboard = 2131165367;
        public static int shortcut_mic = 2131165368;
        public static int widget_alarm = 2131165376;
        public static int widget_alarm_dark = 2131165377;
        public static int widget_alarm_on = 2131165378;
        public static int widget_bg = 2131165379;
        public static int widget_bg_dark = 2131165380;
        public static int widget_check = 2131165381;
        public static int widget_check_dark = 2131165382;
        public static int widget_event_bar = 2131165383;
        public static int widget_mic_bg = 2131165384;
        public static int widget_mic_bg_rec = 2131165385;
        public static int widget_ripple = 2131165386;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter_bold = 2131230720;
        public static int inter_medium = 2131230721;
        public static int inter_regular = 2131230722;
        public static int inter_semibold = 2131230723;

        private font() {
        }
    }

    public static final class id {
        public static int notif_cancel = 2131296403;
        public static int notif_done = 2131296404;
        public static int notif_text = 2131296405;
        public static int notif_timer = 2131296406;
        public static int notif_undo = 2131296407;
        public static int notif_voice = 2131296408;
        public static int widget_app = 2131296511;
        public static int widget_divider = 2131296512;
        public static int widget_group_count = 2131296513;
        public static int widget_group_title = 2131296514;
        public static int widget_hint = 2131296515;
        public static int widget_hint_meta = 2131296516;
        public static int widget_hint_next = 2131296517;
        public static int widget_hint_title = 2131296518;
        public static int widget_label = 2131296519;
        public static int widget_mic = 2131296520;
        public static int widget_root = 2131296521;
        public static int widget_row = 2131296522;
        public static int widget_row_alarm = 2131296523;
        public static int widget_row_check = 2131296524;
        public static int widget_row_meta = 2131296525;
        public static int widget_row_title = 2131296526;
        public static int widget_tasks_add = 2131296527;
        public static int widget_tasks_count = 2131296528;
        public static int widget_tasks_empty = 2131296529;
        public static int widget_tasks_list = 2131296530;
        public static int widget_tasks_mode = 2131296531;
        public static int widget_tasks_mode_icon = 2131296532;
        public static int widget_tasks_mode_text = 2131296533;
        public static int widget_tasks_open = 2131296534;
        public static int widget_tasks_root = 2131296535;
        public static int widget_tasks_title = 2131296536;
        public static int widget_text = 2131296537;
        public static int widget_timer = 2131296538;
        public static int widget_voice = 2131296539;

        private id() {
        }
    }

    public static final class layout {
        public static int notif_capture = 2131492899;
        public static int notif_recording = 2131492900;
        public static int notif_saved = 2131492901;
        public static int widget_capture = 2131492930;
        public static int widget_capture_preview = 2131492931;
        public static int widget_tasks = 2131492932;
        public static int widget_tasks_header = 2131492933;
        public static int widget_tasks_preview = 2131492934;
        public static int widget_tasks_row = 2131492935;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int mic_denied = 2131689623;
        public static int process_text_label = 2131689593;
        public static int share_label = 2131689598;
        public static int shortcut_text = 2131689599;
        public static int shortcut_text_long = 2131689600;
        public static int shortcut_voice = 2131689601;
        public static int shortcut_voice_long = 2131689602;
        public static int touch_replay_description = 2131689614;
        public static int touch_replay_label = 2131689615;
        public static int widget_desc = 2131689621;
        public static int widget_tasks_desc = 2131689622;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Tordevik = 2131755312;
        public static int Theme_Tordevik_Overlay = 2131755313;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886083;
        public static int shortcuts = 2131886084;
        public static int touch_replay_service = 2131886085;
        public static int widget_capture_info = 2131886086;
        public static int widget_tasks_info = 2131886087;

        private xml() {
        }
    }
}
