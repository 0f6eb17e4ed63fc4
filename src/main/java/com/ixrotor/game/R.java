package com.ixrotor.game;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_foreground = 0x7f010001;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {}
    }
}
