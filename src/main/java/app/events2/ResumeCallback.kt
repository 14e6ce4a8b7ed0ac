/*
 * Lets a one-argument string callback resume a suspended coroutine with the received value.
 */
package app.events2

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ResumeCallback(private val continuation: Continuation<String?>) :
    Function1<String?, Unit> {
    override operator fun invoke(value: String?) {
        continuation.resume(value)
    }

}
