package com.jaltevia.lms.mobile;

public final class R {
    private R() {
        // Prevent instantiation.
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_server_url = 0x7f0b001e;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d0021;
        public static int setup_server_title = 0x7f0d0035;
        public static int server_url_hint = 0x7f0d0034;
        public static int server_url_help = 0x7f0d0033;
        public static int save_server_button = 0x7f0d0031;
        public static int cancel_button = 0x7f0d0022;
        public static int change_server_title = 0x7f0d0026;
        public static int no_server_title = 0x7f0d002f;
        public static int no_server_message = 0x7f0d002e;
        public static int change_server_button = 0x7f0d0025;
        public static int connection_error_title = 0x7f0d002a;
        public static int connection_error_message = 0x7f0d0029;
        public static int ssl_error_title = 0x7f0d0037;
        public static int ssl_error_message = 0x7f0d0036;
        public static int action_open_browser = 0x7f0d001e;
        public static int action_refresh = 0x7f0d001f;
        public static int action_home = 0x7f0d001d;
        public static int retry_button = 0x7f0d0030;
        public static int close_button = 0x7f0d0028;
        public static int action_check_update = 0x7f0d001c;
        public static int subtitle_not_configured = 0x7f0d0039;
        public static int download_started = 0x7f0d002c;
        public static int download_description = 0x7f0d002b;
        public static int cannot_open_link = 0x7f0d0024;
        public static int action_change_server = 0x7f0d001b;
        public static int choose_file = 0x7f0d0027;
        public static int cannot_open_file_picker = 0x7f0d0023;
        public static int invalid_server_url = 0x7f0d002d;

        private string() {}
    }

    public static final class menu {
        public static int main_menu = 0x7f0c0000;

        private menu() {}
    }

    public static final class drawable {
        public static int ic_app_icon = 0x7f070057;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_LuminaMobile = 0x7f0e010a;

        private style() {}
    }

    public static final class color {
        public static int colorPrimary = 0x7f05002a;
        public static int colorPrimaryDark = 0x7f05002b;
        public static int colorAccent = 0x7f050029;

        private color() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;

        private xml() {}
    }

    public static final class id {
        public static int action_change_server = 0x7f08002e;
        public static int action_check_update = 0x7f08002f;
        public static int server_url_input = 0x7f08008b;
        public static int change_server_button = 0x7f080047;
        public static int web_view = 0x7f0800b9;
        public static int loading_bar = 0x7f080069;
        public static int error_state = 0x7f080057;
        public static int error_title = 0x7f080058;
        public static int error_message = 0x7f080056;
        public static int retry_button = 0x7f080079;
        public static int action_home = 0x7f080033;
        public static int action_open_browser = 0x7f08003a;
        public static int action_refresh = 0x7f08003b;

        private id() {}
    }

}
