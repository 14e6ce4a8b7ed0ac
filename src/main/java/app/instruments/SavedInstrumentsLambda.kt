/*
 * Suspend lambda that fetches saved instruments for a PhonePeUserAccount. It builds a
 * GetInstrumentsRequest from the mapping token, flow id and SDK context, picks the endpoint path
 * and bearer prefix from the environment, and posts through the resolved ApiClient. The label
 * drives two states: state 0 builds and sends, and state 1 returns the value the client resumed
 * with.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.instruments

import app.bridge.ApiEndpoints
import app.events2.ObjectFactory
import app.events2.getEnvironment
import app.events2.isTestEnvironment
import logging.Logger
import app.json.SdkContext
import app.network.ApiClient
import app.network.ApiClientProvider
import request.GetInstrumentsRequest
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class SavedInstrumentsLambda(
    val account: PhonePeUserAccount,
    val token: String,
    completion: Continuation<Any?>? = null
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * 0 means build and send the request, and 1 means the post has completed; any other value
     * makes invokeSuspend throw.
     */
    var label: Int = 0

    /**
     * Builds a fresh instance with the same account and token, chained to completion; the value
     * argument is not used.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        SavedInstrumentsLambda(account, token, completion as Continuation<Any?>)

    /**
     * p1 must be a CoroutineScope and p2 a Continuation, or the casts throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as SavedInstrumentsLambda)
            .invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val coroutineSuspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.throwOnFailure()
                val objectFactory = account.objectFactory
                val phonePeUserToken = account.token
                val saved = objectFactory.get<GetInstrumentsRequest>(
                    GetInstrumentsRequest::class.java
                )
                saved.put("mappingId", token)
                // Falls back to an empty flowId when ObjectFactory holds none.
                val flowId = ObjectFactory.get("flowId") as String? ?: ""
                saved.put("flowId", flowId)
                val context: SdkContext = objectFactory.get(SdkContext::class.java)
                saved.put("sdkContext", context.toJsonObject())
                // Set before the post so that a resume after suspension enters state 1 instead of
                // rebuilding the request.
                label = 1

                Logger.d("APIHelperV2", "starting get instruments api call")
                val environment = getEnvironment(objectFactory)
                // Sandbox, stage and stage-simulator use the b2b-pg path; release uses pg.
                val subPath = when (environment) {
                    PhonePeEnvironment.SANDBOX, PhonePeEnvironment.STAGE,
                    PhonePeEnvironment.STAGE_SIMULATOR -> "/apis/b2b-pg"

                    else -> "/apis/pg"
                }
                val url = ApiEndpoints.buildUrl(
                    objectFactory,
                    subPath,
                    "/payments/v2/sdk/saved-instruments"
                )
                // Test environments change only the prefix; the account token follows it
                // unchanged.
                val prefix =
                    if (isTestEnvironment(objectFactory)) "O-Bearer " else "Bearer "
                val headers: Map<String, String> = mutableMapOf(
                    "Authorization" to prefix + phonePeUserToken
                )
                val client: ApiClient = ApiClientProvider.resolveStrategy(objectFactory)
                val body: String = saved.toJsonString()
                // This lambda is the continuation the client resumes.
                val response: Any? = client.post(
                    url, body, headers, this, false
                )
                // When the client suspends, the marker goes up to the caller and the response
                // arrives later in state 1.
                if (response === coroutineSuspended) {
                    return coroutineSuspended
                }
                return response
            }

            // A failed Result rethrows here; otherwise the resumed value is the response.
            1 -> {
                result.throwOnFailure()
                return result.value
            }

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
