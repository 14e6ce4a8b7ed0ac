package response

import app.json.JsonFieldWriter
import org.json.JSONObject

/** The saved-instruments answer: its type, the instrument list or a consent URL. */
class InstrumentsResponse : JsonFieldWriter() {
    var instrumentDataList: ArrayList<InstrumentData>? = null

    /** The one-click-pay check's parameters (amountToCheck, subEntityId); empty when absent. */
    fun getOcpCheckParams(): JsonFieldWriter =
        objectFactory.get(JsonFieldWriter::class.java).also { it.json = get<JSONObject?>("ocpCheckParams") ?: JSONObject() }
}

class InstrumentData : JsonFieldWriter() {
    fun isAvailable(): Boolean = get<Boolean?>("isAvailable") ?: false
}
