package com.velladex.rummy;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import util.Logger;

/**
 * Start-up work off the main thread: reads the app's channel (manifest meta-data "channel") that
 * the push topic carries.
 */
public class StartupHelper {
    public static void prepare(Activity activity) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        AppRuntimeState.channel = info.metaData == null ? null : info.metaData.getString("channel");
        Logger.info("StartupHelper", "channel:" + AppRuntimeState.channel);
    }
}
