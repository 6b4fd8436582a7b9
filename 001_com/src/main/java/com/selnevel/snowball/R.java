package com.selnevel.snowball;

public final class R {
    public static final class anim {
        public static final int loading_rotate = 2131034112;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int back_tv_color = 2131165184;
        public static final int blue = 2131165185;
        public static final int cancel_tv_color = 2131165186;
        public static final int colorAccent = 2131165187;
        public static final int colorPrimary = 2131165188;
        public static final int colorPrimaryDark = 2131165189;
        public static final int editText = 2131165190;
        public static final int gray = 2131165191;
        public static final int plush_tv_color = 2131165192;
    }
    public static final class dimen {

        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }
    public static final class drawable {
        public static final int back = 2130837504;
        public static final int background = 2130837505;
        public static final int cancel = 2130837506;
        public static final int icon = 2130837507;
        public static final int laya_bg_big = 2130837508;
        public static final int left = 2130837509;
        public static final int loadingrotate = 2130837510;
        public static final int logo_ali = 2130837511;
        public static final int plush = 2130837512;
        public static final int progressbg = 2130837513;
        public static final int right = 2130837514;
        public static final int small_view = 2130837515;
        public static final int sp_splash = 2130837516;
        public static final int splash_landscape = 2130837517;
        public static final int splash_landscape1 = 2130837518;
    }
    public static final class id {
        public static final int activity_main = 2131361792;
        public static final int ali_logo = 2131361801;
        public static final int back_btn = 2131361794;
        public static final int big_float_ll = 2131361793;
        public static final int cancel_btn = 2131361796;
        public static final int imageView1 = 2131361797;
        public static final int pluginLoadingProgressBar = 2131361798;
        public static final int pluginLoadingText = 2131361799;
        public static final int plush_btn = 2131361795;
        public static final int rotate_loading = 2131361800;
    }
    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int big_float_menu = 2130968577;
        public static final int loading = 2130968578;
        public static final int main_loading = 2130968579;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
    public static final class string {
        public static final int BroswerProvider = 2131230720;
        public static final int GameProvider = 2131230721;
        public static final int app_name = 2131230722;
        public static final int selneVelLoading = 2131230723;
        public static final int selneVelLoading_init = 2131230724;
        public static final int laya_ZaiAnTuiChu = 2131230725;
        public static final int lbs_close = 2131230726;
        public static final int lbs_sure = 2131230727;
        public static final int pluginjarmd5_32 = 2131230728;
        public static final int pluginsomd5_32 = 2131230729;
        public static final int xwalk_download_failed_desc = 2131230730;
        public static final int xwalk_download_failed_title = 2131230731;
    }
    public static final class style {
        public static final int Animation = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int Theme = 2131296258;
        public static final int Theme_AppStartLoadTranslucent = 2131296259;
    }
}
