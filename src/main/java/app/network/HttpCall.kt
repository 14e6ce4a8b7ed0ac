/*
 * Performs one blocking HTTP request set up through an InitBundle. The factory builds a fresh
 * HttpCall for each request, init copies the url, method, cache flag, headers and body, and
 * execute sends it and returns an HttpResponse. HTTPS connections get a verifier that defers to
 * the platform default. Success means a 2xx code; other codes return the error body, and
 * exceptions return code -1.
 */
package app.network

import app.events2.ObjectFactory
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class HttpResponse(val isSuccess: Boolean, val responseCode: Int, val responseBody: String)

/** One HTTP request, set up from its init bundle: url, isPost, useCache, headers and body. */
class HttpCall : ObjectFactoryInitializationStrategy {
    private lateinit var objectFactory: ObjectFactory
    private var url: String? = null
    private var isPost = false
    private var useCache = false
    private var headers: Map<*, *> = emptyMap<String, String>()
    private var body: String? = null

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        this.objectFactory = objectFactory
        // A missing bundle leaves the defaults: no url, GET, no cache, no headers and no body, so
        // execute then fails with code -1.
        val bundle = initBundle ?: ObjectFactory.InitBundle()
        url = bundle.get("url", null) as String?
        isPost = bundle.get("isPost", false) as Boolean
        useCache = bundle.get("useCache", false) as Boolean
        headers = bundle.get("headers", emptyMap<String, String>()) as Map<*, *>
        body = bundle.get("body", null) as String?
    }

    override fun isCachingAllowed(): Boolean = false

    /** A transport failure gives code -1 and its message. */
    fun execute(): HttpResponse {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            if (connection is HttpsURLConnection) {
                connection.hostnameVerifier = objectFactory[HostnameVerifierImpl::class.java]
            }
            connection.requestMethod = if (isPost) "POST" else "GET"
            connection.useCaches = useCache
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Entries with a null key or value are skipped, and the rest are turned into strings.
            for ((key, value) in headers) {
                if (key != null && value != null) connection.setRequestProperty(key.toString(), value.toString())
            }
            if (isPost) {
                connection.doOutput = true
                connection.outputStream.use { it.write((body ?: "").toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Non-2xx codes read the error stream, which may be null. In that case the status
            // message or an empty string is used, so a 500 with no body returns its reason text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: connection.responseMessage ?: ""
            connection.disconnect()
            HttpResponse(code in 200..299, code, text)
        } catch (e: Exception) {
            // Transport errors, such as a malformed URL or a 15-second timeout, become code -1
            // with their message.
            HttpResponse(false, -1, e.message ?: e.toString())
        }
    }
}

/** Accepts the hosts that the platform's default verifier accepts. */
class HostnameVerifierImpl : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean =
        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
}
