package com.valdano.intent.sdk.api

import android.os.Parcel
import android.os.Parcelable

/** Marks the SDK's calls for merchant apps. */
@Retention(AnnotationRetention.BINARY)
annotation class MerchantAPI

class PhonePeInitException(message: String = "SDK not initialized: call PhonePe.init first") : Exception(message)

object BuildConfig {
    const val BUILD_TYPE = "release"
}

/** An installed app that handles UPI intents. */
data class UPIApplicationInfo(val packageName: String, val applicationName: String, val version: String?)

/**
 * A payment request that the merchant's server built and signed (B2B PG V1): its base64 data, the
 * checksum, sent as X-VERIFY, and the API path it goes to.
 */
class B2BPGRequest(val data: String?, val checksum: String?, val apiUrl: String?) : Parcelable {
    val headersMap: Map<String, String?>
        get() = mapOf("X-VERIFY" to checksum, "Content-Type" to "application/json")

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(data)
        dest.writeString(checksum)
        dest.writeString(apiUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<B2BPGRequest> = object : Parcelable.Creator<B2BPGRequest> {
            override fun createFromParcel(parcel: Parcel) = B2BPGRequest(parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int) = arrayOfNulls<B2BPGRequest>(size)
        }
    }
}

class B2BPGRequestBuilder {
    private var data: String? = null
    private var checksum: String? = null
    private var url: String? = null

    fun setData(data: String?) = apply { this.data = data }

    fun setChecksum(checksum: String?) = apply { this.checksum = checksum }

    fun setUrl(url: String?) = apply { this.url = url }

    fun build() = B2BPGRequest(data, checksum, url)
}
