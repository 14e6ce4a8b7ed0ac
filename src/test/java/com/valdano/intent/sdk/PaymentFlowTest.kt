/*
 * Robolectric tests of the whole payment screen. The merchant starts a transaction, and the test
 * builds B2bPgActivity from the intent the merchant started. It then plays the UPI app's or web
 * page's answers through shadows and bridges, and checks the result code and extras the screen
 * finishes with. Every test starts from the same setup: a UPI app installed, init in SANDBOX for
 * MID7, and order-7 created at the gateway.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.events2.getFactory
import app.webview.WebFragment
import com.valdano.intent.sdk.api.B2BPGRequestBuilder
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.eazyOtp.bridges.EazyOTPBridgeHandler
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import d4.SdkResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveRequest

@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest : SdkTestSupport() {
    /**
     * The activity whose started intents Robolectric records, so screen() can pick them up.
     */
    private lateinit var merchant: Activity
    private lateinit var token: String

    @Before
    fun init() {
        installUpiApp()
        PhonePe.init(app, "MID7", "flow", PhonePeEnvironment.SANDBOX, false, null)
        merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
        // order-7's token. order-9 is never created, which the failure test relies on.
        token = gateway.createOrder("order-7")
    }

    /** The payment screen that the merchant's call started, and its request code. */
    private fun screen(requestCode: Int): ActivityController<B2bPgActivity> {
        // Taking the next started intent consumes it, so each call pairs with one start, and the
        // request code ties it to that transaction.
        val started = shadowOf(merchant).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        // setup runs create, start and resume, which is where the screen begins its flow.
        return Robolectric.buildActivity(B2bPgActivity::class.java, started.intent).setup()
    }

    private fun finished(screen: B2bPgActivity): Pair<Int, Intent> {
        // The result code and intent are read only once the screen is finishing, when they no
        // longer change.
        await("the screen to finish") { screen.isFinishing }
        return shadowOf(screen).resultCode to shadowOf(screen).resultIntent
    }

    private fun awaitUpiApp(screen: B2bPgActivity): Intent {
        // peek waits without consuming. The next line then takes the intent, so a later check
        // finds no second launch.
        await("the UPI app") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        return shadowOf(screen).nextStartedActivityForResult.intent
    }

    @Test
    fun upiIntentTransactionReturnsTheAppsAnswer() {
        PhonePe.startTransaction(merchant, TransactionRequest("order-7", token, UpiIntentPaymentMode("org.upi.app")), 42)
        val screen = screen(42).get()
        val upi = awaitUpiApp(screen)
        // The URI the screen opens comes from the order answer: payee, order id as tr, and INR.
        assertEquals("upi://pay?pa=merchant@upi&tr=order-7&cu=INR", upi.dataString)
        // The order is fetched with the token sent as "O-Bearer " followed by the token.
        assertEquals("O-Bearer $token", gateway.received().single { it.path.endsWith("/checkout/v2/sdk/order") }.headers["authorization"])

        // The UPI app's extras come back as JSON in key_txn_result, here {"Status":"SUCCESS"},
        // with RESULT_OK.
        shadowOf(screen).receiveResult(upi, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        val (code, result) = finished(screen)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("""{"Status":"SUCCESS"}""", result.getStringExtra("key_txn_result"))
    }

    @Test
    fun recreatedScreenReplaysTheSavedAnswerAndOpensTheAppOnce() {
        PhonePe.startTransaction(merchant, TransactionRequest("order-7", token, UpiIntentPaymentMode("org.upi.app")), 42)
        val controller = screen(42)
        awaitUpiApp(controller.get())
        // recreate destroys and rebuilds the screen as a configuration change does; idling the
        // main looper runs the work the new instance posts.
        controller.recreate()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // No second launch and a single order fetch: the rebuilt screen replays the saved answer
        // instead of starting over.
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
        assertEquals(1, gateway.received().count { it.path.endsWith("/checkout/v2/sdk/order") })
    }

    @Test
    fun primitiveCollectRequestFinishesOk() {
        // A UPI_COLLECT payment mode in a primitive request finishes RESULT_OK with the text OK.
        PhonePe.startTransaction(merchant, PrimitiveRequest("order-7", token, """{"paymentMode":{"type":"UPI_COLLECT"}}"""), 43)
        val (code, result) = finished(screen(43).get())
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("OK", result.getStringExtra("key_txn_result"))
    }

    @Test
    fun refusedPaymentAndHttpErrorFinishCancelledWithTheirErrorCode() {
        // Three failures, each ending RESULT_CANCELED with ERROR_B2B_API_RETURNED_ERROR: an
        // unsupported CARD mode, a token of no order, and a paymentMode JSON left unterminated.
        PhonePe.startTransaction(merchant, PrimitiveRequest("order-7", token, """{"paymentMode":{"type":"CARD"}}"""), 44)
        val (refused, refusal) = finished(screen(44).get())
        assertEquals(Activity.RESULT_CANCELED, refused)
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", refusal.getStringExtra("key_error_code"))
        assertTrue(refusal.getStringExtra("key_error_result")!!.contains("PAYMENT_MODE_NOT_SUPPORTED"))

        PhonePe.startTransaction(merchant, TransactionRequest("order-9", "token-of-no-order", UpiIntentPaymentMode("org.upi.app")), 45)
        val (failed, failure) = finished(screen(45).get())
        assertEquals(Activity.RESULT_CANCELED, failed)
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", failure.getStringExtra("key_error_code"))
        assertTrue(failure.getStringExtra("key_error_result")!!.contains("UNAUTHORIZED"))

        PhonePe.startTransaction(merchant, PrimitiveRequest("order-7", token, """{"paymentMode": {"type":"UPI_INTENT"""), 49)
        val (malformed, badRequest) = finished(screen(49).get())
        assertEquals(Activity.RESULT_CANCELED to "ERROR_B2B_API_RETURNED_ERROR", malformed to badRequest.getStringExtra("key_error_code"))
    }

    @Test
    fun signedRequestRunsTheV1FlowOnAListedUpiApp() {
        // getUpiApps lists the installed UPI app with its package, label and version.
        assertEquals(listOf(UPIApplicationInfo("org.upi.app", "UPI App", "2.1")), PhonePe.getUpiApps())
        // Flag 0 is Base64.DEFAULT. The gateway must get these exact characters back in the body's
        // request field.
        val data = android.util.Base64.encodeToString("""{"merchantTransactionId":"T2","amount":100,"paymentInstrument":{"type":"UPI_COLLECT"}}""".toByteArray(), 0)
        val request = B2BPGRequestBuilder().setData(data).setChecksum("c0ffee###1").setUrl("/pg/v1/pay").build()
        // The merchant starts the implicit intent itself, so screen(47) finds it like any other
        // start.
        merchant.startActivityForResult(PhonePe.getImplicitIntent(merchant, request, "org.upi.app"), 47)
        val (code, result) = finished(screen(47).get())
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("OK", result.getStringExtra("key_txn_result"))
        // The V1 call goes to the sandbox prefix plus the request's URL, with the data unchanged
        // and the merchant id in sdkContext.
        val body = JSONObject(gateway.received().single { it.path == "/apis/pg-sandbox/pg/v1/pay" }.body)
        assertEquals(data, body.getString("request"))
        assertEquals("MID7", body.getJSONObject("sdkContext").getString("merchantId"))
    }

    @Test
    fun anAppThatCannotOpenTheIntentEndsTheScreen() {
        // The fourth argument names an app that is not installed, so the screen cannot open the
        // intent.
        PhonePe.startTransaction(merchant, PrimitiveRequest("order-7", token, """{"paymentMode":{"type":"UPI_INTENT"}}""", "org.missing.app"), 48)
        val (code, result) = finished(screen(48).get())
        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME", result.getStringExtra("key_error_code"))

        // A screen intent with the factory but no payment flow finishes at once with
        // ERROR_SDK_INTERNAL_ERROR_NO_PG_VM.
        val (noFlow, error) = finished(Robolectric.buildActivity(B2bPgActivity::class.java, Intent(app, B2bPgActivity::class.java).putExtra("data_factory", getFactory())).setup().get())
        assertEquals(Activity.RESULT_CANCELED to "ERROR_SDK_INTERNAL_ERROR_NO_PG_VM", noFlow to error.getStringExtra("key_error_code"))
    }

    /** The checkout page of order-7, open in the web view. */
    private fun checkoutPage(): Pair<B2bPgActivity, ShadowWebView> {
        // Opens the checkout page of order-7 with request code 46.
        PhonePe.startCheckoutPage(merchant, token, "order-7", 46)
        val screen = screen(46).get()
        // The web view sits inside WebFragment, so the fragment's view must exist before
        // findViewById can return it.
        await("the web view") { screen.supportFragmentManager.fragments.any { it is WebFragment && it.view != null } }
        val webView = screen.findViewById<android.webkit.WebView>(R.id.webView)
        return screen to shadowOf(webView)
    }

    @Test
    fun checkoutPageOpensTheRedirectInTheWebViewWithItsInterfaces() {
        val (_, page) = checkoutPage()
        // The page loads the order's checkout URL, and each named JavaScript interface must be
        // registered.
        assertEquals("https://mercury.valdano.com/transact/order-7", page.lastLoadedUrl)
        for (name in listOf("PayPageContext", "NativeStore", "NativeSDK", "SMSManager", "PermissionManager", "EazyOTPBridgeHandler")) {
            assertTrue(name, page.getJavascriptInterface(name) != null)
        }
        // sdkContext and appResult are JSON strings that the page reads.
        val context = page.getJavascriptInterface("PayPageContext") as SdkResponse
        assertEquals("MID7", JSONObject(context.sdkContext).getString("merchantId"))
        // The payment app's signature is not one the SDK knows, so app communication answers so.
        assertEquals("MISMATCH_SDK_KEY", JSONObject(context.appResult).getString("failureReason"))
    }

    @Test
    fun pageLaunchesAnAppAndGetsItsAnswerThroughTheCallbackScript() {
        val (screen, page) = checkoutPage()
        val bridge = page.getJavascriptInterface("NativeSDK") as BridgeHandler
        bridge.invokeAppIntent("ctx'1", "upi://pay?tr=order-7", "org.upi.app", "cb")
        await("the launch callback") { page.lastEvaluatedJavascript?.contains("APP_INTENT_LAUNCH_SUCCESS") == true }
        assertEquals("javascript:cb('null'  , 'null' , 'ctx\\u00271' , '{\\u0022status\\u0022:\\u0022APP_INTENT_LAUNCH_SUCCESS\\u0022}')",
            page.lastEvaluatedJavascript)
        val upi = shadowOf(screen).nextStartedActivityForResult.intent
        // A cancelled answer with no intent reaches the page as RESULT_CANCELLED. An OK answer
        // passes its extras, so T7 appears.
        shadowOf(screen).receiveResult(upi, Activity.RESULT_CANCELED, null)
        await("the app's answer") { page.lastEvaluatedJavascript?.contains("RESULT_CANCELLED") == true }
        bridge.invokeAppIntent("ctx", "upi://pay?tr=order-7", "org.upi.app", "cb")
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("txnId", "T7"))
        await("the app's payment") { page.lastEvaluatedJavascript?.contains("RESULT_OK") == true }
        assertTrue(page.lastEvaluatedJavascript!!.contains("T7"))

        // An app that is not installed gives INTENT_RESOLVE_ACTIVITY_NULL through the same
        // callback.
        bridge.invokeAppIntent("ctx", "upi://pay", "org.missing.app", "cb")
        await("the failed launch") { page.lastEvaluatedJavascript?.contains("INTENT_RESOLVE_ACTIVITY_NULL") == true }

        // The bridge request answers through the named callback onApp, carrying the app
        // communication failure.
        bridge.onBridgeRequest("ctx", "sub-1", 7L, "onApp")
        await("the app communication answer") { page.lastEvaluatedJavascript?.startsWith("javascript:onApp(") == true }
        assertTrue(page.lastEvaluatedJavascript!!.contains("MISMATCH_SDK_KEY"))
    }

    @Test
    fun pageResultEndsTheScreenAndUserCancelIsCancelled() {
        val (screen, page) = checkoutPage()
        (page.getJavascriptInterface("NativeSDK") as BridgeHandler).onWebViewResult("""{"statusCode":"USER_CANCEL"}""")
        // The page's statusCode becomes status in the result. USER_CANCEL finishes RESULT_CANCELED
        // and PAYMENT_SUCCESS finishes RESULT_OK.
        val (code, result) = finished(screen)
        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals("""{"status":"USER_CANCEL"}""", result.getStringExtra("key_txn_result"))

        val (paid, paidPage) = checkoutPage()
        (paidPage.getJavascriptInterface("NativeSDK") as BridgeHandler).onWebViewResult("""{"statusCode":"PAYMENT_SUCCESS"}""")
        assertEquals(Activity.RESULT_OK, finished(paid).first)
    }

    @Test
    fun backPressAsksAndOnlyYesCancels() {
        val (screen, _) = checkoutPage()
        // Back press opens a confirm dialog, and the negative button keeps the screen open. Idling
        // the looper lets the click's work run before the check.
        screen.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // Only the positive button finishes the screen, cancelled, and it saves
        // WEB_ACTIVITY_BACK_PRESSED.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(eventsSeen().contains("WEB_ACTIVITY_BACK_PRESSED"))
    }

    @Test
    fun otpBridgeReportsItsEvents() {
        val (_, page) = checkoutPage()
        val otp = page.getJavascriptInterface("EazyOTPBridgeHandler") as EazyOTPBridgeHandler
        // Passing the string "undefined" as the argument still makes each call report its event.
        otp.onOtpSubmitted("undefined")
        otp.onOtpResend("undefined")
        // A running sync job holds the events between the store and the stand-in for a moment.
        await("the OTP events") { eventsSeen().contains("EAZY_OTP_SUBMITTED") && eventsSeen().contains("EAZY_OTP_RESEND_RESULT") }
    }
}
