package com.pelmerex.tablet;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int span_bg                   = 0x7f020006;
        public static int span_ink                  = 0x7f020007;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_stat                   = 0x7f040007;
        public static int ic_span                   = 0x7f040006;
    }
    public static final class string {
        private string() {}
        public static int about_debugging      = 0x7f090000;
        public static int about_stop           = 0x7f090001;
        public static int about_waiting        = 0x7f090002;
        public static int app_name             = 0x7f090004;
        public static int channel_name         = 0x7f09000c;
        public static int detail_starting      = 0x7f090016;
        public static int detail_waiting       = 0x7f090018;
        public static int detail_garbled       = 0x7f090013;
        public static int detail_too_large     = 0x7f090017;
        public static int detail_mac_old       = 0x7f090015;
        public static int detail_mac_new       = 0x7f090014;
        public static int detail_format        = 0x7f090012;
        public static int detail_decode        = 0x7f090011;
        public static int disconnect           = 0x7f090019;
        public static int notification_text    = 0x7f090057;
        public static int notification_title   = 0x7f090058;
        public static int notification_waiting_text  = 0x7f090059;
        public static int notification_waiting_title = 0x7f09005a;
        public static int notifications_why_no    = 0x7f09005b;
        public static int notifications_why_ok    = 0x7f09005c;
        public static int notifications_why_text  = 0x7f09005d;
        public static int notifications_why_title = 0x7f09005e;
        public static int status_extended      = 0x7f090065;
        public static int status_starting      = 0x7f090066;
        public static int status_stopped       = 0x7f090067;
        public static int status_waiting       = 0x7f090068;
        public static int touch_hint           = 0x7f09006e;
        public static int try_again            = 0x7f09006f;
        public static int waiting_short        = 0x7f090070;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher          = 0x7f080000;
    }
    public static final class style {
        private style() {}
        public static int Theme_Span           = 0x7f0a0008;
    }
}
