/*
 * Models a UPI collect payment mode that carries UpiCollectDetails and an optional message, and
 * serializes both to JSON and to an Android Parcel. The JSON form adds details and message to the
 * base PaymentMode object. The Parcel form writes details and then message, and CREATOR reads them
 * back in that same order. The UPI_COLLECT type is not parceled, because the constructor always
 * sets it.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * UPI Collect flow specific payment mode
 *
 * @property details details needed by pg-sdk to handover to b2b-pg-sdk/sdk to perform
 * transactions via UPI Collect flow
 */
data class UpiCollectPaymentMode(val details: UpiCollectDetails, val message: String? = null) :
    PaymentMode(B2bPgPaymentModeType.UPI_COLLECT),
    Parcelable {

    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            put(DETAILS_KEY, details.getJsonRepresentation())
            // If message is null, org.json's put removes the key, so the JSON then has no message
            // entry.
            put(MESSAGE_KEY, message)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // CREATOR reads these values in this order, so any change here needs the same change
        // there.
        out.writeParcelable(details, flags)
        out.writeString(message)
    }

    companion object {
        private const val DETAILS_KEY = "details"
        private const val MESSAGE_KEY = "message"

        @JvmField
        val CREATOR: Parcelable.Creator<UpiCollectPaymentMode> =
            object :
                Parcelable.Creator<UpiCollectPaymentMode> {
                // Rebuilds the object by reading details with this class's loader and then
                // message, matching the write order.
                override fun createFromParcel(parcel: Parcel) =
                    UpiCollectPaymentMode(
                        parcel.readParcelable(
                            UpiCollectPaymentMode::class.java.classLoader
                        ) as UpiCollectDetails,
                        parcel.readString()
                    )

                override fun newArray(size: Int) = arrayOfNulls<UpiCollectPaymentMode?>(size)
            }
    }
}
