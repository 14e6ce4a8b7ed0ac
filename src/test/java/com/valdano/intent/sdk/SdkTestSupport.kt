package com.valdano.intent.sdk

import android.content.ComponentName
import app.events2.EventIngestor
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import gateway.GatewayStandIn
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The gateway stand-in for one test, with the SDK pointed at it and its batching kept short. */
open class SdkTestSupport {
    val app: Context get() = RuntimeEnvironment.getApplication()
    lateinit var gateway: GatewayStandIn

    @org.junit.Before
    fun startGateway() {
        gateway = GatewayStandIn()
        System.setProperty("valdano.sdk.baseUrl", gateway.baseUrl())
        settings().edit().putLong("event_batching_delay_ms", 50).putLong("event_batching_timeout_ms", 400).commit()
    }

    @org.junit.After
    fun stopGateway() {
        // A sync job still running would drain the next test's event store.
        val running = EventIngestor::class.java.getDeclaredField("syncRunning").apply { isAccessible = true }
        await("the event sync job to end") { running.getBoolean(null).not() }
        gateway.close()
        System.clearProperty("valdano.sdk.baseUrl")
    }

    /** A UPI app on the device: it opens upi: links. */
    fun installUpiApp(packageName: String = "org.upi.app") {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = "2.1"
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = "UPI App"
            }
        })
        val pay = ComponentName(packageName, "$packageName.Pay")
        packages.addActivityIfNotPresent(pay)
        packages.addIntentFilterForActivity(pay, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
        })
    }

    fun settings() = app.getSharedPreferences("valdano_sdk_config", Context.MODE_PRIVATE)

    fun eventStore() = app.getSharedPreferences("valdano_sdk_events", Context.MODE_PRIVATE)

    fun storedEvents(): List<String> = eventStore().getString("1bca992e", null)?.split("@%#") ?: emptyList()

    /** The events stored or already sent to the stand-in with an order token. */
    fun eventsSeen(): String = storedEvents().joinToString() + gateway.received().joinToString { it.body }

    /** Waits up to 5 s, running the main looper, until the condition holds. */
    fun await(what: String, condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }
}
