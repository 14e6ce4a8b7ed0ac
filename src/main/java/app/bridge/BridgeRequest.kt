package app.bridge

import app.events2.ObjectFactory
import communication.MethodCall

object BridgeRequest {
    /** Asks the payment app for the pay page's context. */
    class FetchPayPageContext(objectFactory: ObjectFactory) : MethodCall {
        override val request: String = MethodCall.requestOf("FETCH_PAY_PAGE_CONTEXT", objectFactory).toString()
    }
}
