/*
 * Runs HTTP calls through HttpCall objects that the object factory builds from an InitBundle
 * holding the url, method, cache flags, headers and body. init must run first, because it stores
 * the factory and takes the thread pool from ExecutorConfig. The suspend methods build the call
 * with createRequest, execute it on the calling thread and copy its status and body into a
 * NetworkResponse. postAsync instead hands its inputs to HttpRequestTask on the pool.
 */
package app.network

import android.os.Looper
import app.bridge.ExecutorConfig
import app.events2.ObjectFactory
import logging.Logger
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.concurrent.ThreadPoolExecutor

class ExecutorApiClient : ObjectFactoryInitializationStrategy, ApiClient {

    /**
     * Set only by init and stays null until then.
     */
    internal var objectFactory: ObjectFactory? = null
    private var executor: ThreadPoolExecutor? = null

    /**
     * Requires headers that are null or backed by a MutableMap, or the cast throws, and a non-null
     * objectFactory, or the !! throws. The defaults end up in the caller's map.
     */
    fun createRequest(
        endPoint: String?,
        isPost: Boolean,
        useCache: Boolean,
        headers: Map<String, String?>?,
        payload: String,
        objectFactory: ObjectFactory?
    ): HttpCall {
        // the default headers are added to the caller's map itself
        val map = (headers ?: HashMap()) as MutableMap<String, String?>
        RequestHeaders.addDefaultHeaders(objectFactory, map)

        val initBundle: ObjectFactory.InitBundle =
            objectFactory!![ObjectFactory.InitBundle::class.java]
        initBundle.put("url", endPoint)
        initBundle.put("isPost", isPost)
        initBundle.put("useCache", useCache)
        // defaultCache is always false here, whatever useCache is.
        initBundle.put("defaultCache", false)
        initBundle.put("headers", map)
        initBundle.put("body", payload)
        // The factory receives the filled bundle, so the HttpCall it returns is set up for this
        // one request.
        return objectFactory[HttpCall::class.java, initBundle]
    }

    override suspend fun postSuspend(
        endPoint: String?,
        payload: String,
        headers: Map<String, String?>?,
        useCache: Boolean
    ): NetworkResponse {
        // Refuses to run on the main thread, because execute is called directly and its response
        // is used on the next line.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        val request = createRequest(endPoint, true, useCache, headers, payload, objectFactory)
        Logger.d("APIManager", "making POST req: $endPoint")
        val httpResponse = request.execute()
        return NetworkResponse(
            isSuccess = httpResponse.isSuccess,
            responseCode = httpResponse.responseCode,
            responseBody = httpResponse.responseBody
        );
    }

    override fun postAsync(
        endPoint: String,
        headers: Map<String, String?>,
        body: String,
        listener: ApiListener
    ) {
        val httpRequestTask =
            HttpRequestTask(this, endPoint, headers, body, listener)
        // Uses the pool taken in init; before init runs, executor is still null.
        httpRequestTask.executeOnExecutor(executor)
    }

    override suspend fun getSuspend(
        endPoint: String?,
        payload: String,
        headers: Map<String, String?>?,
        useCache: Boolean
    ): NetworkResponse {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        // This follows the same path as postSuspend with isPost false, and the payload still goes
        // into the bundle's body.
        val request = createRequest(endPoint, false, useCache, headers, payload, objectFactory)
        Logger.d("APIManager", "making GET req: $endPoint")
        val httpResponse = request.execute()
        return NetworkResponse(
            isSuccess = httpResponse.isSuccess,
            responseCode = httpResponse.responseCode,
            responseBody = httpResponse.responseBody
        );
    }

    /**
     * Always true, whereas OkHttpApiClient returns false.
     */
    override fun isCachingAllowed(): Boolean {
        return true
    }

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        this.objectFactory = objectFactory
        executor = objectFactory[ExecutorConfig::class.java].executor
    }
}
