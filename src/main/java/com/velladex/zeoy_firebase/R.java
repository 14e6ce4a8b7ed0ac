package com.velladex.zeoy_firebase;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name;
        public static int facebook_app_id;
        public static int facebook_client_token;
        public static int fb_login_protocol_scheme;
        public static int channel_id;
        public static int default_web_client_id;

        static {
            string.app_name = 2131755038;
            string.facebook_app_id = 2131755111;
            string.facebook_client_token = 2131755112;
            string.fb_login_protocol_scheme = 2131755116;
            string.channel_id = 2131755055;
            string.default_web_client_id = 2131755103;
        }

        private string() {
        }
    }

    public static final class id {
        public static int push_bg = 2131231088;
        public static int push_content = 2131231089;
        public static int push_icon = 2131231090;
        public static int push_title = 2131231091;

        private id() {
        }
    }

    public static final class layout {
        public static int notification_layout = 2131427445;

        private layout() {
        }
    }

    public static final class drawable {
        public static int firebase_icon = 2131165364;

        private drawable() {
        }
    }
}
