/*
 * Robolectric tests of the merchant config sync that init starts. The gateway's config JSON is
 * copied into settings keys, and the expiry is the sync time plus validForMs. A failed sync pushes
 * the expiry forward by the stored validity and saves a failure event, a non-JSON answer stores
 * nothing, and an unexpired config is not fetched again.
 */
package com.valdano.intent.sdk

import app.events2.getFactory
import com.sun.net.httpserver.HttpServer
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import sdk.config.SdkConfigSync

@RunWith(RobolectricTestRunner::class)
class ConfigSyncTest : SdkTestSupport() {
    @Test
    fun initSyncsTheMerchantConfigIntoTheSettings() {
        gateway.setMerchantConfig("MID3", """{"eventBatching":{"enabled":true,"eventIngestionEnabled":false,"batchSize":3,
            "delayMs":100,"timeoutMs":2000,"localEventSizeLimit":50},"paymentOptions":{"enabled":false,"timeoutMs":1500},
            "validForMs":60000}""")
        val before = System.currentTimeMillis()
        PhonePe.init(app, "MID3", "flow", PhonePeEnvironment.STAGE, false, null)
        await("the config") { settings().contains("sdk_config_valid_till_ms") }

        val config = settings()
        // single() also checks that init made exactly one request, to the merchant's config path.
        assertEquals("/apis/pg-meta/apis/sdk/v3/merchants/MID3/config", gateway.received().single().path)
        assertEquals(3, config.getInt("event_batching_batch_size_int", 0))
        assertEquals(100, config.getLong("event_batching_delay_ms", 0))
        assertEquals(2000, config.getLong("event_batching_timeout_ms", 0))
        assertEquals(50, config.getLong("event_local_event_size_limit", 0))
        assertFalse(config.getBoolean("event_batching_event_ingestion_enabled", true))
        assertFalse(config.getBoolean("payment_options_is_enabled", true))
        assertEquals(1500, config.getLong("payment_options_api_timeout", 0))
        assertEquals(60000, config.getLong("sdk_config_valid_for_ms", 0))
        // With validForMs 60000 the expiry is the sync time plus 60000. The sync ran between
        // before and this assert, so the expiry lies between those two times plus 60000.
        assertTrue(config.getLong("sdk_config_valid_till_ms", 0) in before + 60000..System.currentTimeMillis() + 60000)
    }

    @Test
    fun aFailedSyncPushesTheExpiryByTheLastValidityAndSavesItsEvent() {
        // Seeds a validity of 120000 from an earlier sync. MID-UNKNOWN gets a 404, so the expiry
        // becomes the failure time plus 120000.
        settings().edit().putLong("sdk_config_valid_for_ms", 120000).commit()
        val before = System.currentTimeMillis()
        PhonePe.init(app, "MID-UNKNOWN", "flow", PhonePeEnvironment.STAGE, false, null)
        await("the failure event") { storedEvents().any { it.contains("SDK_SYNC_CONFIG_FAILED") } }
        assertTrue(settings().getLong("sdk_config_valid_till_ms", 0) in before + 120000..System.currentTimeMillis() + 120000)
        assertTrue(storedEvents().single { it.contains("SDK_SYNC_CONFIG_FAILED") }.contains("\"responseCode\":404"))
    }

    @Test
    fun aConfigAnswerThatIsNotJsonStoresNothing() {
        // Port 0 lets the system pick a free port, read back below through busy.address.
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        busy.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("<html>gateway busy</html>".toByteArray()) }
        }
        busy.start()
        // Points the SDK's requests at this server instead of the gateway.
        System.setProperty("valdano.sdk.baseUrl", "http://127.0.0.1:${busy.address.port}")
        PhonePe.init(app, "MID3", "flow", PhonePeEnvironment.STAGE, true, null)
        await("the parse failure") { ShadowLog.getLogsForTag("ConfigApi").any { it.msg == "not able to parse sdkConfigResponse" } }
        assertFalse(settings().contains("sdk_config_valid_till_ms"))
        busy.stop(0)
    }

    @Test
    fun anUnexpiredConfigIsNotFetched() {
        PhonePe.init(app, "MID3", "flow", PhonePeEnvironment.STAGE, false, null)
        // Waits for init's own sync to end before seeding the expiry, so only the direct sync
        // below sees it.
        await("the first sync") { storedEvents().any { it.contains("SDK_SYNC_CONFIG_FAILED") } }
        settings().edit().putLong("sdk_config_valid_till_ms", System.currentTimeMillis() + 60000).commit()
        // Runs on Dispatchers.IO because the request client refuses the main thread, which runs
        // the test.
        runBlocking(Dispatchers.IO) { SdkConfigSync.syncSdkConfig(getFactory()) }
        // Only the first init's request reached the gateway.
        assertEquals(1, gateway.received().size)
    }
}
