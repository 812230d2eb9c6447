package com.fenlarix.tigoenglish.parent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int text_main;

        static {
            text_main = 0x7f0601bf;
        }
    }

    public static final class drawable {
        private drawable() {}

        public static int basic_ui_dialog_download_progress_bg;
        public static int bg_solid_round_color_surface_radius_def;
        public static int launch_background;

        static {
            basic_ui_dialog_download_progress_bg = 0x7f08008c;
            bg_solid_round_color_surface_radius_def = 0x7f080105;
            launch_background = 0x7f0801c0;
        }
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_close;
        public static int ic_launcher;

        static {
            ic_close = 0x7f0e0030;
            ic_launcher = 0x7f0e005a;
        }
    }

    public static final class string {
        private string() {}

        public static int app_name;
        public static int default_notification_channel_id;
        public static int game_view_content_description;

        static {
            app_name = 0x7f110067;
            default_notification_channel_id = 0x7f1100ef;
            game_view_content_description = 0x7f110172;
        }
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme;
        public static int NormalTheme;

        static {
            LaunchTheme = 0x7f120106;
            NormalTheme = 0x7f120112;
        }
    }

    public static final class xml {
        private xml() {}

        public static int file_paths;
        public static int file_paths_public;
        public static int la_network_security_config;

        static {
            file_paths = 0x7f140001;
            file_paths_public = 0x7f140002;
            la_network_security_config = 0x7f140007;
        }
    }
}
