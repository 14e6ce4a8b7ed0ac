package app.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The SDK's HTTP client; suspend calls refuse the main thread. */
interface ApiClient {
    suspend fun postSuspend(endPoint: String?, payload: String, headers: Map<String, String?>?, useCache: Boolean): Any?

    suspend fun getSuspend(endPoint: String?, payload: String, headers: Map<String, String?>?, useCache: Boolean): Any?

    fun postAsync(endPoint: String, headers: Map<String, String?>, body: String, listener: ApiListener)

    fun post(url: String, headers: Map<String, String?>, body: String, listener: ApiListener) =
        postAsync(url, HashMap(headers), body, listener)

    /**
     * postSuspend for a caller that hands its continuation itself: COROUTINE_SUSPENDED, then the
     * response. The call runs on the IO dispatcher, so a caller cancelled meanwhile, by a timeout,
     * gets no response.
     */
    fun post(url: String, body: String, headers: Map<String, String>, continuation: Continuation<Any?>, useCache: Boolean): Any? =
        suspend { withContext(Dispatchers.IO) { postSuspend(url, body, HashMap<String, String?>(headers), useCache) } }
            .startCoroutineUninterceptedOrReturn(continuation)

    suspend fun sendRequest(url: String, body: String, headers: Map<String, String>, isGetRequest: Boolean): NetworkResponse =
        execute(url, body, headers, !isGetRequest)

    suspend fun execute(url: String, body: String?, headers: Map<String, String?>, isPost: Boolean): NetworkResponse {
        val copy = HashMap(headers)
        return (if (isPost) postSuspend(url, body ?: "", copy, false) else getSuspend(url, body ?: "", copy, false)) as NetworkResponse
    }
}

interface ApiListener {
    fun onSuccess(response: String?)

    fun onError(error: String?, responseCode: Int)
}
