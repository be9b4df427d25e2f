/*
 * Keeps int, long and boolean values of the default SharedPreferences in memory so that repeated
 * reads skip the store. A read fills the map on the first access to a key, a write goes to the
 * store and the map together, and the change listener drops entries when any writer changes a key.
 * The synchronized methods and the listener all lock this object, so two threads never touch the
 * map at once.
 */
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

    /**
     * Maps each key to its boxed stored value, or to null for a key with no value, so a missing
     * key is also looked up only once.
     */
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
     * A stored value, read once and then kept; null when the key has none.
     */
    private synchronized Object get(String key) {
        // containsKey, rather than a null check, stops a cached null from causing a fresh getAll
        // on every read.
        if (!cache.containsKey(key))
            cache.put(key, preferences.getAll().get(key));
        return cache.get(key);
    }

    /**
     * The write goes first: on the main thread it notifies the listener at once, which drops the
     * key, and the new value is cached after that.
     */
    private synchronized void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else
            editor.putBoolean(key, (Boolean) value);
        editor.apply();
        cache.put(key, value);
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        // A value stored with another type is not converted, and the default comes back. Example:
        // a stored 5L read with getInt(key, 0) gives 0.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void setInt(String key, int value) {
        put(key, value);
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public void setLong(String key, long value) {
        put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void setBoolean(String key, boolean value) {
        put(key, value);
    }
}
