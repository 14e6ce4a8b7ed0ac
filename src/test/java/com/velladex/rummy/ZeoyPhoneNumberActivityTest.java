/*
 * Runs ZeoyPhoneNumberActivity's phone number flow under Robolectric. Without Play services the
 * activity finishes on its own. The test then launches phoneNumberLauncher itself and answers with
 * a result holding the number plus RESULT_SUCCESS serialized under "status". The activity passes
 * that number to the script as a quoted string.
 */
package com.velladex.rummy;

import static com.velladex.rummy.GameScripts.awaitScript;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZeoyPhoneNumberActivityTest {
    @Test
    public void pickerFailureFinishesAndAPickedNumberReachesTheScript() {
        ZeoyPhoneNumberActivity activity = Robolectric.buildActivity(ZeoyPhoneNumberActivity.class).setup().get();
        // No Play services here: the hint request fails and the activity finishes.
        GameScripts.await(activity::isFinishing);

        PendingIntent picker = PendingIntent.getActivity(activity, 0, new Intent("picker"), PendingIntent.FLAG_IMMUTABLE);
        activity.phoneNumberLauncher.launch(new IntentSenderRequest.Builder(picker.getIntentSender()).build());
        Intent picked = new Intent().putExtra("phone_number_hint_result", "+919876543210");
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, picked, "status");
        // The request code comes from the shadow's last intent-sender request, so the result is
        // routed to the launcher that made it.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, picked);
        awaitScript("AppInfo.getPhoneNumberCallBack(\"+919876543210\");");
    }
}
