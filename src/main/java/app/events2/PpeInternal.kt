package app.events2

import communication.MethodCall
import kotlinx.coroutines.delay

/** The SDK's global factory under the names its parts use; SdkUtilsKt holds it. */
internal object PpeInternal {
    fun getFactory(): ObjectFactory = app.events2.getFactory()

    /** Returns once init has set the global factory. */
    suspend fun awaitInitialization() {
        while (factory == null) {
            delay(50)
        }
    }
}

object SdkUtils {
    val factory: ObjectFactory get() = getFactory()
}

fun sdkObjectFactory(): ObjectFactory = getFactory()

object ObjectFactoryProvider {
    fun getFactory(): ObjectFactory = app.events2.getFactory()

    fun startCommunication(objectFactory: ObjectFactory?, method: MethodCall, callback: (String?) -> Unit) =
        app.events2.startCommunication(objectFactory, method, callback)
}

internal typealias AppRuntimeState = EventIngestor
