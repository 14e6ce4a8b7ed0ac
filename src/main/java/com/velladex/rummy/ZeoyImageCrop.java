package com.velladex.rummy;

import android.app.Activity;
import android.content.Intent;

import util.Logger;

/**
 * Image crop of the game app. ZeoyMainActivity hands it every result; nothing in this app starts a
 * crop, so no result is its own and each is let through.
 */
public class ZeoyImageCrop {
    private static final ZeoyImageCrop INSTANCE = new ZeoyImageCrop();

    public static ZeoyImageCrop getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        Logger.debug("ZeoyImageCrop", "init");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
