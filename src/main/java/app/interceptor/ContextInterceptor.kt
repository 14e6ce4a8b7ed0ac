/*
 * Provides an OkHttp interceptor, created from a Context through a nested Builder, that sends each
 * request on down the chain unchanged and returns whatever response comes back.
 */
package app.interceptor

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

class ContextInterceptor constructor(context: Context, contextInterceptorListener: Any?=null, str: Any?=null, str2: Any?=null, userId: Any?=null) : Interceptor {
    class Builder  constructor(private val context: Context) {

        // The debug flag is accepted but has no effect.
        fun setDebug(isDebug: Boolean): Builder {
            return this
        }

        fun build(): ContextInterceptor {
            return ContextInterceptor(context)
        }
    }

    /**
     * Passes the same request object to proceed, so its URL, headers and body reach the next
     * interceptor exactly as received.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request =chain.request()
        return chain.proceed(request)
    }
}
