/*
 * Shows an invisible activity that asks Google Identity Services for a phone-number hint and
 * passes the chosen number to ZeoyAppInfo.getPhoneNumberCallBack. onCreate sets a 1×1 transparent
 * layout and calls requestPhoneNumber, which gets a hint IntentSender and launches it through
 * phoneNumberLauncher. The launcher's callback reads the number from the returned data. Every path
 * ends by finishing the activity, and failures finish without calling back.
 */
package com.velladex.rummy;

import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;

import util.Logger;

public class ZeoyPhoneNumberActivity extends AppCompatActivity {
    private String tag = "ZeoyPhoneNumberActivity";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
     * newer instance created before an older one is destroyed stays registered.
     */
    public static AppCompatActivity instance = null;
    /**
     * Registered in a field initializer, which runs before onCreate; registerForActivityResult
     * must be called before the activity reaches STARTED.
     */
    ActivityResultLauncher<IntentSenderRequest> phoneNumberLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            try {
                                SignInClient signInClient = Identity.getSignInClient(getApplicationContext());
                                // If extracting the number throws, the catch below finishes
                                // without calling getPhoneNumberCallBack.
                                String phoneNumber = signInClient.getPhoneNumberFromIntent(result.getData());
                                Logger.info(tag, "ZeoyPhoneNumberActivity getphonenum:" + phoneNumber);
                                ZeoyAppInfo.getPhoneNumberCallBack(phoneNumber);
                                // isFinishing prevents a second finish when the activity is
                                // already closing.
                                if (!isFinishing()) {
                                    finish();//退出当前Activity
                                    Logger.debug(tag, "finish----");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (!isFinishing()) {
                                    finish();//退出当前Activity
                                    Logger.debug(tag, "finish----");
                                }
                            }
                        }
                    });

    public void requestPhoneNumber() {
        Logger.info(tag, "ZeoyPhoneNumberActivity requestPhoneNumber:");
        try {
            GetPhoneNumberHintIntentRequest request = GetPhoneNumberHintIntentRequest.builder().build();
            Identity.getSignInClient(this)
                    .getPhoneNumberHintIntent(request)
                    .addOnSuccessListener(result -> {
                        try {
                            IntentSender intentSender = result.getIntentSender();
                            // Hands control to the system picker; the answer comes back through
                            // phoneNumberLauncher's callback.
                            phoneNumberLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
                        } catch (Exception e) {
                            Logger.debug(tag, "error occurred in launching Activity result");
                            if (!isFinishing()) {
                                finish();//退出当前Activity
                                Logger.debug(tag, "finish----");
                            }
                        }
                    }).addOnFailureListener(e -> {
                        // A failed hint request finishes the activity and reports nothing to
                        // ZeoyAppInfo.
                        Logger.debug(tag, "requestPhoneNumber Failure getting phone number");
                        if (!isFinishing()) {
                            finish();//退出当前Activity
                            Logger.debug(tag, "finish----");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(tag, "error requestPhoneNumber faile");
            if (!isFinishing()) {
                finish();//退出当前Activity
                Logger.debug(tag, "finish----");
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.TRANSPARENT); // Set background to transparent
        // A 1×1 pixel layout on a transparent window keeps this activity invisible while the
        // picker shows.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setLayoutParams(params);
        setContentView(layout);
        // Called in every onCreate, so a recreated activity asks again.
        requestPhoneNumber();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
