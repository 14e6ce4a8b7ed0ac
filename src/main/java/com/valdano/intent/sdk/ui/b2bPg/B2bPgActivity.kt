/*
 * Runs one B2B payment flow. It picks a view model by the flow extra, then either replays a saved
 * pay response or starts the API call, and renders the states the model emits. An API response can
 * end the activity with an error, launch an external app and wait for its result, or load a page
 * in a WebFragment whose outcome arrives through onWebViewResult. Every exit goes through
 * finishWithResult, which records an analytics event before returning the result. The launch flag
 * and the last response are saved across recreation, so a rebuilt activity neither relaunches the
 * app nor repeats the call.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import analytics.AnalyticsEvent
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import app.bridge.UrlValidator
import app.events2.EventIngestor
import app.events2.ObjectFactory
import app.events2.getFactory
import app.flow.B2bPgFlow
import app.json.JsonFieldWriter
import logging.Logger
import app.models.IntentExtrasJson
import app.models.WebViewJsResponse
import app.state.ApiResult
import app.state.PgViewState
import app.viewmodel.B2bViewModel
import app.viewmodel.PgBaseViewModel
import app.viewmodel.PgV2ViewModel
import app.webpayment.WebPaymentActivity
import app.webview.WebFragment
import com.valdano.intent.sdk.R

internal class B2bPgActivity : WebPaymentActivity() {

    /**
     * Set once the external app has been launched, and saved across recreation. The OpenIntent
     * branch checks it, so a state replayed to a new observer doesn't open the app a second time.
     */
    private var deeplinkLaunched = false
    private lateinit var b2BPgBaseViewModel: PgBaseViewModel

    /**
     * Every exit path ends here. It records the result code and the string form of the intent
     * extras as an analytics event, then sets the result and finishes. Analytics failures are
     * caught and logged, so they never keep the activity from returning its result.
     */
    fun finishWithResult(resultCode: Int, intent: Intent) {
        val params = mapOf(
            "resultCode" to resultCode.toString(),
            "intentExtras" to (intent.extras?.toString() ?: "")
        )

        try {
            val eventIngestor: EventIngestor =
                getFactory().get(EventIngestor::class.java)
            val event: AnalyticsEvent =
                eventIngestor.createEvent("B2B_PG_MERCHANT_RESULT_SENT")
            if (params != null) {
                for ((key, value) in params) {
                    event.putField(key, value)
                }
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e(
                "EventDebug", "error in send event", e
            )
        }
        this.setResult(resultCode, intent)
        this.finish()
    }

    /**
     * Errors always return RESULT_CANCELED. The caller reads key_error_code, and key_error_result
     * is added only when a detail string is given.
     */
    private fun finishWithError(errorCode: String, errorResult: String?) {
        val resultIntent = Intent().apply {
            putExtra("key_error_code", errorCode)
            errorResult?.let { putExtra("key_error_result", it) }
        }
        finishWithResult(RESULT_CANCELED, resultIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // flow is null only when the intent or the KEY_B2B_PG_FLOW extra is missing. Otherwise the
        // lambda ends in an if statement and yields Unit, so flow carries nothing beyond being
        // non-null.
        val flowName = intent?.getStringExtra("KEY_B2B_PG_FLOW")
        val flow = intent?.let { i -> flowName?.let { f ->
            Logger.d("PgActivity", "init pg vm of flow $f")
            val pgFlow = B2bPgFlow.valueOf(f)
            val extras = i.extras
            // ViewModelProvider returns the same view model after a configuration change, so a
            // recreated activity keeps the model's state. V1 and V2 differ only in which model and
            // factory are built from the object factory and the extras.
            if (!::b2BPgBaseViewModel.isInitialized) {
                b2BPgBaseViewModel =
                    when(pgFlow) {
                        B2bPgFlow.V1 -> ViewModelProvider(
                            this,
                            B2bViewModel.B2bViewModelFactory(
                                objectFactory,
                                extras
                            )
                        ).get(B2bViewModel::class.java)
                        B2bPgFlow.V2 -> ViewModelProvider(
                            this,
                            PgV2ViewModel.PgV2ViewModelFactory(
                                objectFactory,
                                extras
                            )
                        ).get(PgV2ViewModel::class.java)
                    }
            }
        } }


        if (flow == null) {
            Logger.e("PgActivity", "KEY_B2B_PG_FLOW key not found in intent extras")
            finishWithError("ERROR_SDK_INTERNAL_ERROR_NO_PG_VM", null)
            return
        }


        var lastResponse = intent.getStringExtra("B2B_PG_Response")

        // A response saved before recreation takes precedence over the one in the launch intent.
        savedInstanceState?.apply {
            deeplinkLaunched = getBoolean("deeplink_launched", false)
            lastResponse = getString("B2B_PG_Response", lastResponse)
        }


        val vm = this.b2BPgBaseViewModel


        // Loading is posted before the observers below are attached. LiveData delivers the latest
        // value once the activity is started, so nothing posted here is missed.
        vm.loadingLiveData.postValue(true)
        vm.lastResponse = lastResponse
        // A non-blank response goes straight to handleSuccess, so a recreated activity doesn't
        // repeat the pay call. Only a null or blank response starts the API flow.
        if (!lastResponse.isNullOrBlank()) {
            Logger.d("PgBaseVm", "PAY API response detected, not making API call")
            vm.handleSuccess(lastResponse)
        } else {
            Logger.d("PgBaseVm", "starting PG API call")
            vm.reportCallStarted()
        }
        vm.resultLiveData.observe(this) { result -> handleViewState(this, result) }
        vm.loadingLiveData.observe(this) { isLoading -> handleProgressVisibility(this, isLoading) }
    }

    /**
     * Receives the web page's result string and turns it into a Finish state, which the observer
     * then passes to finishWithResult. The raw result is also recorded as an analytics event.
     */
    override fun onWebViewResult(result: String?) {
        val vm = this.b2BPgBaseViewModel

        val wvJSResponse = JsonFieldWriter.fromJsonString(result, vm.objectFactory, WebViewJsResponse::class.java)

        // The statusCode value is used as the regex pattern and matched against the literal
        // USER_CANCEL, so a status of exactly USER_CANCEL counts as a cancel. A null parsed
        // response or a missing statusCode counts as not cancelled.
        val cancelled = if (wvJSResponse?.get<String>("statusCode") != null) {
            val statusCode: String = wvJSResponse.get<String>("statusCode")
            Regex(statusCode).matches("USER_CANCEL")
        } else {
            false
        }

        // A cancel is reported with a newly built USER_CANCEL status response and RESULT_CANCELED.
        // Any other result is passed through unchanged as a success.
        val res = if (cancelled) {
            val response = vm.objectFactory.createStatusResponse("USER_CANCEL")
            PgViewState.Finish(response?.toJsonString(), true, null)
        } else {
            PgViewState.Finish(result, false, null)
        }
        // postValue works from any thread; the state is applied later on the main thread.
        vm.resultLiveData.postValue(res)

        val params = mapOf(
            "webViewResult" to result
        )

        try {
            val eventIngestor: EventIngestor =
                getFactory().get(EventIngestor::class.java)
            val event: AnalyticsEvent =
                eventIngestor.createEvent("B2B_PG_WEB_VIEW_RESULT")
            if (params != null) {
                for ((key, value) in params) {
                    event.putField(key, value)
                }
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e(
                "EventDebug", "error in send event", e
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putBoolean("deeplink_launched", deeplinkLaunched)
            val vm = this@B2bPgActivity.b2BPgBaseViewModel
            // Only a non-blank response is saved, which matches the check in onCreate that decides
            // whether to replay it.
            vm.lastResponse.takeIf { !it.isNullOrBlank() }?.let {
                putString("B2B_PG_Response", it)
            }
        }
    }

    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity reaches STARTED, as the AndroidX result API requires. Results come back through
     * handleAppResult.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result
            ->
            handleAppResult(this@B2bPgActivity, result)
        }

    /**
     * Renders the view model's states. Finish maps isUserCancelled to RESULT_CANCELED or
     * RESULT_OK. ApiResponse leads to an error exit, a collect completion, an external app launch
     * or a web view. Other states are ignored.
     */
    private fun handleViewState(activity: B2bPgActivity, viewState: PgViewState?) {
        when (viewState) {
            is PgViewState.Finish -> {
                val (response, isUserCancelled, extras) = viewState
                // key_txn_result carries the response string, and any extras from the state are
                // merged into the same intent.
                val result = Intent().apply {
                    putExtra("key_txn_result", response)
                    extras?.let {
                        putExtras(it)
                    }
                }
                Logger.d("PgActivity", "exiting, was cancelled = $isUserCancelled, key_txn_result = $response")
                // A null isUserCancelled is treated as not cancelled.
                if (isUserCancelled == true) {
                    activity.finishWithResult(RESULT_CANCELED, result)
                } else {
                    activity.finishWithResult(RESULT_OK, result)
                }
                return
            }
            is PgViewState.ApiResponse -> {
                val apiResult = viewState.result
                Logger.d("PgActivity", "handling api response: $apiResult")
                when (apiResult) {
                    is ApiResult.Failure -> {
                        activity.finishWithError(
                            "ERROR_B2B_API_RETURNED_ERROR",
                            apiResult.errorResponse
                        )
                    }
                    // A collect request opens no app or page. It records an event and sets a
                    // Finish state with response OK, which the observer turns into RESULT_OK.
                    ApiResult.Collect -> {
                        val vm = activity.b2BPgBaseViewModel
                        try {
                            val eventIngestor: EventIngestor =
                                getFactory().get(EventIngestor::class.java)
                            eventIngestor.saveEvent(eventIngestor.createEvent("B2B_PG_HANDLE_COLLECT"))
                        } catch (e: Exception) {
                            Logger.e(
                                "EventDebug", "error in send event", e
                            )
                        }
                        vm.resultLiveData.setValue(PgViewState.Finish(
                            response = "OK",
                            isUserCancelled = false,
                            extras = null
                        ))
                    }
                    is ApiResult.OpenIntent -> {
                        val intentUri: Uri? = Uri.parse(apiResult.intentUri)
                        val targetAppPackageName = apiResult.targetPackageName
                        // A blank package name can't target the launch, so the flow ends with an
                        // error. An already launched deeplink means this state is being replayed,
                        // so nothing more is done.
                        if (targetAppPackageName.isNullOrBlank()) {
                            PgBaseViewModel.sendOpenAppFailedEvent(
                                intentUri = intentUri?.toString(),
                                targetPackageName = targetAppPackageName,
                                failureReason = "TARGET_APP_PACKAGE_NAME_NULL"
                            )
                            Logger.d("PgActivity", "Target app package name is null")
                            // No return here: the activity is finishing now, so the check below stops the launch.
                            activity.finishWithError("ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL", null)
                        } else if (activity.deeplinkLaunched) {
                            Logger.d("PgActivity", "app intent was already launched")
                            return
                        }

                        // setPackage limits the ACTION_VIEW intent to the target app, so no other
                        // app's activity can receive it.
                        val appIntent = Intent(Intent.ACTION_VIEW, intentUri)
                        appIntent.setPackage(targetAppPackageName)

                        if (activity.isFinishing) {
                            Logger.d("PgActivity", "activity is finishing, cannot launch intent")
                            return
                        }
                        // resolveActivity gives null when the target package has no activity for
                        // this URI. That case ends the flow with
                        // ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME, so launch is never called
                        // with an intent that would throw ActivityNotFoundException.
                        if (appIntent.resolveActivity(activity.packageManager) != null) {
                            val params = mapOf(
                                "intentUri" to intentUri?.toString(),
                                "targetPackageName" to targetAppPackageName,
                                "merchantAppId" to (ObjectFactory.context?.packageName ?: "")
                            )
                            try {
                                val eventIngestor: EventIngestor =
                                    getFactory().get(EventIngestor::class.java)
                                val event: AnalyticsEvent =
                                    eventIngestor.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS")
                                if (params != null) {
                                    for ((key, value) in params) {
                                        event.putField(key, value)
                                    }
                                }
                                eventIngestor.saveEvent(event)
                            } catch (e: Exception) {
                                Logger.e(
                                    "EventDebug", "error in send event", e
                                )
                            }
                            Logger.d("PgActivity", "starting app $targetAppPackageName")
                            activity.resultLauncher.launch(appIntent)

                            // The flag is set only after launch is called, so only a started
                            // launch blocks later replays.
                            activity.deeplinkLaunched = true
                            return
                        } else {
                            Logger.d("PgActivity", "$targetAppPackageName cannot resolve intent")
                            PgBaseViewModel.sendOpenAppFailedEvent(
                                intentUri = intentUri?.toString(),
                                targetPackageName = targetAppPackageName,
                                failureReason = "INTENT_RESOLVE_ACTIVITY_NULL"
                            )
                            activity.finishWithError("ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME", null)
                        }
                    }
                    is ApiResult.ParseFailure -> {
                        // The raw response text is returned as the error detail.
                        activity.finishWithError("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", apiResult.response)
                    }
                    is ApiResult.OpenWebView -> {
                        val url = apiResult.url
                        val payPageContext = apiResult.payPageContext
                        val params = mapOf(
                            "url" to url,
                            "merchantAppId" to (ObjectFactory.context?.packageName ?: "")
                        )
                        try {
                            val eventIngestor: EventIngestor =
                                getFactory().get(EventIngestor::class.java)
                            val event: AnalyticsEvent =
                                eventIngestor.createEvent("B2B_PG_WEBVIEW_OPENING_STARTED")
                            if (params != null) {
                                for ((key, value) in params) {
                                    event.putField(key, value)
                                }
                            }
                            eventIngestor.saveEvent(event)
                        } catch (e: Exception) {
                            Logger.e(
                                "EventDebug", "error in send event", e
                            )
                        }
                        // Only a non-blank URL that passes the URL validator is loaded. Otherwise
                        // the URL itself is returned as the error detail.
                        if (url.isBlank() || !UrlValidator.isPhonePeUrl(url)) {
                            activity.finishWithError("ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR", url)
                        } else {
                            Logger.d("PgActivity", "opening in wv")
                            activity.findViewById<ProgressBar>(R.id.progressBar)
                                .visibility = View.GONE

                            ObjectFactory.put("payPageContext", payPageContext)

                            // replace swaps out whatever fragment is in the container. The
                            // WebFragment receives the URL and the activity's object factory as a
                            // parcelable.
                            activity.supportFragmentManager.beginTransaction()
                                .replace(
                                    activity.findViewById<FragmentContainerView>(R.id.fragment_container_core_view).id,
                                    WebFragment().apply {
                                        arguments = Bundle().apply {
                                            putString("URL", url)
                                            putParcelable("data_factory", activity.objectFactory)
                                        }
                                    },
                                )
                                .commit()
                        }
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * A null loading value leaves the progress bar as it is.
     */
    private fun handleProgressVisibility(activity : B2bPgActivity, isLoading: Boolean?) {
        if (isLoading == null) return
        activity.findViewById<View>(R.id.progressBar).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Turns the launched app's result into the final state. RESULT_CANCELED counts as a cancel;
     * any other code, including RESULT_OK, counts as success.
     */
    private fun handleAppResult(activity: B2bPgActivity, result: ActivityResult) {
        val vm = activity.b2BPgBaseViewModel
        val resultCode = result.resultCode
        val data = result.data

        val isAppCancellation = (resultCode == RESULT_CANCELED)

        val appResultResponse = IntentExtrasJson.fromIntent(data)

        // A cancel with no extras falls back to a FAILED status response, while a success with no
        // extras leaves response null. For example, RESULT_OK with extras gives Finish with the
        // extras' string form and false, which ends the activity with RESULT_OK.
        val response =
            if (isAppCancellation) appResultResponse?.toString() ?: vm.objectFactory.createStatusResponse("FAILED")?.toJsonString()
            else appResultResponse?.toString()

        val params = mapOf(
            "response" to response,
            "isUserCancelled" to isAppCancellation,
            "targetPackageName" to vm.openIntentApp
        )

        try {
            val eventIngestor: EventIngestor =
                getFactory().get(EventIngestor::class.java)
            val event: AnalyticsEvent =
                eventIngestor.createEvent("B2B_PG_UPI_APP_RETURNED_RESULT")
            if (params != null) {
                for ((key, value) in params) {
                    event.putField(key, value)
                }
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e(
                "EventDebug", "error in send event", e
            )
        }

        // setValue suits this point because activity result callbacks run on the main thread. The
        // observer then finishes the activity with this response.
        vm.resultLiveData.setValue(
            PgViewState.Finish(response, isAppCancellation, null)
        )
    }
}
