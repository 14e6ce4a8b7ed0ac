package app.webpayment

/** What the pay page asks of the screen that hosts it, through BridgeHandler. */
interface WebAction {
    fun onBridgeRequest(context: String?, subEntityId: String, commId: Long, callback: String?)

    fun invokeAppIntent(context: String?, intentUrl: String, packageName: String?, callback: String?)

    fun sendCallbackToWeb(function: String?, error: String?, json: String?, context: String?, sdkToWebResponse: String?)

    /** The page's result, which ends the screen. */
    fun onWebViewResult(result: String?)
}
