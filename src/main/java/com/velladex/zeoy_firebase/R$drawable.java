package com.velladex.zeoy_firebase;

/**
 * Resource id; must match the app's generated resource table.
 */
public final class R$drawable {
    public static int firebase_icon = 2131165364;

    private R$drawable() {
    }
}
