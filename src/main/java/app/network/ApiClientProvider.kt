/*
 * Fetches an ApiClient implementation from an ObjectFactory by class and returns it cast to
 * ApiClient.
 */
package app.network

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import app.events2.ObjectFactory

object ApiClientProvider {

    // Release builds use the executor-based client.
    @JvmStatic
    fun resolveStrategy(objectFactory: ObjectFactory): ApiClient {
        // Both sides of the comparison are the same literal, so ExecutorApiClient is always the
        // class requested.
        val strategy: ObjectFactoryInitializationStrategy = objectFactory.get(
            if ("release".equals(
                    "release",
                    ignoreCase = true
                )
            ) ExecutorApiClient::class.java
            else OkHttpApiClient::class.java
        )
        // The cast throws ClassCastException if the factory's object is not an ApiClient.
        return strategy as ApiClient
    }

}
