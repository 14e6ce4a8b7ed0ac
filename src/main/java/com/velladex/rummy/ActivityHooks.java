package com.velladex.rummy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velladex.zeoy_firebase.ZeoyFacebookManager;

import org.json.JSONObject;

import util.Logger;

/**
 * What ZeoyMainActivity hands on at its start and with its results: push messaging, Facebook,
 * and the payment result for the script. A failing service is logged and the start goes on.
 */
public class ActivityHooks {
    private static final String TAG = "ActivityHooks";
    /** ZeoyPhonePeManager's request code for the payment screen. */
    static final int PHONEPE_REQUEST_CODE = 777;

    /**
     * Starts the Facebook and Firebase SDKs; Facebook's login listener has to be in place before
     * the script asks for a login.
     */
    public static void initEarly(Activity activity) {
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        FirebaseApp.initializeApp(activity.getApplicationContext());
        ZeoyFacebookManager.getInstance(activity).initZeoyFbSdk();
    }

    public static void onStartupFinished(Activity activity) {
        Logger.info(TAG, "startup finished, channel:" + AppRuntimeState.channel);
    }

    /** Hands the GPU description the engine stored under key on to crash reports. */
    public static void loadGpuInfo(Activity activity, String key) {
        String gpuInfo = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString(key, null);
        if (gpuInfo != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("gpu_info", gpuInfo);
        }
    }

    public static void initServices(Activity activity) {
        try {
            AppEventsLogger.activateApp(activity.getApplication());
        } catch (Exception e) {
            Logger.warn(TAG, "initServices: " + e);
        }
    }

    public static void initMessaging(Activity activity) {
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        } catch (Exception e) {
            Logger.warn(TAG, "initMessaging: " + e);
        }
    }

    public static void subscribeTopic(Activity activity, String topic) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            Logger.info(TAG, "subscribeTopic:" + topic);
        } catch (Exception e) {
            Logger.warn(TAG, "subscribeTopic: " + e);
        }
    }

    /** Tags the app's analytics with the topic it receives pushes on. */
    public static void applyTopic(Activity activity, String topic) {
        try {
            FirebaseAnalytics.getInstance(activity).setUserProperty("topic", topic);
        } catch (Exception e) {
            Logger.warn(TAG, "applyTopic: " + e);
        }
    }

    /** The message of the push that launched the app goes to the script; none, nothing. */
    public static void handlePushMessage(String message) {
        if (message != null) {
            ZeoyAppInfo.toScript("AppInfo.onPushMessage(" + JSONObject.quote(message) + ");");
        }
    }

    /** Facebook's login screen answers here. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZeoyFacebookManager.getInstance(AppRuntimeState.activity).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The payment screen's result goes to the script as {"resultCode": code, "data": {extras}}.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PHONEPE_REQUEST_CODE) {
            return;
        }
        try {
            JSONObject extras = app.models.IntentExtrasJson.INSTANCE.fromIntent(data);
            JSONObject result = new JSONObject().put("resultCode", resultCode).put("data", extras == null ? new JSONObject() : extras);
            ZeoyAppInfo.toScript("AppInfo.phonePePayCallback(" + JSONObject.quote(result.toString()) + ");");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
