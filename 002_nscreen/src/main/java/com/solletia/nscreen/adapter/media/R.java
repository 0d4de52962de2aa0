package com.solletia.nscreen.adapter.media;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int text_color_black = 2130968578;
        public static final int text_color_blue = 2130968582;
        public static final int text_color_grey = 2130968579;
        public static final int text_color_red = 2130968581;
        public static final int text_color_white = 2130968577;
        public static final int text_color_yellow = 2130968580;
        public static final int transparent = 2130968576;
    }

    public static final class dimen {
        public static final int progress_bar_margin = 2131034112;
        public static final int text_size_large = 2131034113;
        public static final int text_size_medium = 2131034114;
    }

    public static final class drawable {
        public static final int adapter_bg = 2130837504;
        public static final int arrow_left = 2130837505;
        public static final int arrow_left_no = 2130837506;
        public static final int arrow_right = 2130837507;
        public static final int arrow_right_no = 2130837508;
        public static final int buffer_bg = 2130837509;
        public static final int buffering_progress = 2130837510;
        public static final int buffering_rotate = 2130837511;
        public static final int ic_down = 2130837512;
        public static final int icon = 2130837513;
        public static final int nscreenphotoviewericon = 2130837514;
        public static final int small = 2130837515;
    }

    public static final class id {
        public static final int appname = 2131230727;
        public static final int appstate = 2131230726;
        public static final int buffering_layout = 2131230722;
        public static final int downImage = 2131230725;
        public static final int imageView = 2131230721;
        public static final int imageviewer = 2131230731;
        public static final int layout_main = 2131230729;
        public static final int leftviewer = 2131230732;
        public static final int linearImage = 2131230720;
        public static final int pictureName = 2131230730;
        public static final int progress_buffering = 2131230723;
        public static final int rightviewer = 2131230733;
        public static final int task_progress = 2131230728;
        public static final int text_buffering = 2131230724;
        public static final int textview = 2131230734;
    }

    public static final class layout {
        public static final int adapter_layout = 2130903040;
        public static final int downnotification = 2130903041;
        public static final int photo_show = 2130903042;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int initializing = 2131099649;
        public static final int network_exception = 2131099650;
        public static final int unknown_exception = 2131099651;
    }

    public static final class style {
        public static final int TextStyle = 2131165184;
        public static final int TextStyle_ShadowStyleForWhite = 2131165187;
        public static final int WaitDownloadShadowText = 2131165186;
        public static final int nscreenPhtoviewer = 2131165185;
    }
}
