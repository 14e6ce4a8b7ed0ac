package events

import app.events2.ObjectFactory

/** A batch of events as one ingestion request. */
internal interface EventRequest {
    fun buildRequestBody(): String

    fun getHeaders(): Map<String, String>

    fun resolveBaseUrl(objectFactory: ObjectFactory): String

    fun getPath(): String
}
