/*
 * Suspend job that waits for PpeInternal initialization, then checks the stored event string
 * against the local size limit. When the count exceeds that limit, the whole preference store is
 * cleared and a SDK_EVENTS_FLUSHED event is passed to saveEvent, which stores it unless batching
 * is off. Failures while saving that marker are logged as warnings, and other failures inside the
 * try as errors.
 */
package app.events2

import kotlinx.coroutines.CoroutineScope
import logging.Logger
import storage.PreferenceStore

internal class PpeFlushJob(@Suppress("UNUSED_PARAMETER") completion: Any? = null) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PpeInternal.awaitInitialization()
        try {
            val savedEvents = getFactory().get(PreferenceStore::class.java).preferences.getString("1bca992e", null)
            if (savedEvents != null && !savedEvents.isBlank()) {
                if (getFactory().get(EventIngestor::class.java).isLocalEventLimitExceeded(savedEvents)) {
                    Logger.d("PpeInternal", "flushing all events")
                    getFactory().get(PreferenceStore::class.java).preferences.edit().clear().commit()
                    try {
                        val eventIngestor = getFactory().get(EventIngestor::class.java)
                        eventIngestor.saveEvent(
                            eventIngestor.createEvent("SDK_EVENTS_FLUSHED")
                        )
                    } catch (e: Exception) {
                        Logger.w("EventDebug", "error in send event", e)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("PpeInternal", "failure while checking local event size limit", e)
        }
    }
}
