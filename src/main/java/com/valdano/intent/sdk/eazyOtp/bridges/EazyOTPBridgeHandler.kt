/*
 * Exposes three JavaScript-callable methods that forward OTP page events from a WebView script to
 * an OtpCallback. The callback is read from the init bundle under EazyOTPBridgeHandlerCallback, so
 * init must run before the page calls in. Until then every event is logged and dropped.
 */
package com.valdano.intent.sdk.eazyOtp.bridges

import android.webkit.JavascriptInterface
import app.events2.ObjectFactory
import logging.Logger
import app.webclient.OtpCallback
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy

internal class EazyOTPBridgeHandler : ObjectFactoryInitializationStrategy {

    private var callback : OtpCallback? = null
    companion object {
        const val TAG = "EazyOTPBridgeHandler"
    }

    override fun init(objectFactory: ObjectFactory, initBundle: ObjectFactory.InitBundle?) {
        // A null bundle leaves callback null. The cast throws if the bundle holds some other type
        // under this key.
        this.callback = initBundle?.get("EazyOTPBridgeHandlerCallback", null) as OtpCallback?
    }

    /**
     * WebView runs interface methods on its own bridge thread, not the main thread, so the
     * callback is invoked there. An event is forwarded only when both the text box and the submit
     * selectors are present; the resend selector may be null.
     */
    @JavascriptInterface
    fun onJSElementsDetected(
        selectedTextBoxJs: String?,
        selectedSubmitJs: String?,
        selectedResendJs: String?,
    ) {
        Logger.d(
            TAG,
            "onJSElementsDetected: selectedTextBoxJs - $selectedTextBoxJs, " +
                    "selectedSubmitJs - $selectedSubmitJs, selectedResendJs - $selectedResendJs"
        )
        if (selectedTextBoxJs != null && selectedSubmitJs != null) {
            callback?.onTextBoxSelected(
                selectedTextBoxJs,
                selectedSubmitJs,
                selectedResendJs
            )
        }
    }

    @JavascriptInterface
    fun onOtpSubmitted(selectedOtp: String?) {
        Logger.d(TAG, "onOtpSubmitted $selectedOtp")
        if (selectedOtp != null) {
            callback?.onOtpSubmitted(selectedOtp)
        }
    }

    @JavascriptInterface
    fun onOtpResend(selectedResendBtn: String?) {
        Logger.d(TAG, "onOtpResend $selectedResendBtn")
        if (selectedResendBtn != null) {
            callback?.onOtpResend(selectedResendBtn)
        }
    }

    override fun isCachingAllowed(): Boolean {
        return true
    }

}
