package app.events2

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.json.JsonFieldWriter
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's object factory. get builds a class by its no-argument constructor, runs its
 * ObjectFactoryInitializationStrategy.init and keeps it while isCachingAllowed(). The store of SDK
 * values, the application context and the session id are shared by every factory, so a copy read
 * back from a parcel sees the same state.
 */
class ObjectFactory() : Parcelable {

    constructor(context: Context) : this() {
        Companion.context = context.applicationContext ?: context
        Companion.sessionId = UUID.randomUUID().toString()
    }

    private val cache = ConcurrentHashMap<Class<*>, Any>()

    val context: Context get() = Companion.context

    val sessionId: String? get() = Companion.sessionId

    /** The mapping id that the test environments answer for every user. */
    val testMappingId: String get() = "TEST-" + (Companion.get("com.valdano.android.sdk.MerchantId") ?: "")

    operator fun <T> get(cls: Class<T>): T = get(cls, null)

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(cls: Class<T>, initBundle: InitBundle?): T {
        cache[cls]?.let { return it as T }
        val constructor = cls.getDeclaredConstructor()
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.init(this, initBundle)
            if (instance.isCachingAllowed()) {
                cache[cls] = instance as Any
            }
        }
        return instance
    }

    /** Drops the parts kept for the screens, with the callbacks they hold. */
    internal fun clearCache() = cache.clear()

    /** Salt of the event checksum: the merchant's app id. */
    fun getChecksumSalt(): String = Companion.get("com.valdano.android.sdk.AppId") as String? ?: ""

    /** A response of the SDK itself, {"status": status}, for results no app or page gave. */
    fun createStatusResponse(status: String): JsonFieldWriter = get(JsonFieldWriter::class.java).apply { put("status", status) }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    class Store {
        val data: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())
    }

    /** Values handed to a part at its init. */
    class InitBundle : ObjectFactoryInitializationStrategy {
        private val values = ConcurrentHashMap<String, Any>()

        fun put(key: String, value: Any?) {
            if (value == null) values.remove(key) else values[key] = value
        }

        operator fun set(key: String, value: Any?) = put(key, value)

        fun get(key: String, default: Any?): Any? = values[key] ?: default

        override fun init(objectFactory: ObjectFactory, initBundle: InitBundle?) {}

        override fun isCachingAllowed(): Boolean = false
    }

    companion object {
        var applicationContext: Context? = null

        var context: Context
            get() = applicationContext ?: throw IllegalStateException("SDK not initialized")
            set(value) {
                applicationContext = value
            }

        var sessionId: String? = null

        @JvmField
        val store = Store()

        fun put(key: String, value: Any?) {
            store.data[key] = value
        }

        fun get(key: String): Any? = store.data[key]

        @JvmField
        val CREATOR: Parcelable.Creator<ObjectFactory> = object : Parcelable.Creator<ObjectFactory> {
            override fun createFromParcel(parcel: Parcel) = ObjectFactory()

            override fun newArray(size: Int) = arrayOfNulls<ObjectFactory>(size)
        }
    }
}
