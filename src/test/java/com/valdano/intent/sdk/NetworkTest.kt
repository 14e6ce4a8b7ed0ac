/*
 * Robolectric tests of the request clients and endpoints. ExecutorApiClient sends POST and GET
 * with default headers and answers listeners on the main looper. OkHttpApiClient builds its
 * request body, cache control, timeouts and certificate pins. ApiEndpoints picks the host and path
 * prefix by environment. Each test starts from init in SANDBOX for MID5.
 */
package com.valdano.intent.sdk

import android.os.Looper
import android.util.Base64
import app.bridge.ApiEndpoints
import app.events2.ObjectFactory
import app.events2.getFactory
import app.network.ApiListener
import app.network.ExecutorApiClient
import app.network.NetworkResponse
import app.network.ApiClientProvider
import app.network.OkHttpApiClient
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Headers
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkTest : SdkTestSupport() {
    /**
     * What the gateway answers for a path it does not know; /none is one such path.
     */
    private val notFound = """{"success":false,"code":"NOT_FOUND"}"""

    @Before
    fun init() {
        PhonePe.init(app, "MID5", "flow", PhonePeEnvironment.SANDBOX, false, null)
    }

    @Test
    fun executorClientRefusesTheMainThreadAndSendsTheDefaultHeaders() {
        // With this init, resolveStrategy chooses the executor client.
        val client = ApiClientProvider.resolveStrategy(getFactory())
        assertTrue(client is ExecutorApiClient)
        // runBlocking without a dispatcher runs on the test's main thread, which the client
        // refuses with an exception.
        assertThrows(Exception::class.java) { runBlocking { client.postSuspend(gateway.baseUrl() + "/none", "{}", HashMap(), false) } }

        // On Dispatchers.IO the call goes through, and a 404 becomes NetworkResponse(404, body,
        // false) rather than an exception.
        val response = runBlocking(Dispatchers.IO) { client.sendRequest(gateway.baseUrl() + "/none", "{}", mapOf("X-Test" to "1"), false) }
        assertEquals(NetworkResponse(404, notFound, false), response)
        val sent = gateway.received().single { it.path == "/none" }
        assertEquals("POST", sent.method)
        assertEquals("1", sent.headers["x-test"])
        // The x-source, platform, session and app headers are added by the client, alongside the
        // caller's X-Test.
        assertEquals("sdk", sent.headers["x-source"])
        assertEquals("android", sent.headers["x-source-platform"])
        assertEquals(ObjectFactory.sessionId, sent.headers["x-sdk-session-id"])
        assertEquals(app.packageName, sent.headers["x-merchant-app-id"])
        assertEquals(NetworkResponse(404, notFound, false), runBlocking(Dispatchers.IO) { client.getSuspend(gateway.baseUrl() + "/none", "{}", null, false) })
    }

    @Test
    fun executorClientAnswersAListenerOnTheMainThread() {
        var answer = ""
        ApiClientProvider.resolveStrategy(getFactory()).post(gateway.baseUrl() + "/none", mapOf(), "{}", object : ApiListener {
            override fun onSuccess(response: String?) {
                answer = "success $response"
            }

            override fun onError(error: String?, responseCode: Int) {
                // The error callback records whether it runs on the main looper; the expected
                // answer ends with true.
                answer = "error $responseCode $error ${Looper.myLooper() == Looper.getMainLooper()}"
            }
        })
        await("the answer") { answer.isNotEmpty() }
        assertEquals("error 404 $notFound true", answer)
    }

    @Test
    fun okHttpRequestAddsADecodedCopyOfItsRequestAndItsClientPins() {
        val client = getFactory().get(OkHttpApiClient::class.java)
        val encoded = Base64.encodeToString("""{"amount":100}""".toByteArray(), Base64.NO_WRAP)
        // The body's base64 request field is kept, and a decoded copy of its JSON is added, so
        // {"amount":100} appears as xSPNVdecodedRequest.amount.
        val request = OkHttpApiClient.buildRequest(client, """{"request":"$encoded"}""", gateway.baseUrl() + "/pay", Headers.headersOf(), false, true)
        val body = JSONObject(Buffer().also { request.body!!.writeTo(it) }.readUtf8())
        assertEquals(encoded, body.getString("request"))
        assertEquals(100, body.getJSONObject("xSPNVdecodedRequest").getInt("amount"))
        assertTrue(request.cacheControl.noCache)

        var answers: List<Any?> = emptyList()
        // The suspend calls run on an IO coroutine, and await polls until both answers arrive,
        // each sent with null headers.
        CoroutineScope(Dispatchers.IO).launch {
            answers = listOf(client.postSuspend(gateway.baseUrl() + "/none", "{}", null, false), client.getSuspend(gateway.baseUrl() + "/none", "{}", null, false))
        }
        await("the answers to calls without headers") { answers.isNotEmpty() }
        assertEquals(List(2) { NetworkResponse(404, notFound, false) }, answers)

        val okHttp = OkHttpApiClient.buildClient(client)
        assertEquals(15000, okHttp.connectTimeoutMillis)
        assertEquals(15000, okHttp.readTimeoutMillis)
        // The built client has four certificate pins and 15-second connect and read timeouts.
        assertEquals(4, okHttp.certificatePinner.pins.size)
    }

    @Test
    fun endpointsFollowTheEnvironment() {
        // Without the base URL override, the environment alone picks the host.
        System.clearProperty("valdano.sdk.baseUrl")
        val urls = PhonePeEnvironment.values().map {
            // Each environment, in declaration order, is put under merchantSdkEnv before its URL
            // is built, so the list follows values() order. The first and third environments add
            // -sandbox to the /apis/pg prefix.
            ObjectFactory.put("merchantSdkEnv", it)
            ApiEndpoints.buildUrl(getFactory(), "/apis/pg", "/pay")
        }
        assertEquals(listOf(
            "https://api-preprod.valdano.com/apis/pg-sandbox/pay",
            "https://api-stage.valdano.com/apis/pg/pay",
            "https://api-stage-sim.valdano.com/apis/pg-sandbox/pay",
            "https://api.valdano.com/apis/pg/pay"
        ), urls)
    }
}
