/*
 * Exposes the SDK's merchant entry points as a singleton. init installs a log sink and a fresh
 * ObjectFactory as the shared `factory`, writes the merchant id, environment and app id into
 * ObjectFactory's store, then launches background flush, config and event jobs. The other entry
 * points read that state back through getFactory, so init comes first. Both startTransaction
 * overloads track a transaction start, then pack the factory, an internal request, the target UPI
 * app and a flow tag into extras and start B2bPgActivity for result. getImplicitIntent returns a
 * similar intent for the V1 flow instead of starting it.
 */
package com.valdano.intent.sdk.api

import app.bridge.AppUtils
import app.bridge.InstrumentType
import app.bridge.SdkApiName
import app.bridge.SdkEventTracker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import communication.MethodCall
import app.functions.UnitStringLambda
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import app.events2.EventSyncJob
import app.events2.ObjectFactory
import app.events2.PpeFlushJob
import app.events2.factory
import app.events2.getFactory
import app.events2.getUpiApplications
import app.events2.reportFlowId
import app.events2.startCommunication
import app.events2.syncConfig
import app.flow.B2bPgFlow
import app.json.SdkContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import launcher.B2bPgV2Impl
import logging.Logger
import logsink.DebugLogSink
import logsink.ReleaseLogSink
import org.json.JSONObject
import request.B2bPgV2RequestInternal

object PhonePe {

    @MerchantAPI
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context, merchantId: String, flowId: String,
        phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE,
        enableLogs : Boolean = false, appId: String? = null
    ) : Boolean {
        // Returns true once every step below has run. Only a PhonePeInitException becomes false;
        // any other exception thrown here reaches the caller.
        return try {
            Logger.sink = if (BuildConfig.BUILD_TYPE == "release") DebugLogSink(enableLogs) else ReleaseLogSink
            Logger.d("InitHandler", "initializing SDK with mid = $merchantId, env = $phonePeEnvironment")
            val objectFactory = ObjectFactory(context)
            factory = objectFactory
            // Empties the shared store before the flow id and merchant values are written, so a
            // second init starts from a clean store rather than keeping the previous merchant's
            // entries.
            ObjectFactory.store.data.clear()
            reportFlowId(objectFactory, flowId)
            ObjectFactory.put("com.valdano.android.sdk.MerchantId", merchantId)
            ObjectFactory.put("merchantSdkEnv", phonePeEnvironment)
            ObjectFactory.put("com.valdano.android.sdk.AppId", appId)
            Logger.d("InitHandler", "SDK initialized, flow id = ${ObjectFactory.get("flowId") as String? ?: ""}")
            SdkEventTracker.trackSdkApiCall(SdkApiName.INIT, mapOf(
                "manifestMerchantId" to (ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String? ?: ""),
                "manifestAppId" to (ObjectFactory.get("com.valdano.android.sdk.AppId") as String? ?: ""),
                "sdkEnvKey" to (ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment).name
            ))
            // These jobs each run in their own scope on the IO dispatcher, so init returns without
            // waiting for them, and their failures are not caught by the catch below.
            CoroutineScope(Dispatchers.IO).launch(block = PpeFlushJob(null))
            CoroutineScope(Dispatchers.IO).launch { syncConfig() }
            startCommunication(objectFactory, MethodCall.Type.DEFAULT, UnitStringLambda)
            // Event sync starts here only with a non-empty app id. With null or "" it waits for
            // startTransaction, which launches EventSyncJob on every call.
            if(appId == null || appId.isEmpty()) {
                Logger.d("InitHandler", "not syncing events in init")
            } else {
                CoroutineScope(Dispatchers.IO).launch(block = EventSyncJob(null))
            }
            true
        } catch (e : PhonePeInitException) {
            Logger.e("InitHandler", "unable to init sdk : ${e.message}")
            false
        }
    }

    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(activity: Activity, request: TransactionRequest, requestCode: Int) {
        Logger.d("PhonePeKt", "starting transaction with request = $request")
        val objectFactory = getFactory()
        val token = request.token
        getFactory()
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
        CoroutineScope(Dispatchers.IO).launch(block = EventSyncJob(null))
        val b2bPgV2Impl = B2bPgV2Impl()
        val paymentMode = request.paymentMode
        // UPI intent maps to UPI_DIRECT, PPE intent asks the mode for its selected instrument, and
        // any other mode, such as the pay page, sends null.
        val instrument: InstrumentType? = if (paymentMode is UpiIntentPaymentMode) {
            InstrumentType.UPI_DIRECT
        } else if (paymentMode is PpeIntentPaymentMode) {
            paymentMode.getSelectedInstrumentForEvents()
        } else {
            null
        }
        // The target app for the event is the package the merchant chose for UPI intent, the
        // package AppUtils picks from the factory for PPE intent, and null for every other mode.
        b2bPgV2Impl.trackTransactionStart(objectFactory, request.orderId,
            if (request.paymentMode is UpiIntentPaymentMode) {
                (request.paymentMode as UpiIntentPaymentMode).targetApp
            } else if (request.paymentMode is PpeIntentPaymentMode) {
                AppUtils.getTargetPackageName(objectFactory)
            } else {
                null
            }, request.paymentMode.type.name, request.toString(), SdkApiName.PG_PAY_V2, instrument)

        Logger.d("B2bPgV2Impl", "preparing intent")
        // Flattens the typed payment mode into its JSON text plus the enum name of its type, so
        // the internal request carries only strings and headers.
        val b2bPgV2RequestInternal = B2bPgV2RequestInternal(
            request.token,
            request.paymentMode.getJsonRepresentation().toString(),
            request.paymentMode.type.name,
            request.headers
        )
        val targetApp = if (request.paymentMode is UpiIntentPaymentMode) {
            (request.paymentMode as UpiIntentPaymentMode).targetApp
        } else if (request.paymentMode is PpeIntentPaymentMode) {
            AppUtils.getTargetPackageName(objectFactory)
        } else {
            null
        }
        // Uses the same extra keys as getImplicitIntent, but tags the flow V2 and leaves out
        // sdk_context; openIntentWithApp is null for modes other than the two intent modes.
        val bundle = Bundle()
        bundle.putParcelable("data_factory", objectFactory)
        bundle.putParcelable("request", b2bPgV2RequestInternal)
        bundle.putString("openIntentWithApp", targetApp)
        bundle.putString("KEY_B2B_PG_FLOW", "V2")
        val intent = Intent(activity, B2bPgActivity::class.java)
        intent.putExtras(bundle)
        // If B2bPgActivity is already on top, it is reused instead of being stacked again. If it
        // is lower in the task, the activities above it are cleared.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        Logger.d("PhonePeKt", "starting activity with $requestCode request code")
        // The outcome reaches the merchant activity's onActivityResult with this request code.
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Variant for a request that carries its body as raw JSON text. The payment mode type is read
     * from that text rather than from a typed mode, and the instrument sent with the event is
     * always null.
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startTransaction(activity: Activity, request: com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest, requestCode: Int) {
        Logger.d("PhonePeKt", "starting transaction with order id = ${request.orderId} and targetAppPackageName = ${request.targetAppPackageName}")
        val objectFactory = getFactory()
        val token = request.token
        getFactory()
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
        CoroutineScope(Dispatchers.IO).launch(block = EventSyncJob(null))
        val b2bPgV2Impl = B2bPgV2Impl()
        val requestJSON = request.requestJSON
        // If the text does not parse, or it has no paymentMode object, optJSONObject gives null
        // and the chained call throws. The type then falls back to "" and tracking still goes
        // ahead.
        val eventPaymentModeType: String = try {
            JSONObject(requestJSON).optJSONObject("paymentMode").optString("type", "")
        } catch (e: Exception) {
            Logger.e("B2bPgV2SimpleImpl", "error while extracting payment mode type from json req : ${e.message}")
            ""
        }
        Logger.d("B2bPgV2SimpleImpl", "extracted paymentModeType = $eventPaymentModeType")
        b2bPgV2Impl.trackTransactionStart(objectFactory, request.orderId, request.targetAppPackageName,
            eventPaymentModeType, request.toString(), SdkApiName.PG_PAY_V2_SIMPLE, null)

        Logger.d("B2bPgV2SimpleImpl", "preparing intent")
        val requestToken = request.token
        val paymentModeJSON = request.requestJSON
        val paymentMode: String = try {
            // optString turns a nested object into its JSON text, so {"paymentMode":{"type":"X"}}
            // gives {"type":"X"}. A missing key gives "".
            JSONObject(paymentModeJSON).optString("paymentMode", "")
        } catch (e: Exception) {
            Logger.e("B2bPgV2SimpleImpl", "error while extracting payment mode from json req : ${e.message}")
            ""
        }
        val paymentModeTypeJSON = request.requestJSON
        val paymentModeType: String = try {
            JSONObject(paymentModeTypeJSON).optJSONObject("paymentMode").optString("type", "")
        } catch (e: Exception) {
            Logger.e("B2bPgV2SimpleImpl", "error while extracting payment mode type from json req : ${e.message}")
            ""
        }
        Logger.d("B2bPgV2SimpleImpl", "extracted paymentModeType = $paymentModeType")
        val b2bPgV2RequestInternal = B2bPgV2RequestInternal(requestToken, paymentMode, paymentModeType, request.headers)
        val targetAppPackageName = request.targetAppPackageName
        val bundle = Bundle()
        bundle.putParcelable("data_factory", objectFactory)
        bundle.putParcelable("request", b2bPgV2RequestInternal)
        // The merchant's package is passed on unchanged, null included.
        bundle.putString("openIntentWithApp", targetAppPackageName)
        bundle.putString("KEY_B2B_PG_FLOW", "V2")
        val intent = Intent(activity, B2bPgActivity::class.java)
        intent.putExtras(bundle)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        Logger.d("PhonePeKt", "starting activity with $requestCode request code")
        activity.startActivityForResult(intent, requestCode)
    }

    /** The installed apps that handle UPI intents. */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun getUpiApps(): List<UPIApplicationInfo> = getUpiApplications(getFactory())

    /**
     * The intent for the payment screen of a request that the merchant's server signed (B2B PG
     * V1), to start for result; packageName is the UPI app that opens its payment.
     */
    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun getImplicitIntent(context: Context, request: B2BPGRequest, packageName: String?): Intent {
        // Unlike startTransaction, this tracks nothing and launches no event sync. The caller
        // starts the returned intent itself.
        val objectFactory = getFactory()
        return Intent(context, B2bPgActivity::class.java).putExtras(Bundle().apply {
            putParcelable("data_factory", objectFactory)
            putParcelable("request", request)
            // The SdkContext is looked up in the factory by its class; it is added only on this V1
            // path.
            putParcelable("sdk_context", objectFactory.get(SdkContext::class.java))
            putString("openIntentWithApp", packageName)
            putString("KEY_B2B_PG_FLOW", B2bPgFlow.V1.name)
        })
    }

    @MerchantAPI
    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun startCheckoutPage(activity: Activity, token: String, orderId: String, requestCode: Int) {
        // Trace: orderId and token go into a TransactionRequest with PayPagePaymentMode. That mode
        // is neither UPI nor PPE intent, so startTransaction gets null for both the instrument and
        // the target app.
        startTransaction(activity, TransactionRequest(orderId, token, paymentMode = PayPagePaymentMode), requestCode)
    }
}
