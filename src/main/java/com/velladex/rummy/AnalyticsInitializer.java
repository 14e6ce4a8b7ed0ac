/*
 * An exception from Firebase is only logged as a warning, so start-up goes on.
 */
package com.velladex.rummy;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

import util.Logger;

/** Turns Firebase Analytics collection on at the app's start. */
public class AnalyticsInitializer {
    /**
     * The Activity serves only as the Context for FirebaseAnalytics.getInstance.
     */
    public static void init(Activity activity) {
        try {
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
        } catch (Exception e) {
            Logger.warn("AnalyticsInitializer", "init: " + e);
        }
    }
}
