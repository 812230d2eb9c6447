package com.renroren.la_liveroom;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int bg;
        public static int btnLogin;
        public static int cdClassNo;
        public static int cdLogin;
        public static int cdPassword;
        public static int cdRole;
        public static int cdUserName;
        public static int checkbox;
        public static int etClassNo;
        public static int etPassword;
        public static int etUserName;
        public static int logo;
        public static int title;
        public static int tvRole;

        static {
            bg = 0x7f0900d0;
            btnLogin = 0x7f0900f7;
            cdClassNo = 0x7f090141;
            cdLogin = 0x7f090142;
            cdPassword = 0x7f090143;
            cdRole = 0x7f090144;
            cdUserName = 0x7f090145;
            checkbox = 0x7f090151;
            etClassNo = 0x7f0901fa;
            etPassword = 0x7f0901fc;
            etUserName = 0x7f0901fd;
            logo = 0x7f090464;
            title = 0x7f0906b3;
            tvRole = 0x7f0907f6;
        }
    }

    public static final class layout {
        private layout() {}

        public static int activity_login;

        static {
            activity_login = 0x7f0c0025;
        }
    }

    public static final class mipmap {
        private mipmap() {}

        public static int bg;

        static {
            bg = 0x7f0e001f;
        }
    }
}
