/*
 * Wraps Facebook login, token checks, logout and app event reporting behind one shared instance.
 * Results reach callers as strings through the LoginCallback stored by doZeoyFbLogin: a raw access
 * token on success, "400" on cancel, or a JSON object with code "401" on error. initZeoyFbSdk must
 * run first, and the host activity must pass its results to onActivityResult, or a login started
 * in the browser or app never reports back. The activity and callback are static, so every caller
 * shares the latest ones.
 */
package com.velladex.zeoy_firebase;

import common.LoginCallback;
import util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class ZeoyFacebookManager {
    private static ZeoyFacebookManager _instance;

    /**
     * Stays null until initZeoyFbSdk runs; onActivityResult then drops results silently.
     */
    private static CallbackManager callbackManager;

    protected static Activity mActivity;
    /**
     * Replaced by each doZeoyFbLogin call, so only the most recent caller hears the outcome of any
     * pending login.
     */
    protected static LoginCallback loginCallback;


    /**
     * Creates the instance once but overwrites the stored activity on every call, so later login
     * and event calls use whichever activity was passed last.
     */
    public static ZeoyFacebookManager getInstance(Activity object) {
        if (_instance == null) {
            _instance = new ZeoyFacebookManager();
        }
        mActivity = object;
        return _instance;
    }

    public void doZeoyFbLogin(LoginCallback callback, String appid) {
        loginCallback = callback;
        try {
            // A null or empty id leaves the SDK's current application id as it is.
            if (appid != null && appid.length() > 0) {
                FacebookSdk.setApplicationId(appid);
            }

            Logger.debug("facebook", "doLogin");

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A valid, unexpired cached token is returned at once, without any login screen.
            if (accessToken != null && !accessToken.isExpired()) {
                Logger.debug("facebook", "doLogin: isLoggedIn");
                loginCallback.onResult(accessToken.getToken());
                return;
            }

            // Returns before the user acts; the outcome arrives later through onActivityResult and
            // the callback registered in initZeoyFbSdk.
            LoginManager.getInstance().logInWithReadPermissions(
                    mActivity,
                    Arrays.asList("public_profile", "gaming_user_picture")
            );
        } catch (Exception e) {
            // A failure here is answered as a login error.
            e.printStackTrace();
            try {
                loginCallback.onResult(new JSONObject().put("code", "401").put("error", e.toString()).toString());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns 1 when a current, unexpired token exists, otherwise 0, including when the token
     * lookup throws.
     */
    public int getZeoyAuthorization() {
        int authorized = 0;
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                authorized = 1;
            }

            Logger.debug("facebook", "getZeoyAuthorization:" + authorized);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authorized;
    }


    public void initZeoyFbSdk() {
        // Registering a new manager on each call replaces the previous one, so only the latest is
        // fed by onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        try {
                            String token = loginResult.getAccessToken().getToken();
                            loginCallback.onResult(token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Logger.debug("facebook", "facebook onCancel: ");
                        try {
                            // Cancellation is reported as the bare string "400", not as JSON.
                            loginCallback.onResult("400");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Logger.debug("Fb", "facebook onError: " + exception.toString());
                        try {
                            JSONObject json = new JSONObject();
                            json.put("code", "401");
                            json.put("error", exception.toString());
                            loginCallback.onResult(json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }


    public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
        if (callbackManager != null) {
            Logger.debug("facebook", "onActivityResult:requestCode" + requestCode + "  resultCode:" + resultCode);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void reportZeoyFbEvent(String data) {
        try {
            Logger.debug("FaceBook", "Facebook reportData: " + data);
            // Input must be a JSON object with "event" and "params"; if either is missing the
            // whole report is skipped by the catch.
            JSONObject obj = new JSONObject(data);
            String event = obj.getString("event");

            Bundle eventBundle = new Bundle();

            JSONObject paramsObj = obj.getJSONObject("params");

            AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
            Logger.debug("FaceBook", "Facebook reportData:paramsObj: " + paramsObj.toString());
            // Matches by substring, so any event name containing "fb_mobile_purchase" takes this
            // branch.
            if (event.contains("fb_mobile_purchase")) {
                Logger.debug("FaceBook", "reportData222: " + event);
                String orderId = paramsObj.getString("orderId");
                double price = paramsObj.getDouble("price");
                int quantity = paramsObj.getInt("quantity");
                String currency = paramsObj.getString("currency");
                eventBundle.putString("fb_currency", currency);
                eventBundle.putString("fb_content_type", "product");
                JSONObject content = new JSONObject();
                content.put("id", orderId);
                content.put("quantity", quantity);
                eventBundle.putString("fb_content", content.toString());
                // For params {"orderId":"A1","price":4.99,"quantity":2,"currency":"USD"}, the
                // event is logged with value 4.99 and fb_content {"id":"A1","quantity":2}.
                logger.logEvent(event, price, eventBundle);
            } else {
                // For event "level_up" the content type becomes "m_level_up", and the params are
                // passed through as a JSON string.
                eventBundle.putString("fb_content_type", "m_" + event);
                if (obj.has("params")) {
                    eventBundle.putString("fb_content", paramsObj.toString());
                }
                logger.logEvent(event, eventBundle);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void zeoyFbLogout() {
        try {
            Logger.debug("facebook", "clearToken: ");
            // Clears the SDK's current token, so getZeoyAuthorization returns 0 afterwards.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ZeoyFacebookManager() {
    }
}
