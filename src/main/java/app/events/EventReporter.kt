/*
 * Records an OTP resend result as a named event: the shared eventParams map takes the result, then
 * send gets an ingestor from the factory, copies every entry into a new event and saves it.
 */
package app.events

import app.events2.EventIngestor
import app.events2.getFactory
import logging.Logger

object EventReporter {

    internal val eventParams: HashMap<String, Any?> = hashMapOf()

    fun sendOtpResendResult(otpResendResult: String) {
        eventParams["result"] = otpResendResult
        send("EAZY_OTP_RESEND_RESULT")
    }

    private fun send(eventName: String) {
        try {
            val eventIngestor: EventIngestor = getFactory().get(EventIngestor::class.java)
            val event = eventIngestor.createEvent(eventName)
            for ((key, value) in eventParams) {
                event.put(key, value)
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            // Any failure is logged and dropped, so callers never see an error.
            Logger.e("EventDebug", "error in send event", e)
        }
    }
}
