/*
 * Follows a game payment from ZeoyPhonePeManager.startPhonePePay through the SDK's B2bPgActivity,
 * the gateway call and a UPI app, back to the script callback. SdkTestSupport supplies the
 * installed UPI app, the recorded gateway and await. Robolectric does not run started activities,
 * so each screen is built from the intent the previous one started, and each result is fed back by
 * hand.
 */
package com.velladex.zeoy_phonepe

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.valdano.intent.sdk.SdkTestSupport
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import com.velladex.rummy.ZeoyMainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ZeoyPhonePeManagerTest : SdkTestSupport() {
    /**
     * The body is JSON with transaction T1, amount 500 and the given instrument type, Base64
     * encoded with NO_WRAP so it has no line breaks. Merchant id, checksum and endpoint go
     * alongside it.
     */
    private fun payload(type: String) = JSONObject()
        .put("merchantId", "MID6")
        .put("base64Body", Base64.encodeToString(JSONObject().put("merchantTransactionId", "T1").put("amount", 500)
            .put("paymentInstrument", JSONObject().put("type", type)).toString().toByteArray(), Base64.NO_WRAP))
        .put("checksum", "c0ffee###1")
        .put("apiEndPoint", "/pg/v1/pay")
        .toString()

    @Test
    fun gamePaymentEndsWithTheUpiAppsAnswerGivenToTheScript() {
        installUpiApp()
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val game = Robolectric.buildActivity(ZeoyMainActivity::class.java).setup().get()
        ZeoyPhonePeManager.startPhonePePay(game, payload("UPI_INTENT"))
        // The game starts the payment screen for a result under code 777.
        val payment = shadowOf(game).nextStartedActivityForResult
        assertEquals(777, payment.requestCode)

        val screen = Robolectric.buildActivity(B2bPgActivity::class.java, payment.intent).setup().get()
        // The gateway call is asynchronous, so the test waits until the screen starts the UPI app
        // before reading what was sent.
        await("the UPI app") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        // The endpoint path gains a prefix, and the checksum goes out unchanged as the x-verify
        // header.
        val sent = gateway.received().single { it.path == "/apis/hermes/pg/v1/pay" }
        assertEquals("c0ffee###1", sent.headers["x-verify"])
        val upi = shadowOf(screen).nextStartedActivityForResult
        // The UPI deep link carries transaction T1, amount 500 and INR, and is aimed at the
        // installed app's package.
        assertEquals("upi://pay?pa=merchant@upi&tr=T1&am=500&cu=INR", upi.intent.dataString)
        assertEquals("org.upi.app", upi.intent.`package`)

        shadowOf(screen).receiveResult(upi.intent, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        assertTrue(screen.isFinishing)
        // The screen's result code and intent are returned to the game under the original payment
        // intent.
        shadowOf(game).receiveResult(payment.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // The script argument is a JSON string literal. Wrapping it as {"s":...} lets JSONObject
        // unescape it, and the inner JSON is then parsed.
        val callback = JSONObject(JSONObject("{\"s\":" + scripts().single().removePrefix("AppInfo.phonePePayCallback(").removeSuffix(");") + "}").getString("s"))
        assertEquals(Activity.RESULT_OK, callback.getInt("resultCode"))
        // key_txn_result is itself a JSON string carrying the Status that the UPI app returned.
        assertEquals("SUCCESS", JSONObject(callback.getJSONObject("data").getString("key_txn_result")).getString("Status"))
    }

    /**
     * Waits for a phonePePayCallback evaluation in the bridge log and returns those scripts with
     * the "evalString: " prefix removed. The caller uses single() to demand exactly one.
     */
    private fun scripts(): List<String> {
        await("the script") { ShadowLog.getLogsForTag("CocosJavascriptJavaBridge").any { it.msg.contains("phonePePayCallback") } }
        return ShadowLog.getLogsForTag("CocosJavascriptJavaBridge").map { it.msg.removePrefix("evalString: ") }.filter { it.contains("phonePePayCallback") }
    }

    /**
     * A payload with only a merchant id starts nothing. isAppInstalled reports true for the
     * installed package and false for another.
     */
    @Test
    fun malformedPayloadStartsNothingAndInstalledAppsAreTold() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        ZeoyPhonePeManager.startPhonePePay(game, "{\"merchantId\":\"MID6\"}")
        assertNull(shadowOf(game).nextStartedActivityForResult)
        installUpiApp()
        assertTrue(ZeoyPhonePeManager.isAppInstalled(game, "org.upi.app"))
        assertFalse(ZeoyPhonePeManager.isAppInstalled(game, "org.other.app"))
    }
}
