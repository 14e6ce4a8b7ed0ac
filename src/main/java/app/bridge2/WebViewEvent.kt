/*
 * A sealed set of web view events: completion, cancellation, or JavaScript to evaluate.
 */
package app.bridge2

sealed class WebViewEvent {

    object Completed : WebViewEvent()

    object Cancelled : WebViewEvent()

    data class EvaluateJs(val javaScript: String) : WebViewEvent()
}
