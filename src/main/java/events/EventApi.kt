/*
 * Sends a batch of event strings to the ingestion service and signs the request with whichever
 * credential is found. sendEvents picks the auth. postEvents builds the matching EventRequest,
 * asks it for the base URL, path, body and headers, and sends a non-GET request through the client
 * from ApiClientProvider. A batch that fails is kept in PreferenceStore rather than dropped.
 */
package events

import app.events2.ObjectFactory
import app.network.ApiAuth
import app.network.ApiClientProvider
import logging.Logger
import storage.PreferenceStore

internal object EventApi {

    suspend fun postEvents(
        objectFactory: ObjectFactory,
        apiAuth: ApiAuth,
        events: Array<String>,
    ) {
        // The when is exhaustive over the sealed ApiAuth, so adding a subtype forces a new request
        // class here.
        val eventRequest = when (apiAuth) {
            is ApiAuth.PrimerTokenAuth -> PrimerEventApi(apiAuth, events, objectFactory)
            is ApiAuth.SdkChecksumAuth -> SdkChecksumEventApi(apiAuth, events, objectFactory)
        }

        val networkClient = ApiClientProvider.resolveStrategy(objectFactory)
        val baseUrl = eventRequest.resolveBaseUrl(objectFactory)
        val path = eventRequest.getPath()
        val url = baseUrl + path
        val body = eventRequest.buildRequestBody()
        val headers = eventRequest.getHeaders()

        val response = networkClient.sendRequest(url, body, headers, isGetRequest = false)

        if (response.isSuccess) {
            Logger.d("EventApi", "events ingested")
        } else {
            Logger.d("EventApi", "Failed to inject event")
            // Keep the failed events so they can be sent again later
            val prefStore = objectFactory.get(PreferenceStore::class.java)
            // Batches are joined with @%# and appended to any earlier stored ones, e.g. stored "a"
            // plus failed ["b","c"] gives "a@%#b@%#c".
            val eventString = events.joinToString("@%#")
            val oldEvent = prefStore.getPreferences().getString("1bca992e", null)
            val newEvent = if (oldEvent != null) oldEvent + "@%#" + eventString else eventString
            prefStore.save("1bca992e", newEvent)
        }
    }

    suspend fun sendEvents(objectFactory: ObjectFactory, events: Array<String>) {
        val primerToken: String? = ObjectFactory.get("KEY_PRIMER_TOKEN") as String?
        val appId: String? = ObjectFactory.get("com.valdano.android.sdk.AppId") as String?

        val apiAuth = when {
            // A non-blank token wins over the app id; with neither, nothing is sent.
            !primerToken.isNullOrBlank() -> ApiAuth.PrimerTokenAuth(primerToken)
            !appId.isNullOrBlank() -> ApiAuth.SdkChecksumAuth(appId)
            else -> null
        }

        if (apiAuth != null) {
            postEvents(objectFactory, apiAuth, events)
        } else {
            Logger.d("EventApi", "cannot send events")
        }
    }
}
