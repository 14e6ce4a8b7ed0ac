/*
 * Forwards OkHttp asynchronous results to an ApiListener. The response body is read on OkHttp's
 * callback thread, the listener is called in a MainScope coroutine, and the response is then
 * closed on the IO dispatcher.
 */
package app.network

import logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ListenerCallback(private val listener: ApiListener) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.d("OkHttpAPIManager", "onFailure " + e.localizedMessage)
        // Transport failures report code -1 with the exception message, which may be null.
        MainScope().launch {
            listener.onError(e.message, -1)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // The body is read before switching threads because string() blocks on network input.
            val body = response.body?.string()
            MainScope().launch {
                listener.onSuccess(body)
                withContext(Dispatchers.IO) { response.close() }
            }
        } else {
            // When there is no body, the error text falls back to the HTTP status message.
            val errorBody = response.body?.string() ?: response.message
            MainScope().launch {
                listener.onError(errorBody, response.code)
                withContext(Dispatchers.IO) { response.close() }
            }
        }
    }
}
