package logsink

import android.util.Log

/** Where the SDK's log lines go. */
interface LogSink {
    fun log(priority: Int, tag: String, message: String, throwable: Throwable?)
}

/** Writes every line to the Android log when enabled, none when not. */
class DebugLogSink(private val enabled: Boolean) : LogSink {
    override fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        if (enabled) {
            write(priority, tag, message, throwable)
        }
    }
}

/** Writes only warnings and errors to the Android log. */
object ReleaseLogSink : LogSink {
    override fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        if (priority >= Log.WARN) {
            write(priority, tag, message, throwable)
        }
    }
}

private fun write(priority: Int, tag: String, message: String, throwable: Throwable?) {
    Log.println(priority, tag, if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable))
}
