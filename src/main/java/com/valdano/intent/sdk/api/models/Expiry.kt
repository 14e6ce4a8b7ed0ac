/*
 * Holds a card expiry as plain integer month and year, and turns it into JSON or passes it through
 * a Parcel.
 */
package com.valdano.intent.sdk.api.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

data class Expiry(val month: Int, val year: Int) : Parcelable {

    @Throws(JSONException::class)
    fun getJsonRepresentation(): JSONObject {
        return JSONObject().apply {
            put("month", month)
            put("year", year)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Month is written before year. createFromParcel reads them back in the same order, because
     * Kotlin evaluates constructor arguments left to right. Reordering either side without the
     * other would swap the two fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeInt(month)
            writeInt(year)
        }
    }

    companion object CREATOR : Parcelable.Creator<Expiry> {
        override fun createFromParcel(parcel: Parcel): Expiry {
            return Expiry(parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<Expiry?> {
            return arrayOfNulls(size)
        }
    }
}
