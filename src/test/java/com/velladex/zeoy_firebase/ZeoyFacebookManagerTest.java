/*
 * Tests ZeoyFacebookManager's login state on a started ZeoyMainActivity. Setup grants
 * notifications as the permission tests do, takes the manager from getInstance and clears the
 * current access token, so each test starts logged out. Every string that doZeoyFbLogin answers is
 * gathered in answers, and the tests compare the whole list.
 */
package com.velladex.zeoy_firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.velladex.rummy.ZeoyMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZeoyFacebookManagerTest {
    private final List<String> answers = new ArrayList<>();
    private ZeoyMainActivity activity;
    private ZeoyFacebookManager facebook;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(ZeoyMainActivity.class).setup().get();
        facebook = ZeoyFacebookManager.getInstance(activity);
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The cached token expires an hour ahead (3,600,000 ms), so it counts as current.
     * Authorization reads 1 and login answers at once with the token string, without opening a
     * login screen. After logout, authorization reads 0.
     */
    @Test
    public void cachedTokenAnswersAtOnceAndLogoutEndsAuthorization() {
        AccessToken.setCurrentAccessToken(new AccessToken("cached-token", FacebookSdk.getApplicationId(), "user",
                null, null, null, null, new Date(System.currentTimeMillis() + 3_600_000), null, null));
        assertEquals(1, facebook.getZeoyAuthorization());
        facebook.doZeoyFbLogin(answers::add, null);
        assertEquals(List.of("cached-token"), answers);

        facebook.zeoyFbLogout();
        assertEquals(0, facebook.getZeoyAuthorization());
    }

    /**
     * With no current token, login opens FacebookActivity for a result. Cancelling that screen
     * answers "400" through the activity's result handling.
     */
    @Test
    public void cancelledLoginScreenAnswers400ThroughTheActivityResult() {
        facebook.doZeoyFbLogin(answers::add, "");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("400"), answers);
    }
}
