/*
 * Tests how LocationUtil reports a location to the game. Each path ends in an
 * AppInfo.getLocationFromNative script with lat and lon as strings, which the test reads back from
 * the log of evaluated scripts. Each test builds a ZeoyMainActivity with GPS enabled. The cases
 * cover a permission grant, a live listener when there is no last fix, a refusal, and an OK result
 * from the settings screen.
 */
package com.velladex.rummy;

import static com.velladex.rummy.GameScripts.awaitScript;
import static com.velladex.rummy.GameScripts.evaluated;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
    /**
     * The script expected for the location built by fix(), with both coordinates sent as strings.
     */
    private static final String FIX = "AppInfo.getLocationFromNative('{\"lat\":\"12.5\",\"lon\":\"77.25\"}');";
    private ZeoyMainActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void start() {
        // Notification permission is granted before the activity is built, so its setup runs with
        // that permission already held.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(ZeoyMainActivity.class).setup().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location fix(String provider) {
        Location location = new Location(provider);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        return location;
    }

    @Test
    public void grantedPermissionSendsTheLastKnownFixOnce() {
        // Both GPS and network have a last known fix, yet only one script is expected.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER));
        LocationUtil.checkGpsThenLocate();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 500 is the request code that the test hands back to onRequestPermissionsResult below.
        assertEquals(500, request.requestCode);
        assertArrayEquals(LocationUtil.locationPermissions, request.requestedPermissions);

        // The grant is recorded on the application first, so permission checks made after the
        // callback see it.
        shadowOf(activity.getApplication()).grantPermissions(LocationUtil.locationPermissions);
        activity.onRequestPermissionsResult(500, LocationUtil.locationPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        awaitScript(FIX);
        assertEquals(1, evaluated().stream().filter(FIX::equals).count());
    }

    @Test
    public void withoutALastFixALiveListenerDeliversAndTheOthersGo() {
        shadowOf(activity.getApplication()).grantPermissions(LocationUtil.locationPermissions);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationUtil.checkGpsThenLocate();
        // A second call still leaves a single GPS request registered.
        LocationUtil.checkGpsThenLocate();
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // The network fix reaches its listener and sends the script, and the GPS request is
        // removed afterwards.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
        awaitScript(FIX);
        assertEquals(0, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void refusedPermissionSendsEmptyValues() {
        // Denied results send the script with empty lat and lon.
        activity.onRequestPermissionsResult(500, LocationUtil.locationPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        awaitScript("AppInfo.getLocationFromNative('{\"lat\":\"\",\"lon\":\"\"}');");
    }

    @Test
    public void settingsDialogOkRetries() {
        shadowOf(activity.getApplication()).grantPermissions(LocationUtil.locationPermissions);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER));
        // 200011 is the request code whose OK result makes the activity try again, and with a last
        // GPS fix present it sends that fix.
        activity.startActivityForResult(new android.content.Intent("settings"), 200011);
        shadowOf(activity).receiveResult(new android.content.Intent("settings"), Activity.RESULT_OK, null);
        awaitScript(FIX);
    }
}
