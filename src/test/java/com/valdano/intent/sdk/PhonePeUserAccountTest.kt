/*
 * Drives PhonePeUserAccount from a Robolectric merchant activity. Each provider callback appends
 * one string to told, so every test compares the whole sequence in order. Before each test, start
 * does a sandbox init for MID8, gets an order token from the gateway and creates the activity, and
 * the activity reads the provider when it is built. installPaymentApp adds the simulator package,
 * and optionally its linking activity. The cases cover linked instruments, the consent round trip
 * through startActivityForResult, precheck failure codes, timeouts and error replies, the release
 * mapping path, saved state and the instrument helpers.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.events2.ObjectFactory
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class PhonePeUserAccountTest : SdkTestSupport() {
    /** What the merchant is told, in order. */
    private val told = mutableListOf<String>()
    /**
     * Holds the list from the latest onInstrumentsReady, or null when that callback passed none.
     */
    private var instruments: List<Instrument>? = null

    private val provider = object : PhonePeUserAccountProvider {
        override fun hideLinkButton(reason: LinkButtonHideReason) { told += "hide $reason" }
        override fun showLinkButton() { told += "show" }
        override fun onConsentGiven() { told += "consent given" }
        override fun onConsentNotGiven() { told += "consent not given" }
        override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, message: String?) {
            // When there is a message it follows the result code, as in ready
            // DUPLICATE_INTENT_LAUNCH followed by the link URI.
            told += "ready $resultCode" + (message?.let { " $it" } ?: "")
            this@PhonePeUserAccountTest.instruments = instruments
        }
    }

    /** A merchant screen that builds its account in onCreate, as the SDK asks. */
    class MerchantActivity : AppCompatActivity() {
        lateinit var account: PhonePeUserAccount

        override fun onCreate(savedInstanceState: Bundle?) {
            // AppCompatActivity needs an AppCompat theme, and it must be set before
            // super.onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
            // The provider comes from the companion because Robolectric constructs the activity
            // itself, so it cannot be passed in.
            account = PhonePeUserAccount(provider!!, WeakReference(this))
        }

        companion object {
            var provider: PhonePeUserAccountProvider? = null
        }
    }

    private lateinit var merchant: ActivityController<MerchantActivity>
    private lateinit var token: String
    /**
     * Read through the controller on each use, so it names the account of the activity built in
     * start.
     */
    private val account get() = merchant.get().account

    @Before
    fun start() {
        // Set before the activity is built below, since onCreate reads it with !!.
        MerchantActivity.provider = provider
        PhonePe.init(app, "MID8", "flow", PhonePeEnvironment.SANDBOX, false, null)
        // An order token for user-1, which the saved-instruments request later sends as its bearer
        // value.
        token = gateway.createOrder("user-1")
        merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup()
    }

    /** The payment app's simulator, which can link instruments, on the device. */
    private fun installPaymentApp(linksInstruments: Boolean = true) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = "com.valdano.simulator"; versionName = "1.0" })
        // With linksInstruments false only the package is installed, and nothing on the device
        // opens the ppesim linking URI.
        if (linksInstruments) {
            val link = ComponentName("com.valdano.simulator", "com.valdano.simulator.Link")
            packages.addActivityIfNotPresent(link)
            packages.addIntentFilterForActivity(link, IntentFilter(Intent.ACTION_VIEW).apply {
                addDataScheme("ppesim")
                addDataAuthority("linkinstruments", null)
            })
        }
    }

    private fun instrument(type: String, priority: Int) =
        """{"type":"$type","title":"$type","logoUrl":"https://logo","accountId":"a-$priority","isAvailable":true,"priority":$priority}"""

    private fun awaitTold(count: Int) = await("$count callbacks, got $told") { told.size >= count }

    @Test
    fun linkedInstrumentsAreReadyAndTheLinkButtonHidden() {
        installPaymentApp()
        // Instruments registered under TEST-MID8, the mapping id this sandbox run uses for MID8,
        // with priorities 1 then 2, the order in which the callback returns them.
        gateway.linkInstruments("TEST-MID8", "[${instrument("UPI_ACCOUNT", 1)},${instrument("ONE_CLICK_PAY", 2)}]")
        account.getUserInstruments(token)
        awaitTold(2)
        // The ready result comes before the link button is hidden.
        assertEquals(listOf("ready SUCCESS", "hide CONSENT_GRANTED"), told)
        assertEquals(listOf("UPI_ACCOUNT", "ONE_CLICK_PAY"), instruments!!.map { it.type })
        val sent = gateway.received().single { it.path.endsWith("/saved-instruments") }
        assertEquals("/apis/pg-sandbox/payments/v2/sdk/saved-instruments", sent.path)
        assertEquals("O-Bearer $token", sent.headers["authorization"])
    }

    @Test
    fun consentIsAskedOnceAndItsAnswerFetchesAgain() {
        installPaymentApp()
        account.getUserInstruments(token)
        awaitTold(1)
        // With nothing linked yet, the fetch only asks to show the link button and gives no ready
        // callback.
        assertEquals(listOf("show"), told)

        account.linkPhonePe()
        // The second call, made while the first consent screen is still open, reports
        // DUPLICATE_INTENT_LAUNCH with the link URI and starts no second activity.
        account.linkPhonePe()
        awaitTold(2)
        assertEquals("ready DUPLICATE_INTENT_LAUNCH ppesim://linkinstruments?mappingId=TEST-MID8", told[1])
        val consent = shadowOf(merchant.get()).nextStartedActivityForResult.intent
        assertEquals("com.valdano.simulator", consent.`package`)
        assertNull(shadowOf(merchant.get()).nextStartedActivityForResult)

        gateway.linkInstruments("TEST-MID8", "[${instrument("UPI_ACCOUNT", 1)}]")
        // A successful consent result starts a new fetch, which now finds the instrument
        // registered just before.
        shadowOf(merchant.get()).receiveResult(consent, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        awaitTold(5)
        assertEquals(listOf("consent given", "ready SUCCESS", "hide CONSENT_GRANTED"), told.drop(2))
    }

    @Test
    fun consentAnswersOtherThanSuccess() {
        installPaymentApp()
        account.getUserInstruments(token)
        awaitTold(1)
        account.linkPhonePe()
        val consent = shadowOf(merchant.get()).nextStartedActivityForResult.intent
        // Status LIMIT with RESULT_OK hides the button as CONSENT_LIMIT_BREACHED instead of
        // reporting consent.
        shadowOf(merchant.get()).receiveResult(consent, Activity.RESULT_OK, Intent().putExtra("Status", "LIMIT"))
        awaitTold(2)
        // After a result has come back, a further link call is not reported as a duplicate. The
        // cancelled result with no data then counts as consent not given.
        account.linkPhonePe()
        shadowOf(merchant.get()).receiveResult(consent, Activity.RESULT_CANCELED, null)
        awaitTold(3)
        assertEquals(listOf("show", "hide CONSENT_LIMIT_BREACHED", "consent not given"), told)
    }

    @Test
    fun prechecksRunInOrder() {
        // Each call below fails one precheck and then has that condition cleared, so the next call
        // reaches the following check: missing context, empty token, no payment app, feature flag
        // off, no network.
        val saved = ObjectFactory.applicationContext
        ObjectFactory.applicationContext = null
        account.getUserInstruments("")
        ObjectFactory.applicationContext = saved
        account.getUserInstruments("")
        account.getUserInstruments(token)
        installPaymentApp(linksInstruments = false)
        settings().edit().putBoolean("payment_options_is_enabled", false).commit()
        account.getUserInstruments(token)
        settings().edit().putBoolean("payment_options_is_enabled", true).commit()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java)!!)
        @Suppress("DEPRECATION") val network = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        account.getUserInstruments(token)
        connectivity.setActiveNetworkInfo(network)
        // An account whose activity reference is empty. Seven calls are made but six codes are
        // expected, so one call is expected to add no entry by the time of the check.
        PhonePeUserAccount(provider, WeakReference(null)).getUserInstruments(token)
        account.getUserInstruments(token)
        awaitTold(6)
        assertEquals(listOf("SDK_INIT_NOT_CALLED", "INVALID_TOKEN", "APP_NOT_INSTALLED", "FEATURE_NOT_ENABLED",
            "NETWORK_UNAVAILABLE", "OLD_APP"), told.map { it.removePrefix("ready ") })
    }

    @Test
    fun slowAnswerTimesOutAndAnUnknownAnswerIsInvalid() {
        installPaymentApp()
        // The 200 ms timeout set here is shorter than the gateway's 1000 ms delay, so the fetch
        // ends in API_TIME_OUT.
        settings().edit().putLong("payment_options_api_timeout", 200).commit()
        gateway.setDelayMs(1000)
        account.getUserInstruments(token)
        awaitTold(1)
        gateway.setDelayMs(0)
        account.getUserInstruments("token-of-no-user")
        awaitTold(2)
        assertEquals("ready API_TIME_OUT", told[0])
        // An unknown user's token gets a 401, which is reported with the HTTP code and the raw
        // body as the message.
        assertEquals("ready INVALID_API_RESPONSE 401, {\"success\":false,\"code\":\"UNAUTHORIZED\"}", told[1])
    }

    @Test
    fun outsideTheTestEnvironmentTheMappingIdNeedsTheAppsCommunication() {
        // A release init replaces the sandbox one from start. With only a com.valdano.app link
        // activity installed, the fetch fails with APP_COMM_FAILED.
        PhonePe.init(app, "MID8", "flow", PhonePeEnvironment.RELEASE, false, null)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.valdano.app" })
        val link = ComponentName("com.valdano.app", "com.valdano.app.Link")
        shadowOf(app.packageManager).addActivityIfNotPresent(link)
        shadowOf(app.packageManager).addIntentFilterForActivity(link, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("ppe")
            addDataAuthority("linkinstruments", null)
        })
        account.getUserInstruments(token)
        awaitTold(1)
        assertEquals(listOf("ready APP_COMM_FAILED"), told)
    }

    @Test
    fun stateRoundTripsAndHelpersFilter() {
        installPaymentApp()
        account.getUserInstruments(token)
        awaitTold(1)
        account.linkPhonePe()
        // State is saved while the consent screen is open.
        val state = Bundle().also { account.onSaveInstanceState(it) }
        val restored = Robolectric.buildActivity(MerchantActivity::class.java).create().get().account
        restored.onRestoreInstanceState(state)
        // A new account restored from that state still counts the launch as open, so it reports a
        // duplicate.
        restored.linkPhonePe()
        awaitTold(2)
        assertEquals("ready DUPLICATE_INTENT_LAUNCH ppesim://linkinstruments?mappingId=TEST-MID8", told[1])

        val list = listOf(Instrument("UPI_ACCOUNT", "t", null, "l", "a1", true, 1), Instrument("ONE_CLICK_PAY", "t", null, "l", null, false, 2))
        // Of the two instruments, getBankAccountInstrument returns only the UPI_ACCOUNT entry, a1.
        assertEquals(listOf("a1"), PhonePeInstrumentHelper.getBankAccountInstrument(list)!!.map { it.accountId })
        assertEquals("ONE_CLICK_PAY", PhonePeInstrumentHelper.getOneClickInstrument(list)!!.type)
        assertEquals(false, PhonePeInstrumentHelper.isOneClickInstrumentPresent(list.take(1)))
        // ONE_CLICK_PAY maps to a PPE_INTENT mode flagged oneClickPay. UPI_ACCOUNT with a null
        // second argument gives an empty encryptedAccountId in its first constraint.
        assertEquals("""{"type":"PPE_INTENT","oneClickPay":true}""", PhonePeInstrumentHelper.getPaymentMode("ONE_CLICK_PAY", null).getJsonRepresentation().toString())
        assertEquals("", (PhonePeInstrumentHelper.getPaymentMode("UPI_ACCOUNT", null) as PpeIntentPaymentMode).getJsonRepresentation()
            .getJSONArray("instrumentConstraints").getJSONObject(0).getString("encryptedAccountId"))
    }
}
