/*
 * Carries an order id, a token, a raw request JSON string and an optional target app package
 * across a Parcel. writeToParcel writes four strings in a fixed order, and CREATOR reads them back
 * by position.
 */
package com.valdano.intent.sdk.api.models.transaction.primitive

import android.os.Parcel
import android.os.Parcelable

import com.valdano.intent.sdk.api.models.transaction.BaseTransactionRequest

/**
 * Class that wraps internal constructs to be picked by b2b-pg-sdk/sdk
 */
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val requestJSON: String,
    val targetAppPackageName: String? = null
) : BaseTransactionRequest(orderId, token), Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Adds the package and request JSON in front of whatever the base class's toString returns.
     */
    override fun toString(): String {
        return "targetAppPackageName = ${targetAppPackageName} | requestJSON = ${requestJSON} | ${super.toString()}"
    }

    /**
     * CREATOR matches fields by position, so this order must not change.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(orderId)
        out.writeString(token)
        out.writeString(requestJSON)
        out.writeString(targetAppPackageName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionRequest> = object :
            Parcelable.Creator<TransactionRequest> {
            // The first three reads use `!!` because the constructor needs non-null strings. The
            // fourth, targetAppPackageName, may come back null.
            override fun createFromParcel(parcel: Parcel): TransactionRequest {
                return TransactionRequest(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString())
            }

            override fun newArray(size: Int): Array<TransactionRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
