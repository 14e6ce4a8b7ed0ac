package app.events2

import kotlinx.coroutines.delay

internal object PpeInternal {
    /** Returns once init has set the global factory. */
    suspend fun awaitInitialization() {
        while (factory == null) {
            delay(50)
        }
    }
}
