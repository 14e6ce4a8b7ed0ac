/*
 * Drives one B2B payment API call and turns its JSON reply into an ApiResult for the base class to
 * post. reportCallStarted builds the URL and a JSON body from the bundled request and sdkContext,
 * then posts through the network client with this object as the ApiListener. onSuccess and onError
 * pass the reply to the base class's handleSuccess or handleFailure, and handleSuccess calls
 * parseResponse here to pick the next step.
 */
package app.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.apimodels.B2bResponse
import app.events2.ObjectFactory
import app.json.JsonFieldWriter
import app.network.ApiListener
import app.state.ApiResult
import d4.SdkResponse
import app.bridge.ApiEndpoints.buildUrl
import com.valdano.intent.sdk.api.B2BPGRequest
import org.json.JSONObject

class B2bViewModel(
    objectFactory: ObjectFactory,
    bundle: Bundle?
) : PgBaseViewModel(objectFactory, bundle), ApiListener {

    /**
     * Null when the bundle is absent or has no "request" entry, in which case reportCallStarted
     * throws at its !! check.
     */
    internal val request = bundle?.getParcelable<B2BPGRequest>("request")

    class B2bViewModelFactory(
        private val objectFactory: ObjectFactory,
        private val bundle: Bundle?
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return B2bViewModel(objectFactory, bundle) as T
        }
    }

    override fun onSuccess(response: String?) {
        handleSuccess(response)
    }

    override fun onError(error: String?, responseCode: Int) {
        handleFailure(error, responseCode)
    }

    /**
     * Checks run in order and the first match wins: success=false, then
     * data.instrumentResponse.type of UPI_COLLECT, then a non-blank intentUrl, then a non-blank
     * redirectInfo.url; anything else becomes Failure carrying the raw text.
     */
    override fun parseResponse(response: String?): ApiResult {
        val pgResponse = JsonFieldWriter.fromJsonString(response, objectFactory, B2bResponse::class.java) ?: return ApiResult.Failure(response)
        // A missing success field yields null, which is not false, so the reply still goes on to
        // be examined.
        if (pgResponse.get<Boolean?>("success") == false) {
            return ApiResult.Failure(response)
        }

        // Kotlin's nullable equals is used, so a missing type compares false instead of throwing,
        // and the match ignores case.
        val type = JsonFieldWriter.getOrNull(JsonFieldWriter.getOrNull(pgResponse["data"] as JSONObject?, "instrumentResponse") as JSONObject?, "type") as String?
        if(type.equals("UPI_COLLECT",true)) {
            return ApiResult.Collect
        }
        val intentUrl = JsonFieldWriter.getOrNull(JsonFieldWriter.getOrNull(pgResponse["data"] as JSONObject?, "instrumentResponse") as JSONObject?, "intentUrl") as String?
        if(!intentUrl.isNullOrBlank()) {
            // openIntentApp defaults to an empty string when the bundle named no app.
            return ApiResult.OpenIntent(intentUrl, openIntentApp ?: "")
        }
        val redirectUrl = JsonFieldWriter.getOrNull(JsonFieldWriter.getOrNull(JsonFieldWriter.getOrNull(pgResponse["data"] as JSONObject?, "instrumentResponse") as JSONObject?, "redirectInfo") as JSONObject?, "url") as String?
        if(!redirectUrl.isNullOrBlank()) {
            return ApiResult.OpenWebView(redirectUrl, SdkResponse())
        }

        return ApiResult.Failure(response)
    }

    override fun reportCallStarted() {
        super.reportCallStarted()
        val helper = paymentHelper
        val b2bRequest = request!!
        // Without an apiUrl on the request, the path falls back to /pg/v1/pay.
        val url = buildUrl(helper.objectFactory, "/apis/hermes", b2bRequest.apiUrl ?: "/pg/v1/pay")
        val body = helper.objectFactory.get(JsonFieldWriter::class.java).also {
            // request data and sdkContext are each added only when non-null.
            b2bRequest.data?.let { data ->
                it.put("request", data)
            }
            sdkContext?.also { sdkContext ->
                it.put("sdkContext", sdkContext.toJsonObject())
            }
        }.toJsonString()
        // Passing this as the listener sends the reply back through onSuccess or onError.
        helper.networkClient.post(url, b2bRequest.headersMap, body, this)
    }
}
