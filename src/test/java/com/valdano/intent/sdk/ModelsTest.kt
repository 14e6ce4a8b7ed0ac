/*
 * Robolectric tests of the transaction models. They check each payment mode's JSON, that it
 * survives a Parcel inside a TransactionRequest, and the instrument type that events report. They
 * also check that a request's toString leaves out the token, and Expiry's JSON and parcel round
 * trip.
 */
package com.valdano.intent.sdk

import android.os.Parcel
import android.os.Parcelable
import app.bridge.InstrumentType
import com.valdano.intent.sdk.api.models.Expiry
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NetBankingPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PayPagePaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectDetails
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * Writes, rewinds and reads one value. roundTrip owns the Parcel and recycles it after
     * reading.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinding is needed because writing leaves the position at the end, where the creator
        // would read nothing.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * Wrapping the mode in a TransactionRequest checks that it survives as a nested parcelable.
     */
    private fun request(mode: PaymentMode) = roundTrip(TransactionRequest("order-1", "secret", mode), TransactionRequest.CREATOR)

    @Test
    fun paymentModesWriteTheirJsonAndSurviveAParcel() {
        // Keys appear in the order written, type first, so the string comparison is exact.
        assertEquals("""{"type":"UPI_INTENT","targetApp":"org.upi.app"}""", UpiIntentPaymentMode("org.upi.app").getJsonRepresentation().toString())
        assertEquals(UpiIntentPaymentMode("org.upi.app"), request(UpiIntentPaymentMode("org.upi.app")).paymentMode)
        assertEquals("""{"type":"NET_BANKING","bankId":"B1"}""", request(NetBankingPaymentMode("B1")).paymentMode.getJsonRepresentation().toString())
        val collect = UpiCollectPaymentMode(UpiCollectDetails.VPA("a@upi"), "rent")
        assertEquals(collect, request(collect).paymentMode)
        assertEquals("""{"type":"UPI_COLLECT","details":{"type":"VPA","vpa":"a@upi"},"message":"rent"}""", collect.getJsonRepresentation().toString())
        // assertSame means the creator must give back the PayPagePaymentMode object itself, not a
        // new instance.
        assertSame(PayPagePaymentMode, request(PayPagePaymentMode).paymentMode)

        // Instrument mapping: an account constraint reports ACCOUNT, OneClickPay reports FLASHPE,
        // and no instrument reports PPE_DIRECT.
        val account = request(PpeIntentPaymentMode(SelectedInstrument.Account("acc-1"))).paymentMode as PpeIntentPaymentMode
        assertEquals("""{"type":"PPE_INTENT","instrumentConstraints":[{"type":"ACCOUNT","encryptedAccountId":"acc-1"}]}""", account.getJsonRepresentation().toString())
        assertEquals(InstrumentType.ACCOUNT, account.getSelectedInstrumentForEvents())
        assertEquals(InstrumentType.FLASHPE, PpeIntentPaymentMode(SelectedInstrument.OneClickPay).getSelectedInstrumentForEvents())
        assertEquals(InstrumentType.PPE_DIRECT, request(PpeIntentPaymentMode()).paymentMode.let { (it as PpeIntentPaymentMode).getSelectedInstrumentForEvents() })
    }

    @Test
    fun requestsPrintNoToken() {
        val typed = TransactionRequest("order-1", "secret", PayPagePaymentMode)
        // Only the mode and order id appear; the token "secret" is left out.
        assertEquals("paymentMode = PAY_PAGE | orderId = order-1", typed.toString())
        val primitive = com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest("order-2", "secret", "{}", "org.upi.app")
        assertFalse(primitive.toString().contains("secret"))
        // The parcel round trip keeps the same printed fields.
        assertEquals(primitive.toString(), roundTrip(primitive, com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest.CREATOR).toString())
    }

    @Test
    fun expiryWritesMonthAndYear() {
        // Month and year are written as JSON numbers.
        assertEquals("""{"month":7,"year":2029}""", Expiry(7, 2029).getJsonRepresentation().toString())
        assertEquals(Expiry(7, 2029), roundTrip(Expiry(7, 2029), Expiry.CREATOR))
    }
}
