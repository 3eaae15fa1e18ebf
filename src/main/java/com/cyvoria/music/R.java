package com.cyvoria.music;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099695;

        public static int colorPrimary = 2131099696;

        public static int colorPrimaryDark = 2131099697;

        public static int ic_launcher_background = 2131099726;

        public static int splash_background = 2131099756;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230918;

        public static int ic_launcher_foreground = 2131230919;

        public static int splash = 2131231013;

        public static int splash_icon = 2131231014;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755038;

        public static int custom_url_scheme = 2131755065;

        public static int default_web_client_id = 2131755067;

        public static int gcm_defaultSenderId = 2131755140;

        public static int google_api_key = 2131755141;

        public static int google_app_id = 2131755142;

        public static int google_crash_reporting_api_key = 2131755143;

        public static int google_storage_bucket = 2131755144;

        public static int package_name = 2131755152;

        public static int project_id = 2131755153;

        public static int title_activity_main = 2131755156;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820549;

        public static int AppTheme_NoActionBar = 2131820550;

        public static int AppTheme_NoActionBarLaunch = 2131820551;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951616;

        public static int file_paths = 2131951617;
    }
}
