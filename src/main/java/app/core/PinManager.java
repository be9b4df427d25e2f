/*
 * Keeps the app's PIN lock state in the default preferences through AppState: the salted PIN hash,
 * the lock flag and the time of the last activity. checkPin and setPin unlock and stamp the
 * activity time, resetSession locks once the idle time passes the auto-lock setting, and
 * isPinRequired tells the activities when the PIN screen is due. The constructor also updates
 * per-install values and version codes, and the object holds the note being reordered, which lives
 * only in memory.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.bellatix.androie.R;

import java.security.SecureRandom;
import java.util.Random;

import model.Note;

/**
 * The PIN, the lock session, the note reorder mode and a few per-install values. The PIN is kept
 * only as Crypto.sha512Hex(salt + pin) with a random salt.
 */
public class PinManager {

    private static final String KEY_PIN_HASH = "prefPinHash";
    private static final String KEY_PIN_SALT = "prefPinSalt";
    private static final String KEY_LOCKED = "prefPinLocked";
    private static final String KEY_LAST_ACTIVITY = "prefLastActivity";
    private static final String KEY_USER_ID = "prefUserId";
    private static final String KEY_PIN_COUNTER = "prefPinCounter";
    private static final String KEY_VERSION = "prefVersionCode";

    private static PinManager instance;
    /**
     * Set on each constructor run; a later instance created for another application context finds
     * the id already stored and sets it to false.
     */
    private static boolean firstRun;

    /** Random non-negative number made on the first run. */
    public int userId;
    /** Counts the processes started, once per first init. */
    public int pinCounter;
    /** Auto-lock on idle; switched off while the settings are open. */
    public boolean lockEnabled = true;

    private final Context context;
    private String pinHash;
    private String pinSalt;
    private boolean locked;
    private long lastActivity;
    private Note reorderNote;
    private final int codeVersion;
    private final int previousVersion;

    private PinManager(Context context) {
        this.context = context;
        // AppState.init must come first, because refresh reads through AppState.getInstance().
        AppState state = AppState.init(context);

        firstRun = !state.preferences.contains(KEY_USER_ID);
        // nextInt(Integer.MAX_VALUE) returns 0 to Integer.MAX_VALUE - 1, which keeps userId
        // non-negative.
        if (firstRun)
            state.setInt(KEY_USER_ID, new Random().nextInt(Integer.MAX_VALUE));
        userId = state.getInt(KEY_USER_ID, 0);

        // Example: a stored 4 makes pinCounter 5, which is written back at once so the next
        // process reads 5.
        pinCounter = state.getInt(KEY_PIN_COUNTER, 0) + 1;
        state.setInt(KEY_PIN_COUNTER, pinCounter);

        codeVersion = readCodeVersion(context);
        // The version stored by the previous run; a first run has none and takes this one.
        previousVersion = state.getInt(KEY_VERSION, codeVersion);
        // Written only after the read, so previousVersion keeps the old value. After an upgrade
        // from 7 to 8, previousVersion is 7 in this process and 8 in the next.
        state.setInt(KEY_VERSION, codeVersion);

        refresh();
    }

    /**
     * Called by PtApplication and by every activity; only the first call for an application creates
     * the instance.
     */
    public static synchronized void init(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new PinManager(context.getApplicationContext());
    }

    public static PinManager getInstance() {
        return instance;
    }

    /**
     * True when no user id had been stored before this process's first init.
     */
    public static boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Re-reads the stored PIN and lock state.
     */
    public synchronized void refresh() {
        SharedPreferences prefs = AppState.getInstance().preferences;
        pinHash = prefs.getString(KEY_PIN_HASH, null);
        pinSalt = prefs.getString(KEY_PIN_SALT, "");
        // The lock flag and time go through the cache, while the PIN strings are read directly,
        // because put only stores int, long and boolean values.
        locked = AppState.getInstance().getBoolean(KEY_LOCKED, false);
        lastActivity = AppState.getInstance().getLong(KEY_LAST_ACTIVITY, 0);
    }

    public synchronized boolean isPinSet() {
        return pinHash != null;
    }

    /**
     * A match ends a pending lock. With no PIN set, only an empty entry matches.
     */
    public synchronized boolean checkPin(String pin) {
        if (!isPinSet())
            return pin == null || pin.length() == 0;
        // The stored salt is prefixed to the entry exactly as setPin hashed it; a different salt
        // or order gives a different digest and fails.
        if (pin == null || !pinHash.equals(Crypto.sha512Hex(pinSalt + pin)))
            return false;
        setLocked(false);
        updateLastActivity();
        return true;
    }

    /**
     * A null PIN removes it. A first set (change false) also records that a PIN was ever set.
     */
    public synchronized void setPin(String pin, boolean change) {
        SharedPreferences prefs = AppState.getInstance().preferences;
        if (pin == null) {
            prefs.edit().remove(KEY_PIN_HASH).remove(KEY_PIN_SALT).apply();
            pinHash = null;
            pinSalt = "";
        } else {
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            StringBuilder salt = new StringBuilder();
            for (byte b : saltBytes)
                salt.append(String.format("%02x", b));
            pinSalt = salt.toString();
            pinHash = Crypto.sha512Hex(pinSalt + pin);
            // A fresh salt is made on every set, even for the same PIN, and the salt and hash are
            // written in one edit.
            prefs.edit().putString(KEY_PIN_SALT, pinSalt).putString(KEY_PIN_HASH, pinHash).apply();
            if (!change)
                AppState.getInstance().setBoolean("prefWasPinEverSet", true);
        }
        // The user who just set or removed the PIN is present.
        setLocked(false);
        updateLastActivity();
    }

    /**
     * Called on every activity resume: locks when the app was idle past the auto-lock time.
     */
    public synchronized void resetSession() {
        // With no PIN, auto-lock switched off, or the app already locked, there is nothing to
        // check.
        if (!isPinSet() || !lockEnabled || locked)
            return;
        int seconds = getAutolockSeconds();
        // The multiplication is done in long. Example: with the default 300 seconds and
        // lastActivity 301000 ms ago, 301000 > 300000 locks. A setting of -1 never locks.
        if (seconds != -1 && System.currentTimeMillis() - lastActivity > seconds * 1000L)
            setLocked(true);
    }

    public synchronized void updateLastActivity() {
        lastActivity = System.currentTimeMillis();
        // Persisting the time lets resetSession in a new process compare against the last activity
        // of the previous one.
        AppState.getInstance().setLong(KEY_LAST_ACTIVITY, lastActivity);
    }

    /**
     * The PIN screen is due.
     */
    public synchronized boolean isPinRequired() {
        return isPinSet() && locked;
    }

    public synchronized void lockAndExit() {
        // Only sets the lock flag; isPinRequired turns true only when a PIN is also set.
        setLocked(true);
    }

    public synchronized void startReorder(Note note) {
        reorderNote = note;
    }

    public synchronized Note getReorderNote() {
        return reorderNote;
    }

    public synchronized boolean isReorderMode() {
        return reorderNote != null;
    }

    /**
     * Ends reorder mode.
     */
    public synchronized void endReorder() {
        reorderNote = null;
    }

    /**
     * True for any sort order other than by time.
     */
    public boolean isSortEnabled() {
        // Example: index 1 (alphabetical) returns true, and the default 0 (by time) returns false.
        return AppState.getInstance().getSortOrderIndex() != 0;
    }

    /**
     * Opaque light note colours, pale yellow first; dark text stays readable on each.
     */
    public int[] getColorPalette() {
        return new int[] {
                0xFFFFF9C4, // pale yellow
                0xFFFFE0B2, // pale orange
                0xFFFFCDD2, // pale red
                0xFFF8BBD0, // pale pink
                0xFFE1BEE7, // pale purple
                0xFFBBDEFB, // pale blue
                0xFFB2EBF2, // pale cyan
                0xFFC8E6C9, // pale green
                0xFFEEEEEE  // light grey
        };
    }

    /**
     * The versionCode the previous run stored; on a first run this build's.
     */
    public int getPreviousVersion() {
        return previousVersion;
    }

    /**
     * This build's versionCode, 0 when it can't be read.
     */
    public int getCodeVersion() {
        return codeVersion;
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
        // Persisted so that a new process still starts locked after refresh.
        AppState.getInstance().setBoolean(KEY_LOCKED, locked);
    }

    /**
     * The auto-lock setting in seconds; -1 means never.
     */
    private int getAutolockSeconds() {
        String value = AppState.getInstance().preferences
                .getString(context.getString(R.string.setting_autolock_key), "300");
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 300;
        }
    }

    private static int readCodeVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read and cast to int, which keeps its low 32
            // bits; older versions use the int field. Any failure gives 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
