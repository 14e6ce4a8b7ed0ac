/*
 * Records SDK usage analytics. It follows the same create, fill and save sequence through the
 * EventIngestor from getFactory(), and logs any Exception instead of passing it on.
 * trackUserAccountInit delegates to trackSdkApiCall, which merges caller fields after the API
 * name.
 */
package app.bridge

import app.events2.getFactory
import app.events2.EventIngestor
import logging.Logger

object SdkEventTracker {

    fun trackUserAccountInit() {
        // Passing null adds no extra fields, so the event carries only sdkApiName.
        trackSdkApiCall(SdkApiName.SDK_PHONEPE_USER_ACCOUNT_INIT, null)
    }

    fun trackSdkApiCall(sdkApiName: SdkApiName, map: Map<String, Any?>?) {
        // sdkApiName is put first and putAll runs after it, so a caller map holding "sdkApiName"
        // overwrites the enum name. For example, map {"k" to 1} yields
        // {sdkApiName=SDK_PHONEPE_USER_ACCOUNT_INIT, k=1}.
        val customMap =
            mapOf<String, Any?>("sdkApiName" to sdkApiName.name).toMutableMap().apply {
                map?.also { putAll(it) }
            }
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent("SDK_API_CALLED")
            for ((key, value) in customMap) {
                event.putField(key, value)
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }

    fun trackSdkError(errorDescription : String?) {
        // A null description is stored as an empty string.
        val customMap = mapOf<String, Any?>("error" to (errorDescription ?: ""))
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent("SDK_ERROR")
            for ((key, value) in customMap) {
                event.putField(key, value)
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }

    fun trackAppNotInstalled() {
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            // No fields are put, so the event carries only its name.
            eventIngestor.saveEvent(eventIngestor.createEvent("APP_NOT_INSTALLED"))
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }
}
