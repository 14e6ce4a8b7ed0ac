/*
 * Hosts the Cocos game as the main activity. onCreate forwards setup to SDKWrapper, creates a
 * four-thread executor shared through AppRuntimeState, starts the ad-ID lookup, push-topic setup
 * and install-referrer fetch, and registers a volume receiver. Slow startup steps run in one
 * executor task in a fixed order. Results return to the main thread through a main-looper Handler,
 * or reach the game's JavaScript through CocosHelper.runOnGameThread. Each permission request
 * stores a LoginCallback and a request code, and onRequestPermissionsResult or onActivityResult
 * later answers it with "1" for success or "0" for failure.
 */
package com.velladex.rummy;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.CocosLocalStorage;
import com.cocos.lib.CocosWebView;
import com.cocos.service.SDKWrapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import util.LoginCallback;
import util.Logger;

public class ZeoyMainActivity extends CocosActivity {
    /**
     * Created in initAppInfo, which onCreate calls on the main thread, so it is bound to the main
     * looper; being static, each new activity instance replaces it.
     */
    private static Handler mainHandler;
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Each request*Permission call overwrites its callback field, so only the latest caller is
     * answered when the result arrives.
     */
    public LoginCallback contactsCallback;
    /**
     * Default endpoint, replaced in onCreate by the stored config_rep_url when that value is
     * longer than 7 characters; being static, the replacement lasts for the whole process.
     */
    private static String configUrl = "http://192.168.8.244:12000/t";
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public LoginCallback installCallback;
    public LoginCallback storageCallback;
    public AudioManager audioManager;
    /**
     * Created in onCreate and published through AppRuntimeState.executor; onDestroy shuts it down,
     * after which execute calls are rejected and the callers' outer try blocks catch that.
     */
    private ExecutorService executor;
    private VolumeReceiver volumeReceiver;
    /**
     * Lets onResume tell the resume that follows onCreate apart from later returns to the
     * foreground.
     */
    private boolean firstResume = true;

    /**
     * Compared with the current time when request code 200009 returns; at its default of 0, any
     * cancelled result counts as a failure.
     */
    public long lastLaunchTime = 0;

    // ====================== 统一封装：关闭未授权的Uri暴露 ======================
    private void disableFileUriExposure() {
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        } catch (Exception e) { }
    }

    // 【激活上报接口】
    public static void reportLaunch() {
        Logger.debug("ZeoyMainActivity", "reportLaunch0");

    }

    protected void fetchGoogleAdId() {
        try {
            // The lookup runs on a pool thread and stores its value in AppRuntimeState.googleAdId,
            // which onResume checks to choose between reportLaunch and another fetch; a lookup
            // that throws leaves the field unchanged.
            executor.execute(() -> {
                try {
                    String adId = GoogleAdIdProvider.getAdId(getApplicationContext());
                    Logger.info("ZeoyMainActivity", "checkZeoyGoogleAdId:" + adId);
                    AppRuntimeState.googleAdId = adId;
                    ZeoyAppInfo.setZeoyFirebaseCrashlyticsUserId(adId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportNativeLaunch() {
        try {
            // Called from the executor, whose threads have no Looper: the event fires 2000 ms later
            // on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("ZeoyMainActivity", "AppActivity nativeLaunch");
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", 0);
                        object.put("event_name", "nativeLaunch");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The event is a JSON string with type 0 and event_name nativeLaunch; if put
                    // throws, the possibly partial object is still logged.
                    ZeoyAppInfo.logZeoyEvent_firebase(object.toString());
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void handleIntentExtras() {
        // Reads the intent that started this activity: onNewIntent does not call setIntent, so a
        // later intent is not seen here.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt gives 0 when "firebase" is absent, and getString gives null when
            // "message" is absent; that null goes to handlePushMessage unchanged.
            int firebase = bundle.getInt("firebase");
            String message = bundle.getString("message");
            ActivityHooks.handlePushMessage(message);
            Logger.debug("ZeoyMainActivity", "onResume:getExtras1: firebase:" + firebase + " ----" + "message:" + message);
        }
    }
    void initFirebaseTopic() {
        String versionName = ZeoyAppInfo.getZeoyOsVersion();
        // Example: an OS version of "12" and channel "abc" give the topic "12_abc".
        String topicName = versionName + "_" + AppRuntimeState.channel;
        // Subscribes only when local storage is open and the stored topic differs, then saves the
        // topic, so later launches with the same version and channel skip the subscribe;
        // applyTopic below still runs on every call.
        if ((CocosLocalStorage.mDatabase != null) && !topicName.equals(CocosLocalStorage.getItem("firebase_topic"))) {

            Logger.debug("AppActivity", versionName);
            ActivityHooks.subscribeTopic(this, topicName);
            CocosLocalStorage.setItem("firebase_topic", topicName);
        }
        ActivityHooks.initMessaging(this);
        ActivityHooks.applyTopic(this, topicName);
        // Runs on a pool thread inside onCreate's startup task, after StartupHelper.prepare;
        // reportNativeLaunch moves its own work back to the main thread.
        handleIntentExtras();
        reportNativeLaunch();
    }
    protected void initAppInfo() {
        // new Handler() binds to the calling thread's looper, here the main one, so messages sent
        // through the handler given to ZeoyAppInfo are handled on the main thread.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                }
            }
        };
        ZeoyAppInfo.init(mainHandler);
    }
    public void openUrl(String url) {
        Logger.info("ZeoyMainActivity", "AppActivity openUrl:" + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // When no installed app can handle the resulting VIEW intent, nothing starts and the
            // caller is not told.
            intent.setData(Uri.parse(url));
            // 检查是否有应用可以处理这个Intent
            if (intent.resolveActivity(getPackageManager())!= null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //音量监听
    public void registerVolumeReceiver() {
        // audioManager is assigned before the receiver is registered, so onReceive always finds it
        // set.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volumeReceiver = new VolumeReceiver();
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        this.registerReceiver(volumeReceiver, filter);
    }
    /**
     * Registered in onCreate and unregistered in onDestroy; broadcasts arrive on the main thread
     * because no handler is given at registration.
     */
    public class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 判断广播是否音量改变
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction()) && ZeoyAppInfo.getScriptLaunch()) {
                // 获取当前音量
                try {
                    // Only STREAM_MUSIC is read, and only while ZeoyAppInfo.getScriptLaunch() is
                    // true; for example, a level of 7 builds the script
                    // AppInfo.getSysMediaVolumeCallback('7');
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    Logger.info("ZeoyMainActivity", "VolumeReceiver currentVolume:" + currentVolume);
                    final String callback = String.format("AppInfo.getSysMediaVolumeCallback('%d');", currentVolume);
                    CocosHelper.runOnGameThread(new Runnable() { // CocosHelper.runOnGameThread() 里的代码会在游戏线程（GL线程）执行
                        @Override
                        public void run() {
                            // The script is evaluated on the game thread, not on the main thread
                            // the broadcast arrives on.
                            CocosJavascriptJavaBridge.evalString(callback);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void requestInstallPermission(Activity activity, LoginCallback callback) {
        Logger.info("ZeoyMainActivity", "AppActivity requestInstallPermission");
        try {
            // Answered at once below, or later by onRequestPermissionsResult under 200006 and, if
            // the settings screen is opened, by onActivityResult under 200008.
            this.installCallback = callback;
            // Below API 24 no check is made and success is reported at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String REQUEST_INSTALL_PACKAGES = Manifest.permission.REQUEST_INSTALL_PACKAGES;
                if (checkSelfPermission(REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
                    Logger.info("ZeoyMainActivity", "AppActivity requestInstallPermission fail3");
                    String[] PERMISSIONS_STORAGE = new String[]{REQUEST_INSTALL_PACKAGES};
                    if (ContextCompat.checkSelfPermission(activity,
                            REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
                        // Code 200006 routes the answer to onRequestPermissionsResult, which on
                        // API 26 and up checks canRequestPackageInstalls and may open the
                        // unknown-sources settings screen.
                        ActivityCompat.requestPermissions(
                                activity,
                                PERMISSIONS_STORAGE,
                                200006);
                    } else {
                        Logger.info("ZeoyMainActivity", "AppActivity requestInstallPermission fail2");
                        installCallback.onSuccess("1");
                    }
                } else {
                    installCallback.onSuccess("1");
                }
            } else {
                Logger.info("ZeoyMainActivity", "AppActivity requestInstallPermission fail1");
                installCallback.onSuccess("1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStoragePermission(Activity activity, LoginCallback callback) {
        try {
            this.storageCallback = callback;
            // Only READ_EXTERNAL_STORAGE decides whether to ask, though both storage permissions
            // are requested; the answer arrives under 200007 and is judged by
            // READ_EXTERNAL_STORAGE alone.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200007);
            } else {
                storageCallback.onSuccess("1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestContactsPermission(Activity activity, LoginCallback callback) {
        try {
            this.contactsCallback = callback;
            String REQUEST_PERMISSIONS = Manifest.permission.READ_CONTACTS;
            String[] PERMISSIONS_STORAGE = new String[]{REQUEST_PERMISSIONS};
            if (ContextCompat.checkSelfPermission(activity,
                    REQUEST_PERMISSIONS) != PackageManager.PERMISSION_GRANTED) {
                // Code 100005 routes the answer to onRequestPermissionsResult, which reads
                // READ_CONTACTS back with checkSelfPermission instead of using grantResults.
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        100005);
            } else {
                this.contactsCallback.onSuccess("1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200008 is the return from the unknown-sources settings screen opened in
        // onRequestPermissionsResult; resultCode is ignored, and the grant is read from
        // canRequestPackageInstalls instead.
        if (200008 == requestCode) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    boolean isBeforePermissionGranted = getPackageManager().canRequestPackageInstalls();
                    if (isBeforePermissionGranted) {
                        installCallback.onSuccess("1");
                    } else {
                        Logger.debug("onActivityResult", "REQUEST_INSTALL_PACKAGES fail");
                        this.installCallback.onFail("0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (200009 == requestCode) {
            Logger.debug("onActivityResult", "resultCode:" + resultCode);
            // A cancel is reported only if more than 1000 ms have passed since lastLaunchTime.
            // Example: with lastLaunchTime 10000, a cancel at 10600 (600 ms) is ignored, while one
            // at 12000 (2000 ms) calls onFail("0").
            if((System.currentTimeMillis() - lastLaunchTime) > 1000 && resultCode == Activity.RESULT_CANCELED) {
                this.installCallback.onFail("0");
            }
        } else {
            // The SDK wrapper sees every request code except 200008 and 200009.
            SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
            // 200011 belongs to LocationUtil alone. Every other code fans out to all four
            // handlers below.
            if (requestCode == 200011) {
                LocationUtil.onActivityResult(requestCode, resultCode, data);
            } else {
                ActivityHooks.onActivityResult(requestCode, resultCode, data);
                ActivityHooks.handleActivityResult(this, requestCode, resultCode, data);
                ZeoyImageCrop.getInstance().onActivityResult(requestCode, resultCode, data);
                CocosWebView.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        // Landscape reports 1; any other orientation, including undefined, reports 0. The width
        // and height are only logged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug("ZeoyMainActivity", "onConfigurationChanged: hengping：" + System.currentTimeMillis());
            // Reads AppRuntimeState.activity, which onCreate sets to this activity.
            WindowManager wm = AppRuntimeState.activity.getWindowManager();
            Logger.debug("ZeoyMainActivity", "onConfigurationChanged hengping after: width:" + wm.getDefaultDisplay().getWidth() + " height:" + wm.getDefaultDisplay().getHeight());
            ZeoyAppInfo.screenSizeZeoyChangeCallBack(1);
        } else {
            Logger.debug("ZeoyMainActivity", "onConfigurationChanged: shuping：" + System.currentTimeMillis());
            WindowManager wm = AppRuntimeState.activity.getWindowManager();
            Logger.debug("ZeoyMainActivity", "onConfigurationChanged shuping after: width:" + wm.getDefaultDisplay().getWidth() + " height:" + wm.getDefaultDisplay().getHeight());
            ZeoyAppInfo.screenSizeZeoyChangeCallBack(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the executor must exist before fetchGoogleAdId and the startup
        // task use it.
        super.onCreate(savedInstanceState);

        Logger.info("ZeoyMainActivity", "ZeoyMainActivity onCreate start");
        SDKWrapper.shared().init(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //set full screen
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Hides the navigation bar; IMMERSIVE keeps the hidden state until the user swipes the
        // bars back.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        getWindow().setAttributes(params);
        executor = Executors.newFixedThreadPool(4);

        ZeoyImageCrop.getInstance().init(this);
        initAppInfo();

        // Published before fetchGoogleAdId and the startup task, so code they call can reach the
        // activity and the pool through AppRuntimeState.
        AppRuntimeState.activity = this;
        AppRuntimeState.executor = executor;
        AppRuntimeState.handleIntent(getIntent());
        disableFileUriExposure();

        SharedPreferences sp = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE);
        String configRepUrl = sp.getString("config_rep_url", "");
        // Example: a stored value of "abc" (3 characters) or the default "" leaves configUrl
        // unchanged.
        if(configRepUrl.length() > 7){
            Logger.info("ZeoyMainActivity", "load config_rep_url:" + configRepUrl);
            configUrl = configRepUrl;
        }
        fetchGoogleAdId();

        ActivityHooks.initEarly(this);
        // One task runs prepare, topic setup and the startup-finished hook in sequence on a pool
        // thread, so each step starts after the previous one is done; an exception in any step
        // skips the rest.
        executor.execute(() -> {
            try {
                StartupHelper.prepare(this);
                initFirebaseTopic();
                ActivityHooks.onStartupFinished(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //获取install referrer
        if (AppRuntimeState.installReferrer == null || AppRuntimeState.installReferrer.equals("")) {
            // The referrer is fetched only when AppRuntimeState holds none yet; null and empty
            // count alike.
            InstallReferrerFetcher.getInstance().startReferrerFetch(this);
        } else {
            Logger.info("ZeoyMainActivity", "has get install_refer：" + AppRuntimeState.installReferrer);
        }
        ActivityHooks.loadGpuInfo(this, "org.cocos2dx.lib.Cocos2dxRenderer.sgpu_info");
        AnalyticsInitializer.init(this);
        ActivityHooks.initServices(this);

        //音量监听
        registerVolumeReceiver();
        // 安卓13+ 申请通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // 200012 has no branch of its own in onRequestPermissionsResult, so its result only
            // reaches the three helpers notified there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 200012);
        }
        Logger.info("ZeoyMainActivity", "ZeoyMainActivity onCreate end");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but rejects new ones.
        this.executor.shutdown(); //清理
        // Pairs with registerVolumeReceiver in onCreate.
        unregisterReceiver(volumeReceiver);
        // Only the task root tears down the engine's SDK wrapper.
        if (!this.isTaskRoot()) {
            return;
        }
        SDKWrapper.shared().onDestroy();
    }
    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
        // Only the SDK wrapper and AppRuntimeState see the new intent; getIntent still returns the
        // launching one.
        AppRuntimeState.handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.shared().onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug("Permisssion", "onRequestPermissionsResult:" + requestCode);
        // Every result, whatever its code, is offered to these three helpers before the codes
        // owned here are handled.
        ZeoyImageCrop.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationUtil.onPermissionResult(requestCode, permissions, grantResults);
        CocosWebView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100005) {
            try {
                // On an exception the callback is still answered with "0".
                boolean hasPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                if (hasPermission) {
                    contactsCallback.onSuccess("1");
                } else {
                    Logger.debug("Permisssion", "onRequestPermissionsResult: READ_CONTACTS failure");
                    contactsCallback.onFail("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
                contactsCallback.onFail("0");
            }
        } else if (200006 == requestCode) {
            // On API 26 and up, if installs are still not allowed, the settings screen opens and
            // the answer comes back under 200008 in onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    boolean isBeforePermissionGranted = getPackageManager().canRequestPackageInstalls();
                    if (isBeforePermissionGranted) {
                        installCallback.onSuccess("1");
                    } else {
                        Logger.debug("Permisssion", "onRequestPermissionsFail1");
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + this.getPackageName()));
                        startActivityForResult(intent, 200008);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    installCallback.onFail("0");
                }
            }
        } else if (200007 == requestCode) {
            // Judged by READ_EXTERNAL_STORAGE alone, matching the check in
            // requestStoragePermission.
            boolean hasPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                storageCallback.onSuccess("1");
            }else{
                storageCallback.onFail("0");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        SDKWrapper.shared().onRestoreInstanceState(state);
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("ZeoyMainActivity", "AppActivity onResume");
        SDKWrapper.shared().onResume();
        // The first resume after onCreate skips ZeoyAppInfo.onZeoyAppResume and does not refetch,
        // since onCreate already started a fetch; it reports the launch only if the ID is already
        // set.
        if (firstResume) {
            firstResume = false;
            if (AppRuntimeState.googleAdId != null && !AppRuntimeState.googleAdId.equals("")) {
                Logger.debug("ZeoyMainActivity", "AppActivity onResume2");
                reportLaunch();  // AdId 已就绪：立即上报激活
            }
            return;
        }

        ZeoyAppInfo.onZeoyAppResume();
        // On later resumes, a non-empty ad ID triggers reportLaunch; otherwise another fetch is
        // queued. For example, if the first lookup threw and left the ID null, the next return to
        // the foreground tries again.
        if (AppRuntimeState.googleAdId != null && !AppRuntimeState.googleAdId.equals("")) {
            Logger.debug("ZeoyMainActivity", "AppActivity onResume2");
            reportLaunch();   // AdId 已就绪：立即上报激活
        } else {
            Logger.debug("ZeoyMainActivity", "AppActivity onResume1");
            fetchGoogleAdId();  // AdId 未就绪：异步获取
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }


    /**
     * Sends one datagram per call and reads no reply. The host lookup and send run on a pool
     * thread because they are network I/O, and port must lie in 0–65535.
     */
    public void sendUdpPacket(String message, final String ipAddress, final int port) {
        try {
            executor.execute(() -> {
                try {
                    InetAddress address = InetAddress.getByName(ipAddress);
                    // Encoded as UTF-8, so "hi" becomes 2 bytes and each non-ASCII character takes
                    // 2 to 4 bytes.
                    byte[] buf = message.getBytes(StandardCharsets.UTF_8);
                    DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, address, port);
                    // try-with-resources closes the socket after each send, even when send throws.
                    try (DatagramSocket socket = new DatagramSocket()) {
                        socket.send(sendPacket);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
