package app.bridge

import android.content.Intent
import android.content.pm.ResolveInfo
import app.events2.ObjectFactory
import app.events2.factory
import app.events2.isTestEnvironment

/** The payment app as the SDK sees it, and the factory's hand-over to and from the screens. */
object AppUtils {
    /** The payment app of the environment: its simulator in the test environments. */
    fun getTargetPackageName(objectFactory: ObjectFactory): String =
        if (isTestEnvironment(objectFactory)) "com.valdano.simulator" else "com.valdano.app"

    fun isPhonePeAppInstalled(objectFactory: ObjectFactory): Boolean =
        getAppVersionName(objectFactory, getTargetPackageName(objectFactory)) != null

    fun queryIntentActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        ObjectFactory.context.packageManager.queryIntentActivities(intent, 0)

    /** The installed version of packageName, or null when it is not installed. */
    fun getAppVersionName(objectFactory: ObjectFactory, packageName: String): String? =
        try {
            ObjectFactory.context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            null
        }

    /** A screen recreated after the process died brings back the factory it was started with. */
    fun attach(objectFactory: ObjectFactory) {
        if (factory == null) {
            factory = objectFactory
        }
    }

    /** The web view is gone: the parts kept for it, with the callbacks they hold, go too. */
    fun release(objectFactory: ObjectFactory) = objectFactory.clearCache()
}
