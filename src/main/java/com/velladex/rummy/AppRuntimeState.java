package com.velladex.rummy;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * State of the running game app that its parts share: the main activity and its executor, the
 * install referrer (or its failure code), the ad id and the channel the push topic carries.
 */
public class AppRuntimeState {
    public static Activity activity;
    public static ExecutorService executor;
    public static String installReferrer;
    public static String googleAdId;
    public static String channel;

    /**
     * Keeps the newest launch intent as the activity's intent, so getIntent() gives the one that
     * onNewIntent brought.
     */
    public static void handleIntent(Intent intent) {
        if (activity != null && intent != null) {
            activity.setIntent(intent);
        }
    }
}
