/*
 * Records bridge analytics events. Each method builds a map of fields, gets the EventIngestor from
 * getFactory(), creates an event under a fixed name, copies every map entry into it with putField
 * and then saves it. An Exception thrown during lookup, creation, filling or saving is logged
 * under "EventDebug" rather than passed to the caller.
 */
package app.bridge

import app.events2.getFactory
import app.events2.EventIngestor
import logging.Logger

object BridgeEventTracker {

    fun trackIntentStarted(requestModel: String?, contextModel : String?, callbackModel : String ?) {
        // Null models are stored as empty strings, so request, context and callback keys are
        // always present.
        val customMap =
            mapOf<String, Any?>("request" to (requestModel ?: ""),"context" to (contextModel ?: ""),"callback" to (callbackModel ?: ""))
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent("BRIDGE_INVOKE_APP_INTENT_STARTED")
            for ((key, value) in customMap) {
                event.putField(key, value)
            }
            // Saving happens only after every field is put, so an exception in putField means the
            // event is not saved.
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }

    fun trackOneClickPayPossibleSent() {
        // All fields are constant: status is always SUCCESS, bridgeName is fixed and result is
        // empty, since the method takes no input.
        val customMap =
            mapOf<String, Any>("status" to "SUCCESS", "bridgeName" to "isOneClickPayPossible", "result" to "" )
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent("BRIDGE_CALLBACK_SENT")
            for ((key, value) in customMap) {
                event.putField(key, value)
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }

    fun trackIntentResponseReturned(result: String, response: String?) {
        val customMap =
            mapOf<String, Any?>("result" to result, "response" to (response ?: ""))
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent("BRIDGE_INVOKE_APP_INTENT_RESPONSE_RETURNED")
            for ((key, value) in customMap) {
                event.putField(key, value)
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
    }
}
