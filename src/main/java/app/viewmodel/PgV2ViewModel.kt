/*
 * Runs the payment call through paymentHelper.executePgV2 and, for pay page flows, fetches the pay
 * page context at the same time, then hands the outcome to the base class. reportCallStarted
 * launches on the IO dispatcher in a scope owned by this view model, and the API call and the
 * optional bridge fetch run as sibling async tasks. On success, the page data is written into the
 * shared pageContext before handleSuccess calls parseResponse, which reads the reply's top-level
 * paymentModeType, intentUrl and redirectUrl. onCleared cancels the scope's job.
 */
package app.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.bridge.BridgeRequest
import app.events2.ObjectFactory
import app.events2.startCommunication
import app.json.JsonFieldWriter
import logging.Logger
import request.B2bPgV2RequestInternal
import app.pgmodels.PgResponse
import app.state.ApiResult
import d4.SdkResponse
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PgV2ViewModel(
    objectFactory: ObjectFactory,
    bundle: Bundle?
) : PgBaseViewModel(objectFactory, bundle) {

    /**
     * The !! makes construction fail when the bundle or its "request" entry is missing.
     */
    internal val request: B2bPgV2RequestInternal = bundle?.getParcelable<B2bPgV2RequestInternal>("request")!!

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope's other children.
     */
    private val job = SupervisorJob()

    /**
     * Main is only the default; reportCallStarted launches with IO, so handleSuccess and
     * handleFailure run off the main thread, where their postValue calls are valid.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * One shared instance: it is filled in before handleSuccess, so the ApiResult.OpenWebView built in
     * parseResponse carries the page data.
     */
    private val pageContext = SdkResponse()

    class PgV2ViewModelFactory(
        private val objectFactory: ObjectFactory,
        private val bundle: Bundle?
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return PgV2ViewModel(objectFactory, bundle) as T
        }
    }

    /**
     * Unlike B2bViewModel, the fields are read from the top level of the reply: paymentModeType
     * UPI_COLLECT (ignoring case), then a non-blank intentUrl, then a non-blank redirectUrl, with
     * the first match winning.
     */
    override fun parseResponse(response: String?): ApiResult {
        val pgResponse = JsonFieldWriter.fromJsonString(response, objectFactory, PgResponse::class.java) ?: return ApiResult.Failure(response)
        val type = pgResponse["paymentModeType"] as String?
        if(type.equals("UPI_COLLECT",true)) {
            return ApiResult.Collect
        }
        val intentResponse = pgResponse["intentUrl"] as String?
        if(!intentResponse.isNullOrBlank()) {
            return ApiResult.OpenIntent(intentResponse, openIntentApp ?: "")
        }
        val redirectResponse = pgResponse["redirectUrl"] as String?
        if(!redirectResponse.isNullOrBlank()) {
            return ApiResult.OpenWebView(redirectResponse, pageContext)
        }

        return ApiResult.Failure(response)
    }

    override fun reportCallStarted() {
        super.reportCallStarted()
        scope.launch(Dispatchers.IO) {
            // Both async blocks are children of the launched coroutine, so they start at once and
            // run concurrently.
            val result = async { paymentHelper.executePgV2(request) }

            var pageDataDeferred: Deferred<String?>? = null

            // Pay page flows also fetch the page context alongside the API call
            if (request.paymentModeType == B2bPgPaymentModeType.PAY_PAGE.name) {
                pageDataDeferred = async {
                    // suspendCoroutine adapts the bridge's callback: the task stays suspended
                    // until the callback fires, then resumes with the string it was given.
                    suspendCoroutine<String?> { continuation ->
                        startCommunication(
                            objectFactory,
                            BridgeRequest.FetchPayPageContext(objectFactory)
                        ) { continuation.resume(it) }
                    }
                }
            }

            val settledResult = result.await()

            // On failure the page data result is never read, so pageContext stays unchanged.
            if (!settledResult.isSuccess) {
                Logger.d("PgV2Vm","api call failure")
                handleFailure(settledResult.responseBody, settledResult.responseCode)
                return@launch
            }
            Logger.d("PgV2Vm","api call success")
            // A null page result leaves pageContext untouched; otherwise appResult and flowId are
            // set, with flowId defaulting to empty, before handleSuccess calls parseResponse.
            pageDataDeferred?.await()?.also {
                Logger.d("PgV2Vm","updating pay page context")
                pageContext.appResult = it
                pageContext.flowId = (ObjectFactory.get("flowId") as String?) ?: ""
            }
            handleSuccess(settledResult.responseBody)
        }
    }


    override fun onCleared() {
        super.onCleared()
        // Cancelling the job cancels the coroutines started by reportCallStarted.
        job.cancel()
    }

}
