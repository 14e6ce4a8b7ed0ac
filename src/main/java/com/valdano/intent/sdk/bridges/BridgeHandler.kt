package com.valdano.intent.sdk.bridges

import android.webkit.JavascriptInterface
import app.events2.ObjectFactory
import app.webpayment.WebAction
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import com.valdano.intent.sdk.bridges.models.SDKTOWebResponse
import org.json.JSONObject

/** "NativeSDK" of the pay page: its calls go to the hosting screen (init bundle "bridgeCallback"). */
class BridgeHandler : ObjectFactoryInitializationStrategy {
    private var bridgeCallback: WebAction? = null

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        bridgeCallback = initBundle?.get("bridgeCallback", null) as WebAction?
    }

    override fun isCachingAllowed(): Boolean = false

    @JavascriptInterface
    fun invokeAppIntent(context: String?, intentUrl: String, packageName: String?, callback: String?) {
        bridgeCallback?.invokeAppIntent(context, intentUrl, packageName, callback)
    }

    @JavascriptInterface
    fun onBridgeRequest(context: String?, subEntityId: String, commId: Long, callback: String?) {
        bridgeCallback?.onBridgeRequest(context, subEntityId, commId, callback)
    }

    @JavascriptInterface
    fun onWebViewResult(result: String?) {
        bridgeCallback?.onWebViewResult(result)
    }
}

/** "NativeStore" of the pay page: values it keeps for the payment's length. */
class DataStore : ObjectFactoryInitializationStrategy {
    private val values = HashMap<String, String?>()

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {}

    override fun isCachingAllowed(): Boolean = false

    @JavascriptInterface
    @Synchronized
    fun save(key: String, value: String?) {
        values[key] = value
    }

    @JavascriptInterface
    @Synchronized
    fun get(key: String): String? = values[key]
}

/** "SMSManager" and "PermissionManager" of the pay page: the SDK reads no SMS and asks no permission. */
class FakeWebBridgeHandler

object WebBridgeUtils {
    /** {"status": the response's name, "data": data}. */
    fun createSDKToWebResponse(response: SDKTOWebResponse, data: String?): String? =
        JSONObject().put("status", response.name).put("data", data).toString()
}
