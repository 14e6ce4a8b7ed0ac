/*
 * Top-level helpers around the SDK's global factory: reading the environment, listing UPI apps,
 * storing the flow id, syncing config and talking to the payment app. startCommunication is the
 * main path. It saves an event, then on an IO coroutine checks the payment app's signing
 * certificate hash. After that it binds to the merchant service through a CommunicationSession,
 * which sends the request and hands the reply or a failure JSON to the callback once. getFactory
 * throws until init sets the factory variable.
 */
package app.events2

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import app.bridge.ExecutorConfig
import app.bridge.AppUtils
import app.bridge.SDKExceptionType
import app.communication.CommunicationSession
import app.communication.FailureReason
import communication.MethodCall
import logging.Logger
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.SDKType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import sdk.config.SdkConfigSync
import java.security.MessageDigest

private val type: SDKType = SDKType.NATIVE

/**
 * Null until set; AppUtils.attach fills it only while it is null, and getFactory throws while it
 * is null.
 */
@JvmField
var factory: ObjectFactory? = null

/** Compares the SHA-1 hash of the target app's signing certificate with the known hashes. */
fun verifySignature(objectFactory: ObjectFactory): Boolean {
    return try {
        val packageName = AppUtils.getTargetPackageName(objectFactory)
        val packageManager = ObjectFactory.context.packageManager
        // API 28 and up read signingInfo, and older releases read the signatures array; either way
        // only the first signer is hashed.
        val signature = if (Build.VERSION.SDK_INT >= 28) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo!!.apkContentsSigners[0]
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!![0]
        }
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update(signature.toByteArray())
        val hash = Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
        objectFactory.get(ExecutorConfig::class.java)
        val knownHashes = arrayListOf("", "", "")
        hash in knownHashes
    } catch (e: Exception) {
        false
    }
}

fun getUpiApplications(objectFactory: ObjectFactory): java.util.ArrayList<UPIApplicationInfo> {
    val queryIntentActivities = AppUtils.queryIntentActivities(objectFactory, Intent().apply {
        data = ExecutorConfig.UpiUris.upiUri
    })
    val upiApps = arrayListOf<UPIApplicationInfo>()
    val context = ObjectFactory.context
    if (context == null || queryIntentActivities == null) {
        return upiApps
    }
    val packageManager = context.packageManager
    for (upiIntent in queryIntentActivities) {
        val activityInfo = upiIntent.activityInfo
        val packageName = activityInfo.packageName
        val applicationName = packageManager.getApplicationLabel(activityInfo.applicationInfo).toString()
        val appVersionName = AppUtils.getAppVersionName(objectFactory, packageName)
        upiApps.add(UPIApplicationInfo(packageName, applicationName, appVersionName))
    }
    return upiApps
}

/**
 * True when at least one activity in appPackage answers the intent; a null list counts as none.
 */
fun isUpiAppInstalled(objectFactory: ObjectFactory, appPackage: String): Boolean {
    val list = AppUtils.queryIntentActivities(objectFactory, Intent().apply {
        data = Uri.parse("")
        `package` = appPackage
    })
    return !(list == null || list.isEmpty())
}

/**
 * Stores the cleaned id, cut to its first 64 characters, under flowId, where SdkContext reads it
 * at init.
 */
fun reportFlowId(objectFactory: ObjectFactory, flowId: String) {
    val regex = Regex("")
    ObjectFactory.put("flowId", regex.replace(flowId, "").take(64))
}

/**
 * An unset environment means RELEASE.
 */
fun getEnvironment(objectFactory: ObjectFactory): PhonePeEnvironment {
    val environment = ObjectFactory.get("merchantSdkEnv") as PhonePeEnvironment?
    if (environment == null) {
        return PhonePeEnvironment.RELEASE
    }
    return environment
}

/**
 * Failures, including a missing factory, are logged and swallowed, so they never reach the caller.
 */
internal suspend fun syncConfig() {
    try {
        Logger.d("PpeInternal", "syncing config")
        val objectFactory = getFactory()
        Logger.d("APIHelperV2", "starting sync sdk config api call")
        SdkConfigSync.syncSdkConfig(objectFactory)
    } catch (e: Exception) {
        Logger.w("PpeInternal", "failure in sync config api", e)
    }
}

fun getFactory(): ObjectFactory {
    return factory ?: throw PhonePeInitException()
}

fun startCommunication(
    objectFactory: ObjectFactory?,
    method: MethodCall,
    callback: (String?) -> Unit
) {
    // Without a factory no session can be made. An SDK_EXCEPTION event is saved if the global
    // factory exists, and the callback gets null.
    if (objectFactory == null) {
        val primaryParams = mapOf(
            Pair(
                "sdkExceptionType",
                SDKExceptionType.NULL_OBJECT_FACTORY.name
            )
        )
        try {
            val eventIngestor = getFactory().get(EventIngestor::class.java)
            val analyticsEvent = eventIngestor.createEvent("SDK_EXCEPTION")
            primaryParams.entries.forEach { (key, value) ->
                analyticsEvent.put(key, value)
            }
            eventIngestor.saveEvent(analyticsEvent)
        } catch (e: Exception) {
            Logger.e("EventDebug", "error in send event", e)
        }
        callback.invoke(null)
        return
    }
    val primaryParams =
        mapOf(Pair("request", method.request))
    // A failure to log the event is only logged and never stops the request.
    try {
        val eventIngestor = getFactory().get(EventIngestor::class.java)
        val analyticsEvent = eventIngestor.createEvent("APP_COMM_STARTED")
        primaryParams.entries.forEach { (key, value) ->
            analyticsEvent.put(key, value)
        }
        eventIngestor.saveEvent(analyticsEvent)
    } catch (e: Exception) {
        Logger.e("EventDebug", "error in send event", e)
    }
    // The check and binding run off the caller's thread, so the callback may run on an IO thread
    // or, for a reply, on the main thread.
    val scope = CoroutineScope(Dispatchers.IO)
    scope.launch {
        val communicationSession =
            CommunicationSession(objectFactory, method, callback)
        // A hash mismatch answers MISMATCH_SDK_KEY without binding.
        if (!verifySignature(communicationSession.objectFactory)) {
            val resultJson = JSONObject()
            resultJson.put("result", false)
            resultJson.put("failureReason", FailureReason.MISMATCH_SDK_KEY)
            communicationSession.sendResult(resultJson.toString())
        } else {
            val intent = Intent()
            intent.setAction("com.valdano.app.remote.service.MERCHANTSERVICE").setComponent(
                ComponentName(
                    AppUtils.getTargetPackageName(communicationSession.objectFactory),
                    "com.valdano.app.external.sdksupport.MerchantService"
                )
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Tries up to 21 times to bind to the merchant service; a failure to bind answers once
            var bound = false
            for (j in 0 until 21) {
                try {
                    // When bindService returns false, the loop tries again at once with no wait.
                    // An exception instead answers ERROR_IN_BIND with its message and stops the
                    // loop.
                    if (communicationSession.bindService(intent)) {
                        Logger.d("SdkToApp", "binded, $j, ${Thread.currentThread().name}")
                        bound = true
                        break
                    }
                } catch (e: Exception) {
                    val message = e.message
                    val resultJson = JSONObject()
                    resultJson.put("result", false)
                    resultJson.put(
                        "failureReason",
                        FailureReason.ERROR_IN_BIND
                    )
                    if (message != null) {
                        resultJson.put("failureExceptionMessage", message)
                    }
                    communicationSession.sendResult(resultJson.toString())
                    Logger.w("SdkToApp", "not able to bind. communication is not possible", e)
                    break
                }
            }
            // Reached when all 21 attempts returned false, and then answers ERROR_IN_BIND. After
            // an exception has already answered, the session ignores this second call.
            if (!bound) {
                communicationSession.sendResult(JSONObject().put("result", false).put("failureReason", FailureReason.ERROR_IN_BIND).toString())
            }
        }
    }
}

/**
 * SANDBOX and STAGE_SIMULATOR count as test; every other environment, including the RELEASE
 * default, does not.
 */
internal fun isTestEnvironment(objectFactory: ObjectFactory): Boolean {
    val environment = getEnvironment(objectFactory)
    val sandbox = arrayOf(PhonePeEnvironment.SANDBOX, PhonePeEnvironment.STAGE_SIMULATOR)
    return environment in sandbox
}
