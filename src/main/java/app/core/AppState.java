/*
 * Gives typed getters for the user's settings on top of CachedPreferences. Boolean settings go
 * through the inherited cache under their string-resource keys. Numeric list settings are stored
 * as strings and parsed on each read by getIntFromString. init keeps one instance per application
 * context, and getInstance returns null until init has run.
 */
package app.core;

import android.content.Context;

import com.bellatix.androie.R;

/**
 * The user's settings, read from the default SharedPreferences that the settings screen writes,
 * plus the app's own counters and flags through the CachedPreferences methods.
 */
public class AppState extends CachedPreferences {

    private static AppState instance;

    private final Context context;

    private AppState(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Creates the instance on the first call for an application; later calls return the same one.
     */
    public static synchronized AppState init(Context context) {
        // Comparing against the application context rather than the passed one lets any activity
        // call init without making a new instance; only a different application context replaces
        // it.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new AppState(context.getApplicationContext());
        return instance;
    }

    public static AppState getInstance() {
        return instance;
    }

    public boolean isHideLockedNotes() {
        return getBoolean(context.getString(R.string.setting_hide_locked_notes_key), false);
    }

    /**
     * 0 sorts by time, 1 alphabetically.
     */
    public int getSortOrderIndex() {
        return getIntFromString(R.string.sort_order_index_key, 0);
    }

    public boolean shouldMoveChangedNotesToTop() {
        return getBoolean(context.getString(R.string.move_changed_notes_to_top_key), true);
    }

    public boolean isDarkMode() {
        return getBoolean(context.getString(R.string.setting_dark_mode_key), false);
    }

    public boolean isProtectLockedNotes() {
        return getBoolean(context.getString(R.string.setting_protect_locked_notes_key), false);
    }

    /**
     * Writes the key the settings checkbox shows.
     */
    public void setProtectLockedNotes(boolean protect) {
        setBoolean(context.getString(R.string.setting_protect_locked_notes_key), protect);
    }

    /**
     * The note font size in sp.
     */
    public int getFontSize() {
        return getIntFromString(R.string.setting_font_size_key, 18);
    }

    /**
     * 0 Default, 1 Serif, 2 Monospace, 3 Script: an index into AppResources.typefaces.
     */
    public int getFontTypefaceIndex() {
        int index = getIntFromString(R.string.setting_font_typeface_key, 0);
        // A stored "7" or "-1" falls back to 0, so the result is always a valid index into the
        // four AppResources typefaces.
        return index >= 0 && index <= 3 ? index : 0;
    }

    public boolean isAutoSave() {
        return getBoolean(context.getString(R.string.setting_autosave_key), true);
    }

    public boolean isCloseAfterSave() {
        return getBoolean(context.getString(R.string.setting_close_after_save_key), false);
    }

    /**
     * A ListPreference stores its value as a String; it is read through, not cached.
     */
    private int getIntFromString(int keyResId, int defaultValue) {
        // The string getter bypasses the CachedPreferences cache, so a change made on the settings
        // screen is seen on the next call.
        String value = preferences.getString(context.getString(keyResId), null);
        if (value == null)
            return defaultValue;
        try {
            // Example: a stored " 24 " gives 24, while "24sp" throws NumberFormatException and
            // gives defaultValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
