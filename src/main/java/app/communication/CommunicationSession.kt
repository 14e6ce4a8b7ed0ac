/*
 * Runs one request to the payment app's merchant service and delivers exactly one reply.
 * bindService records whether binding started. onServiceConnected then sends the request with a
 * main-looper Messenger to take the reply. sendResult may be reached from that reply, from a
 * failed send or from a disconnect, and in each case it hands the result on once and unbinds if
 * still bound. Failures come back as JSON with result false and a FailureReason.
 */
package app.communication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.events2.ObjectFactory
import communication.MethodCall
import logging.Logger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

enum class FailureReason { MISMATCH_SDK_KEY, ERROR_IN_BIND }

/**
 * One request to the payment app's merchant service: once bound, the request goes to the service
 * as a message with "request", and its reply's "response" is the result. The callback gets exactly
 * one result.
 */
class CommunicationSession(
    val objectFactory: ObjectFactory,
    private val method: MethodCall,
    private val callback: (String?) -> Unit
) : ServiceConnection {
    /**
     * Lets sendResult run the callback once, even if a reply and a disconnect both arrive.
     */
    private val answered = AtomicBoolean(false)
    private var bound = false

    fun bindService(intent: Intent): Boolean {
        bound = ObjectFactory.context.bindService(intent, this, Context.BIND_AUTO_CREATE)
        return bound
    }

    fun sendResult(result: String?) {
        if (!answered.compareAndSet(false, true)) return
        if (bound) {
            bound = false
            ObjectFactory.context.unbindService(this)
        }
        callback(result)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        // Replies are handled on the main thread; the first one settles the session, and
        // sendResult ignores any that come later.
        val replies = Handler(Looper.getMainLooper()) { reply ->
            sendResult(reply.data.getString("response"))
            true
        }
        val message = Message.obtain().apply {
            data = Bundle().apply { putString("request", method.request) }
            replyTo = Messenger(replies)
        }
        try {
            Messenger(service).send(message)
        } catch (e: Exception) {
            Logger.w("SdkToApp", "request not sent", e)
            sendResult(JSONObject().put("result", false).put("failureReason", FailureReason.ERROR_IN_BIND).toString())
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        bound = false
        sendResult(JSONObject().put("result", false).put("failureReason", FailureReason.ERROR_IN_BIND).toString())
    }
}
