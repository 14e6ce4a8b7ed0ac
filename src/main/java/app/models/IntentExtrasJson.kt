package app.models

import android.content.Intent
import org.json.JSONObject

object IntentExtrasJson {
    /** The intent's extras as a JSON object; null when it has none. */
    fun fromIntent(intent: Intent?): JSONObject? {
        val extras = intent?.extras ?: return null
        return JSONObject().apply {
            for (key in extras.keySet()) {
                @Suppress("DEPRECATION")
                put(key, JSONObject.wrap(extras.get(key)))
            }
        }
    }
}
