package app.bridge

import java.net.URL
import logging.Logger

object UrlValidator {

    fun isPhonePeUrl(url: String?): Boolean {
        var isValid = false
        if (!url.isNullOrEmpty() && url.lowercase().startsWith("https://")) {
            val host = try { URL(url).host } catch (e: java.net.MalformedURLException) { "" }
            // Only subdomains pass: a bare "valdano.com" host lacks the leading dot. Any
            // "javascript" substring, in any case, rejects the URL.
            isValid = host.endsWith(".valdano.com") && !url.lowercase().contains("javascript")
        }
        Logger.d("WebViewUtil","$url url validity result : $isValid")
        return isValid
    }

}
