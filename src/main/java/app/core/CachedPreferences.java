package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The default SharedPreferences with an in-memory cache of the int, long and boolean values read
 * or written through it. The settings screen writes the same SharedPreferences, so every change
 * made there drops the cached value of its key.
 */
public class CachedPreferences {

    protected final SharedPreferences preferences;

    private final Map<String, Object> cache = new HashMap<>();

    /**
     * SharedPreferences holds its listeners weakly; this field is the strong reference that keeps
     * this one registered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    synchronized (CachedPreferences.this) {
                        // A null key means the whole file was cleared.
                        if (key == null)
                            cache.clear();
                        else
                            cache.remove(key);
                    }
                }
            };

    protected CachedPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * Only a stored value is cached, so a later call with another default still gets its own.
     */
    public synchronized int getInt(String key, int defaultValue) {
        Object cached = cache.get(key);
        if (cached instanceof Integer)
            return (Integer) cached;
        if (!preferences.contains(key))
            return defaultValue;
        int value = preferences.getInt(key, defaultValue);
        cache.put(key, value);
        return value;
    }

    /**
     * The write goes first: on the main thread it notifies the listener at once, which drops the
     * key, and the new value is cached after that.
     */
    public synchronized void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
        cache.put(key, value);
    }

    public synchronized long getLong(String key, long defaultValue) {
        Object cached = cache.get(key);
        if (cached instanceof Long)
            return (Long) cached;
        if (!preferences.contains(key))
            return defaultValue;
        long value = preferences.getLong(key, defaultValue);
        cache.put(key, value);
        return value;
    }

    public synchronized void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
        cache.put(key, value);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        Object cached = cache.get(key);
        if (cached instanceof Boolean)
            return (Boolean) cached;
        if (!preferences.contains(key))
            return defaultValue;
        boolean value = preferences.getBoolean(key, defaultValue);
        cache.put(key, value);
        return value;
    }

    public synchronized void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
        cache.put(key, value);
    }
}
