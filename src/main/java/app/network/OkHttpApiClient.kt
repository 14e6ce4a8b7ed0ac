/*
 * Sends JSON requests with OkHttp. Each call builds a fresh client with 15-second connect and read
 * timeouts, an optional context interceptor, the factory's hostname verifier and a certificate
 * pinner for one host. It then adds the shared default headers and builds the request. init must
 * run before any call, since objectFactory is lateinit. The suspend methods enqueue the call and
 * suspend until ContinuationCallback resumes them, while postAsync enqueues it with a
 * ListenerCallback instead.
 */
package app.network

import android.os.Looper
import android.util.Base64
import app.events2.ObjectFactory
import app.interceptor.ContextInterceptor
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import okhttp3.CacheControl
import okhttp3.CertificatePinner
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class OkHttpApiClient : ObjectFactoryInitializationStrategy, ApiClient {

    private lateinit var objectFactory: ObjectFactory

    companion object {
        fun buildClient(apiClient: OkHttpApiClient): OkHttpClient {
            val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            builder.connectTimeout(15000, TimeUnit.MILLISECONDS)
            builder.readTimeout(15000, TimeUnit.MILLISECONDS)
            val objectFactory = apiClient.objectFactory
            var contextInterceptor: ContextInterceptor? = null
            // The interceptor is added only when ObjectFactory.context is set; otherwise the
            // client is built without it.
            ObjectFactory.context?.let { context ->
                contextInterceptor = ContextInterceptor.Builder(context).setDebug(true).build()
            }
            contextInterceptor?.let {
                builder.addInterceptor(it)
            }
            builder.hostnameVerifier(objectFactory[HostnameVerifierImpl::class.java])

            val hostname = "examplepay.example"
            val oreo_sha256 = "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU="
            val let_sign_sha256 = "sha256/9Bwm9kIBsrAcvjMPTDjBzKtSD8OnnsGZPwlTJDMKteA="
            val rootCaSha256 = "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8="
            val intermediateCa = "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA="
            // A connection to the hostname is accepted only if its certificate chain holds a
            // public key matching one of these four hashes; other hosts are not pinned.
            val certificatePinner = CertificatePinner.Builder()
                .add(hostname, oreo_sha256)
                .add(hostname, let_sign_sha256)
                .add(hostname, rootCaSha256)
                .add(hostname, intermediateCa)
                .build()

            builder.certificatePinner(certificatePinner)
            return builder.build()
        }

        fun buildRequest(
            apiClient: OkHttpApiClient,
            payload: String?,
            endPoint: String?,
            headerMap: okhttp3.Headers,
            useCache: Boolean,
            isPost: Boolean
        ): Request {
            // A null payload leaves json empty, so the request still gets an empty body with the
            // JSON media type.
            val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
            var json = ""
            val requestBody: RequestBody
            if (payload != null) {
                val jsonObject: JSONObject = JSONObject(payload)
                // When the payload has a base64 request field, its decoded text is parsed as JSON
                // and added under xSPNVdecodedRequest, and the original field stays as sent.
                // Invalid base64 or invalid JSON throws out of buildRequest.
                if (jsonObject.has("request")) {
                    val s = String(
                        Base64.decode(jsonObject.getString("request"), 0),
                        Charsets.UTF_8
                    )
                    jsonObject.put("xSPNVdecodedRequest", JSONObject(s))
                }
                json = jsonObject.toString()
            }
            requestBody = json.toRequestBody(JSON)
            val r = Request.Builder()
            r.url(endPoint!!).headers(headerMap)
            // With caching off, the request carries a no-cache Cache-Control directive.
            if (!useCache) {
                r.cacheControl(CacheControl.Builder().noCache().build())
            }
            if (isPost) {
                r.post(requestBody);
            } else {
                // GET drops the built body, so a payload passed to getSuspend is parsed but never
                // sent.
                r.get();
            }
            return r.build()
        }
    }

    override suspend fun postSuspend(
        endPoint: String?,
        payload: String,
        headers: Map<String, String?>?,
        userAllowCaching: Boolean
    ): Any? {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        // A new OkHttpClient is built on every call, so no connection pool is shared between
        // requests.
        val client = buildClient(this)
        // the default headers are added to the caller's map itself
        val map = (headers ?: HashMap()) as MutableMap<String, String?>
        RequestHeaders.addDefaultHeaders(objectFactory, map)
        val headerBuilder = Headers.Builder()
        // Null header values are sent as empty strings, and Headers.Builder.add throws on names or
        // values with invalid characters.
        for (key in map.keys) {
            headerBuilder.add(key, map[key] ?: "");
        }
        // suspendCoroutine returns whatever ContinuationCallback resumes with, which is why the
        // result type is Any?.
        return suspendCoroutine { continuation ->
            client.newCall(
                buildRequest(
                    this, payload, endPoint, headerBuilder.build(),
                    userAllowCaching, true
                )
            )
                .enqueue(
                    ContinuationCallback(
                        continuation
                    )
                )
        }
    }

    override fun postAsync(
        endPoint: String,
        headers: Map<String, String?>,
        body: String,
        listener: ApiListener
    ) {
        val client = buildClient(this)
        // Unlike the suspend methods, there is no null fallback here, the cast assumes a mutable
        // map, and caching is always off on this path.
        val map = headers as MutableMap<String, String?>
        RequestHeaders.addDefaultHeaders(objectFactory, map)
        val headerBuilder = Headers.Builder()
        for (key in map.keys) {
            headerBuilder.add(key, map[key] ?: "");
        }
        client.newCall(
            buildRequest(
                this, body, endPoint, headerBuilder.build(),
                false, true
            )
        )
            .enqueue(ListenerCallback(listener))
    }

    override suspend fun getSuspend(
        endPoint: String?,
        payload: String,
        headers: Map<String, String?>?,
        userAllowCaching: Boolean
    ): Any? {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            throw Exception("don't make network call on main thread")
        }
        val client = buildClient(this)
        val map = (headers ?: HashMap()) as MutableMap<String, String?>
        RequestHeaders.addDefaultHeaders(objectFactory, map)
        val headerBuilder = Headers.Builder()
        for (key in map.keys) {
            headerBuilder.add(key, map[key] ?: "");
        }
        return suspendCoroutine { continuation ->
            client.newCall(
                buildRequest(
                    this, payload, endPoint, headerBuilder.build(),
                    userAllowCaching, false
                )
            )
                .enqueue(
                    ContinuationCallback(
                        continuation
                    )
                )
        }
    }

    /**
     * Always false, whereas ExecutorApiClient returns true; postSuspend and getSuspend still apply
     * the caller's flag to the request.
     */
    override fun isCachingAllowed(): Boolean {
        return false
    }

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        this.objectFactory = objectFactory
    }
}
