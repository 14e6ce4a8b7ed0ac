/*
 * Sealed root of all payment modes. Each mode carries its kind and builds JSON that starts with
 * the kind's name under type.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable

import androidx.annotation.CallSuper

import org.json.JSONObject

sealed class PaymentMode(val type: B2bPgPaymentModeType) : Parcelable {
    companion object {
        const val TYPE = "type"
    }

    @CallSuper
    open fun getJsonRepresentation(): JSONObject {
        return JSONObject().apply {
            put(TYPE, type.name)
        }
    }
}
