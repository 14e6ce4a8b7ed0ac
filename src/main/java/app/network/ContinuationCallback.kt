/*
 * Turns OkHttp's asynchronous callbacks into a resumed Continuation, so a suspended caller
 * receives a NetworkResponse. OkHttp calls back on its own thread, where the body is read. The
 * continuation is then resumed in a MainScope coroutine, and the response is closed afterwards on
 * the IO dispatcher.
 */
package app.network

import logging.Logger
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ContinuationCallback(private val continuation: Continuation<NetworkResponse>) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.d("OkHttpAPIManager", "onFailure " + e.localizedMessage)

        // Transport failures resume with a successful Result holding code -1 and a false success
        // flag, so the caller never gets an exception.
        MainScope().launch {
            continuation.resumeWith(
                Result.success(
                    NetworkResponse(
                        -1,
                        e.localizedMessage,
                        false
                    )
                )
            )
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // The body is read here on the OkHttp thread, before the switch to main, because
            // string() is a blocking read.
            val body = response.body?.string()
            MainScope().launch {
                continuation.resumeWith(
                    Result.success(
                        NetworkResponse(
                            response.code,
                            body ?: "",
                            true
                        )
                    )
                )
                // Closing happens after the continuation is resumed.
                withContext(Dispatchers.IO) { response.close() }
            }
        } else {
            // When there is no error body, the HTTP status message is used as the error text.
            val errorResponse = response.body?.string() ?: response.message
            MainScope().launch {
                continuation.resumeWith(
                    Result.success(
                        NetworkResponse(
                            response.code,
                            errorResponse, false
                        )
                    )
                )
                withContext(Dispatchers.IO) { response.close() }

            }
        }
    }
}
