package com.velladex.zeoy_firebase;

/**
 * Resource id; must match the app's generated resource table.
 */
public final class R$layout {
    public static int notification_layout = 2131427445;

    private R$layout() {
    }
}
