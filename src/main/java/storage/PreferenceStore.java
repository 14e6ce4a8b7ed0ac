/*
 * Opens a private SharedPreferences file through the factory's context in init, then writes
 * strings to it; save does the same as putString. A call made before init finds preferences null.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.events2.ObjectFactory;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

/**
 * The SDK's event store: saved events wait here, joined by "@%#", until a batch is sent.
 */
public class PreferenceStore implements ObjectFactoryInitializationStrategy {
    private SharedPreferences preferences;

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitBundle initBundle) {
        preferences = ObjectFactory.Companion.getContext().getSharedPreferences("valdano_sdk_events", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isCachingAllowed() {
        return true;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so the value is stored before this returns.
        preferences.edit().putString(key, value).commit();
    }

    public void save(String key, String value) {
        putString(key, value);
    }
}
