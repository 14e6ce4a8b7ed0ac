/*
 * Resumption state for the suspending getUserMappingId call: each resume stores the delivered
 * value, sets the label's sign bit and re-enters getUserMappingId on the account with this
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.instruments

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class UserMappingIdContinuation(
    val account: PhonePeUserAccount,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var sourceAccount: PhonePeUserAccount? = null
    var result: Any? = null
    /**
     * invokeSuspend preserves the low bits and only ORs in the sign bit.
     */
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Sign bit marks a resumption of the suspended call
        label = label or Integer.MIN_VALUE
        return account.getUserMappingId(this)
    }
}
