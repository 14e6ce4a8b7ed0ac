/*
 * Intent payment mode with an optional selected instrument. The instrument shapes the JSON, and
 * the JSON in turn decides the instrument type reported for events. Parcelling writes only the
 * instrument.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcel
import android.os.Parcelable

import app.bridge.InstrumentType

import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument

import org.json.JSONArray
import org.json.JSONObject

class PpeIntentPaymentMode(
    private val instrument: SelectedInstrument? = null
) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT), Parcelable {



    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            // OneClickPay adds oneClickPay true. Account adds a one-element instrumentConstraints
            // array holding type ACCOUNT and its accountId. Null, or any other instrument, adds
            // nothing beyond the base type field.
            when (val instrument = instrument) {
                is SelectedInstrument.OneClickPay -> put("oneClickPay", true)
                is SelectedInstrument.Account -> put("instrumentConstraints", JSONArray().apply {
                    put(
                        JSONObject().apply {
                            put("type", "ACCOUNT")
                            put("encryptedAccountId", instrument.accountId)
                        }
                    )
                })
                else -> {}
            }
        }
    }

    fun getSelectedInstrumentForEvents(): InstrumentType {
        // Decides from the built JSON rather than from the instrument itself. optBoolean gives
        // false and optString gives an empty string when a key is absent. An Account instrument
        // therefore yields its array's non-empty text and ACCOUNT, while a null instrument falls
        // through to PPE_DIRECT. oneClickPay is checked first.
        val json = getJsonRepresentation()
        return when {
            json.optBoolean("oneClickPay") -> InstrumentType.FLASHPE
            json.optString("instrumentConstraints").isNullOrEmpty().not() -> InstrumentType.ACCOUNT
            else -> InstrumentType.PPE_DIRECT
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null instrument is written as a null Parcelable and comes back null from
        // readParcelable, which restores the no-instrument case.
        dest.writeParcelable(instrument, flags)
    }

    companion object CREATOR : Parcelable.Creator<PpeIntentPaymentMode> {
        override fun createFromParcel(parcel: Parcel): PpeIntentPaymentMode {
            return PpeIntentPaymentMode(
                parcel.readParcelable<SelectedInstrument>(
                    PpeIntentPaymentMode::class.java.classLoader
                )
            )
        }

        override fun newArray(size: Int): Array<PpeIntentPaymentMode?> {
            return arrayOfNulls(size)
        }
    }
}
