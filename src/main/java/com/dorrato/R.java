package com.dorrato;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;

        public static int bg = 2131034146;

        public static int card = 2131034157;

        public static int divider = 2131034215;

        public static int done = 2131034216;

        public static int error = 2131034217;

        public static int gold = 2131034222;

        public static int mine_bg = 2131034821;

        public static int mine_text = 2131034822;

        public static int on_primary = 2131034880;

        public static int pool_bg = 2131034881;

        public static int pool_text = 2131034882;

        public static int primary = 2131034883;

        public static int primary_dark = 2131034884;

        public static int text_main = 2131034905;

        public static int text_sub = 2131034906;

        public static int used_bg = 2131034909;

        public static int used_text = 2131034910;

        public static int warn = 2131034911;

        private color() {}
    }

    public static final class dimen {
        public static int big_text = 2131099730;

        public static int body_text = 2131099731;

        public static int card_margin = 2131099732;

        public static int card_padding = 2131099733;

        public static int half_margin = 2131099799;

        public static int hint_text = 2131099807;

        public static int small_text = 2131100442;

        public static int title_text = 2131100443;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_button_accent = 2131165305;

        public static int bg_button_gray = 2131165306;

        public static int bg_button_green = 2131165307;

        public static int bg_button_primary = 2131165308;

        public static int bg_button_warn = 2131165309;

        public static int bg_card = 2131165310;

        public static int bg_edittext = 2131165311;

        public static int bg_spinner = 2131165312;

        public static int bg_tag_mine = 2131165313;

        public static int bg_tag_pool = 2131165314;

        public static int bg_tag_used = 2131165315;

        public static int scan_frame = 2131165440;

        private drawable() {}
    }

    public static final class id {
        public static int btnBack = 2131230820;

        public static int btnDraw = 2131230821;

        public static int btnImport = 2131230822;

        public static int btnLogs = 2131230823;

        public static int btnManage = 2131230824;

        public static int btnManual = 2131230825;

        public static int btnRedeem = 2131230826;

        public static int btnSave = 2131230827;

        public static int btnScan = 2131230828;

        public static int btnSimpleDelete = 2131230829;

        public static int btnUse = 2131230830;

        public static int btnUsers = 2131230831;

        public static int etCode = 2131230915;

        public static int etDesc = 2131230916;

        public static int etPoints = 2131230917;

        public static int etTitle = 2131230918;

        public static int filterSpinner = 2131230930;

        public static int hintText = 2131230954;

        public static int previewView = 2131231103;

        public static int rvAll = 2131231117;

        public static int rvLogs = 2131231118;

        public static int rvMyCoupons = 2131231119;

        public static int rvRecent = 2131231120;

        public static int rvRedeem = 2131231121;

        public static int statsText = 2131231178;

        public static int tvCode = 2131231230;

        public static int tvDesc = 2131231231;

        public static int tvLogAction = 2131231232;

        public static int tvLogDesc = 2131231233;

        public static int tvLogTime = 2131231234;

        public static int tvMeta = 2131231235;

        public static int tvPoints = 2131231236;

        public static int tvRCost = 2131231237;

        public static int tvRDesc = 2131231238;

        public static int tvRTitle = 2131231239;

        public static int tvSimpleCode = 2131231240;

        public static int tvSimpleTitle = 2131231241;

        public static int tvStateTag = 2131231242;

        public static int tvTitle = 2131231243;

        public static int userSpinner = 2131231249;

        private id() {}
    }

    public static final class layout {
        public static int activity_import = 2131427356;

        public static int activity_log = 2131427357;

        public static int activity_main = 2131427358;

        public static int activity_manage = 2131427359;

        public static int activity_redeem = 2131427360;

        public static int activity_scan = 2131427361;

        public static int item_coupon = 2131427380;

        public static int item_coupon_simple = 2131427381;

        public static int item_log = 2131427382;

        public static int item_redeem = 2131427383;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_DorraTo = 2131755553;

        private style() {}
    }
}
