/*
 * Starts a PhonePe payment from a JSON payload. startPhonePePay parses the payload, initializes
 * the SDK with its merchant id, picks the first UPI app the SDK lists and launches the SDK's
 * implicit intent for a result under request code 777, so the outcome reaches the activity's
 * onActivityResult. Exceptions are printed and swallowed, so callers get no failure signal.
 * isAppInstalled is a separate package check.
 */
package com.velladex.zeoy_phonepe;

import util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valdano.intent.sdk.api.B2BPGRequestBuilder;
import com.valdano.intent.sdk.api.PhonePe;
import com.valdano.intent.sdk.api.UPIApplicationInfo;
import com.valdano.intent.sdk.api.models.PhonePeEnvironment;

import java.util.List;

import org.json.JSONObject;

public class ZeoyPhonePeManager {
    private static String TAG = "ZeoyPhonePeManager";
    /**
     * B2B PG URL request code, used to differentiate the result while invoking
     * startActivityForResult
     */
    private static int B2B_PG_REQUEST_CODE = 777;

    /**
     * Null or empty packageName returns false without a lookup. Otherwise the returned info is
     * ignored, and only whether the lookup throws NameNotFoundException decides the result.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName)) return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs on every payment, with an empty third argument, the release environment, Boolean.FALSE
     * and null. A failed init is printed and not rethrown, so it shows up only in the later SDK
     * calls.
     */
    public static void initPhonePeSdk(Context context,String merchantId) {
        Logger.debug(TAG, "initPhonePeSdk");
        try {
            PhonePe.init(
                    context,
                    merchantId,
                    "",
                    PhonePeEnvironment.RELEASE,
                    Boolean.FALSE,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a PhonePe B2B PG payment.
     *
     * @param activity   Activity reference
     * @param payloadStr JSON string holding merchantId, base64Body, checksum and apiEndPoint
     */
    public static void startPhonePePay(Activity activity,String payloadStr) {
        Logger.debug(TAG, "startPhonePePay:" + payloadStr);
        try {
            // getString throws JSONException when any of the four keys is missing, which jumps to
            // the catch, so no intent is started.
            JSONObject payloadMap = new JSONObject(payloadStr);
            // The SDK must be initialized before getUpiApps and getImplicitIntent below.
            initPhonePeSdk(activity, payloadMap.getString("merchantId"));
            String base64body = payloadMap.getString("base64Body");
            String checksum = payloadMap.getString("checksum");
            String apiEndPoint = payloadMap.getString("apiEndPoint");
            Logger.debug(TAG, "startPhonePePay2:" + apiEndPoint);
            // Stays empty when no UPI app is found, and is passed unchanged to getImplicitIntent.
            String packageName = "" ;
            List<UPIApplicationInfo> appsFound = PhonePe.getUpiApps();
            // Only the first listed app is used; with two apps listed, the second is ignored.
            if (appsFound.size() > 0) {
                Logger.debug(TAG, "startPhonePePay3 upiApps:" + appsFound.get(0).getPackageName());
                packageName = appsFound.get(0).getPackageName();
            }
            Intent phonePeIntent = PhonePe.getImplicitIntent(
                activity,
                    new B2BPGRequestBuilder()
                            .setData(base64body)
                            .setChecksum(checksum)
                            .setUrl(apiEndPoint)
                            .build(),
                packageName
            );

            // A null intent launches nothing and reports nothing to the caller.
            if (phonePeIntent != null) {
                activity.startActivityForResult(phonePeIntent, B2B_PG_REQUEST_CODE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
