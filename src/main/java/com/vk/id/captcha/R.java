package com.vk.id.captcha;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130771994;
        public static int fade_out = 2130771995;

        private anim() {
        }
    }

    public static final class color {
        public static int vk_background_accent = 2131034209;
        public static int vk_background_modal = 2131034210;
        public static int vk_background_tint = 2131034211;
        public static int vk_text_contrast = 2131034212;
        public static int vk_text_primary = 2131034213;
        public static int vk_text_subhead = 2131034214;

        private color() {
        }
    }

    public static final class drawable {
        public static int antenna = 2131165264;
        public static int logo_vkid = 2131165347;
        public static int vk_button_bg = 2131165372;
        public static int vk_captcha_dialog_bg = 2131165373;
        public static int vk_captcha_dialog_bg_inset = 2131165374;
        public static int vk_captcha_progress_bar = 2131165375;

        private drawable() {
        }
    }

    public static final class id {
        public static int antenna = 2131296324;
        public static int error_description = 2131296361;
        public static int error_title = 2131296362;
        public static int progress_bar = 2131296420;
        public static int retry_btn = 2131296426;
        public static int vkid_logo = 2131296509;
        public static int webview = 2131296510;

        private id() {
        }
    }

    public static final class layout {
        public static int vk_captcha_no_internet_fragment = 2131492928;
        public static int vkcaptcha_activity = 2131492929;

        private layout() {
        }
    }

    public static final class string {
        public static int vk_loading_error = 2131689618;
        public static int vk_loading_error_description = 2131689619;
        public static int vk_retry = 2131689620;

        private string() {
        }
    }

    public static final class style {
        public static int VKCaptchaTheme = 2131755323;

        private style() {
        }
    }
}
