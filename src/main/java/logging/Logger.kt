/*
 * Sends every SDK log line through one replaceable sink. The level methods pass the Android
 * priority, and the console methods log under the WebConsole tag with a "(source:line)" suffix.
 */
package logging

import android.util.Log
import logsink.LogSink
import logsink.ReleaseLogSink

/** The SDK's logger; its lines go to sink, set at init. */
object Logger {
    /**
     * ReleaseLogSink keeps only warnings and errors, so d and i calls show nothing until another
     * sink is set. JvmStatic gives Java callers static accessors.
     */
    @JvmStatic
    var sink: LogSink = ReleaseLogSink

    fun d(tag: String, message: String) = sink.log(Log.DEBUG, tag, message, null)

    fun i(tag: String, message: String) = sink.log(Log.INFO, tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) = sink.log(Log.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = sink.log(Log.ERROR, tag, message, throwable)

    /**
     * Example: ("ready", 12, "app.js") logs "ready (app.js:12)" at debug priority.
     */
    fun consoleLog(message: String, line: Int, source: String) = d(CONSOLE, "$message ($source:$line)")

    fun consoleDebug(message: String, line: Int, source: String) = d(CONSOLE, "$message ($source:$line)")

    fun consoleTip(message: String, line: Int, source: String) = i(CONSOLE, "$message ($source:$line)")

    fun consoleWarn(message: String, line: Int, source: String) = w(CONSOLE, "$message ($source:$line)")

    fun consoleError(message: String, line: Int, source: String) = e(CONSOLE, "$message ($source:$line)")

    private const val CONSOLE = "WebConsole"
}
