/*
 * Hosts the web payment screen. It takes bridge calls from a webview, launches external payment
 * apps through view intents, and sends replies back to the page as JavaScript posted to a LiveData
 * view model. invokeAppIntent stores the caller's context and callback in webIntentData and
 * launches the intent; onActivityResultReceived later reads that data to build the reply, then
 * clears it. Every reply passes through sendCallbackToWeb, which escapes each argument and posts
 * an EvaluateJs event. onCreate must run first, because it sets objectFactory and webViewModel,
 * which nearly every other path reads.
 */
package app.webpayment

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.bridge.BridgeEventTracker
import app.bridge.ExecutorConfig
import app.bridge.AppUtils
import app.events2.EventIngestor
import app.events2.ObjectFactory
import app.events2.getFactory
import app.events2.startCommunication
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.WebBridgeUtils
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import com.valdano.intent.sdk.bridges.models.WebIntentData
import communication.MethodCall
import e1.AnyOfCondition
import logging.Logger
import app.models.IntentExtrasJson
import e4.LiveDataViewModel
import app.bridge2.WebViewEvent

/**
 * Base activity for the web payment flow; bridges calls between the webview and payment apps.
 */
abstract class WebPaymentActivity : AppCompatActivity(), WebAction {

    /**
     * Set in onCreate from the "data_factory" extra. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var objectFactory: ObjectFactory

    private val backPressHelper = AnyOfCondition()

    /**
     * Registered in a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires. Every result is routed to onActivityResultReceived.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onActivityResultReceived(this, it)
        }

    /**
     * Holds the context and callback of the launch in progress. invokeAppIntent sets it, and it is
     * cleared once the result is relayed. A second launch before the first result arrives
     * overwrites it.
     */
    var webIntentData: WebIntentData? = null

    lateinit var webViewModel: LiveDataViewModel

    /**
     * Choosing "no" keeps the activity open and only tells observers that the dialog is done.
     */
    private fun onNoClicked(
        webPaymentActivity: WebPaymentActivity,
        dialog: DialogInterface,
        i: Int
    ) {
        Logger.d(TAG, "BACK_PRESSED: NO")
        webPaymentActivity.webViewModel.liveData.postValue(WebViewEvent.Completed)
        dialog.dismiss()
    }

    /**
     * Fires when the dialog is dismissed by back or an outside touch, which setCancelable(true)
     * allows. It is handled the same as "no", except that nothing is logged.
     */
    private fun onDialogCancelled(
        webPaymentActivity: WebPaymentActivity,
        dialogInterface: DialogInterface
    ) {
        webPaymentActivity.webViewModel.liveData.postValue(WebViewEvent.Completed)
    }

    /**
     * Posts Cancelled before finish() so observers receive it. A failure to save the event is only
     * logged and does not stop the activity from finishing.
     */
    private fun onYesClicked(
        webPaymentActivity: WebPaymentActivity,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        Logger.d(TAG, "BACK_PRESSED: YES")
        webPaymentActivity.webViewModel.liveData.postValue(WebViewEvent.Cancelled)
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            eventIngestor.saveEvent(eventIngestor.createEvent("WEB_ACTIVITY_BACK_PRESSED"))
        } catch (exception: Exception) {
            Logger.e("EventDebug", "error in send event", exception)
        }
        webPaymentActivity.finish()
    }

    private fun onActivityResultReceived(
        webPaymentActivity: WebPaymentActivity,
        result: ActivityResult
    ) {
        Logger.d(TAG, "result code from app: ${result.resultCode}")
        // With no pending launch there is no callback to answer, so the result is dropped after
        // recording an event.
        if (webPaymentActivity.webIntentData == null) {
            try {
                val eventIngestor = getFactory().get(EventIngestor::class.java)
                eventIngestor.saveEvent(eventIngestor.createEvent("WEB_INTENT_DATA_EMPTY"))
            } catch (exception: Exception) {
                Logger.e("EventDebug", "error in send event", exception)
            }
            return
        }
        val extrasJSON = IntentExtrasJson.fromIntent(result.data)
        // Fallback body used when the result carries no readable extras, for example when the app
        // returns no data intent.
        val emptyJsonObject =
            webPaymentActivity.objectFactory.createStatusResponse("FAILED").toJsonString()
        val jsonString = extrasJSON?.toString() ?: emptyJsonObject

        // Only RESULT_CANCELED maps to RESULT_CANCELLED. RESULT_OK and any custom result code all
        // map to RESULT_OK.
        val sdkToWebResponse: String? = if (result.resultCode == RESULT_CANCELED) {
            WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.RESULT_CANCELLED, jsonString)
        } else {
            WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.RESULT_OK, jsonString)
        }
        val callback = webPaymentActivity.webIntentData?.callback
        // The error and json arguments stay null, so the page receives the reply only in the fifth
        // argument.
        webPaymentActivity.sendCallbackToWeb(
            callback, null,
            null, webPaymentActivity.webIntentData?.context, sdkToWebResponse
        )
        // Null values become empty strings so that every event field gets a non-null value.
        val eventAttributes = mapOf(
            "request" to (sdkToWebResponse ?: ""),
            "context" to (webPaymentActivity.webIntentData?.context ?: ""),
            "callback" to (webPaymentActivity.webIntentData?.callback ?: "")
        )
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent("CALLBACK_RETURNED_TO_WEB_FROM_ACTIVITY_RESULT")
            for ((key, value) in eventAttributes) {
                event.putField(key, value)
            }
            eventIngestor.saveEvent(event)
        } catch (exception: Exception) {
            Logger.e("EventDebug", "error in send event", exception)
        }
        // Cleared so that a later result without a matching launch is treated as empty and does
        // not reuse this callback.
        webPaymentActivity.webIntentData = null
    }

    final override fun onBridgeRequest(
        context: String?,
        subEntityId: String,
        commId: Long,
        callback: String?,
    ) {
        // The lambda receives the communication's reply string and forwards it as sdkToWebResponse
        // to the same callback.
        startCommunication(objectFactory, MethodCall.Call(objectFactory, subEntityId, commId)) {
            sendCallbackToWeb(callback, null, null, context, it)
        }
    }

    /**
     * Launches an Intent, which is used to perform an action. [Intent] may include a package, in
     * which case the Android framework looks for an activity, which can handle the intent in
     * context of the package.
     *
     * @param context passed back to the webview along with the callback.
     * @param intentUrl Complete intent url which is used to resolve intent, launch the payment
     *                  application which can handle the intent url.
     * @param packageName application from which it is expected to handle the intent url.
     * @param callback JS function which needs to be invoked to pass information back to webview.
     *
     * */
    final override fun invokeAppIntent(
        context: String?,
        intentUrl: String,
        packageName: String?,
        callback: String?
    ) {
        Logger.d(TAG, "invoking app intent, url=$intentUrl")
        try {
            // Stored before the launch so the result handler can find the callback. It stays set
            // even if resolving or launching fails.
            webIntentData = WebIntentData(context, callback)
            val parsedUri = Uri.parse(intentUrl)
            Logger.d(TAG, String.format("request activity start for result for uri = {%s}.", parsedUri))
            val intent = Intent(Intent.ACTION_VIEW, parsedUri)
            // Restricting the package makes resolution consider only that app, so a missing app
            // leads to the failure branch.
            if (packageName.isNullOrBlank().not()) {
                intent.setPackage(packageName)
            }
            // Returns without any callback to the page. webIntentData is still left set.
            if (isFinishing) {
                return
            }
            Logger.d(TAG, String.format("starting activity for intent = {%s}.", intent))

            // A null result means no visible activity handles the URI under the current package
            // restriction.
            if (intent.resolveActivity(packageManager) != null) {
                // Success is reported before launching. The app's actual result arrives later
                // through onActivityResultReceived, addressed to the same callback.
                val response = WebBridgeUtils.createSDKToWebResponse(SDKTOWebResponse.APP_INTENT_LAUNCH_SUCCESS, null)
                BridgeEventTracker.trackIntentResponseReturned("SUCCESS", response)
                sendCallbackToWeb(callback, null, null, context, response)
                activityResultLauncher.launch(intent)
            } else {
                Logger.d(TAG, "no pkg found to launch intent")
                BridgeEventTracker.trackIntentResponseReturned("FAILED", "INTENT_RESOLVE_ACTIVITY_NULL")
                sendCallbackToWeb(
                    callback, WebBridgeUtils
                        .createSDKToWebResponse(SDKTOWebResponse.APP_INTENT_LAUNCH_FAILED,
                            "INTENT_RESOLVE_ACTIVITY_NULL"), null, context, null
                )
            }
        } catch (exception: Exception) {
            // Covers parse and launch failures. The message is sent in the error argument rather
            // than in sdkToWebResponse.
            Logger.e(TAG, "error in invokeAppIntent", exception)
            BridgeEventTracker.trackIntentResponseReturned("FAILED", exception.localizedMessage)
            sendCallbackToWeb(
                callback,
                WebBridgeUtils
                    .createSDKToWebResponse(SDKTOWebResponse.GENERIC_EXCEPTION,
                        exception.localizedMessage),
                null, context, null
            )
        }
    }

    final override fun sendCallbackToWeb(
        function: String?,
        error: String?,
        json: String?,
        context: String?,
        sdkToWebResponse: String?
    ) {
        objectFactory.get(ExecutorConfig::class.java)
        // Each argument is wrapped in single quotes, so a null becomes the text null. For example,
        // function "cb" with only a response "x" yields javascript:cb('null'  , 'null' , 'null' ,
        // 'x'). The function name itself is inserted without escaping.
        val script = String.format("javascript:%s('%s'  , '%s' , '%s' , '%s')", function,
            escapeJsString(error), escapeJsString(json),
            escapeJsString(context), escapeJsString(sdkToWebResponse))
        Logger.d(TAG, "onBridgeCallBack: $script")
        // postValue may be called from any thread, so communication callbacks can reach this
        // point.
        if (!isFinishing) {
            webViewModel.liveData.postValue(WebViewEvent.EvaluateJs(script))
        }
    }

    private fun escapeJsString(value: String?): String {
        if (value == null) {
            return "null"
        }
        val builder = StringBuilder(value.length)
        for (c in value) {
            when {
                c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' ||
                    c == '\u2028' || c == '\u2029' || c < ' ' ->
                    builder.append(String.format("\\u%04x", c.code))
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_web_payment)
        // If the extra is missing, !! throws NullPointerException. If the extra is not an
        // ObjectFactory, the cast throws ClassCastException.
        val dataFactory: Parcelable = intent.getParcelableExtra<Parcelable>("data_factory")!!
        objectFactory = dataFactory as ObjectFactory
        // ViewModelProvider returns the same instance across configuration changes, so posted
        // events survive rotation.
        webViewModel = ViewModelProvider(this).get(LiveDataViewModel::class.java)
        ObjectFactory.context = applicationContext
        // Registers this factory under the key "ObjectFactory" in its InitBundle before it is
        // handed to AppUtils.attach.
        objectFactory.get(ObjectFactory.InitBundle::class.java)["ObjectFactory"] = objectFactory
        AppUtils.attach(objectFactory)
    }

    /**
     * Replaces default back navigation. The activity closes only when the dialog's "yes" is
     * chosen.
     */
    final override fun onBackPressed() {
        backPressHelper.evaluate()
        val builder: AlertDialog.Builder? = this.let { AlertDialog.Builder(it) }

        builder?.setOnCancelListener { it -> onDialogCancelled(this, it) }

        builder?.setCancelable(true)?.setMessage(getString(R.string.payment_cancel_confirmation))
            ?.setPositiveButton(getString(R.string.yes)
            ) { dialog, i -> onYesClicked(this, dialog, i) }
            ?.setNegativeButton(
                getString(R.string.no),
            ) { dialog, which -> onNoClicked(this, dialog, which) }
            ?.show()
    }

    companion object {
        private const val TAG = "WebPaymentActivity"
    }
}
