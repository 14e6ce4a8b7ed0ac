package communication

import app.events2.ObjectFactory
import org.json.JSONObject

/** A request to the payment app's merchant service; request is the JSON text it is sent. */
interface MethodCall {
    val request: String

    enum class Type : MethodCall {
        DEFAULT;

        override val request: String get() = JSONObject().put("method", name).toString()
    }

    /** A call that the web page asks the SDK to pass on to the app. */
    class Call(objectFactory: ObjectFactory, subEntityId: String, commId: Long) : MethodCall {
        override val request: String = requestOf("CALL", objectFactory).put("subEntityId", subEntityId).put("commId", commId).toString()
    }

    /** Asks the app for the user's mapping id; the answer carries "mappingId". */
    class UserMappingRequest(objectFactory: ObjectFactory) : MethodCall {
        override val request: String = requestOf("USER_MAPPING", objectFactory).toString()
    }

    /** Asks the app whether one-click pay of amountToCheck is possible. */
    class OcpCheckRequest(objectFactory: ObjectFactory, subEntityId: String, amountToCheck: Int) : MethodCall {
        override val request: String = requestOf("OCP_CHECK", objectFactory)
            .put("subEntityId", subEntityId).put("amountToCheck", amountToCheck).toString()

        fun isOcpPayPossible(response: String?): Boolean =
            try {
                JSONObject(response ?: "").optBoolean("isOcpPayPossible", false)
            } catch (e: Exception) {
                false
            }
    }

    companion object {
        fun requestOf(method: String, objectFactory: ObjectFactory): JSONObject = JSONObject()
            .put("method", method)
            .put("merchantId", ObjectFactory.get("com.valdano.android.sdk.MerchantId"))
            .put("flowId", ObjectFactory.get("flowId"))
    }
}
