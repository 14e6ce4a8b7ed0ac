/*
 * Carries the V2 payment request between components as a Parcelable. writeToParcel writes the
 * three strings and then the headers map, and CREATOR reads them back in that same order, because
 * a Parcel has no field names.
 */
package request

import android.os.Parcel
import android.os.Parcelable

/** What the V2 payment screen sends: the order token, the payment mode's JSON and type, and headers. */
class B2bPgV2RequestInternal(
    val token: String,
    val paymentMode: String,
    val paymentModeType: String,
    val headers: Map<String, String>
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        dest.writeString(paymentMode)
        dest.writeString(paymentModeType)
        dest.writeMap(headers)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<B2bPgV2RequestInternal> = object : Parcelable.Creator<B2bPgV2RequestInternal> {
            override fun createFromParcel(parcel: Parcel): B2bPgV2RequestInternal {
                // The !! holds because every string written is non-null. Headers are read into a
                // fresh HashMap, using the String class loader.
                val token = parcel.readString()!!
                val paymentMode = parcel.readString()!!
                val type = parcel.readString()!!
                val headers = HashMap<String, String>()
                parcel.readMap(headers, String::class.java.classLoader)
                return B2bPgV2RequestInternal(token, paymentMode, type, headers)
            }

            override fun newArray(size: Int) = arrayOfNulls<B2bPgV2RequestInternal>(size)
        }
    }
}
