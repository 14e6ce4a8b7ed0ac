/*
 * Builds the checksum-signed event request, where the events payload is sent Base64-encoded inside
 * a {"request": ...} wrapper and authenticated by a hash header plus the app id. The payload is
 * encoded once at construction, and both buildRequestBody and getHeaders read that same string, so
 * the checksum is computed over exactly the body that is sent.
 */
package events

import analytics.AnalyticsEvent
import analytics.EventPayload
import android.util.Base64
import app.bridge.ChecksumHasher
import app.events2.ObjectFactory
import app.events2.getEnvironment
import app.json.SdkContext
import app.network.ApiAuth
import app.network.ApiConfig.ApiHost
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import java.nio.charset.Charset
import logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class SdkChecksumEventApi(
    private val apiAuth: ApiAuth.SdkChecksumAuth,
    private val events: Array<String>,
    private val objectFactory: ObjectFactory,
) : EventRequest {

    /**
     * Computed in the initializer so the body and checksum share one encoding; the constructor
     * properties are already set when it runs.
     */
    private val base64Payload = encodePayload()

    override fun buildRequestBody(): String {
        val json = JSONObject()
        json.put("request", base64Payload)
        return json.toString()
    }

    override fun getHeaders(): Map<String, String> {
        // Checksum is the hex-encoded hash of payload + path + salt
        var sdkChecksum: String? = null
        try {
            val salt = objectFactory.getChecksumSalt()
            // The hashed text repeats the path returned by getPath, so changing one without the
            // other makes the checksum cover a different path than the one the request goes to.
            val hash = ChecksumHasher.hash(base64Payload + "/apis/sdk/v3/event" + salt)
            val hex = StringBuilder()
            for (byte in hash) {
                // Masking with 0xff turns a signed byte into 0..255, e.g. -6 becomes fa; a single
                // digit such as 5 is padded to 05 so every byte yields two characters.
                val digits = Integer.toHexString(byte.toInt() and 0xff)
                if (digits.length == 1) {
                    hex.append('0')
                }
                hex.append(digits)
            }
            sdkChecksum = hex.toString()
        } catch (e: Exception) {
            Logger.e("Utils", "error in getting checksum : " + e.message, e)
        }
        return buildMap {
            put("X-SDK-CHECKSUM", sdkChecksum!!)
            put("X-APP-ID", apiAuth.appId)
        }
    }

    override fun resolveBaseUrl(objectFactory: ObjectFactory): String {
        val host = when (getEnvironment(objectFactory)) {
            PhonePeEnvironment.SANDBOX -> ApiHost.SIMULATOR_UAT
            PhonePeEnvironment.STAGE -> ApiHost.API_STAGE
            PhonePeEnvironment.STAGE_SIMULATOR -> ApiHost.SIMULATOR_STAGE
            else -> ApiHost.API_PRODUCTION
        }
        return host.baseUrl + "/apis/pg-ingestion"
    }

    override fun getPath(): String = "/apis/sdk/v3/event"

    private fun encodePayload(): String {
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
            null
        }
        payload.put("events", eventsArray)
        payload.put("sdkContext", objectFactory.get(SdkContext::class.java).toJsonObject())

        val jsonString = payload.toJsonString().replace("\n", "")
        // NO_WRAP keeps the Base64 output on one line, so no newlines enter the JSON body or the
        // hashed text.
        return Base64.encodeToString(jsonString.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
    }
}
