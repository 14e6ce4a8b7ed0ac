/*
 * Forwards each JavaScript console message from a WebView to the Logger console method for its
 * level, passing the text, line number and source id.
 */
package app.webkit

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import logging.Logger

internal class ConsoleLogChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.LOG -> Logger.consoleLog(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId())
            ConsoleMessage.MessageLevel.ERROR -> Logger.consoleError(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId())
            ConsoleMessage.MessageLevel.DEBUG -> Logger.consoleDebug(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId())
            ConsoleMessage.MessageLevel.WARNING -> Logger.consoleWarn(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId())
            ConsoleMessage.MessageLevel.TIP -> Logger.consoleTip(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId())
            else -> {}
        }
        // Returning false leaves the message unhandled, so WebView's default console handling
        // still runs; levels outside the five listed are only handled that way.
        return false
    }
}
