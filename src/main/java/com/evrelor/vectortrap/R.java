package com.evrelor.vectortrap;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryVariant = 2131034162;
        public static int gray = 2131034220;
        public static int ic_launcher_background = 2131034223;
        public static int vt_background = 2131034901;
        public static int vt_black = 2131034902;
        public static int vt_card_bg = 2131034903;
        public static int vt_divider = 2131034904;
        public static int vt_green_dark = 2131034905;
        public static int vt_green_light = 2131034906;
        public static int vt_green_medium = 2131034907;
        public static int vt_green_pale = 2131034908;
        public static int vt_red = 2131034909;
        public static int vt_surface = 2131034910;
        public static int vt_text_hint = 2131034911;
        public static int vt_text_primary = 2131034912;
        public static int vt_text_secondary = 2131034913;
        public static int vt_white = 2131034914;
        public static int white = 2131034915;

        private color() {
        }
    }

    public static final class drawable {
        public static int error_image = 2131165337;
        public static int ic_launcher_background = 2131165350;
        public static int ic_vectortrap = 2131165359;
        public static int logo_vectortrap = 2131165360;
        public static int logotipo_vectortrap = 2131165361;
        public static int placeholder_image = 2131165434;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnClose = 2131230821;
        public static int btnDelete = 2131230822;
        public static int btnEdit = 2131230823;
        public static int btnGallery = 2131230824;
        public static int btnLoadData = 2131230825;
        public static int btnLogin = 2131230826;
        public static int btnLogout = 2131230827;
        public static int btnPhotos = 2131230828;
        public static int btnRegister = 2131230829;
        public static int btnSend = 2131230830;
        public static int btnTakePhoto = 2131230831;
        public static int btnUpload = 2131230832;
        public static int btnViewPhotos = 2131230833;
        public static int etComment = 2131230918;
        public static int etEmail = 2131230919;
        public static int etName = 2131230920;
        public static int etPassword = 2131230921;
        public static int etPasswordConfirmation = 2131230922;
        public static int ivPhoto = 2131230978;
        public static int ivSplashLogo = 2131230979;
        public static int progressBar = 2131231107;
        public static int recyclerView = 2131231113;
        public static int tvBackToLogin = 2131231229;
        public static int tvComment = 2131231230;
        public static int tvDate = 2131231231;
        public static int tvDateTime = 2131231232;
        public static int tvEmpty = 2131231233;
        public static int tvForgotPassword = 2131231234;
        public static int tvLocation = 2131231235;
        public static int tvLogin = 2131231236;
        public static int tvMessage = 2131231237;
        public static int tvRegister = 2131231238;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_forgot_password = 2131427356;
        public static int activity_gallery = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_photo = 2131427359;
        public static int activity_photo_detail = 2131427360;
        public static int activity_photo_list = 2131427361;
        public static int activity_register = 2131427362;
        public static int activity_restricted = 2131427363;
        public static int activity_splash = 2131427364;
        public static int item_gallery_photo = 2131427383;
        public static int item_photo = 2131427384;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int VtButton_Danger = 2131755753;
        public static int VtButton_Outline = 2131755754;
        public static int VtButton_Primary = 2131755755;
        public static int VtToolbar = 2131755756;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {
        }
    }
}
