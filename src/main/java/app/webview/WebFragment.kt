/*
 * Hosts a WebView that loads the "URL" argument and exposes native objects to its JavaScript. All
 * the objects come from an ObjectFactory passed in the arguments, and they share one InitBundle.
 * Scripts posted as EvaluateJs events on the activity-scoped LiveDataViewModel run on the UI
 * thread. The OTP callbacks log and record analytics events. onCreateView must inflate the layout
 * before onViewCreated looks up R.id.webView and sets the lateinit fields. The later lifecycle
 * methods assume that setup has already run.
 */
package app.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.bridge.AppUtils
import app.bridge2.WebViewEvent
import app.callback.BridgeCallback
import analytics.AnalyticsEvent
import app.events.EventReporter
import app.events2.EventIngestor
import app.events2.ObjectFactory
import app.events2.factory
import app.json.SdkContext
import logging.Logger
import d4.SdkResponse
import e4.LiveDataViewModel
import app.webclient.OtpCallback
import app.webclient.WebViewClientImpl
import app.webkit.ConsoleLogChromeClient
import app.webpayment.WebPaymentActivity
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.bridges.BridgeHandler
import com.valdano.intent.sdk.eazyOtp.bridges.EazyOTPBridgeHandler
import com.valdano.intent.sdk.bridges.DataStore
import com.valdano.intent.sdk.bridges.FakeWebBridgeHandler
import com.valdano.intent.sdk.widgets.PhWebView

class WebFragment : Fragment(), OtpCallback, BridgeCallback {

    /**
     * Assigned only in onViewCreated. onStop, onDestroy and onSaveInstanceState will throw if they
     * run before it is set.
     */
    private lateinit var webView: PhWebView

    /**
     * Scoped to the host activity, so other components of that activity can post events that this
     * fragment observes.
     */
    private lateinit var webViewModel: LiveDataViewModel

    private lateinit var bridgeHandler: BridgeHandler

    private lateinit var dataStore: DataStore

    private lateinit var objectFactory: ObjectFactory

    private val jsMessageQueue = mutableListOf<String>()

    /**
     * One instance is registered under two JavaScript names, SMSManager and PermissionManager.
     */
    private val fakeBridge: FakeWebBridgeHandler = FakeWebBridgeHandler()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = requireView().findViewById(R.id.webView)

        // Throws if the arguments or the "data_factory" entry is missing, because null cannot be
        // cast to the non-null ObjectFactory.
        objectFactory = arguments?.getParcelable<ObjectFactory>("data_factory") as ObjectFactory

        webViewModel =
            ViewModelProvider(requireActivity()).get(LiveDataViewModel::class.java)

        val initBundle =
            objectFactory.get(ObjectFactory.InitBundle::class.java)

        // bridgeCallback is added only when the host is a WebPaymentActivity, while this fragment
        // is always added. These entries must be in the bundle before the bundle is handed to the
        // BridgeHandler, DataStore and EazyOTPBridgeHandler lookups below.
        if (this.activity is WebPaymentActivity) {
            initBundle.put("bridgeCallback", this.activity)
        }
        initBundle.put("EazyOTPBridgeHandlerCallback", this)

        bridgeHandler = objectFactory.get(BridgeHandler::class.java, initBundle)

        dataStore = objectFactory.get(DataStore::class.java, initBundle)

        webView.settings.mixedContentMode =
            WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.webChromeClient = ConsoleLogChromeClient()

        // Falls back to a new SdkResponse when nothing is stored under "payPageContext". In either
        // case sdkContext is replaced with the current SdkContext JSON before the object is
        // exposed.
        var payPageContext : SdkResponse? =
            ObjectFactory.get("payPageContext") as SdkResponse?
        if (payPageContext == null) {
            payPageContext = SdkResponse()
        }

        payPageContext.sdkContext =
            objectFactory.get(SdkContext::class.java).toJsonString()

        // All six interfaces are registered before loadUrl, so the page can reach them on its
        // first load.
        webView.addJavascriptInterface(payPageContext, "PayPageContext")
        webView.addJavascriptInterface(dataStore, "NativeStore")
        webView.addJavascriptInterface(bridgeHandler, "NativeSDK")
        webView.addJavascriptInterface(fakeBridge, "SMSManager")
        webView.addJavascriptInterface(fakeBridge, "PermissionManager")
        webView.addJavascriptInterface(objectFactory.get(EazyOTPBridgeHandler::class.java, initBundle), "EazyOTPBridgeHandler")

        webView.webViewClient = WebViewClientImpl(this)

        // Passing true also deletes disk-cached files, not only the in-memory cache.
        webView.clearCache(true)

        // Restores the back/forward history from a saved instance. The argument URL is still
        // loaded afterwards in every case.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }

        // Bound to viewLifecycleOwner, so delivery stops when the view is destroyed.
        webViewModel.liveData.observe(
            viewLifecycleOwner,
            Observer { onViewStateChanged(initBundle, it) },
        )

        val url = arguments?.getString("URL")
        webView.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        webView.loadUrl(url)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onTextBoxSelected(
        selectedTextBoxJs: String,
        selectedSubmitJs: String,
        selectedResendJs: String?,
    ) {
    }

    override fun onOtpSubmitted(error: String) {
        // Only the literal text "undefined" counts as valid. For example, "undefined" gives true
        // and "timeout" gives false.
        val otpValid = error == "undefined"
        // The error is written into the map returned by EventReporter.eventParams, and every entry
        // of that map is then copied onto the event.
        val eventParams = EventReporter.eventParams

        if (error != null) {
            eventParams["error"] = error
        }

        // Any exception from the factory lookup (including the !! on a null factory), from event
        // creation or from saving is caught and logged, so this callback does not throw.
        try {
            val eventIngestor: EventIngestor = factory!!.get(EventIngestor::class.java)
            val event: AnalyticsEvent = eventIngestor.createEvent("EAZY_OTP_SUBMITTED")
            if (eventParams != null) {
                for (entry in eventParams.entries) {
                    event.put(entry.key, entry.value)
                }
            }
            eventIngestor.saveEvent(event)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }

        Logger.d("WebFragment", "otpSubmitted: " + otpValid)
    }

    override fun onOtpResend(error: String) {
        // Any result other than "undefined" is logged and returns early. Only a successful resend
        // reports "SUCCESS".
        if (error != "undefined") {
            Logger.d("WebFragment", "onOtpResend: selectedResendJs: ${null}")
            Logger.d("WebFragment", "onOtpResend: error: $error")
            return
        }

        Logger.d("WebFragment", "onOtpResend: resendOTPSuccess")
        requireActivity().runOnUiThread { }
        Logger.d("WebFragment", "onOtpResend: selectedResendJs: ${null}")
        EventReporter.sendOtpResendResult("SUCCESS")
    }

    override fun onUrlLoaded(url: String) {
    }

    override fun onReceivedError(url: String, error: String, title: String) {
        Logger.d("WebFragment", "onReceivedError")
    }

    private fun onJsResult(result: String) {}

    private fun onViewStateChanged(
        initBundle: ObjectFactory.InitBundle,
        action: WebViewEvent,
    ) {
        // Every event type other than EvaluateJs is ignored.
        when (action) {
            is WebViewEvent.EvaluateJs -> runScript(action.javaScript)
            else -> {}
        }
    }

    fun runScript(script: String) {
        // evaluateJavascript has to run on the UI thread, so runScript can be called from any
        // thread. requireActivity throws if the fragment is detached. The script's result goes to
        // onJsResult, which discards it.
        requireActivity().runOnUiThread { webView.evaluateJavascript(script, ::onJsResult) }
    }

    /**
     * Loading is stopped and the interfaces are removed before the WebView is destroyed, and the
     * factory is released only after that.
     */
    override fun onDestroy() {
        webView.removeAllViews()
        webView.stopLoading()
        webView.webChromeClient = null
        webView.removeJavascriptInterface("EazyOTPBridgeHandler")
        webView.removeJavascriptInterface("NativeSDK")
        webView.removeJavascriptInterface("NativeStore")
        webView.removeJavascriptInterface("SMSManager")
        webView.removeJavascriptInterface("PermissionManager")
        webView.removeJavascriptInterface("PayPageContext")

        webView.apply {
            clearHistory()
            destroy()
        }
        AppUtils.release(objectFactory)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes into the same bundle that onViewCreated later passes to restoreState.
        webView.saveState(outState)
    }

    override fun onStop() {
        webView.removeAllViews()
        super.onStop()
    }

    companion object {
        const val STATE_NONE = 0
    }
}
