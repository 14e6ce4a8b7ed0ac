package core

import app.events2.ObjectFactory
import app.events2.factory
import communication.MethodCall

/** The SDK's global factory and its jobs, as SdkUtilsKt holds them. */
object SdkContext {
    var objectFactory: ObjectFactory?
        get() = factory
        set(value) {
            factory = value
        }

    fun getFactory(): ObjectFactory = app.events2.getFactory()

    fun reportFlowId(objectFactory: ObjectFactory, flowId: String) = app.events2.reportFlowId(objectFactory, flowId)

    fun startCommunication(objectFactory: ObjectFactory?, method: MethodCall, callback: (String?) -> Unit) =
        app.events2.startCommunication(objectFactory, method, callback)
}

object SdkCore {
    fun getObjectFactory(): ObjectFactory = app.events2.getFactory()

    fun isTestEnvironment(objectFactory: ObjectFactory): Boolean = app.events2.isTestEnvironment(objectFactory)

    fun startCommunication(objectFactory: ObjectFactory?, method: MethodCall, callback: (String?) -> Unit) =
        app.events2.startCommunication(objectFactory, method, callback)
}

internal typealias EventManager = app.events2.EventIngestor
