/*
 * Fetches a user's saved PhonePe payment instruments for a merchant and runs the consent-linking
 * flow that unlocks them. getUserInstruments runs ordered pre-checks, then on an IO coroutine gets
 * a mapping id from the app, calls the instruments API under a timeout and branches on the
 * response type. A consent-required response stores intentUrl and shows a link button. An
 * instruments response builds Instrument objects, sometimes after asking the app about one-click
 * pay. linkPhonePe launches the stored intentUrl, and a successful result reruns
 * getUserInstruments; objectFactory, token, intentUrl and isIntentLaunched are shared across these
 * paths and kept through the instance-state methods.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.bridge.AppUtils
import bridge.MerchantCallbackName
import app.bridge.SdkApiName
import app.bridge.SdkEventTracker

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

import common.ResponseKind

import communication.MethodCall

import app.events2.EventIngestor
import app.json.JsonFieldWriter
import app.models.IntentSDKConfig
import app.events2.EventSyncJob
import app.events2.ObjectFactory
import app.events2.ResumeCallback
import app.events2.getFactory
import app.events2.isTestEnvironment
import app.events2.startCommunication

import app.instruments.SavedInstrumentsLambda

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import logging.Logger

import app.network.NetworkResponse

import org.json.JSONArray
import org.json.JSONObject

import response.InstrumentData
import response.InstrumentsResponse
import response.ResponseTypeParser

/**
 * Holds the activity weakly, so every merchant callback goes through activity.get() and is
 * silently dropped once the activity is gone; callbacks are posted to the UI thread with
 * runOnUiThread.
 */
class PhonePeUserAccount(
    private val callback: PhonePeUserAccountProvider,
    private val activity: WeakReference<AppCompatActivity>
) {

    /**
     * Entry point for the merchant. Each failure reaches the merchant as onInstrumentsReady with a
     * result code rather than as an exception, except failures of the background steps themselves.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun getUserInstruments(token: String) {
        // A null application context means SDK init has not run; nothing else is set up and
        // SDK_INIT_NOT_CALLED is reported.
        if (ObjectFactory.applicationContext != null) {
            // objectFactory and token are stored here because linkPhonePe, the activity-result
            // handler and onSaveInstanceState read them later.
            objectFactory = getFactory()
            this.token = token
            ObjectFactory.put(KEY_PRIMER_TOKEN, token)
            // Fire-and-forget event sync on its own scope, not tied to the activity lifecycle.
            CoroutineScope(Dispatchers.IO).launch(block = EventSyncJob())
            Logger.d(TAG, "getUserInstruments called")
            SdkEventTracker.trackSdkApiCall(SdkApiName.SDK_GET_SAVED_INSTRUMENTS, null)


            //Initial checks
            val localIntentUrl =
                if (isTestEnvironment(objectFactory)) PPE_TEST_INTENT_URL else PPE_PROD_INTENT_URL
            // Checks run top to bottom and the first match wins, so an empty token is reported as
            // INVALID_TOKEN even when the app is also missing; null means every check passed.
            val resultCode = when {
                this.token.isEmpty() -> {
                    InstrumentsResultCode.INVALID_TOKEN
                }


                AppUtils.isPhonePeAppInstalled(objectFactory).not() -> {
                    InstrumentsResultCode.APP_NOT_INSTALLED
                }

                // The preference defaults to true, so the feature counts as enabled unless it has
                // been stored as false.
                objectFactory.get(IntentSDKConfig::class.java).preferences
                    .getBoolean("payment_options_is_enabled", true)
                    .not() -> {
                    InstrumentsResultCode.FEATURE_NOT_ENABLED
                }

                (ObjectFactory.applicationContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
                    // No active network at all is treated the same as a disconnected one.
                    val networkInfo = activeNetworkInfo
                    networkInfo != null && networkInfo.isConnectedOrConnecting
                }
                    .not() -> {
                    InstrumentsResultCode.NETWORK_UNAVAILABLE
                }

                // Checked late so that only this case, not the earlier ones, depends on the
                // activity still being alive.
                activity.get() == null -> {
                    InstrumentsResultCode.ACTIVITY_WEAK_REF_DESTROYED
                }

                else -> {
                    // an app that cannot handle the link-instruments uri is too old
                    val packageName = AppUtils.getTargetPackageName(objectFactory)
                    // Resolves the link-instruments URL for the target package; the test or
                    // production scheme is chosen above from the environment.
                    val intent = Intent().apply {
                        data = Uri.parse(localIntentUrl)
                        `package` = packageName
                    }
                    val resolvedActivities = AppUtils.queryIntentActivities(objectFactory, intent)
                    // No resolving activity gives OLD_APP; otherwise null lets the flow continue.
                    if (resolvedActivities.isNullOrEmpty()) InstrumentsResultCode.OLD_APP else null
                }
            }

            if (resultCode != null) {
                Logger.d(TAG, "pre-checks failed with $resultCode")
                sendInstrumentsReadyCallback(resultCode)
                return
            }

            Logger.d(TAG, "pre-checks passed")

            // Runs on the activity's lifecycleScope, so the work is cancelled with the activity;
            // if the activity is already gone nothing is launched and no callback is sent.
            activity.get()?.lifecycleScope?.launch(Dispatchers.IO) {
                val mappingId = getUserMappingId()

                // A null or blank mapping id, for example an unparseable app reply, ends the flow
                // with APP_COMM_FAILED before any API call.
                if (mappingId.isNullOrBlank()) {
                    sendInstrumentsReadyCallback(InstrumentsResultCode.APP_COMM_FAILED)
                    return@launch
                }
                trackEvent("SAVED_INSTRUMENTS_API_CALL_STARTED", null)
                val networkResponse = startGetInstrumentsApiCall(mappingId)
                // Any null from the timed call, whether the timeout fired or the call itself
                // returned null, is reported as API_TIME_OUT.
                val status = if (networkResponse == null) {
                    Logger.d(TAG, "api timeout")
                    sendInstrumentsReadyCallback(InstrumentsResultCode.API_TIME_OUT)
                    "FAILED"
                } else {
                    Logger.d(TAG, "reading response")
                    val instrumentsResponse = JsonFieldWriter.fromJsonString(
                        networkResponse.responseBody,
                        getFactory(),
                        InstrumentsResponse::class.java
                    )
                    // Parsing must yield a response object here; the returned "SUCCESS" or
                    // "FAILED" becomes the status of the result event.
                    handleApiResponse(instrumentsResponse!!, networkResponse)
                }

                // Tracked for the timeout case as well, with status "FAILED".
                trackEvent("SAVED_INSTRUMENTS_API_CALL_RESULT", mapOf("status" to status))
            }
        } else {
            sendInstrumentsReadyCallback(InstrumentsResultCode.SDK_INIT_NOT_CALLED)
        }
    }

    /**
     * In the test environment the stored test id is returned without any app communication.
     */
    private suspend fun getUserMappingId(): String? {
        if (isTestEnvironment(objectFactory)) {
            return objectFactory.testMappingId
        }
        // Suspends until ResumeCallback resumes the continuation with the app's raw reply string.
        val mappingResponse = suspendCoroutine<String?> { cont ->
            startCommunication(
                objectFactory,
                MethodCall.UserMappingRequest(objectFactory),
                ResumeCallback(cont)
            )
        }
        // Reads the "mappingId" field from the reply's JSON; a parse that yields null gives a null
        // id.
        return JsonFieldWriter.fromJsonString(mappingResponse, objectFactory, JsonFieldWriter::class.java)?.get("mappingId") as String?
    }

    /**
     * Timeout comes from the "payment_options_api_timeout" preference in milliseconds, defaulting
     * to 3000; when it expires withTimeoutOrNull returns null instead of throwing.
     */
    private suspend fun startGetInstrumentsApiCall(mappingId: String): NetworkResponse? =
        withTimeoutOrNull(
            objectFactory.get(IntentSDKConfig::class.java).preferences
                .getLong("payment_options_api_timeout", 3000),
            SavedInstrumentsLambda(this, mappingId) as suspend CoroutineScope.() -> NetworkResponse?
        )

    /** handleApiResponse for a caller that hands its continuation itself. */
    internal fun handleApiResponse(
        instrumentsResponse: InstrumentsResponse?,
        networkResponse: NetworkResponse?,
        continuation: Continuation<Any?>
    ): Any? = suspend { handleApiResponse(instrumentsResponse!!, networkResponse!!) }
        .startCoroutineUninterceptedOrReturn(continuation)

    /** getUserMappingId for a caller that hands its continuation itself. */
    internal fun getUserMappingId(continuation: Continuation<Any?>): Any? =
        suspend { getUserMappingId() }.startCoroutineUninterceptedOrReturn(continuation)

    /**
     * Dispatches on the response "type". A missing type is parsed as the empty string, and a
     * parser rejection falls back as the existing comment says.
     */
    private suspend fun handleApiResponse(
        instrumentsResponse: InstrumentsResponse,
        networkResponse: NetworkResponse
    ): String {
        val type = instrumentsResponse.get("type") as String?
        // unknown response types fall back to the last kind
        val responseType = try {
            ResponseTypeParser.parse(type ?: "")
        } catch (e: IllegalArgumentException) {
            3
        }
        // CONSENT_REQUIRED asks for consent and SAVED_INSTRUMENTS carries instruments. UNKNOWN is
        // reported as INVALID_API_RESPONSE with the HTTP code and body joined, e.g. "200, {...}".
        when (ResponseKind.ordinalOf(responseType)) {
            // The consent branch counts as "SUCCESS" for the event even when it ends by reporting
            // an invalid consent URL.
            ResponseKind.CONSENT_REQUIRED.ordinal -> handleConsentNotGiven(instrumentsResponse, networkResponse)

            // Parses the instruments and reports them to the merchant with SUCCESS.
            ResponseKind.SAVED_INSTRUMENTS.ordinal -> handleResponsePaymentInstruments(instrumentsResponse)

            // Only this branch returns "FAILED"; the other two fall through to the "SUCCESS"
            // return below.
            ResponseKind.UNKNOWN.ordinal -> {
                Logger.d(TAG, "unexpected type in response")
                sendInstrumentsReadyCallback(
                    InstrumentsResultCode.INVALID_API_RESPONSE,
                    additionalInfo = "${networkResponse.responseCode}, ${networkResponse.responseBody}"
                )
                return "FAILED"
            }

            else -> throw NoWhenBranchMatchedException()
        }
        // Reached after either the consent branch or the instruments branch.
        return "SUCCESS"
    }

    /**
     * Stores the consent URL that linkPhonePe later launches; a missing "intentUrl" becomes "",
     * which always fails validation.
     */
    private fun handleConsentNotGiven(instrumentsResponse: InstrumentsResponse, networkResponse: NetworkResponse) {
        Logger.d(TAG, "consent not granted type")
        intentUrl = instrumentsResponse.get("intentUrl") as String? ?: ""
        // An invalid URL is reported with the raw response body as additional info, and the link
        // button is not shown.
        if (isInvalidConsentUrl(intentUrl)) {
            Logger.d(TAG, "invalid consent url")
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.INVALID_API_RESPONSE,
                additionalInfo = networkResponse.responseBody
            )
            return
        }
        Logger.d(
            TAG,
            "all good in getUserInstruments(consent not given), giving callback to show link button"
        )
        trackMerchantCallbackSent(MerchantCallbackName.SHOW_LINK_BUTTON)
        // On success only showLinkButton is called; onInstrumentsReady is not sent on this path.
        activity.get()?.runOnUiThread { callback.showLinkButton() }
    }

    /**
     * Parsed instrument data is cached on the response, so a second call with the same response
     * reuses the list instead of parsing again.
     */
    private suspend fun handleResponsePaymentInstruments(instrumentsResponse: InstrumentsResponse) {
        Logger.d(TAG, "saved instr type")
        var instrumentDataList = instrumentsResponse.instrumentDataList
        if (instrumentDataList == null) {
            instrumentDataList = ArrayList()
            // An empty "instrumentList" array is handled like a missing one, leaving an empty
            // list.
            val instrumentArray = (instrumentsResponse.get("instrumentList") as JSONArray?)
                ?.takeIf { it.length() > 0 }
            if (instrumentArray != null) {
                for (index in 0 until instrumentArray.length()) {
                    // Entries that are not JSON objects come back null and are skipped; each
                    // object that is kept must parse to InstrumentData.
                    val instrumentJson = JsonFieldWriter.get(instrumentArray, index) as JSONObject?
                    if (instrumentJson != null) {
                        instrumentDataList.add(
                            JsonFieldWriter.fromJsonString(
                                instrumentJson.toString(),
                                instrumentsResponse.objectFactory,
                                InstrumentData::class.java
                            )!!
                        )
                    }
                }
            }
            instrumentsResponse.instrumentDataList = instrumentDataList
        }
        // type, title and logoUrl must be strings and priority a number; subTitle and accountId
        // may be null, and the casts throw otherwise.
        val instruments = instrumentDataList
            .map { parsedInst ->
                Instrument(
                    parsedInst.get("type") as String,
                    parsedInst.get("title") as String,
                    parsedInst.get("subTitle") as String?,
                    parsedInst.get("logoUrl") as String,
                    parsedInst.get("accountId") as String?,
                    parsedInst.isAvailable(),
                    (parsedInst.get("priority") as Number).toInt()
                )
            }.toList()

        // The test environment never runs the one-click-pay app check.
        if (isTestEnvironment(objectFactory).not()) {
            // A missing amount counts as 0, which skips the app check. For example, amount 500,
            // subEntityId "s1" and a one-click instrument in the list lead to
            // checkWithAppAndUpdateInstruments.
            val amountToCheck = instrumentsResponse.getOcpCheckParams().get("amountToCheck") as Int? ?: 0
            val subEntityId = instrumentsResponse.getOcpCheckParams().get("subEntityId") as String?

            if (amountToCheck > 0 && !subEntityId.isNullOrBlank() && PhonePeInstrumentHelper.isOneClickInstrumentPresent(instruments)) {
                checkWithAppAndUpdateInstruments(instrumentsResponse, instruments)
            } else {
                Logger.d(TAG, "app comm not required")
                sendInstrumentsReadyCallback(InstrumentsResultCode.SUCCESS, instruments, appCommRequired = false)
            }
        } else {
            Logger.d(TAG, "app comm not required")
            sendInstrumentsReadyCallback(InstrumentsResultCode.SUCCESS, instruments, appCommRequired = false)
        }
        // Sent on every path of this method, after the instruments-ready callback, because the app
        // check above is awaited first.
        sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_GRANTED)
    }

    /**
     * Asks the app whether one-click pay is possible for the amount and sub-entity from the
     * response, then reports the possibly updated list.
     */
    private suspend fun checkWithAppAndUpdateInstruments(
        instrumentsResponse: InstrumentsResponse,
        instruments: List<Instrument>
    ) {
        Logger.d(TAG, "app comm required")
        // The same parameters are read again, with "" and 0 as defaults; the caller has already
        // required a positive amount and a non-blank id.
        val subEntityId = instrumentsResponse.getOcpCheckParams().get("subEntityId") as String? ?: ""
        val amountToCheck = instrumentsResponse.getOcpCheckParams().get("amountToCheck") as Int? ?: 0
        val ocpCheckRequest = MethodCall.OcpCheckRequest(objectFactory, subEntityId, amountToCheck)
        val ocpCheckResponseString = suspendCoroutine<String?> { cont ->
            startCommunication(objectFactory, ocpCheckRequest, ResumeCallback(cont))
        }

        // Suspends for the app's reply; the request object itself interprets that reply.
        val updateOneClickInstrument = ocpCheckRequest.isOcpPayPossible(ocpCheckResponseString)
        Logger.d(TAG, "isOcpPayPossible = $updateOneClickInstrument")
        // When possible, every ONE_CLICK_PAY instrument is marked available; otherwise
        // availability stays as the server sent it.
        val updatedInstruments = if (updateOneClickInstrument) {
            instruments.map { instrument ->
                if (instrument.type == ONE_CLICK_PAY) {
                    Logger.d(TAG, "update OCP instrument")
                    instrument.updateAvailability(true)
                } else {
                    instrument
                }
            }
        } else {
            instruments
        }
        // appCommRequired is true here whatever the app answered.
        sendInstrumentsReadyCallback(
            InstrumentsResultCode.SUCCESS,
            updatedInstruments,
            appCommRequired = true
        )
    }

    /**
     * Any exception while building or saving the event is logged and swallowed, so tracking never
     * interrupts the flow. It uses getFactory() rather than the objectFactory field.
     */
    private fun trackEvent(eventName: String, params: Map<String, String>?) {
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent(eventName)
            params?.forEach { (key, value) -> event.put(key, value) }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }

    /**
     * The callback name is placed first; a matching key in otherParams would overwrite it because
     * putAll replaces values.
     */
    private fun trackMerchantCallbackSent(
        callbackName: MerchantCallbackName,
        otherParams: Map<String, String>? = null
    ) {
        val params = mutableMapOf(KEY_MERCHANT_CALLBACK_NAME to callbackName.name)
        if (!otherParams.isNullOrEmpty()) {
            params.putAll(otherParams)
        }
        trackEvent("SDK_MERCHANT_CALLBACK_SENT", params)
    }

    /**
     * Set by getUserInstruments or onRestoreInstanceState; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var objectFactory: ObjectFactory
    /**
     * Guards against launching the consent intent twice. It is set in linkPhonePe, cleared when a
     * result arrives and saved in instance state.
     */
    private val isIntentLaunched = AtomicBoolean(false)

    /**
     * Registered while the object is constructed, because AndroidX requires result registration
     * before the activity is STARTED; null if the activity was already gone.
     */
    private val resultLauncher = activity.get()?.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isIntentLaunched.set(false)
        Logger.d(TAG, "got result from ppe app")
        val resultCode = result.resultCode

        // A missing status extra is logged as an empty string.
        val resultData = result?.data?.extras?.getString(PPE_ACTIVITY_RESULT_KEY)
        trackEvent(
            "PHONEPE_APP_RETURNED_RESULT",
            mutableMapOf(
                KEY_RESULT_CODE to resultCode.toString(),
                "resultData" to resultData.orEmpty()
            )
        )

        // RESULT_OK with status "SUCCESS" means consent was given; RESULT_OK with any other status
        // hides the button; any other result code counts as consent not given.
        if (result.resultCode == Activity.RESULT_OK) {
            val status = result.data?.extras?.getString(PPE_ACTIVITY_RESULT_KEY)
            if (status == PPE_ACTIVITY_RESULT_OK) {
                trackMerchantCallbackSent(MerchantCallbackName.ON_CONSENT_GIVEN)
                activity.get()?.runOnUiThread { callback.onConsentGiven() }
                // Reruns the whole flow, pre-checks included, with the saved token.
                getUserInstruments(token)
            } else {
                //Give Callback with Consent_limit Breached
                sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
            }
        } else {
            //Give Callback with Consent_Denied
            activity.get()?.runOnUiThread {
                // The event is tracked inside the UI-thread block, so if the activity is gone
                // neither the event nor the callback happens.
                trackMerchantCallbackSent(MerchantCallbackName.ON_CONSENT_NOT_GIVEN)
                callback.onConsentNotGiven()
            }
        }
    }

    private fun isInvalidConsentUrl(consentUrl: String) = consentUrl.isEmpty()
            || (isTestEnvironment(objectFactory) && !consentUrl.startsWith(PPE_TEST_INTENT_URL))
            || (isTestEnvironment(objectFactory).not() && !consentUrl.startsWith(PPE_PROD_INTENT_URL))


    /**
     * Empty until a consent-required response arrives or state is restored, so linkPhonePe called
     * earlier hides the button with INVALID_CONSENT_URL.
     */
    private var intentUrl: String = ""
    internal var token: String = ""

    /**
     * Tracked when the object is constructed, before any API call.
     */
    init {
        SdkEventTracker.trackUserAccountInit()
    }

    /**
     * Launches the stored consent URL in the PhonePe app; its outcome arrives in the
     * resultLauncher handler.
     */
    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun linkPhonePe() {
        Logger.d(TAG, "link ppe account called with $intentUrl uri")
        SdkEventTracker.trackSdkApiCall(SdkApiName.LINK_SAVED_INSTRUMENTS_STARTED, mapOf(KEY_INTENT_URI to intentUrl))

        // Re-validated because intentUrl may come from restored state rather than a fresh
        // response.
        if (isInvalidConsentUrl(intentUrl)) {
            sendHideLinkButtonCallback(LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }

        val packageName = AppUtils.getTargetPackageName(objectFactory)
        val intent = Intent().apply {
            data = Uri.parse(intentUrl)
            `package` = packageName
        }

        // If no activity in the target package can handle the URL, the button is hidden instead of
        // launching.
        if (AppUtils.queryIntentActivities(objectFactory, intent).isNullOrEmpty()) {
            sendHideLinkButtonCallback(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }

        Logger.d(TAG, "all good in link method")
        // A second call while a launch is pending is reported through onInstrumentsReady with
        // DUPLICATE_INTENT_LAUNCH and the URL as additional info.
        if (isIntentLaunched.get()) {
            sendInstrumentsReadyCallback(InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH, additionalInfo = intentUrl)
        } else {
            // The flag is set before launching.
            isIntentLaunched.set(true)
            Logger.d(TAG, "launching intent to take consent")

            val uriHost = intent.data?.host
            val uriScheme = intent.data?.scheme

            // Records in the event whether a launcher exists, since a null launcher means launch
            // below does nothing.
            val otherParams = mapOf("isResultLauncherNull" to (resultLauncher == null).toString())
            val launchParams = mutableMapOf(
                KEY_INTENT_URI to intentUrl,
                KEY_INTENT_HOST to uriHost.orEmpty(),
                KEY_INTENT_SCHEMA to uriScheme.orEmpty()
            )
            launchParams.putAll(otherParams)
            trackEvent("PHONEPE_APP_LAUNCHED", launchParams)

            resultLauncher?.launch(intent)
        }
    }

    /**
     * Tracks the hide reason, then tells the merchant on the UI thread.
     */
    private fun sendHideLinkButtonCallback(linkButtonHideReason: LinkButtonHideReason) {
        Logger.d(TAG, "sending hide link button callback with hide reason = ${linkButtonHideReason.name}")
        trackMerchantCallbackSent(
            callbackName = MerchantCallbackName.HIDE_LINK_BUTTON,
            otherParams = mapOf(KEY_HIDE_REASON to linkButtonHideReason.name)
        )
        activity.get()?.runOnUiThread { callback.hideLinkButton(linkButtonHideReason) }
    }

    /**
     * Every instruments result, success or failure, goes through here. It tracks summary counts
     * and then calls onInstrumentsReady.
     */
    private fun sendInstrumentsReadyCallback(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
        appCommRequired: Boolean? = null
    ) {
        Logger.d(
            TAG,
            "sending instruments ready callback with code = $resultCode, instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo"
        )
        // Counts available instruments. For [A available, OCP unavailable, B available] the total
        // is 3, the enabled count is 2 and ocpEnabled is false.
        var instrumentsSize = 0
        var ocpEnabled = false
        instruments?.forEach { instrument ->
            if (instrument.isAvailable) {
                instrumentsSize++
            }
            // If several ONE_CLICK_PAY entries exist, the last one decides ocpEnabled.
            if (instrument.type == ONE_CLICK_PAY) {
                ocpEnabled = instrument.isAvailable
            }
        }
        trackMerchantCallbackSent(
            callbackName = MerchantCallbackName.ON_INSTRUMENTS_READY,
            otherParams = mapOf(
                KEY_RESULT_CODE to resultCode.name,
                KEY_INSTRUMENTS_SIZE to (instruments?.size ?: 0).toString(),
                KEY_ENABLED_INSTRUMENTS_SIZE to instrumentsSize.toString(),
                KEY_ADDITIONAL_INFO to additionalInfo.orEmpty(),
                KEY_OCP_ENABLED to ocpEnabled.toString(),
                KEY_APP_COMM_REQUIRED to (appCommRequired ?: false).toString()
            )
        )
        // Dropped without notice if the activity has already been released.
        activity.get()?.runOnUiThread {
            callback.onInstrumentsReady(
                resultCode,
                instruments,
                additionalInfo
            )
        }
    }

    /**
     * Missing strings become "" and a missing launch flag becomes false. The factory must be
     * present in the bundle, and onSaveInstanceState writes it only once objectFactory has been
     * set.
     */
    @MerchantAPI
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        intentUrl = savedInstanceState.getString(KEY_INTENT_URL).orEmpty()
        token = savedInstanceState.getString(KEY_TOKEN).orEmpty()
        isIntentLaunched.set(savedInstanceState.getBoolean(KEY_IS_INTENT_LAUNCHED, false))
        objectFactory = savedInstanceState.getParcelable<ObjectFactory>(KEY_OBJECT_FACTORY)!!
    }

    /**
     * Saves the fields the result handler and linkPhonePe need after the activity is recreated.
     */
    @MerchantAPI
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_INTENT_URL, intentUrl)
        outState.putString(KEY_TOKEN, token)
        outState.putBoolean(KEY_IS_INTENT_LAUNCHED, isIntentLaunched.get())

        // Skipped when no factory has been set yet, since reading the lateinit field would throw.
        if (::objectFactory.isInitialized) {
            outState.putParcelable(KEY_OBJECT_FACTORY, objectFactory)
        }
    }

    /**
     * The two link-instruments URLs serve both as launch targets and as the prefixes that
     * isInvalidConsentUrl checks; the KEY_* values name event fields and bundle entries.
     */
    companion object {
        private const val TAG = "PhonePeUserAccount"
        private const val KEY_PRIMER_TOKEN = "KEY_PRIMER_TOKEN"
        private const val PPE_PROD_INTENT_URL = "ppe://linkinstruments"
        private const val PPE_TEST_INTENT_URL = "ppesim://linkinstruments"
        private const val ONE_CLICK_PAY = "ONE_CLICK_PAY"
        private const val KEY_MERCHANT_CALLBACK_NAME = "merchantCallbackName"
        private const val KEY_INTENT_URI = "intentUri"
        private const val KEY_INTENT_HOST = "intentHost"
        private const val KEY_INTENT_SCHEMA = "intentSchema"
        private const val KEY_HIDE_REASON = "hideReason"
        private const val KEY_RESULT_CODE = "resultCodeStr"
        private const val KEY_INSTRUMENTS_SIZE = "instrumentsSizeStr"
        private const val KEY_ENABLED_INSTRUMENTS_SIZE = "enabledInstrumentsSizeStr"
        private const val KEY_ADDITIONAL_INFO = "additionalInfo"
        private const val KEY_OCP_ENABLED = "ocpEnabledStr"
        private const val KEY_APP_COMM_REQUIRED = "appCommRequiredForOCP"
        private const val PPE_ACTIVITY_RESULT_KEY = "Status"
        private const val PPE_ACTIVITY_RESULT_OK = "SUCCESS"
        private const val KEY_INTENT_URL = "com.valdano.intent.sdk.intentUrl"
        private const val KEY_TOKEN = "com.valdano.intent.sdk.token"
        private const val KEY_IS_INTENT_LAUNCHED = "com.valdano.intent.sdk.isIntentLaunched"
        private const val KEY_OBJECT_FACTORY = "com.valdano.intent.sdk.objectFactory"
    }
}
