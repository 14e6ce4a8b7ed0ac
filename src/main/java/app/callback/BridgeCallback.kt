package app.callback

/** What the web view client reports of the page. */
interface BridgeCallback {
    fun onUrlLoaded(url: String)

    fun onReceivedError(url: String, error: String, title: String)
}
