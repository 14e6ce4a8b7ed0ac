/*
 * Lists the payment mode kinds, each parcelled as its constant name.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcel
import android.os.Parcelable

enum class B2bPgPaymentModeType : Parcelable {
    UPI_INTENT, PPE_INTENT, UPI_COLLECT, NET_BANKING, PAY_PAGE;

    companion object CREATOR : Parcelable.Creator<B2bPgPaymentModeType> {
        override fun createFromParcel(parcel: Parcel): B2bPgPaymentModeType {
            // The name read back goes through valueOf, so renaming or removing a constant makes
            // older parcels throw IllegalArgumentException. The same name also fills PaymentMode's
            // JSON type field.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<B2bPgPaymentModeType?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }
}
