package app.json

import app.events2.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's JSON model over org.json, built by the ObjectFactory: the requests it sends and the
 * responses it reads. A missing or null field reads as null.
 */
open class JsonFieldWriter : ObjectFactoryInitializationStrategy {
    private lateinit var factory: ObjectFactory

    var json = JSONObject()

    val objectFactory: ObjectFactory
        @JvmName("factory") get() = factory

    fun getObjectFactory(): ObjectFactory = factory

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        factory = objectFactory
    }

    override fun isCachingAllowed(): Boolean = false

    fun put(key: String, value: Any?): JsonFieldWriter {
        json.put(key, wrap(value))
        return this
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String): T = getOrNull(json, key) as T

    fun toJsonObject(): JSONObject = json

    fun toJsonString(): String = json.toString()

    override fun toString(): String = toJsonString()

    companion object {
        /** The model of class cls over json, or null when json is not a JSON object. */
        fun <T : JsonFieldWriter> fromJsonString(json: String?, objectFactory: ObjectFactory, cls: Class<T>): T? {
            val parsed = try {
                JSONObject(json ?: return null)
            } catch (e: Exception) {
                return null
            }
            return objectFactory.get(cls).also { it.json = parsed }
        }

        fun getOrNull(json: JSONObject?, key: String): Any? = json?.opt(key)?.takeIf { it != JSONObject.NULL }

        fun put(json: JSONObject?, objectFactory: ObjectFactory, key: String, value: Any?) {
            json?.put(key, wrap(value))
        }

        fun get(array: JSONArray, index: Int): Any? = array.opt(index)?.takeIf { it != JSONObject.NULL }

        private fun wrap(value: Any?): Any? = when (value) {
            null -> null
            is JsonFieldWriter -> value.json
            else -> JSONObject.wrap(value) ?: value.toString()
        }
    }
}
