/*
 * Finds the device location from several sources and reports the first usable fix to a callback;
 * pushCurrentLocation forwards that fix to Cocos JavaScript as AppInfo.getLocationFromNative. The
 * static fields locationDelivered, lastLatitude and lastLongitude act as a shared gate. Each
 * source delivers only while locationDelivered is 0 and the fix differs from the stored pair, and
 * it then sets locationDelivered to 1. checkGpsThenLocate, onPermissionResult,
 * checkLocationSettings2 and onActivityResult form the permission and settings flow, linked by
 * request code 500 for the runtime permission and 200011 for the settings dialog. Permission
 * checks, Play services lookups and the settings client all use AppRuntimeState.activity.
 */
package com.velladex.rummy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.Logger;

public abstract class LocationUtil {

    /**
     * Low-power request at 20000 ms with a 10000 ms fastest interval. Only checkLocationSettings2
     * uses it, to ask whether the device settings satisfy it; requestFusedLocation builds its own
     * request.
     */
    private static LocationRequest locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_LOW_POWER)
            .setInterval(20000)
            .setFastestInterval(10000);


    /**
     * Both permissions are requested together by checkGpsThenLocate, so grantResults[0] in
     * onPermissionResult refers to the coarse one.
     */
    static final String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * 表示是否成功获取到了位置
     */
    static int locationDelivered = 0;
    /**
     * Assigned by requestFusedLocation and again by the last-resort step of getCurrentLocation.
     * requestFusedLocation's callback removes its updates through whatever client this field holds
     * when the callback fires.
     */
    static FusedLocationProviderClient fusedClient;
    /**
     * Holds only the most recent fused callback; each requestFusedLocation call replaces it.
     */
    static LocationCallback locationCallback;
    /**
     * Both values are reset to 0.0 on each call and not written anywhere else here, so the gate
     * rejects only a fix at exactly 0.0, 0.0.
     */
    static double lastLatitude = 0.0;
    static double lastLongitude = 0.0;
    /**
     * The live listeners still registered. A fix to any of them, or the next getCurrentLocation,
     * removes them all.
     */
    static final List<LocationListener> liveListeners = new CopyOnWriteArrayList<>();

    /**
     * onFail is called for a null context and by a live listener that receives a null fix; a
     * missing permission returns without calling either method.
     */
    public interface LocationResultCallback {
        void onLocation(Location location);
        void onFail(String tip);
    }

    /**
     * Tries several sources in turn and stops delivering once one fix has gone out. The order is a
     * one-shot fused request, the last known fix from the best enabled provider, then network, GPS
     * and passive, then live provider listeners, then the fused last location. Does nothing when
     * the callback is null. Permissions are checked against AppRuntimeState.activity; ctx is used
     * only to reach LocationManager.
     */
    public static void getCurrentLocation(Context ctx, LocationResultCallback locationResultCallback) {
        if (null != locationResultCallback) {
            if(null == ctx) {
                // The context is only null-checked here; the permission checks below use
                // AppRuntimeState.activity instead.
                locationResultCallback.onFail("context not null");
                return;
            }


            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // The high power requirement affects only which provider getBestProvider picks below.
            Criteria criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            // The check passes if either permission is granted. With neither, the method returns
            // silently, without calling onFail.
            if (ContextCompat.checkSelfPermission(AppRuntimeState.activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(AppRuntimeState.activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.info("ZeoyLocationUtil", "getCurrentLocation: no location permission");
                return;
            }

            // Reset on each call so a delivery from an earlier call does not block this one, and
            // its listeners do not pile up with this call's.
            removeLiveListeners(locationManager);
            locationDelivered = 0;
            lastLatitude = 0.0;
            lastLongitude = 0.0;

            // The fused request's callback runs on the main looper. When this method is called on
            // the main thread, that result cannot arrive before the method returns, so a cached
            // fix found below goes out first.
            requestFusedLocation(locationResultCallback);


            // Only enabled providers are considered; the result is null when none matches.
            String bestProvider = locationManager.getBestProvider(criteria, true);

            Location location = null;
            if (!(bestProvider == null)) {
                location = locationManager.getLastKnownLocation(bestProvider);
                if(null != location) {
                    Logger.info("ZeoyLocationUtil", "getCurrentLocation has location0:"+"lat:"+ location.getLatitude()
                            +"lon:" +location.getLongitude());
                }
            }

            // Falls back to cached fixes from network, then GPS, then passive, each only if that
            // provider is enabled and no earlier step found a fix.
            if(location == null) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                 location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);//利用wifi获取经纬度
                    if(null != location) {
                        Logger.info("ZeoyLocationUtil", "getCurrentLocation has location1:"+"lat:"+ location.getLatitude()
                                +"lon:" +location.getLongitude());
                    }
                }
            }

            if(location == null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                     location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);//利用GPS获取经纬度
                    if(null != location) {
                        Logger.info("ZeoyLocationUtil", "getCurrentLocation has location2:"+"lat:"+ location.getLatitude()
                                +"lon:" +location.getLongitude());
                    }
                }
            }

            if(location == null){
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                     location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if(null != location) {
                        Logger.info("ZeoyLocationUtil", "getCurrentLocation has location3:"+"lat:"+ location.getLatitude()
                                +"lon:" +location.getLongitude());
                    }
                }
            }


            if (location != null) {
                Logger.info("ZeoyLocationUtil", "getLastKnownLocation0:"+"lat:"+ location.getLatitude()
                        +"lon:" +location.getLongitude());
                // Example: a cached fix at 12.5, 77.25 while the stored pair is 0.0, 0.0 passes
                // the gate and is delivered. Every later source then sees locationDelivered as 1
                // and stays silent.
                if(0 == locationDelivered
                        && (location.getLongitude() != lastLongitude
                        || location.getLatitude() != lastLatitude)) {
                    locationResultCallback.onLocation(location);
                    locationDelivered = 1;
                }

            } else {
                Logger.info("location", "location is null0");
            }

            // Live listeners are registered only with fine permission, even though coarse alone
            // passes the check above. Each asks for updates at least 8000 ms and 2 m apart, and the
            // first fix to any of them unregisters them all.
            if (0 == locationDelivered) {
                if (ContextCompat.checkSelfPermission(AppRuntimeState.activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (!TextUtils.isEmpty(bestProvider)) {
                        Logger.warn("ZeoyLocationUtil", "requestLocationUpdates bestProvider = " + bestProvider + " available");
                        // 监视地理位置变化
                        if (Looper.myLooper() == null) {
                            // Updates come on the main looper: this thread's own Looper is
                            // never looped.
                            Looper.prepare();
                        }
                        // Building the listener adds it to liveListeners before it is registered,
                        // so a later removeLiveListeners call can find it.
                        locationManager.requestLocationUpdates(bestProvider, 8000, 2, new SingleLocationListener(locationManager,locationResultCallback), Looper.getMainLooper());
                    }

                    // GPS and network get their own listeners only when enabled and not already
                    // the best provider, so one call never registers two listeners on the same
                    // provider.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&& !bestProvider.equals(LocationManager.GPS_PROVIDER)) {
                        Logger.warn("ZeoyLocationUtil", "requestLocationUpdates gps LocationUtil available2");
                        // 如果GPS打开了，那么注册GPS的监听器
                        // 监视地理位置变化
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 8000, 2, new SingleLocationListener(locationManager,locationResultCallback), Looper.getMainLooper());
                    }


                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)&& !bestProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                        Logger.warn("ZeoyLocationUtil", "requestLocationUpdates network LocationUtil available1");
                        // 如果Network打开了，那么注册NET的监听器
                        // 监视地理位置变化
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 8000, 2, new SingleLocationListener(locationManager, locationResultCallback), Looper.getMainLooper());
                    }
                }
            }






            // Last resort is the fused client's cached fix, tried only when Play services report
            // SUCCESS. The success listener is tied to the activity in AppRuntimeState.activity,
            // so it is dropped if that activity stops first. Exceptions are only printed.
            if (0 == locationDelivered) {
                try {
                    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                    int resultCode = apiAvailability.isGooglePlayServicesAvailable(AppRuntimeState.activity);
                    if (resultCode == ConnectionResult.SUCCESS) {
                        Logger.warn("ZeoyLocationUtil", " FusedLocationProviderClient getFusedLocationProviderClient");
                        // This replaces the client that requestFusedLocation stored in fusedClient
                        // earlier in this call.
                        fusedClient = LocationServices.getFusedLocationProviderClient(AppRuntimeState.activity);
                        fusedClient.getLastLocation().addOnSuccessListener(AppRuntimeState.activity, location1 -> {
                            Logger.info("ZeoyLocationUtil", "FusedLocationProviderClient getLastLocation1:");
                            if (location1 != null) {
                                Logger.info("ZeoyLocationUtil", "FusedLocationProviderClient success:" + "lat:" + location1.getLatitude() +
                                        "lon:" + location1.getLongitude());
                                // Uses the same gate as the other sources, so this cached fix is
                                // dropped if a live listener or the fused request delivered first.
                                if (0 == locationDelivered
                                        && (location1.getLongitude() != lastLongitude
                                        || location1.getLatitude() != lastLatitude)) {
                                    locationResultCallback.onLocation(location1);
                                    locationDelivered = 1;
                                }
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * 单次定位监听器
     */
    private static class SingleLocationListener implements LocationListener {
        /**
         * The manager used to unregister this listener and the others after the first fix.
         */
        private LocationManager locationManager;
        /**
         * Coordinates of the last non-null fix this listener received; they do not take part in
         * the delivery gate.
         */
        private double latitude = 0.0; // 纬度
        private double longitude = 0.0; // 经度
        /**
         * Ensures the removal runs once per listener, even if a queued fix arrives after the
         * listener has been unregistered.
         */
        private boolean active = true;
        private LocationResultCallback callback;

        public SingleLocationListener(LocationManager locationManager, LocationResultCallback locationResultCallback) {
            this.locationManager = locationManager;
            this.callback = locationResultCallback;
            // Joining the shared list at construction lets the first fix on any provider
            // unregister this listener too.
            liveListeners.add(this);
        }

        /**
         * Delivers only if no other source has delivered yet. Any non-null fix removes this and the
         * other live listeners either way, so each listener handles at most one fix. A null fix
         * reports onFail but leaves the listener registered.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Logger.warn("ZeoyLocationUtil", "location.getLongitude = " + location.getLongitude() + ",location.getLatitude = " + location.getLatitude());
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                if(null != callback) {
                    if(0 == locationDelivered
                            && (location.getLongitude() != lastLongitude
                            || location.getLatitude() != lastLatitude)) {
                        callback.onLocation(location);
                        locationDelivered = 1;
                    }
                }


                try {
                    if(null != locationManager) {
                            if (active) {
                                // Removes every live listener, including those on other providers,
                                // not just this one.
                                removeLiveListeners(locationManager);
                                Logger.warn("ZeoyLocationUtil", "onLocationChanged removeUpdates");
                                active = false;
                            }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else {
                if(null != callback) {
                    // Each null fix reports a failure; the listener stays registered and can still
                    // deliver a later non-null fix.
                    callback.onFail("location == null");
                }
                Logger.info("ZeoyLocationUtil", "location is null");
            }
        }

        /**
         * The provider and status callbacks only log; enabling or disabling a provider neither
         * adds nor removes listeners.
         */
        @Override
        public void onProviderDisabled(String provider) {
            Logger.info("ZeoyLocationUtil", "onProviderDisabled：" + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.info("ZeoyLocationUtil", "onProviderEnabled：" + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.info("ZeoyLocationUtil", "onStatusChanged：" + provider + status);
        }
    }


    /**
     * The loop runs over a snapshot of the copy-on-write list, so removing entries while iterating
     * is allowed and each listener is visited once. Called before each new round in
     * getCurrentLocation and on the first fix a listener receives.
     */
    static void removeLiveListeners(LocationManager locationManager) {
        for (LocationListener listener : liveListeners) {
            liveListeners.remove(listener);
            locationManager.removeUpdates(listener);
        }
    }

    /**
     * On a fix, the coordinates are sent to JavaScript as strings. onFail only logs, and a missing
     * permission triggers no callback, so in those cases the script receives nothing.
     */
    public static void pushCurrentLocation() {
        try {
            getCurrentLocation(AppRuntimeState.activity, new LocationResultCallback() {
                @Override
                public void onLocation(Location location) {
                    Logger.warn("ZeoyLocationUtil", "location Sucess");
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("lat", "" + location.getLatitude());
                        jsonObject.put("lon", "" + location.getLongitude());
                        // Example: a fix at 12.5, 77.25 yields a call to
                        // AppInfo.getLocationFromNative whose single-quoted argument is the JSON
                        // text holding "lat":"12.5" and "lon":"77.25".
                        String script = String.format("AppInfo.getLocationFromNative('%s');", jsonObject.toString());
                        // The script is handed to the game thread instead of being evaluated on
                        // the thread that delivered the fix.
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString(script);

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(String tip) {
                    Logger.info("ZeoyLocationUtil", "getZeoyCurrentLocation onFail: " + tip);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a high-accuracy fused request at 10000 ms intervals, with a 5000 ms fastest interval,
     * only when Play services report SUCCESS; otherwise it does nothing. Exceptions are printed
     * and swallowed.
     */
    static void requestFusedLocation(final LocationResultCallback callback) {
        Logger.info("ZeoyLocationUtil", "getLocationUsingFusedLocationProvider begin");
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(AppRuntimeState.activity);
            if (resultCode == ConnectionResult.SUCCESS) {
                fusedClient = LocationServices.getFusedLocationProviderClient(AppRuntimeState.activity);
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(5000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // Null results and results with no location leave the request running; the first
                // non-null location ends it.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult != null) {
                            Location location = locationResult.getLastLocation();
                            if (location != null) {
                                double latitude = location.getLatitude();
                                double longitude = location.getLongitude();
                                Logger.info("ZeoyLocationUtil", "getLocationUsingFusedLocationProvider success:"
                                        + "lat:" + location.getLatitude()
                                        + "lon:" + location.getLongitude());
                                // Same gate as the other sources; a fix that loses the race to a
                                // cached fix is dropped silently.
                                if (0 == locationDelivered
                                        && (location.getLongitude() != lastLongitude
                                        || location.getLatitude() != lastLatitude)) {
                                    callback.onLocation(location);
                                    locationDelivered = 1;
                                }
                                // Runs after any non-null fix, whether or not it was delivered, so
                                // this request yields at most one location.
                                fusedClient.removeLocationUpdates(this);
                            }
                        }
                    }
                };
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 200011 is the code checkLocationSettings2 passes to the settings dialog. Accepting it starts
     * the GPS and permission flow again; cancelling only logs, and other request codes are
     * ignored.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 200011) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.warn("ZeoyLocationUtil", "location guide click ok");
                checkGpsThenLocate();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Logger.warn("ZeoyLocationUtil", "location guide click cancel");
            }
        }
    }
    /**
     * Handles only request code 500 and decides from grantResults[0] alone. Example: coarse
     * granted and fine denied gives [0, -1], so the location is pushed, but getCurrentLocation
     * then skips live listeners because fine is missing.
     */
    public static void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info("ZeoyLocationUtil", "location requestCode:" + requestCode);
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                Logger.info("ZeoyLocationUtil", "location grantResult:" + i + ":" + grantResults[i]);
            }
        }
        switch (requestCode) {
            case 500: {
                try {

                    if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pushCurrentLocation();
                    }else {
                        Logger.info("ZeoyLocationUtil", "location grantResult forbid");
                        // A denied or empty result still answers JavaScript, with lat and lon set
                        // to empty strings, so the script side gets a reply either way.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("lat", "");
                        jsonObject.put("lon", "");
                        String script = String.format("AppInfo.getLocationFromNative('%s');", jsonObject.toString());
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString(script);

                            }
                        });
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Asks whether device settings satisfy the low-power request. Only RESOLUTION_REQUIRED is
     * acted on, by showing the system dialog whose result comes back through onActivityResult with
     * code 200011; other status codes are ignored.
     */
    public static void checkLocationSettings2() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
// 2. 获取设置的变更
        SettingsClient client = LocationServices.getSettingsClient(AppRuntimeState.activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
// 3. 添加监听
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    // Returning without an exception means the settings already satisfy the
                    // request, and nothing more is done.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                } catch (ApiException ex) {
                    switch (ex.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // 5. 弹窗提示是否打开定位开关
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) ex;

                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                Logger.info("ZeoyLocationUtil", "startResolutionForResult 1");
                                // 将状态码为RESOLUTION_REQUIRED的异常跳转给当前Activity进行提示
                                resolvable.startResolutionForResult(AppRuntimeState.activity,200011);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore.
                            }
                            // Failures to start the dialog are swallowed, so no location request
                            // follows in that case.
                            break;
                    }
                }
            }
        });
    }

    /**
     * Acts only when the GPS provider is enabled; otherwise it returns without doing anything.
     * Without fine permission it requests both permissions with code 500, so a coarse-only grant
     * triggers the request again; with fine permission it pushes the location directly.
     */
    public static void checkGpsThenLocate() {
        Logger.info("TAG", "showZeoyGPSContacts 0");
        LocationManager locationManager = (LocationManager) AppRuntimeState.activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (ContextCompat.checkSelfPermission(AppRuntimeState.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.info("TAG", " showZeoyGPSContacts 1");
                ActivityCompat.requestPermissions(AppRuntimeState.activity, locationPermissions, 500);
            } else {
                Logger.info("TAG", "showZeoyGPSContacts 2");
                pushCurrentLocation();
            }
        }
    }

}
