package analytics

import app.events2.ObjectFactory
import app.json.JsonFieldWriter
import org.json.JSONObject

/** An SDK event: {"eventName": name, "eventData": {...}}; its parameters go into eventData. */
class AnalyticsEvent : JsonFieldWriter() {
    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        super.init(objectFactory, initBundle)
        json.put("eventData", JSONObject())
    }

    fun putField(key: String, value: Any?) = put(get<JSONObject>("eventData"), objectFactory, key, value)

    companion object {
        /** The event saved as json. */
        fun create(objectFactory: ObjectFactory, json: String): AnalyticsEvent =
            objectFactory.get(AnalyticsEvent::class.java).also { it.json = JSONObject(json) }
    }
}
