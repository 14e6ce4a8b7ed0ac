package com.velladex.rummy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.util.Iterator;

import util.Logger;

/**
 * The bridge between the app and the game script. What the app tells the script is evaluated on
 * the game thread; the script calls the static methods here.
 */
public class ZeoyAppInfo {
    private static Handler mainHandler;
    private static volatile boolean scriptLaunch = false;

    public static void init(Handler handler) {
        mainHandler = handler;
    }

    /** Called by the script once it has launched; the app tells it nothing before that. */
    public static void setScriptLaunch(boolean launched) {
        scriptLaunch = launched;
    }

    public static boolean getScriptLaunch() {
        return scriptLaunch;
    }

    /** Called by the script: opens the phone-number hint picker, which answers getPhoneNumberCallBack. */
    public static void requestPhoneNumber() {
        mainHandler.post(() -> AppRuntimeState.activity.startActivity(
                new Intent(AppRuntimeState.activity, ZeoyPhoneNumberActivity.class)));
    }

    /** The app's version name, e.g. "1.0"; "" when it cannot be read. */
    public static String getZeoyOsVersion() {
        try {
            return AppRuntimeState.activity.getPackageManager()
                    .getPackageInfo(AppRuntimeState.activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void setZeoyFirebaseCrashlyticsUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    /**
     * Logs {"event_name": name, "params": {...}} to Firebase Analytics; params are optional.
     */
    public static void logZeoyEvent_firebase(String data) {
        Logger.info("ZeoyAppInfo", "logZeoyEvent_firebase:" + data);
        try {
            JSONObject obj = new JSONObject(data);
            Bundle bundle = new Bundle();
            JSONObject params = obj.optJSONObject("params");
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, params.getString(key));
                }
            }
            FirebaseAnalytics.getInstance(AppRuntimeState.activity).logEvent(obj.getString("event_name"), bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 1 for landscape, 0 otherwise. */
    public static void screenSizeZeoyChangeCallBack(int landscape) {
        toScript("AppInfo.screenSizeChangeCallBack('" + landscape + "');");
    }

    public static void onZeoyAppResume() {
        toScript("AppInfo.onAppResume();");
    }

    public static void getPhoneNumberCallBack(String phoneNumber) {
        toScript("AppInfo.getPhoneNumberCallBack(" + JSONObject.quote(phoneNumber) + ");");
    }

    static void toScript(final String script) {
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(script));
    }
}
