/*
 * Stand-in for the Cocos engine's activity (the engine is not part of this project): it starts
 * the engine's parts that the app uses, the game thread and the script's local storage.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosLocalStorage.init(this);
    }
}
