/*
 * Serializable holder for an app result, a flow id and an SDK context. Its getters are exposed to
 * WebView JavaScript through @JavascriptInterface, and version is fixed at "2".
 */
package d4;

import android.webkit.JavascriptInterface;

import java.io.Serializable;

public final class SdkResponse implements Serializable {
    public String appResult;
    /**
     * flowId starts as an empty string, while appResult and sdkContext start as null.
     */
    public String flowId = "";
    public String sdkContext;
    public final String version = "2";

    @JavascriptInterface
    public final String getAppResult() {
        return this.appResult;
    }

    @JavascriptInterface
    public final String getFlowId() {
        return this.flowId;
    }

    @JavascriptInterface
    public final String getSdkContext() {
        return this.sdkContext;
    }

    @JavascriptInterface
    public final String getVersion() {
        return this.version;
    }
}
