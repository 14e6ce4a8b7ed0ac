package app.state

import android.os.Bundle
import d4.SdkResponse

/** What the payment screen shows next: the gateway's answer, or its own end. */
sealed class PgViewState {
    data class Finish(val response: String?, val isUserCancelled: Boolean?, val extras: Bundle?) : PgViewState()

    data class ApiResponse(val result: ApiResult) : PgViewState()
}

/** The gateway's answer to a payment call. */
sealed class ApiResult {
    open class Failure(val errorResponse: String?) : ApiResult()

    /** The call itself failed: the error text and the HTTP code (-1 with no answer). */
    class HttpError(error: String?, val responseCode: Int) : Failure(error)

    object Collect : ApiResult()

    data class OpenIntent(val intentUri: String, val targetPackageName: String?) : ApiResult()

    data class ParseFailure(val response: String?) : ApiResult()

    data class OpenWebView(val url: String, val payPageContext: SdkResponse) : ApiResult()
}
