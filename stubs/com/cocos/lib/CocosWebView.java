/*
 * Stand-in for the Cocos engine's web view: this project opens no engine web view, so the results
 * the activity hands on have nothing to go to.
 */
package com.cocos.lib;

import android.content.Intent;

public class CocosWebView {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
