/*
 * Stand-in for the Cocos engine's script bridge: there is no script engine here, so each script
 * the app asks it to evaluate is logged under the tag "CocosJavascriptJavaBridge".
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("CocosJavascriptJavaBridge", "evalString: " + script);
    }
}
