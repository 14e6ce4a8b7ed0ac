/*
 * Builds a transaction request that adds a payment mode to the base fields and can be passed as a
 * Parcelable. The parcel holds only order id, token and payment mode, so a request read back has
 * the base class's default empty header map.
 */
package com.valdano.intent.sdk.api.models.transaction

import android.os.Parcel
import android.os.Parcelable

import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode

class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val paymentMode: PaymentMode,
) : BaseTransactionRequest(orderId, token), Parcelable {

    /**
     * Prefixes the base string with the payment mode kind's name.
     */
    override fun toString(): String {
        return """paymentMode = ${paymentMode.type} | ${super.toString()}"""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(orderId)
            writeString(token)
            writeParcelable(paymentMode, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<TransactionRequest> {
        /**
         * Reads in the order writeToParcel wrote: order id, token, then payment mode. Each !!
         * throws if that value came back null.
         */
        override fun createFromParcel(parcel: Parcel): TransactionRequest {
            return TransactionRequest(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readParcelable<PaymentMode>(TransactionRequest::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<TransactionRequest?> {
            return arrayOfNulls(size)
        }
    }
}
