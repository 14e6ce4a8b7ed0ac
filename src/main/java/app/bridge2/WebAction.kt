package app.bridge2

/**
 * Closed set of web actions, so a `when` over it covers every case without an else branch.
 */
sealed class WebAction {

    object Completed : WebAction()

    object Cancelled : WebAction()

    data class EvaluateJs(val javaScript: String) : WebAction()
}
