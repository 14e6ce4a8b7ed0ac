/*
 * Tests that InstallReferrerFetcher stores -1 in AppRuntimeState.installReferrer when no referrer
 * service is on the device. Once a Play Store referrer service is registered, a later fetch stores
 * its referrer, and a further fetch does not read the service again. The singleton and the stored
 * referrer are both cleared before each test.
 */
package com.velladex.rummy;

import static com.velladex.rummy.GameScripts.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerFetcherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts calls into the registered referrer service across the whole test.
     */
    private final AtomicInteger reads = new AtomicInteger();

    @Before
    public void reset() throws Exception {
        // The static singleton is cleared by reflection so getInstance builds a new fetcher. The
        // static referrer is cleared too; otherwise both would carry over between tests.
        java.lang.reflect.Field instance = InstallReferrerFetcher.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppRuntimeState.installReferrer = null;
    }

    /** The Play Store's referrer service, as the device has it. */
    private void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The bind intent pairs the action with the Play Store component, and the shadow returns
        // the stub below only for a matching bind.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new android.content.IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        reads.incrementAndGet();
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=test");
                        return details;
                    }
                });
    }

    @Test
    public void failureStoresItsCodeAndARetryAfterItStoresTheReferrerOnce() {
        InstallReferrerFetcher fetcher = InstallReferrerFetcher.getInstance();
        fetcher.startReferrerFetch(app);
        // With no referrer service on the device, the fetch stores -1 as its failure code.
        await(() -> "-1".equals(AppRuntimeState.installReferrer));

        installPlayStore();
        fetcher.startReferrerFetch(app);
        await(() -> "utm_source=test".equals(AppRuntimeState.installReferrer));
        fetcher.startReferrerFetch(app);
        // The third fetch, made after a referrer was stored, does no further read, so the count
        // stays at 1.
        assertEquals(1, reads.get());
    }
}
