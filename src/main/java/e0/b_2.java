package e0;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import k.f;

/**
 * The app's signature as a cache key: its package and version code, so a new install of another
 * version gets new keys.
 */
public final class b_2 {
    private b_2() {
    }

    public static f c(Context context) {
        String packageName = context.getPackageName();
        long versionCode;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
        }
        return new ObjectKey(packageName + ":" + versionCode);
    }
}
