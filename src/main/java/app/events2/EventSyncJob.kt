/*
 * Suspend function object that fetches the EventIngestor from the factory and runs one batching
 * session, logging and swallowing any exception it throws; the constructor argument is ignored.
 */
package app.events2

import kotlinx.coroutines.CoroutineScope
import logging.Logger

internal class EventSyncJob(@Suppress("UNUSED_PARAMETER") completion: Any? = null) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Logger.d("PpeInternal", "syncing events")
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            eventIngestor.runEventBatching()
        } catch (e: Exception) {
            Logger.e("PpeInternal", "failure in event api", e)
        }
    }
}
