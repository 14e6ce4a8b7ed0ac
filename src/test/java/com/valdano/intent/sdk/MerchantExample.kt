package com.valdano.intent.sdk

import android.app.Activity
import android.content.Intent
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The SDK as a merchant app calls it, against the gateway stand-in: init, then startTransaction,
 * and the result that the calling activity gets. Run it with: mvn -q test -Dtest=MerchantExample
 */
@RunWith(RobolectricTestRunner::class)
class MerchantExample : SdkTestSupport() {
    class MerchantActivity : Activity() {
        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            println("merchant got requestCode=$requestCode resultCode=$resultCode key_txn_result=${data?.getStringExtra("key_txn_result")}")
        }
    }

    @Test
    fun pay() {
        installUpiApp()
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        PhonePe.init(merchant, "MERCHANT1", "flow-1", PhonePeEnvironment.SANDBOX, true, null)
        val token = gateway.createOrder("order-1") // the merchant's server creates the order
        PhonePe.startTransaction(merchant, TransactionRequest("order-1", token, UpiIntentPaymentMode("org.upi.app")), 100)

        // What Android does: it starts the payment screen, the UPI app answers it, the merchant gets the result.
        val started = shadowOf(merchant).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(B2bPgActivity::class.java, started.intent).setup().get()
        await("the UPI app") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val upi = shadowOf(screen).nextStartedActivityForResult.intent
        println("UPI app opened: ${upi.`package`} ${upi.dataString}")
        shadowOf(screen).receiveResult(upi, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        shadowOf(merchant).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }
}
