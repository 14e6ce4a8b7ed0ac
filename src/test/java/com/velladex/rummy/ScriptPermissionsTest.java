/*
 * Checks how ZeoyMainActivity's permission requests answer a LoginCallback under Robolectric. Each
 * test starts a request and answers the last system request through refuse(). Where needed it then
 * grants the permission in the shadow application. Finally it compares the callback answers,
 * gathered in call order in answers. The answers follow whether the permission is granted when the
 * activity checks, not the grant array handed in. The install case also covers the unknown-sources
 * settings screen and the installer's cancelled result, which is judged by lastLaunchTime.
 */
package com.velladex.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import util.LoginCallback;

@RunWith(RobolectricTestRunner.class)
public class ScriptPermissionsTest {
    /**
     * Each callback answer in call order; the tests compare the whole list, so an extra or missing
     * answer fails them.
     */
    private final List<String> answers = new ArrayList<>();
    private final LoginCallback callback = new LoginCallback() {
        @Override
        public void onSuccess(String result) {
            answers.add("success " + result);
        }

        @Override
        public void onFail(String result) {
            answers.add("fail " + result);
        }
    };
    private ZeoyMainActivity activity;

    @Before
    public void start() {
        // Else the notification request of the start would still be pending.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(ZeoyMainActivity.class).setup().get();
    }

    /**
     * Asserts that the last request used the expected code and asked for the permission, then
     * delivers a result for it. The grant array is newly allocated, so every entry is 0. The
     * activity still answers "fail 0" because the shadow has not granted the permission at that
     * point.
     */
    private void refuse(int requestCode, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(permission));
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /**
     * The first request goes through the result and fails. After the grant, the second request
     * answers at once with "success 1".
     */
    @Test
    public void contactsAnswersAtOnceWhenGrantedElseFromTheResult() {
        activity.requestContactsPermission(activity, callback);
        refuse(100005, Manifest.permission.READ_CONTACTS);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.requestContactsPermission(activity, callback);
        assertEquals(List.of("fail 0", "success 1"), answers);
    }

    /**
     * Three answers: the refused request fails, a result with empty arrays arriving after the
     * grant succeeds, and a later direct request succeeds.
     */
    @Test
    public void storageAnswersFromTheResult() {
        activity.requestStoragePermission(activity, callback);
        refuse(200007, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(200007, new String[0], new int[0]);
        activity.requestStoragePermission(activity, callback);
        assertEquals(List.of("fail 0", "success 1", "success 1"), answers);
    }

    /**
     * A refusal sends the user to the unknown-sources settings under code 200008. Coming back with
     * RESULT_CANCELED still gives "success 1" once the package manager reports that installs may
     * be requested. So the recheck reads that state rather than the result code.
     */
    @Test
    public void refusedInstallPermissionOpensUnknownSourcesAndChecksAgainOnReturn() {
        activity.requestInstallPermission(activity, callback);
        refuse(200006, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200008, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("success 1"), answers);
    }

    /**
     * An installer result under 200009 with RESULT_CANCELED gives no answer when lastLaunchTime is
     * now. It gives "fail 0" when lastLaunchTime is 1500 ms old, so the cutoff lies between those
     * two ages.
     */
    @Test
    public void cancelledInstallFailsOnlyMoreThanASecondAfterLaunch() {
        activity.requestInstallPermission(activity, callback);
        Intent installer = new Intent(Intent.ACTION_VIEW);
        activity.lastLaunchTime = System.currentTimeMillis();
        activity.startActivityForResult(installer, 200009);
        shadowOf(activity).receiveResult(installer, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(), answers);

        activity.lastLaunchTime = System.currentTimeMillis() - 1500;
        activity.startActivityForResult(installer, 200009);
        shadowOf(activity).receiveResult(installer, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("fail 0"), answers);
    }
}
