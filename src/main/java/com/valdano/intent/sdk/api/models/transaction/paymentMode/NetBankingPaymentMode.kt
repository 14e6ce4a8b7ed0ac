/*
 * Net banking payment mode identified by a bank id, with JSON and parcel forms.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

data class NetBankingPaymentMode(val bankId: String) :
    PaymentMode(B2bPgPaymentModeType.NET_BANKING), Parcelable {

    /**
     * Adds bankId beside the base type field, so bankId "X" gives type NET_BANKING plus bankId X.
     */
    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            put("bankId", bankId)
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only bankId is written. The NET_BANKING type is fixed by the constructor, so
     * createFromParcel rebuilds it without reading it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bankId)
    }

    companion object CREATOR : Parcelable.Creator<NetBankingPaymentMode> {
        override fun createFromParcel(parcel: Parcel): NetBankingPaymentMode {
            return NetBankingPaymentMode(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<NetBankingPaymentMode?> {
            return arrayOfNulls(size)
        }
    }
}
