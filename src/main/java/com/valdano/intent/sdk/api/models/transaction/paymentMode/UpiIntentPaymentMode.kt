/*
 * Models a UPI intent payment mode whose only data is the target app's package name. The JSON form
 * adds it to the base PaymentMode object, and the Parcel stores just that string because the
 * constructor always fixes the type.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * UPI Intent flow specific payment mode
 *
 * @property targetApp upi app package name on which the upi intent needs to be opened
 */
data class UpiIntentPaymentMode(val targetApp: String) :
    PaymentMode(B2bPgPaymentModeType.UPI_INTENT),
    Parcelable {

    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            put(TARGET_APP_KEY, targetApp)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(targetApp)
    }

    companion object {
        private const val TARGET_APP_KEY = "targetApp"

        @JvmField
        val CREATOR: Parcelable.Creator<UpiIntentPaymentMode> =
            object : Parcelable.Creator<UpiIntentPaymentMode> {
                // The `!!` assumes a string was written; writeToParcel always writes the non-null
                // targetApp.
                override fun createFromParcel(parcel: Parcel) =
                    UpiIntentPaymentMode(parcel.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<UpiIntentPaymentMode?>(size)
            }
    }
}
