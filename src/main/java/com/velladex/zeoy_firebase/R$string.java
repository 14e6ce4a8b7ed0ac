package com.velladex.zeoy_firebase;

/**
 * Not final, so readers see the values set in the static block.
 */
public final class R$string {
    public static int app_name;
    public static int channel_id;
    public static int default_web_client_id;


    static {
        app_name = 2131755038;
        channel_id = 2131755055;
        default_web_client_id = 2131755103;
    }

    private R$string() {
    }
}
