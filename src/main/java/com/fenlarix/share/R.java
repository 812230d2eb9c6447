package com.fenlarix.share;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int share_file_path;

        static {
            share_file_path = 0x7f14000a;
        }
    }
}
