/*
 * Connects to the Play install referrer service through a shared instance, reads the referrer once
 * and records it in AppRuntimeState. startReferrerFetch builds a client and starts its connection.
 * The setup callback then either starts a worker thread that reads the referrer or stores a
 * failure code and releases the client. The isConnecting and isFetched flags make a start return
 * early while a connection is in flight or after a successful read. The successful store and the
 * state reset in endConnection are posted to the main looper, while the read-failure code is
 * written directly on the worker thread.
 */
package com.velladex.rummy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import util.Logger;

/**
 * Reads the install referrer once and stores it in AppRuntimeState.installReferrer. Failures
 * store codes instead: "-1" feature not supported, "-2" any other setup response, "-3" read
 * failed.
 */
public class InstallReferrerFetcher {

    /**
     * Client of the current attempt; a start replaces it, and endConnection's posted task clears
     * it only if it still holds the same instance.
     */
    private InstallReferrerClient referrerClient;
    /**
     * True from a start until setup finishes with a non-OK code, the service disconnects, the
     * start throws, or endConnection's posted task resets it.
     */
    private boolean isConnecting = false;
    /**
     * Set only after a successful read, on the main thread; once true, every later start returns
     * at once.
     */
    private boolean isFetched = false;

    private static InstallReferrerFetcher instance;

    /**
     * Runs on the worker thread started after an OK setup. The referrer string is read here, but
     * it is stored by a task posted to the main looper, so the value appears slightly after this
     * method returns.
     */
    private void fetchReferrer() {
        try {
            if (referrerClient == null) {
                return;
            }
            final String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
            new Handler(Looper.getMainLooper()).post(() -> {
                AppRuntimeState.installReferrer = referrer;
                isFetched = true;
                Logger.warn("--- ReferrerHelper", "get success: " + referrer);
            });
        } catch (Exception e) {
            Logger.info("--- ReferrerHelper", "get fail: " + e);
            // Unlike the success path, the failure code is written on this worker thread rather
            // than posted.
            AppRuntimeState.installReferrer = "-3";
        } finally {
            // Runs on success and on failure alike; endConnection captures the client now but
            // releases it later on the main thread.
            endConnection();
        }
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static InstallReferrerFetcher getInstance() {
        if (instance == null) {
            synchronized (InstallReferrerFetcher.class) {
                instance = new InstallReferrerFetcher();
            }
        }
        return instance;
    }

    /**
     * Releases the current client on the main thread. Afterwards, unless a newer client has taken
     * its place, the client is null and isConnecting is false, even if endConnection throws.
     */
    public void endConnection() {
        Logger.warn("--- ReferrerHelper", "connnet is end");
        // Captured so the posted task releases this client even if a later start replaces the
        // field before the task runs.
        final InstallReferrerClient client = referrerClient;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (client != null) {
                    client.endConnection();
                    Logger.warn("--- ReferrerHelper", "connnet is free");
                }
            } catch (Exception e) {
                Logger.info("--- ReferrerHelper", "free is error: " + e);
            } finally {
                // Example: a start releases client A and builds B; when A's task runs, the field
                // holds B, so B and isConnecting are left as they are.
                if (referrerClient == client) {
                    referrerClient = null;
                    isConnecting = false;
                    Logger.warn("--- ReferrerHelper", "connnet is false");
                }
            }
        });
    }

    /**
     * The context is used only to build the client.
     */
    public void startReferrerFetch(Context context) {
        Logger.warn("--- ReferrerHelper", "start | isConnecting: " + isConnecting + " | isFetched: " + isFetched);
        if (isConnecting || isFetched) {
            Logger.warn("--- ReferrerHelper", "startZeoyGetInstallRefer has get");
            return;
        }
        // Set before the client exists, so a second call made during setup returns early.
        isConnecting = true;
        try {
            // The release is posted and the field is replaced right after, so that task sees a
            // different client and does not reset isConnecting.
            if (referrerClient != null)
                endConnection();
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Logger.warn("--- ReferrerHelper", String.format("onInstallReferrerSetupFinished, responseCode: %d", responseCode));
                    // Cleared before the switch so a failed setup does not block later starts; an OK
                    // one stays connecting until its read releases the client.
                    isConnecting = responseCode == InstallReferrerClient.InstallReferrerResponse.OK;
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // The referrer is read on a new thread rather than inside this
                            // callback.
                            new Thread(() -> fetchReferrer()).start();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            AppRuntimeState.installReferrer = "-1";
                            endConnection();
                            break;
                        default:
                            AppRuntimeState.installReferrer = "-2";
                            endConnection();
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Logger.warn("--- ReferrerHelper", "onInstallReferrerServiceDisconnected");
                    // isFetched stays false unless a read has already succeeded, so a later start
                    // can connect again.
                    isConnecting = false;
                    endConnection();
                }
            });
        } catch (Exception e) {
            // Clearing the flag lets a later call retry; referrerClient may still hold the client
            // built before the failure.
            e.printStackTrace();
            isConnecting = false;
        }
    }

}
