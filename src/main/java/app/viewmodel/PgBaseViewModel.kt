/*
 * Holds the shared state and result handling for the payment view models. A subclass starts its
 * call from reportCallStarted, and the reply ends in handleSuccess or handleFailure. Each of these
 * records an analytics event, posts one PgViewState.ApiResponse to resultLiveData and sets
 * loadingLiveData back to false. handleSuccess uses the subclass's parseResponse to turn the body
 * into an ApiResult, while handleFailure wraps an HttpError. Every event send sits in a try/catch
 * that only logs, so an analytics error does not stop the result from being posted.
 */
package app.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.events2.EventIngestor
import app.events2.ObjectFactory
import app.events2.getFactory
import app.helper.PaymentHelper
import app.json.SdkContext
import logging.Logger
import app.state.ApiResult
import app.state.PgViewState

abstract class PgBaseViewModel(
    internal val objectFactory: ObjectFactory,
    bundle: Bundle?
) : ViewModel() {

    /**
     * Resolved from the factory once, when the view model is constructed.
     */
    val paymentHelper: PaymentHelper = objectFactory.get(
        PaymentHelper::class.java
    )

    /**
     * Written with postValue only, so results can come from background threads and reach observers
     * on the main thread; posts made in quick succession may be merged into the latest.
     */
    val resultLiveData : MutableLiveData<PgViewState> = MutableLiveData()

    /**
     * Starts false, and both result handlers reset it to false after posting a result.
     */
    val loadingLiveData : MutableLiveData<Boolean> = MutableLiveData(false)

    val openIntentApp: String? = bundle?.getString("openIntentWithApp")

    val sdkContext = bundle?.getParcelable<SdkContext>("sdk_context")

    /**
     * Raw body of the latest successful reply; failures leave it unchanged.
     */
    var lastResponse: String? = null

    companion object {
        /**
         * Static, so a failed app launch can be reported without a view model; null intentUri or
         * targetPackageName values are kept in the map and passed to putField.
         */
        @JvmStatic
        fun sendOpenAppFailedEvent(intentUri: String?, targetPackageName: String?, failureReason: String) {

            val mapData = mapOf(
                "intentUri" to intentUri,
                "targetPackageName" to targetPackageName,
                "failureReason" to failureReason
            )
            try {
                val eventIngestor = getFactory().get(EventIngestor::class.java)
                val event = eventIngestor.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
                for ((key, value) in mapData) {
                    event.putField(key, value)
                }
                eventIngestor.saveEvent(event)
            } catch (e: Exception) {
                Logger.e("EventDebug", "error in send event", e)
            }
        }
    }

    /**
     * Maps a reply body, possibly null, to an ApiResult; called from handleSuccess on whatever
     * thread delivered the reply.
     */
    internal abstract fun parseResponse(response: String?): ApiResult

    fun handleSuccess(response: String?) {
        lastResponse = response
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            eventIngestor.saveEvent(eventIngestor.createEvent("B2B_PG_API_CALL_SUCCESS"))
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }

        // parseResponse runs outside the try block, so an exception while parsing reaches the
        // caller after lastResponse is set and the event is saved, and nothing is posted.
        resultLiveData.postValue(PgViewState.ApiResponse(parseResponse(response)))
        loadingLiveData.postValue(false)
    }

    fun handleFailure(error: String?, responseCode: Int) {
        val connectivityManager = ObjectFactory.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With a connection, a null error and code 500 the text is "Something went wrong: 500";
        // with no active network, or null network info, it is "Network unavailable." whatever the
        // server sent.
        val result = if (connectivityManager.activeNetworkInfo?.isConnectedOrConnecting == true) {
            error ?: "Something went wrong: $responseCode"
        } else {
            "Network unavailable."
        }
        // The event carries the derived message, not the raw error, and the code as a string.
        val mapData = mapOf(
            "responseCode" to responseCode.toString(),
            "error" to result
        )

        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent("B2B_PG_API_CALL_FAILED")
            for ((key, value) in mapData) {
                event.putField(key, value)
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }

        // Failures are also posted as PgViewState.ApiResponse; observers tell them apart by the
        // HttpError payload.
        resultLiveData.postValue(
            PgViewState.ApiResponse(ApiResult.HttpError(result, responseCode))
        )
        loadingLiveData.postValue(false)
    }

    /**
     * Open so that subclasses call super first to log the start event and then issue their own
     * request.
     */
    open fun reportCallStarted() {
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            eventIngestor.saveEvent(eventIngestor.createEvent("B2B_PG_API_CALL_STARTED"))
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }
}
