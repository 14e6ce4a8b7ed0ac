/*
 * Forwards a web view's finished page loads and main-frame load errors to a BridgeCallback;
 * OtpCallback separately declares the page's OTP field events.
 */
package app.webclient

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.callback.BridgeCallback

/** The OTP bridge's events of the page: its OTP fields found, submitted, resent. */
interface OtpCallback {
    fun onTextBoxSelected(selectedTextBoxJs: String, selectedSubmitJs: String, selectedResendJs: String?)

    fun onOtpSubmitted(error: String)

    fun onOtpResend(error: String)
}

class WebViewClientImpl(private val callback: BridgeCallback) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        callback.onUrlLoaded(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failed subresources, such as images or scripts, are not reported; only the main
        // document's failure is.
        if (request.isForMainFrame) {
            // An untitled page sends an empty title instead of null.
            callback.onReceivedError(request.url.toString(), error.description.toString(), view.title ?: "")
        }
    }
}
