package app.quareza.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f06001d;
        public static int ic_launcher_monochrome = 0x7f06001e;
        public static int ic_notification = 0x7f06001f;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0c0003;
        public static int server_label = 0x7f0c0071;
        public static int channel_name = 0x7f0c000d;
        public static int channel_description = 0x7f0c000c;
        public static int action_done = 0x7f0c0000;
        public static int action_snooze = 0x7f0c0001;
        public static int no_purchase = 0x7f0c0061;
        public static int offline = 0x7f0c0063;
        public static int saved_downloads = 0x7f0c006a;
        public static int retry = 0x7f0c0068;
        public static int purchase_failed = 0x7f0c0064;
        public static int purchase_pending = 0x7f0c0065;
        public static int server_checking = 0x7f0c006c;
        public static int server_error = 0x7f0c006d;
        public static int server_go = 0x7f0c006e;
        public static int server_help = 0x7f0c006f;
        public static int server_intro = 0x7f0c0070;
        public static int change_server = 0x7f0c000b;
        public static int save_failed = 0x7f0c0069;
        private string() {}
    }

    public static final class style {
        public static int Theme_QuareZa_Start = 0x7f0d0011;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0001;
        private xml() {}
    }

    public static final class color {
        public static int ink = 0x7f040011;
        public static int paper = 0x7f040014;
        public static int accent = 0x7f040000;
        public static int ic_launcher_background = 0x7f040010;
        private color() {}
    }
}
