/*
 * Fills a request header map in place. It adds device and app details from the factory's
 * DeviceInfo when the factory yields one, and it always adds fixed source and content headers.
 * These writes overwrite any caller values under the same names.
 */
package app.network

import android.os.Build
import app.bridge.DeviceInfo
import app.events2.ObjectFactory

object RequestHeaders {

    fun addDefaultHeaders(objectFactory: ObjectFactory?, headers: MutableMap<String, String?>) {
        val deviceInfo = objectFactory?.get(DeviceInfo::class.java)
        if (deviceInfo != null) {
            var version = "unknown"
            try {
                // A null context, or any failure reading the package info, leaves the version as
                // unknown.
                val packageInfo = deviceInfo.context?.let {
                    it.packageManager.getPackageInfo(
                        it.packageName, 0
                    )
                }
                version = packageInfo?.versionName ?: "unknown"
            } catch (e: Exception) {
                //ignored
            }
            headers["X-APP-VERSION"] = version

            val osVersion: String = deviceInfo.osVersion
            headers["X-OS-VERSION"] = osVersion

            val deviceName = Build.MODEL
            headers["X-DEVICE-MODEL"] = deviceName

            val deviceMake: String = deviceInfo.manufacturer
            headers["X-DEVICE-MANUFACTURER"] = deviceMake

            var packageName: String? = null
            try {
                val packageInfo = deviceInfo.context?.let {
                    it.packageManager.getPackageInfo(
                        it.packageName, 0
                    )
                }
                packageName = packageInfo?.packageName
            } catch (e: Exception) {
                // ignore
            }
            // If the lookup fails, this stores null, which OkHttpApiClient later sends as an empty
            // value.
            headers["X-MERCHANT-APP-ID"] = packageName

            val platformVersion: String = deviceInfo.osVersion
            headers["X-SOURCE-PLATFORM-VERSION"] = platformVersion

            // Read from ObjectFactory.sessionId each time the headers are built.
            val sdkSessionId = ObjectFactory.sessionId
            headers["X-SDK-SESSION-ID"] = sdkSessionId
        }
        // These five are set even without DeviceInfo, replacing any caller value.
        headers["Content-Type"] = "application/json"
        headers["X-CHANNEL-ID"] = "examplepay_android_sdk"
        headers["X-SOURCE-VERSION"] = "4.0.0"
        headers["X-SOURCE"] = "sdk"
        headers["X-SOURCE-PLATFORM"] = "android"
    }
}
