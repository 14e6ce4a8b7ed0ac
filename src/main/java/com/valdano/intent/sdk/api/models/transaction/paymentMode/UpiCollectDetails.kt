/*
 * Models UPI collect details in two sealed forms, a VPA or a phone number. Each form builds JSON
 * as the base type field plus its own value. Each parcels only that value, since the subclass
 * constructor fixes the type.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.CallSuper

import org.json.JSONException
import org.json.JSONObject

sealed class UpiCollectDetails(val type: UpiCollectDetailsType) : Parcelable {
    @CallSuper
    @Throws(JSONException::class)
    open fun getJsonRepresentation(): JSONObject {
        return JSONObject().apply {
            put("type", type.name)
        }
    }

    data class VPA(val vpa: String) : UpiCollectDetails(UpiCollectDetailsType.VPA), Parcelable {


        @Throws(JSONException::class)
        override fun getJsonRepresentation(): JSONObject {
            return super.getJsonRepresentation().apply {
                put("vpa", vpa)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Only vpa is written. CREATOR reads that single string back, and !! throws if it is null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(vpa)
        }

        companion object CREATOR : Parcelable.Creator<VPA> {
            override fun createFromParcel(parcel: Parcel): VPA {
                return VPA(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<VPA?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Phone(val phoneNumber: String) : UpiCollectDetails(UpiCollectDetailsType.PHONE_NUMBER),
        Parcelable {

        /**
         * Adds phoneNumber beside the PHONE_NUMBER type name, mirroring the VPA form.
         */
        @Throws(JSONException::class)
        override fun getJsonRepresentation(): JSONObject {
            return super.getJsonRepresentation().apply {
                put("phoneNumber", phoneNumber)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Only phoneNumber is written. The PHONE_NUMBER type returns through the constructor when
         * CREATOR rebuilds the instance.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(phoneNumber)
        }

        companion object CREATOR : Parcelable.Creator<Phone> {
            override fun createFromParcel(parcel: Parcel): Phone {
                return Phone(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Phone?> {
                return arrayOfNulls(size)
            }
        }
    }
}
