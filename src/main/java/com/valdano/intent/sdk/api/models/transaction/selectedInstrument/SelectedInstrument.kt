package com.valdano.intent.sdk.api.models.transaction.selectedInstrument

import android.os.Parcel
import android.os.Parcelable

/**
 * Model class representing the Instrument selected by the customer
 */
sealed class SelectedInstrument : Parcelable {
    /**
     * Selected Account Instrument (Savings / Current) id
     *
     * @property accountId account id for the instrument which is supposed to be used to do the payment
     */
    class Account(val accountId: String) : SelectedInstrument() {
        override fun describeContents(): Int = 0

        /**
         * accountId is the only field, and CREATOR reads it back with !!.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(accountId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Account> = object : Parcelable.Creator<Account> {
                override fun createFromParcel(parcel: Parcel) =
                    Account(parcel.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<Account?>(size)
            }
        }
    }

    /**
     * Selected UPI OneClickPay Instrument
     */
    object OneClickPay : SelectedInstrument() {
        override fun describeContents(): Int = 0

        /**
         * The object holds no state, so a single int is written as a marker. createFromParcel must
         * read it back.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<OneClickPay> =
            object : Parcelable.Creator<OneClickPay> {
                override fun createFromParcel(parcel: Parcel): OneClickPay {
                    // Reads the marker int so that later reads from the same parcel stay in step.
                    parcel.readInt()
                    // Always returns the single instance, so identity checks on OneClickPay hold
                    // after unparcelling.
                    return OneClickPay
                }

                override fun newArray(size: Int) = arrayOfNulls<OneClickPay?>(size)
            }
    }
}
