package com.dalrolix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_transparent_icon = 0x7f040013;
    }

    public static final class font {
        private font() {}
        public static int unbounded_title = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
    }

    public static final class raw {
        private raw() {}
        public static int delovi_server = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyProfile = 0x7f0c0009;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
        public static int network_security_config = 0x7f0e0001;
    }
}
