/*
 * Runs one HTTP request through ExecutorApiClient on an AsyncTask worker thread. The resulting
 * HttpResponse is then handed to an optional ApiListener on the UI thread.
 */
package app.network

import android.os.AsyncTask

internal class HttpRequestTask(private val httpClient: ExecutorApiClient,
    private val url: String?,
    private val headers: Map<String, String?>,
    private val body: String?,
    private val callback: ApiListener?): AsyncTask<Void?, Void?, HttpResponse>() {
    private val cacheEnabled = true
    private val followRedirects = false

    /**
     * A null body is sent as an empty string, and the client's own objectFactory is passed along
     * to build the request.
     */
    override fun doInBackground(vararg params: Void?): HttpResponse {
        return httpClient.createRequest(
            url,
            true,
            cacheEnabled,
            headers,
            body ?: "",
            httpClient.objectFactory
        ).execute()
    }

    /**
     * With a null callback the response is dropped; errors pass both the body and the status code.
     */
    override fun onPostExecute(networkResponse: HttpResponse) {
        if (callback != null) {
            if (networkResponse.isSuccess) {
                callback.onSuccess(networkResponse.responseBody)
            } else {
                callback.onError(networkResponse.responseBody, networkResponse.responseCode)
            }
        }
    }
}
