/*
 * Keeps analytics events as one delimiter-joined string in a preference store and uploads them in
 * fixed-size batches. saveEvent adds tracking fields to each event and appends its JSON to the
 * stored string. sendBatch takes the first batch off that string, writes the rest back and hands
 * the batch to EventApi. runEventBatching repeats sendBatch on a delay while a network is
 * connected, until a scheduled timeout clears a shared flag. init must run first, since most
 * methods read the lateinit objectFactory.
 */
package app.events2

import analytics.AnalyticsEvent
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.json.JsonFieldWriter
import app.models.IntentSDKConfig
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.EventApi
import kotlinx.coroutines.delay
import logging.Logger
import org.json.JSONObject
import storage.PreferenceStore
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.math.min

internal class EventIngestor : ObjectFactoryInitializationStrategy {

    /**
     * Set only by init; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var objectFactory: ObjectFactory
    companion object {
        /**
         * Shared by every instance in the process, so a second runEventBatching call returns at
         * once while one loop is active.
         */
        private var syncRunning = false
        /**
         * Starts at 0 and gives each event stamped by addTrackingFields the next number, across
         * all instances.
         */
        private val eventCounter = AtomicLong()
    }

    /**
     * Runs one batching session: it reads delay, timeout and batch size from IntentSDKConfig,
     * schedules a timeout, then loops send-then-delay. With the defaults of 15000 ms delay and
     * 600000 ms timeout, a session makes about 40 passes.
     */
    suspend fun runEventBatching() {

        if (syncRunning) {
            Logger.d("EventIng", "event job is already running, ignoring")
            return
        }

        syncRunning = true

        val preferenceStore = objectFactory.get(PreferenceStore::class.java)
        val executorService = Executors.newSingleThreadScheduledExecutor()
        var delayMs: Long
        var maxRunDurationMs: Long
        var perBatchEventSize: Int

        objectFactory.get(IntentSDKConfig::class.java).apply {
            // The guard is reset before returning here, or later sessions would never start.
            if (!preferences.getBoolean("event_batching_enabled", true)) {
                Logger.d("EventIng", "event batching not enabled")
                syncRunning = false
                return
            }
            delayMs = preferences.getLong("event_batching_delay_ms", 15000L)
            maxRunDurationMs = preferences.getLong("event_batching_timeout_ms", 600000L)
            perBatchEventSize = preferences.getInt("event_batching_batch_size_int", 6)
        }

        // Mutable box shared between this loop and the timeout task running on the executor
        // thread.
        val shouldEventSyncHappen = Ref.BooleanRef()
        shouldEventSyncHappen.element = true

        // The timeout only flips the flag, so a send or delay already in progress finishes before
        // the loop sees the flag and exits.
        executorService.schedule(Runnable {
            stopSyncOnTimeout(shouldEventSyncHappen, executorService)
        }, maxRunDurationMs, TimeUnit.MILLISECONDS)

        try {
            while (shouldEventSyncHappen.element) {
                val cm = objectFactory.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
                // A null active network counts as disconnected, and the loop still waits delayMs
                // before it checks again.
                val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true
                if (!isConnected) {
                    Logger.d("EventIng", "network not available for event ingestion")
                } else {
                    Logger.d("EventIng", "submitting event batch")
                    sendBatch(preferenceStore, perBatchEventSize)
                }
                delay(delayMs)
            }
        } catch (e: Exception) {
            Logger.e("EventIng", "caught error in event ingestion", e)
        } finally {
            Logger.d("EventIng", "event sync can now happen again")
            syncRunning = false
        }

    }

    /**
     * Runs once on the executor thread after maxRunDurationMs; shutting the executor down lets its
     * thread end.
     */
    private fun stopSyncOnTimeout(shouldEventSyncHappen: Ref.BooleanRef, executorService: ScheduledExecutorService) {
        Logger.d("EventIng", "stopping event sync")
        shouldEventSyncHappen.element = false
        executorService.shutdown()
    }

    /**
     * Sends at most perBatchEventSize events and puts the rest back. Example with 8 stored events
     * and a batch size of 6: events 0 to 5 form the batch, event 6 is written with a trailing
     * delimiter and event 7 without one, so savedBackCount is 2 and the store holds those two
     * events joined.
     */
    suspend fun sendBatch(preferenceStore: PreferenceStore, perBatchEventSize: Int) {
        val prevSdkEvents = preferenceStore.preferences.getString("1bca992e", null)

        if (prevSdkEvents == null || prevSdkEvents.isBlank()) {
            Logger.d("EventIng", "no event to sync")
            return
        }

        // The whole store is emptied before the split, so only the events written back below stay
        // stored.
        preferenceStore.preferences.edit().clear().commit()
        // A string with no delimiter yields a one-element list.
        val eventsList: List<String> = prevSdkEvents.split("@%#")

        // When fewer events are stored than a full batch, the array is sized to the list instead.
        val batchSizeRelevant = min(perBatchEventSize, eventsList.size)
        val eventBatch: Array<String> = Array(batchSizeRelevant) { "" }

        var savedBackCount = 0

        if (eventsList.size >= perBatchEventSize) {
            for (index in 0 until perBatchEventSize) {
                eventBatch[index] = eventsList[index]
            }
            // events beyond the batch go back into the store
            val eventsToSaveAgain = StringBuilder()
            // Stops one short of the last event so that event can be appended without a trailing
            // delimiter; when the list is exactly one batch long, this range and the check below
            // are both empty.
            for (index in perBatchEventSize until eventsList.size - 1) {
                eventsToSaveAgain.append(eventsList[index])
                eventsToSaveAgain.append("@%#")
                savedBackCount += 1
            }
            if (eventsList.size > perBatchEventSize) {
                eventsToSaveAgain.append(eventsList[eventsList.size - 1])
                savedBackCount += 1
            }
            Logger.i("EventIng", "total events = ${eventsList.size}, batch made of size = ${eventBatch.size}, events getting saved back into pref = $savedBackCount")
            if (eventsToSaveAgain.length > 0) {
                saveEvents(preferenceStore, eventsToSaveAgain.toString())
            }
        } else if (eventsList.isNotEmpty()) {
            Logger.d("EventIng", "submitting smaller batch of size ${eventsList.size}")
            eventsList.forEachIndexed { index, element -> eventBatch[index] = element }
        }
        // Runs after the store was already updated, so the batch is no longer held locally when
        // this call is made.
        EventApi.sendEvents(objectFactory, eventBatch)
    }


    /**
     * Appends to any existing stored string with the delimiter between, which keeps events in
     * arrival order; when the key is absent, the new data alone is stored.
     */
    private fun saveEvents(prefs: PreferenceStore, currEventData: String) {
        val eventsFromPref = prefs.preferences.getString("1bca992e", null)
        if (eventsFromPref != null) {
            prefs.putString("1bca992e", "$eventsFromPref@%#$currEventData")
        } else {
            prefs.putString("1bca992e", currEventData)
        }
    }

    /**
     * Exceptions are logged and not rethrown; when batching or ingestion is off, the event is
     * dropped.
     */
    internal fun saveEvent(event: AnalyticsEvent) {
        try {
            val factory = getFactory()
            if (!isBatchingEnabled()) {
                return
            }
            addTrackingFields(event)
            val eventJson = event.toJsonString()
            Logger.d("EventIng", "new event to save= $eventJson")
            saveEvents(factory.get(PreferenceStore::class.java), eventJson)
        } catch (e: Exception) {
            Logger.e("EventIng", "exception while saving event", e)
        }
    }

    /**
     * Counts events as delimiters plus one, stepping past each 3-character match. For "a@%#b@%#c"
     * it finds two delimiters, so the count is 3, which is compared with the limit (default 100)
     * by strict greater-than. Null or blank data counts as 0.
     */
    internal fun isLocalEventLimitExceeded(eventData: String?): Boolean {
        val eventLimit = objectFactory.get(IntentSDKConfig::class.java).preferences
            .getLong("event_local_event_size_limit", 100L)
        var savedEventsSize = 0
        if (eventData != null && !eventData.isBlank()) {
            // one event plus one per delimiter
            var pos = 0
            savedEventsSize = 1
            while (pos != -1) {
                pos = eventData.indexOf("@%#", pos)
                if (pos != -1) {
                    savedEventsSize++
                    pos += 3
                }
            }
        }
        return savedEventsSize > eventLimit
    }

    /**
     * Takes an AnalyticsEvent from the factory and sets its eventName.
     */
    internal fun createEvent(eventName: String): AnalyticsEvent {
        return objectFactory.get(AnalyticsEvent::class.java).apply {
            put("eventName", eventName)
        }
    }

    /**
     * Both the batching switch and the ingestion switch must be on, and each defaults to true when
     * unset.
     */
    private fun isBatchingEnabled(): Boolean {
        val featureConfig = objectFactory.get(IntentSDKConfig::class.java)
        return featureConfig != null &&
                featureConfig.preferences.getBoolean("event_batching_enabled", true) &&
                featureConfig.preferences.getBoolean("event_batching_event_ingestion_enabled", true)
    }

    /**
     * Must precede other calls that read objectFactory; initBundle is not used.
     */
    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed() = true

    /**
     * Each of the four static lookups is written into the event's eventData object only when
     * present. The sessionId has its dashes stripped and falls back to an empty string.
     */
    private fun addTrackingFields(event: AnalyticsEvent) {
        // add transactionId
        ObjectFactory.get("transactionId")?.let {
            JsonFieldWriter.put(event["eventData"] as JSONObject?, event.getObjectFactory(), "transactionId", it)
        }
        ObjectFactory.get("merchantOrderId")?.let {
            JsonFieldWriter.put(event["eventData"] as JSONObject?, event.getObjectFactory(), "merchantOrderId", it)
        }
        ObjectFactory.get("merchantUserId")?.let {
            JsonFieldWriter.put(event["eventData"] as JSONObject?, event.getObjectFactory(), "merchantUserId", it)
        }
        ObjectFactory.get("flowId")?.let {
            JsonFieldWriter.put(event["eventData"] as JSONObject?, event.getObjectFactory(), "flowId", it)
        }
        event.putField("sessionId", objectFactory.sessionId?.replace("-", "") ?: "")
        // getAndIncrement keeps each counter value unique even when events are saved from several
        // threads.
        event.putField("sdkEventCounter", eventCounter.getAndIncrement())
    }
}
