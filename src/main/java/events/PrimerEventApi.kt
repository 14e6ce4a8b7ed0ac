/*
 * Builds the token-authorised event request. The body is the shared EventPayload filled with the
 * parsed events and the SDK context, sent as plain JSON, and the token goes in the Authorization
 * header.
 */
package events

import analytics.AnalyticsEvent
import analytics.EventPayload
import app.events2.ObjectFactory
import app.events2.getEnvironment
import app.json.SdkContext
import app.network.ApiAuth
import app.network.ApiConfig.ApiHost
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import logging.Logger
import org.json.JSONArray
import org.json.JSONException

internal class PrimerEventApi(
    private val apiAuth: ApiAuth.PrimerTokenAuth,
    private val events: Array<String>,
    private val objectFactory: ObjectFactory,
) : EventRequest {

    override fun buildRequestBody(): String {
        // Each string becomes a JSON object, and the list's toString yields text like [{...},
        // {...}], which is parsed back into a JSONArray; an empty batch gives [].
        val eventsJson = events.map { AnalyticsEvent.create(objectFactory, it).toJsonObject() }.toString()

        val payload = objectFactory.get(EventPayload::class.java)
        val eventsArray = try {
            JSONArray(eventsJson)
        } catch (e: JSONException) {
            Logger.e(
                "ObjectFactory",
                String.format("JSONException with msg = {%s} for the key {%s}", e.message, eventsJson),
                e,
            )
            // On a parse failure the error is logged and null is passed as the events value, so
            // the request is still built.
            null
        }
        payload.put("events", eventsArray)
        payload.put("sdkContext", objectFactory.get(SdkContext::class.java).toJsonObject())

        return payload.toJsonString().replace("\n", "")
    }

    override fun getHeaders(): Map<String, String> = mapOf("Authorization" to apiAuth.token)

    override fun resolveBaseUrl(objectFactory: ObjectFactory): String {
        // Sandbox, stage and stage-simulator map to their own hosts; any other environment falls
        // back to production, and the ingestion prefix is added before getPath.
        val host = when (getEnvironment(objectFactory)) {
            PhonePeEnvironment.SANDBOX -> ApiHost.SIMULATOR_UAT
            PhonePeEnvironment.STAGE -> ApiHost.API_STAGE
            PhonePeEnvironment.STAGE_SIMULATOR -> ApiHost.SIMULATOR_STAGE
            else -> ApiHost.API_PRODUCTION
        }
        return host.baseUrl + "/apis/pg-ingestion"
    }

    override fun getPath(): String = "/client/v1/events/batch"
}
