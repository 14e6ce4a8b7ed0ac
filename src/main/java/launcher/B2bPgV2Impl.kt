/*
 * Records the start of a transaction. The merchant order id goes into the factory's shared values,
 * and then the SDK API call is tracked with its target app, payment mode type, request and
 * instrument.
 */
package launcher

import app.bridge.InstrumentType
import app.bridge.SdkApiName
import app.bridge.SdkEventTracker
import app.events2.ObjectFactory

/** Starts a transaction's tracking: the order id goes into the events that follow. */
open class B2bPgV2Impl {
    fun trackTransactionStart(
        objectFactory: ObjectFactory, orderId: String, targetApp: String?, paymentModeType: String,
        request: String, sdkApiName: SdkApiName, instrument: InstrumentType?
    ) {
        ObjectFactory.put("merchantOrderId", orderId)
        // A null target app or instrument becomes an empty string, so every value in the map is a
        // String.
        SdkEventTracker.trackSdkApiCall(sdkApiName, mapOf(
            "targetApp" to (targetApp ?: ""),
            "paymentModeType" to paymentModeType,
            "request" to request,
            "instrument" to (instrument?.name ?: "")
        ))
    }
}
