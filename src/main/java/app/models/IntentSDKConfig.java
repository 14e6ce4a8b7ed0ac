/*
 * Wraps the SDK's private shared preferences file. The file is opened at init from the factory's
 * application context, the factory caches the wrapper, and the setters write asynchronously
 * through apply.
 */
package app.models;

import android.content.Context;
import android.content.SharedPreferences;

import app.events2.ObjectFactory;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

/**
 * The SDK's settings, synced from the merchant config: batching, timeouts and feature flags.
 */
public class IntentSDKConfig implements ObjectFactoryInitializationStrategy {
    private SharedPreferences preferences;

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitBundle initBundle) {
        // Throws IllegalStateException if no factory was ever given a context.
        preferences = ObjectFactory.Companion.getContext().getSharedPreferences("valdano_sdk_config", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isCachingAllowed() {
        return true;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * The value comes before the key here, unlike putLong.
     */
    public void putBoolean(boolean value, String key) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void setEventBatchSize(int size) {
        preferences.edit().putInt("event_batching_batch_size_int", size).apply();
    }
}
