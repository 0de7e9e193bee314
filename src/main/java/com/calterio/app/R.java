package com.calterio.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int btn_retry = 2131230785;
        public static int offline_view = 2131230831;
        public static int swipe_refresh = 2131230866;
        public static int webview = 2131230900;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}
        public static int Theme_CalterioApp = 2131624202;
    }
}
