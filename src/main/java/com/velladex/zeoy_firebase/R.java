package com.velladex.zeoy_firebase;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name;
        public static int facebook_app_id;
        public static int facebook_client_token;
        public static int fb_login_protocol_scheme;

        static {
            string.app_name = 2131755038;
            string.facebook_app_id = 2131755111;
            string.facebook_client_token = 2131755112;
            string.fb_login_protocol_scheme = 2131755116;
        }

        private string() {
        }
    }
}
