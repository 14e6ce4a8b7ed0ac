/*
 * Robolectric tests of event saving and batching. Events saved through EventIngestor go into the
 * event store. sendBatch sends up to the given count with the order token and stores back whatever
 * is left over or refused. The flush job replaces a store that has grown past its limit with a
 * single event.
 */
package com.valdano.intent.sdk

import app.events2.EventIngestor
import app.events2.PpeFlushJob
import app.events2.getFactory
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import app.events2.ObjectFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class EventsTest : SdkTestSupport() {
    private lateinit var ingestor: EventIngestor

    @Before
    fun initWithoutSync() {
        PhonePe.init(app, "MID2", "flow", PhonePeEnvironment.SANDBOX, false, null)
        // Init's failure event must be stored before the clear, or it could land in a test's
        // otherwise empty store.
        await("the config sync to end") { storedEvents().any { it.contains("SDK_SYNC_CONFIG_FAILED") } }
        eventStore().edit().clear().commit()
        ingestor = getFactory().get(EventIngestor::class.java)
    }

    private fun save(vararg names: String) = names.forEach { ingestor.saveEvent(ingestor.createEvent(it)) }

    private fun names(events: List<String>) = events.map { JSONObject(it).getString("eventName") }

    /**
     * Runs on Dispatchers.IO because the request client refuses the main thread.
     */
    private fun sendBatch(size: Int) = runBlocking(Dispatchers.IO) {
        ingestor.sendBatch(getFactory().get(PreferenceStore::class.java), size)
    }

    @Test
    fun batchGoesWithTheOrderTokenAndARefusedOneIsStoredAgain() {
        val token = gateway.createOrder("order-1")
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
        save("E1", "E2", "E3")
        // A batch size of 6 covers all three events, so one request carries them and the store
        // empties.
        sendBatch(6)
        val batch = gateway.received().last()
        assertEquals("/apis/pg-ingestion/client/v1/events/batch", batch.path)
        assertEquals(token, batch.headers["authorization"])
        assertEquals(listOf("E1", "E2", "E3"), names(JSONObject(batch.body).getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it).toString() } }))
        assertEquals(emptyList<String>(), storedEvents())

        // The gateway refuses a token with no order, so both events go back into the store.
        ObjectFactory.put("KEY_PRIMER_TOKEN", "token-of-no-order")
        save("E4", "E5")
        sendBatch(6)
        assertEquals(listOf("E4", "E5"), names(storedEvents()))
    }

    @Test
    fun eventsPastTheBatchSizeGoBackToTheStoreInOrder() {
        ObjectFactory.put("KEY_PRIMER_TOKEN", gateway.createOrder("order-2"))
        save(*Array(10) { "E$it" })
        // Example: E0 to E9 with size 6 sends E0 to E5 and stores E6 to E9 back in their order.
        sendBatch(6)
        assertEquals(6, JSONObject(gateway.received().last().body).getJSONArray("events").length())
        assertEquals(listOf("E6", "E7", "E8", "E9"), names(storedEvents()))
    }

    @Test
    fun aRunWithBatchingOffLeavesTheNextRunFree() {
        settings().edit().putBoolean("event_batching_enabled", false).commit()
        // The disabled run must return without holding anything that would stop the enabled run
        // after it from sending E1.
        runBlocking { ingestor.runEventBatching() }
        settings().edit().putBoolean("event_batching_enabled", true).commit()
        ObjectFactory.put("KEY_PRIMER_TOKEN", gateway.createOrder("order-4"))
        save("E1")
        runBlocking(Dispatchers.IO) { ingestor.runEventBatching() }
        assertEquals(listOf("E1"), names(JSONObject(gateway.received().last().body).getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it).toString() } }))
    }

    @Test
    fun savedEventsCarryTheTrackingFieldsAndACounter() {
        ObjectFactory.put("merchantOrderId", "order-3")
        save("E1", "E2")
        val (first, second) = storedEvents().map { JSONObject(it).getJSONObject("eventData") }
        assertEquals("order-3", first.getString("merchantOrderId"))
        assertEquals("flow", first.getString("flowId"))
        // The event's session id is the factory's session id with its dashes removed.
        assertEquals(ObjectFactory.sessionId!!.replace("-", ""), first.getString("sessionId"))
        // The counter rises by one with each saved event.
        assertEquals(first.getLong("sdkEventCounter") + 1, second.getLong("sdkEventCounter"))

        // With ingestion off, saving drops E3 and the store keeps two events.
        settings().edit().putBoolean("event_batching_event_ingestion_enabled", false).commit()
        save("E3")
        assertEquals(2, storedEvents().size)
    }

    @Test
    fun aStoreOverTheLocalLimitIsFlushedToOneEvent() {
        // With a limit of 5, five stored events stay. The sixth takes the store over the limit,
        // and the flush job then leaves only SDK_EVENTS_FLUSHED.
        settings().edit().putLong("event_local_event_size_limit", 5).commit()
        save("E1", "E2", "E3", "E4", "E5")
        runBlocking { PpeFlushJob().invoke(this) }
        assertEquals(5, storedEvents().size)

        save("E6")
        runBlocking { PpeFlushJob().invoke(this) }
        assertEquals(listOf("SDK_EVENTS_FLUSHED"), names(storedEvents()))
    }
}
