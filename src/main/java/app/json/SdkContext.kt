/*
 * Builds the context object sent with requests. Init fills in the SDK type and version, the
 * merchant and app ids from the shared store, the current flow id and the OS release. As a
 * Parcelable it travels as its JSON string and is rebuilt from that string.
 */
package app.json

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import app.events2.ObjectFactory
import com.valdano.intent.sdk.api.models.SDKType
import org.json.JSONObject

/**
 * The SDK's context, sent with its requests and events: SDK type and version, merchant, app and
 * flow ids, and the device's OS version.
 */
class SdkContext : JsonFieldWriter(), Parcelable {
    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        super.init(objectFactory, initBundle)
        put("sdkType", SDKType.NATIVE.name)
        put("sdkVersion", "4.0.0")
        // Values are read once at init, so a flow id stored later is missing from an instance
        // built earlier. A null value leaves its key out.
        put("merchantId", ObjectFactory.get("com.valdano.android.sdk.MerchantId"))
        put("appId", ObjectFactory.get("com.valdano.android.sdk.AppId"))
        put("flowId", ObjectFactory.get("flowId"))
        put("osVersion", Build.VERSION.RELEASE)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toJsonString())

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SdkContext> = object : Parcelable.Creator<SdkContext> {
            override fun createFromParcel(parcel: Parcel) = SdkContext().also { it.json = JSONObject(parcel.readString()!!) }

            override fun newArray(size: Int) = arrayOfNulls<SdkContext>(size)
        }
    }
}
