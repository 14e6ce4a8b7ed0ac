package app.helper

import app.bridge.ApiEndpoints
import app.events2.ObjectFactory
import app.events2.isTestEnvironment
import app.json.JsonFieldWriter
import app.json.SdkContext
import app.network.ApiClient
import app.network.NetworkResponse
import app.network.ApiClientProvider
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import org.json.JSONObject
import request.B2bPgV2RequestInternal

/** The payment screen's calls to the gateway. */
class PaymentHelper : ObjectFactoryInitializationStrategy {
    lateinit var objectFactory: ObjectFactory

    val networkClient: ApiClient get() = ApiClientProvider.resolveStrategy(objectFactory)

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean = true

    /**
     * Pays the order of a V2 request: its payment mode goes with the order token. A payment mode
     * that is not a JSON object is left out, so that the gateway refuses the call.
     */
    suspend fun executePgV2(request: B2bPgV2RequestInternal): NetworkResponse {
        val test = isTestEnvironment(objectFactory)
        val url = ApiEndpoints.buildUrl(objectFactory, if (test) "/apis/b2b-pg" else "/apis/pg", "/checkout/v2/sdk/order")
        val body = objectFactory.get(JsonFieldWriter::class.java)
            .put("paymentMode", runCatching { JSONObject(request.paymentMode) }.getOrNull())
            .put("sdkContext", objectFactory.get(SdkContext::class.java).toJsonObject())
        val headers = HashMap(request.headers)
        headers["Authorization"] = (if (test) "O-Bearer " else "Bearer ") + request.token
        return networkClient.sendRequest(url, body.toJsonString(), headers, false)
    }
}
