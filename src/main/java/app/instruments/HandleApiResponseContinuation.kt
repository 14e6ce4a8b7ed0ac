/*
 * Resumption state for a suspending handleApiResponse call on a PhonePeUserAccount: invokeSuspend
 * stores the delivered value, flags the label and calls handleApiResponse again with null
 * arguments and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.instruments

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class HandleApiResponseContinuation(
    val account: PhonePeUserAccount,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    /**
     * invokeSuspend keeps the low bits and only sets the sign bit.
     */
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sign bit marks a resumption of the suspended call
        label = label or Integer.MIN_VALUE
        return account.handleApiResponse(null, null, this)
    }
}
