/*
 * Starts ZeoyMainActivity under Robolectric and checks what it does across its lifecycle, mostly
 * through ShadowLog lines and the scripts it hands to the game. reset() clears static state that
 * outlives one test. start() keeps the ActivityController so tests can pause, resume, change
 * configuration or destroy. logged() counts exact log lines. Results of work on
 * AppRuntimeState.executor are waited for with await and awaitScript rather than asserted at once,
 * while main-thread delays are driven by idling the main looper.
 */
package com.velladex.rummy;

import static com.velladex.rummy.GameScripts.await;
import static com.velladex.rummy.GameScripts.awaitScript;
import static com.velladex.rummy.GameScripts.evaluated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.cocos.lib.CocosLocalStorage;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZeoyMainActivityTest {
    private ActivityController<ZeoyMainActivity> controller;

    /**
     * Static fields survive between tests in one JVM. The InstallReferrerFetcher singleton is
     * cleared by reflection so a new fetch runs, and the referrer, ad id and script-launch flag
     * start unset. The stored push topic is cleared only when CocosLocalStorage.mDatabase is set,
     * so the topic test sees a first subscription.
     */
    @Before
    public void reset() throws Exception {
        Field referrerFetcher = InstallReferrerFetcher.class.getDeclaredField("instance");
        referrerFetcher.setAccessible(true);
        referrerFetcher.set(null, null);
        AppRuntimeState.installReferrer = null;
        AppRuntimeState.googleAdId = null;
        ZeoyAppInfo.setScriptLaunch(false);
        if (CocosLocalStorage.mDatabase != null) {
            CocosLocalStorage.setItem("firebase_topic", "");
        }
    }

    private ZeoyMainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(ZeoyMainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Counts exact matches under one tag. ShadowLog keeps every line of the test, so counts grow
     * with each start or resume.
     */
    private static long logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(msg)).count();
    }

    /**
     * The preference written before start reaches the static configUrl. Permission code 200012 is
     * the last request made during start.
     */
    @Test
    public void startRunsOnCreateToItsEndAndDestroyCleansUp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
                .edit().putString("config_rep_url", "http://localhost:9/t").commit();
        ZeoyMainActivity activity = start(null);

        assertEquals(1, logged("ZeoyMainActivity", "ZeoyMainActivity onCreate end"));
        assertSame(activity, AppRuntimeState.activity);
        Field configUrl = ZeoyMainActivity.class.getDeclaredField("configUrl");
        configUrl.setAccessible(true);
        assertEquals("http://localhost:9/t", configUrl.get(null));
        assertEquals(200012, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No Play Store here: the referrer fetch ends in its failure code.
        await(() -> "-1".equals(AppRuntimeState.installReferrer));
        await(() -> "gp".equals(AppRuntimeState.channel));
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof ZeoyMainActivity.VolumeReceiver));

        // Destroying shuts the executor down and unregisters the volume receiver.
        controller.pause().stop().destroy();
        assertTrue(AppRuntimeState.executor.isShutdown());
        assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof ZeoyMainActivity.VolumeReceiver));
    }

    /**
     * The first resume logs no reportLaunch0 while the ad id is null, and each later resume
     * evaluates AppInfo.onAppResume(). Once an ad id exists, one more resume logs reportLaunch0
     * exactly once.
     */
    @Test
    public void firstResumeReportsLaunchOnlyWithAnAdIdAndLaterResumesTellTheScript() {
        start(null);
        assertEquals(0, logged("ZeoyMainActivity", "reportLaunch0"));
        // Play services are missing here, so the ad id stays unknown and is fetched again.
        assertNull(AppRuntimeState.googleAdId);
        controller.pause().resume();
        awaitScript("AppInfo.onAppResume();");
        assertEquals(1, logged("ZeoyMainActivity", "AppActivity onResume1"));

        AppRuntimeState.googleAdId = "ad-id";
        controller.pause().resume();
        assertEquals(1, logged("ZeoyMainActivity", "reportLaunch0"));
    }

    /** Play services' ad id service, which this machine has not. */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdId {
        /**
         * Replaces the static lookup so the activity receives ad id "ad-123" with
         * limit-ad-tracking off.
         */
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("ad-123", false);
        }
    }

    /**
     * The id is awaited, not asserted, since it arrives from the executor. It is then passed to
     * Crashlytics as the user id.
     */
    @Test
    @Config(shadows = PlayServicesAdId.class)
    public void adIdIsReadOnTheExecutorAndHandedToCrashReports() {
        start(null);
        await(() -> "ad-123".equals(AppRuntimeState.googleAdId));
        await(() -> logged("FirebaseCrashlytics", "setUserId: ad-123") == 1);
        // The first resume may run before or after the id arrives, so the count is taken here.
        // Only its rise by one after one more resume is checked.
        long reported = logged("ZeoyMainActivity", "reportLaunch0");
        controller.pause().resume();
        assertEquals(reported + 1, logged("ZeoyMainActivity", "reportLaunch0"));
    }

    /**
     * Volume 7 is set on the music stream. Before the script has launched, the broadcast produces
     * no callback. The main looper is idled and 200 ms given to other threads so that a late
     * callback would still show up.
     */
    @Test
    public void volumeChangeReachesTheScriptOnlyAfterItsLaunch() throws Exception {
        ZeoyMainActivity activity = start(null);
        activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Intent volumeChanged = new Intent("android.media.VOLUME_CHANGED_ACTION");
        activity.sendBroadcast(volumeChanged);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertTrue(evaluated().stream().noneMatch(s -> s.startsWith("AppInfo.getSysMediaVolumeCallback")));

        // After launch, the same broadcast sends the volume to the script as a quoted string.
        ZeoyAppInfo.setScriptLaunch(true);
        activity.sendBroadcast(volumeChanged);
        awaitScript("AppInfo.getSysMediaVolumeCallback('7');");
    }

    /**
     * Landscape is sent to the script as '1' and portrait as '0', each after its own configuration
     * change.
     */
    @Test
    public void orientationChangeTellsTheScriptLandscapeOrNot() {
        start(null);
        Configuration landscape = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        awaitScript("AppInfo.screenSizeChangeCallBack('1');");
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        awaitScript("AppInfo.screenSizeChangeCallBack('0');");
    }

    /**
     * Activities started during setup are cleared so the null check sees only openUrl. Without an
     * app resolving the URL, nothing starts. Once a ResolveInfo is registered for the same intent,
     * a VIEW intent carrying that URL is started.
     */
    @Test
    public void openUrlStartsAViewOnlyWhenAnAppResolvesIt() {
        ZeoyMainActivity activity = start(null);
        shadowOf(activity).clearNextStartedActivities();
        activity.openUrl("https://example.org/rules");
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/rules"));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        activity.openUrl("https://example.org/rules");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/rules", started.getDataString());
    }

    /**
     * The receiver binds port 0 on loopback to get a free port, and the 5000 ms timeout makes a
     * lost packet fail instead of hang. "é" takes two bytes in UTF-8, so decoding as UTF-8 checks
     * the encoding the activity used.
     */
    @Test
    public void udpPacketGoesOutAsUtf8() throws Exception {
        ZeoyMainActivity activity = start(null);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            activity.sendUdpPacket("héllo rummy", "127.0.0.1", socket.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            socket.receive(packet);
            assertEquals("héllo rummy", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    /**
     * After the startup log, 1900 ms of main-looper time shows no nativeLaunch event and 200 ms
     * more shows exactly one. So the delay falls between 1.9 and 2.1 seconds.
     */
    @Test
    public void nativeLaunchIsReportedTwoSecondsAfterTopicSetup() {
        start(null);
        await(() -> logged("ActivityHooks", "startup finished, channel:gp") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, logged("ZeoyAppInfo", "logZeoyEvent_firebase:{\"type\":0,\"event_name\":\"nativeLaunch\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, logged("ZeoyAppInfo", "logZeoyEvent_firebase:{\"type\":0,\"event_name\":\"nativeLaunch\"}"));
    }

    /**
     * Launch extras firebase=1 and message "bonus" reach the script as a push message, and topic
     * "1.0_gp" is subscribed and stored. A second start with no extras finishes startup again
     * without a second subscription while the stored topic already matches.
     */
    @Test
    public void pushTopicIsSubscribedOnceAndTheLaunchMessageGoesToTheScript() {
        Intent launch = new Intent().putExtra("firebase", 1).putExtra("message", "bonus");
        start(launch);
        awaitScript("AppInfo.onPushMessage(\"bonus\");");
        assertEquals("1.0_gp", CocosLocalStorage.getItem("firebase_topic"));
        assertEquals(1, logged("ActivityHooks", "subscribeTopic:1.0_gp"));

        start(null);
        await(() -> logged("ActivityHooks", "startup finished, channel:gp") == 2);
        assertEquals(1, logged("ActivityHooks", "subscribeTopic:1.0_gp"));
    }
}
