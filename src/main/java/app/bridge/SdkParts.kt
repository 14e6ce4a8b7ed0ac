/*
 * Holds small parts that the SDK's object factory builds and caches. These are a thread pool for
 * network calls and the device details, each kept after an init that does nothing or reads the
 * stored context. Also here are a SHA-256 helper, the UPI pay URI that apps are queried with, and
 * the enums that name APIs, exception types and payment instruments for events.
 */
package app.bridge

import android.content.Context
import android.net.Uri
import android.os.Build
import app.events2.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The SDK's thread pool for its network calls. */
class ExecutorConfig : ObjectFactoryInitializationStrategy {
    /**
     * Has two core threads and at most four. Because the queue is unbounded, extra tasks wait in
     * it rather than starting threads beyond the core two.
     */
    val executor = ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, LinkedBlockingQueue())

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {}

    override fun isCachingAllowed(): Boolean = true

    object UpiUris {
        val upiUri: Uri = Uri.parse("upi://pay")
    }
}

class DeviceInfo : ObjectFactoryInitializationStrategy {
    var context: Context? = null
    val osVersion: String = Build.VERSION.RELEASE ?: "unknown"
    val manufacturer: String = Build.MANUFACTURER ?: "unknown"

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        // Reads the context that the factory's constructor stored, so it stays null if no factory
        // was built with a context first.
        context = ObjectFactory.applicationContext
    }

    override fun isCachingAllowed(): Boolean = true
}

object ChecksumHasher {
    /** SHA-256 of the UTF-8 bytes of input. */
    fun hash(input: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
}

enum class SdkApiName {
    INIT, PG_PAY_V2, PG_PAY_V2_SIMPLE, SDK_PHONEPE_USER_ACCOUNT_INIT, SDK_GET_SAVED_INSTRUMENTS,
    LINK_SAVED_INSTRUMENTS_STARTED
}

enum class SDKExceptionType { NULL_OBJECT_FACTORY }

/** The instrument a transaction pays with, as events report it. */
enum class InstrumentType { UPI_DIRECT, FLASHPE, ACCOUNT, PPE_DIRECT }
