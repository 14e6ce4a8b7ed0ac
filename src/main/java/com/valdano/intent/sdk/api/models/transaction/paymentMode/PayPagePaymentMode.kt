/*
 * Stateless pay-page payment mode that serves as its own singleton and its own Parcelable creator.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcel
import android.os.Parcelable

object PayPagePaymentMode :
    PaymentMode(B2bPgPaymentModeType.PAY_PAGE), Parcelable, Parcelable.Creator<PayPagePaymentMode> {

    override fun describeContents(): Int {
        return 0
    }

    // The singleton has no state; only a marker value is written.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Consumes the marker int so later reads from the same parcel stay aligned, then returns the
     * singleton instead of a new instance.
     */
    override fun createFromParcel(parcel: Parcel): PayPagePaymentMode {
        parcel.readInt()
        return PayPagePaymentMode
    }

    override fun newArray(size: Int): Array<PayPagePaymentMode?> {
        return arrayOfNulls(size)
    }

    @JvmField
    val CREATOR: Parcelable.Creator<PayPagePaymentMode> = this
}
