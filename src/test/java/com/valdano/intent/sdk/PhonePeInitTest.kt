/*
 * Checks what PhonePe.init leaves behind: the values it puts in ObjectFactory, the earlier token
 * it clears, and where its INIT event ends up. With an app id, the sync job posts the event batch
 * to the ingestion endpoint with an x-app-id header, and the event store then drops the event.
 * Without an app id, the event stays in the store and no ingestion request is made.
 */
package com.valdano.intent.sdk

import android.util.Base64
import app.events2.ObjectFactory
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhonePeInitTest : SdkTestSupport() {
    @Test
    fun initStoresTheMerchantAndItsSyncJobSendsTheInitEventWithTheChecksum() {
        // Seeded before init so the test can see init clear a token left by an earlier payment.
        ObjectFactory.put("KEY_PRIMER_TOKEN", "from an earlier payment")
        assertTrue(PhonePe.init(app, "MID1", "f".repeat(70), PhonePeEnvironment.SANDBOX, false, "APP1"))

        assertNull(ObjectFactory.get("KEY_PRIMER_TOKEN"))
        assertEquals("MID1", ObjectFactory.get("com.valdano.android.sdk.MerchantId"))
        assertEquals(PhonePeEnvironment.SANDBOX, ObjectFactory.get("merchantSdkEnv"))
        assertEquals("APP1", ObjectFactory.get("com.valdano.android.sdk.AppId"))
        // The 70-character flow id passed to init is stored as 64 characters.
        assertEquals("f".repeat(64), ObjectFactory.get("flowId"))

        await("the checksum batch") { gateway.received().any { it.path == "/apis/pg-ingestion/apis/sdk/v3/event" } }
        val batch = gateway.received().first { it.path == "/apis/pg-ingestion/apis/sdk/v3/event" }
        assertEquals("APP1", batch.headers["x-app-id"])
        // The ingestion body carries the events as Base64 text under request, so it is decoded
        // before matching.
        val events = String(Base64.decode(org.json.JSONObject(batch.body).getString("request"), Base64.DEFAULT))
        assertTrue(events, events.contains("\"eventName\":\"SDK_API_CALLED\"") && events.contains("\"sdkApiName\":\"INIT\""))
        // The stand-in took it (its checksum held), so it is not stored back.
        await("the store to drop the sent event") { storedEvents().none { it.contains("\"sdkApiName\":\"INIT\"") } }
    }

    @Test
    fun withoutAnAppIdTheInitEventStaysStored() {
        assertTrue(PhonePe.init(app, "MID1", "flow-1", PhonePeEnvironment.RELEASE, false, null))
        assertTrue(storedEvents().any { it.contains("\"sdkApiName\":\"INIT\"") && it.contains("\"flowId\":\"flow-1\"") })
        // The config request shows that init's background work has run, so the check for no
        // ingestion request that follows is not made too early.
        await("the config call") { gateway.received().any { it.path.contains("/config") } }
        assertTrue(gateway.received().none { it.path.contains("pg-ingestion") })
    }
}
