package events2

import app.events2.ObjectFactory

/** The environment of the SDK's global state, as SdkUtilsKt reads it. */
object SdkConfig {
    fun getEnvironment(objectFactory: ObjectFactory) = app.events2.getEnvironment(objectFactory)

    fun isTestEnvironment(objectFactory: ObjectFactory) = app.events2.isTestEnvironment(objectFactory)
}
