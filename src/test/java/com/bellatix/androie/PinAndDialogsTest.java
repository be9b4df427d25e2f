/*
 * Exercises PIN handling, the settings screen and the app's dialogs through real activities under
 * Robolectric, with AppStore test hooks standing in for paid state and the latest version code.
 * Tests build the list activity with list(), trigger menu items by id, and read back the latest
 * AlertDialog, toast and started intent. Timing rules such as auto-lock, delayed dialogs and the
 * donation-dialog grace period are driven by idling the main looper for set durations. Static
 * activity flags and the AppStore hooks are reset before every test, and the hooks again after it,
 * so no state leaks between tests.
 */
package com.bellatix.androie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.core.AppState;
import app.core.PinManager;
import app.core.SettingsFragment;
import app.core.UpdateChecker;
import appstore.AppStore;
import com.bellatix.androie.other.DisablebleCheckBoxPreference;
import model.Note;

@RunWith(RobolectricTestRunner.class)
public class PinAndDialogsTest {

    /**
     * The Robolectric application, used for string lookups, display metrics and default shared
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppState.getInstance().setBoolean("wasHowToOpened", true);
        AppState.getInstance().setBoolean("wasEverSyncedOnline", true);
        // Static fields keep their values across tests in one run, so donation, prompt, search and
        // note-resume state is cleared here before each test.
        PtApplication.donationReady = false;
        NotesListActivity.promptSoon = false;
        NotesListActivity.promptOverdue = false;
        NotesListActivity.searchQuery = "";
        NoteActivity.lastResumeTime = 0;
        resetStore();
    }

    @After
    public void resetStore() {
        AppStore.setPaidForTest(false);
        AppStore.setLatestVersionCodeForTest(-1);
    }

    /** Set-PIN dialog from the list menu: length and match checks keep it open; a valid PIN is stored. */
    @Test
    public void setPinDialog() {
        NotesListActivity a = list().get();
        // Menu item 100007 opens the PIN dialog. Without a PIN it has no old-PIN field, so fill is
        // passed null for it.
        a.onOptionsItemSelected(new RoboMenuItem(100007));
        AlertDialog d = dialog();
        // Each failed check leaves the dialog open and writes its reason into the error text that
        // fill returns. "123" fails the length rule, and the next attempt fails because the two
        // PINs differ.
        assertEquals(str(R.string.pin_set_dialog_hastobe4pluslong), fill(d, null, "123", "123"));
        assertTrue(d.isShowing());
        assertEquals(str(R.string.pin_set_dialog_dontmatch), fill(d, null, "1234", "1243"));
        assertFalse(PinManager.getInstance().isPinSet());
        // A valid, matching PIN closes the dialog, shows a toast, stores the PIN and records in
        // preferences that a PIN was ever set.
        fill(d, null, "1234", "1234");
        assertEquals(str(R.string.pin_set_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefWasPinEverSet", false));
        assertTrue(PinManager.getInstance().checkPin("1234"));
    }

    /** Exit with a PIN locks and finishes; the next list start asks for the PIN, which unlocks. */
    @Test
    public void exitLocksAndPinScreenUnlocks() {
        PinManager.getInstance().setPin("1234", false);
        NotesListActivity a = list().get();
        // Menu item 100005 with a PIN set finishes the activity. The next list instance then
        // starts EnterPinActivity.
        a.onOptionsItemSelected(new RoboMenuItem(100005));
        assertTrue(a.isFinishing());
        ActivityController<NotesListActivity> c = list();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(EnterPinActivity.class.getName(), next.getComponent().getClassName());
        EnterPinActivity e = Robolectric.buildActivity(EnterPinActivity.class, next).setup().get();
        // A wrong PIN shows an error and keeps the PIN screen open; the right one finishes it.
        enterPin(e, "4321");
        assertEquals(str(R.string.enter_pin_wrong), ((TextView) e.findViewById(R.id.pin_error)).getText().toString());
        assertFalse(e.isFinishing());
        enterPin(e, "1234");
        assertTrue(e.isFinishing());
        // Resuming the list after unlocking starts nothing, and no PIN is required any more.
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertFalse(PinManager.getInstance().isPinRequired());
    }

    /** Exit without a PIN explains why and opens the set-PIN dialog instead of closing. */
    @Test
    public void exitWithoutPinAsksForOne() {
        NotesListActivity a = list().get();
        // The same exit item without a PIN shows a toast, keeps the activity and opens the set-PIN
        // dialog, which has no old-PIN field.
        a.onOptionsItemSelected(new RoboMenuItem(100005));
        assertEquals(str(R.string.pin_needed_to_lock), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.pin_set1));
        assertNull(dialog().findViewById(R.id.pin_old));
    }

    /** Idle past the auto-lock time brings the PIN screen on the next resume of either activity. */
    @Test
    @Config(instrumentedPackages = "app.core")
    public void autoLockAfterIdle() {
        PinManager.getInstance().setPin("1234", false);
        // Auto-lock is set to "30"; an idle of 20 s stays unlocked and one of 31 s requires the
        // PIN on resume.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_autolock", "30").commit();
        ActivityController<NotesListActivity> c = list();
        c.pause();
        idle(20000);
        c.resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.pause();
        idle(31000);
        c.resume();
        assertEquals(EnterPinActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // The PIN is still "1234", so the auto-lock did not change it. The same rule then holds
        // for NoteActivity.
        assertTrue(PinManager.getInstance().checkPin("1234"));
        ActivityController<NoteActivity> n = openNote(c);
        n.pause();
        idle(31000);
        n.resume();
        assertEquals(EnterPinActivity.class.getName(),
                shadowOf(n.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Change-PIN dialog: checks length, match and old PIN; changes it; an empty new PIN removes it. */
    @Test
    public void changePinDialog() {
        PinManager.getInstance().setPin("1234", false);
        AppState.getInstance().setProtectLockedNotes(true);
        NotesListActivity a = list().get();
        a.onOptionsItemSelected(new RoboMenuItem(100007));
        AlertDialog d = dialog();
        // With a PIN set, the dialog also needs the old PIN. Length and match are checked, and a
        // wrong old PIN is refused while the dialog stays open.
        assertEquals(str(R.string.pin_set_dialog_hastobe4pluslong), fill(d, "1234", "567", "567"));
        assertEquals(str(R.string.pin_set_dialog_dontmatch), fill(d, "1234", "5678", "5687"));
        assertEquals(str(R.string.pin_set_dialog_incorrectoldpin), fill(d, "0000", "5678", "5678"));
        assertTrue(d.isShowing());
        fill(d, "1234", "5678", "5678");
        assertEquals(str(R.string.pin_change_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        assertFalse(PinManager.getInstance().checkPin("1234"));
        assertTrue(PinManager.getInstance().checkPin("5678"));
        a.onOptionsItemSelected(new RoboMenuItem(100007));
        // An empty new PIN together with the right old one deletes the PIN and also turns off
        // protection of locked notes.
        fill(dialog(), "5678", "", "");
        assertEquals(str(R.string.pin_delete_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(PinManager.getInstance().isPinSet());
        assertFalse(AppState.getInstance().isProtectLockedNotes());
    }

    /** Settings over the list: without a PIN "protect locked notes" looks disabled and a click says why; a PIN enables it. */
    @Test
    public void settingsOverListGuardProtectLockedNotes() {
        ActivityController<NotesListActivity> c = list();
        NotesListActivity a = c.get();
        a.onOptionsItemSelected(new RoboMenuItem(100001));
        // Idling 0 ms runs the pending fragment transaction so the settings fragment exists.
        idle(0);
        PreferenceFragment f = settings(a);
        assertTrue(f instanceof SettingsFragment);
        DisablebleCheckBoxPreference p = (DisablebleCheckBoxPreference) f.findPreference("setting_protect_locked_notes");
        // Without a PIN, the protect-locked-notes row is drawn disabled. Clicking it only toasts
        // the reason and leaves the setting off.
        assertFalse(p.getView(null, (ListView) f.getView().findViewById(android.R.id.list)).isEnabled());
        p.performClick(f.getPreferenceScreen());
        assertEquals(str(R.string.set_the_pin_before_changing_this_preference), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isChecked());
        assertFalse(AppState.getInstance().isProtectLockedNotes());

        PinManager.getInstance().setPin("1234", false);
        // Pausing and resuming after setting a PIN is what refreshes the row to enabled; a click
        // then turns protection on.
        c.pause().resume();
        assertTrue(p.getView(null, (ListView) f.getView().findViewById(android.R.id.list)).isEnabled());
        p.performClick(f.getPreferenceScreen());
        assertTrue(AppState.getInstance().isProtectLockedNotes());
    }

    /** Settings over a note: a new font size reaches the editor when the settings close */
    @Test
    public void settingsOverNoteApplyFontSizeOnClose() {
        // NoteActivity opens settings over itself. The editor keeps its 18 sp text until
        // closeSettings runs and the main looper idles, and only then takes the new 24 sp.
        NoteActivity n = openNote(list()).get();
        TextView text = n.findViewById(R.id.note_tab_text);
        n.onOptionsItemSelected(new RoboMenuItem(NoteActivity.MenuIds.SETTINGS));
        idle(0);
        ((ListPreference) settings(n).findPreference("setting_font_size")).setValue("24");
        assertEquals(sp(18), text.getTextSize(), 0.01f);
        SettingsFragment.closeSettings(n);
        idle(1000);
        assertNull(settings(n));
        assertFalse(n.isFinishing());
        assertEquals(sp(24), text.getTextSize(), 0.01f);
    }

    /** About and how-to from the menu, the sync hint and the version-33 upgrade notice. */
    @Test
    public void infoDialogs() {
        NotesListActivity a = list().get();
        // Item 100003 opens the about dialog. Item 100009 opens the how-to and marks it opened;
        // the flag is cleared first so the test proves the item sets it.
        a.onOptionsItemSelected(new RoboMenuItem(100003));
        assertEquals(str(R.string.about_dialog_title), title());
        AppState.getInstance().setBoolean("wasHowToOpened", false);
        a.onOptionsItemSelected(new RoboMenuItem(100009));
        assertEquals(str(R.string.how_to_dialog_title), title());
        assertTrue(AppState.getInstance().getBoolean("wasHowToOpened", false));
        // The sync hint shows its HTML string as plain text in dialog_textview.
        PtApplication.showSyncHintDialog(a);
        assertEquals(str(R.string.hint_title), title());
        assertEquals(Html.fromHtml(str(R.string.hint_sync_online)).toString(),
                ((TextView) dialog().findViewById(R.id.dialog_textview)).getText().toString());
        // The upgrade notice appears for 33 but not for 32. The shadow is reset first so a missing
        // dialog reads as null.
        PtApplication.showUpgradeDialog(a, 33);
        assertEquals(str(R.string.upgrade_dialog_title), title());
        ShadowAlertDialog.reset();
        PtApplication.showUpgradeDialog(a, 32);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The 30th list resume asks for a rating 700 ms later; "yes" opens the store and remembers it. */
    @Test
    public void ratingDialogOpensStore() {
        // The resume counter is preset to 30. The rating dialog only appears after the 700 ms
        // idle, not during setup.
        AppState.getInstance().setInt("NUM_TIMES_LIST_ACTIVITY_RESUMED", 30);
        NotesListActivity a = list().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(700);
        assertEquals(str(R.string.ask_for_rating_title), title());
        // "Yes" starts an ACTION_VIEW to the app's store page and sets the HAS_RATED_GAME flag.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bellatix.androie", store.getDataString());
        assertTrue(AppState.getInstance().getBoolean("HAS_RATED_GAME", false));
    }

    /** Donation options show six store prices; the store's unpaid answer records nothing, a paid one does. */
    @Test
    public void donationOptionsAskTheStore() {
        NotesListActivity a = list().get();
        // Item 100010 opens six donation buttons labelled with the store's price text for the
        // first-row and second-row keys in turn.
        a.onOptionsItemSelected(new RoboMenuItem(100010));
        AlertDialog d = dialog();
        int[] ids = {R.id.donate_button_1, R.id.donate_button_2, R.id.donate_button_3,
                R.id.donate_button_4, R.id.donate_button_5, R.id.donate_button_6};
        for (int i = 0; i < 6; i++) {
            String key = i < 3 ? DonationManager.firstRowKeys[i] : DonationManager.secondRowKeys[i - 3];
            TextView b = d.findViewById(ids[i]);
            assertNotNull(AppStore.getInstance().getPriceText(key));
            assertEquals(AppStore.getInstance().getPriceText(key), b.getText().toString());
            // Resetting the toast shadow before each click ensures the asserted toast comes from
            // this click. While unpaid, every option reports the donation as not completed and
            // records nothing.
            ShadowToast.reset();
            b.performClick();
            assertEquals(str(R.string.donation_not_completed), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(AppState.getInstance().getBoolean("donatedSubV33", false));
        // Once the store reports paid, a button thanks the user and records donatedSubV33 in
        // default preferences.
        AppStore.setPaidForTest(true);
        d.findViewById(R.id.donate_button_4).performClick();
        assertEquals(str(R.string.donation_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("donatedSubV33", false));
    }

    /** The donation ask: "no" is ignored for 1.6 s, then records the showing and closes; "yes" opens the options. */
    @Test
    public void donationPrompt() {
        NotesListActivity a = list().get();
        PtApplication.showDonationDialog(a, false, false);
        AlertDialog d = dialog();
        // For the first 1.6 s the negative button does nothing: after 1500 ms the dialog is still
        // showing and ltafd is unset.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1500);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(d.isShowing());
        assertEquals(-1, AppState.getInstance().getLong("ltafd", -1));
        // At 1600 ms the dialog writes ltafd and sets lsddid to a value from 3 to 6 by itself,
        // without a click. Only after that does "no" close the dialog, leaving the activity
        // running.
        idle(100);
        assertTrue(AppState.getInstance().getLong("ltafd", -1) > 0);
        int shown = AppState.getInstance().getInt("lsddid", -1);
        assertTrue(shown >= 3 && shown <= 6);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        PtApplication.showDonationDialog(a, false, false);
        d = dialog();
        // "Yes" closes the ask and opens the options dialog with the donate buttons.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(d.isShowing());
        assertNotNull(dialog().findViewById(R.id.donate_button_1));
    }

    /** maybePromptDonate: schedules when unset; overdue / soon flags; none when too frequent, far off or donated. */
    @Test
    public void donationPromptRules() {
        AppState s = AppState.getInstance();
        long now = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;
        // With nttafd unset, the call only schedules it more than five days ahead and sets neither
        // flag.
        NotesListActivity.maybePromptDonate();
        assertTrue(s.getLong("nttafd", -1) > now + 5 * day);
        assertFalse(NotesListActivity.promptSoon || NotesListActivity.promptOverdue);
        // With the last showing ten days back, a next time a minute past sets promptOverdue. One
        // ten minutes ahead sets promptSoon, and one a day ahead sets neither.
        s.setLong("ltafd", now - 10 * day);
        assertPrompt(now - 60000, false, true);
        assertPrompt(now + 10 * 60000, true, false);
        assertPrompt(now + day, false, false);
        // A showing one day back suppresses the prompt even when overdue, and so does a recorded
        // donation.
        s.setLong("ltafd", now - day);
        assertPrompt(now - 60000, false, false);
        s.setLong("ltafd", now - 10 * day);
        s.setBoolean("donatedSubV33", true);
        assertPrompt(now - 60000, false, false);
    }

    /** The crash handler passes the crash on 3 s later, with no main looper left to run anything. */
    @Test
    public void crashHandlerHandsOnAfterThreeSeconds() {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] got = new Throwable[1];
        final long[] at = new long[1];
        // Records the exception and the uptime at which the handler was handed the crash.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { got[0] = e; at[0] = SystemClock.uptimeMillis(); });
        try {
            RuntimeException boom = new RuntimeException("boom");
            long start = SystemClock.uptimeMillis();
            // The crash handler passes the exception on only after at least 3000 ms of uptime,
            // checked against the time taken before the call.
            new PtApplication.CrashHandler(app).uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, got[0]);
            assertTrue(at[0] - start >= 3000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** The update check tells the current activity only when the store has a newer version. */
    @Test
    public void updateCheck() {
        NotesListActivity a = list().get();
        int installed = PinManager.getInstance().getCodeVersion();
        // A store version equal to the installed one shows nothing. One version higher shows the
        // update dialog on the current list activity and stores it in currentDialog.
        AppStore.setLatestVersionCodeForTest(installed);
        UpdateChecker.checkForUpdates();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppStore.setLatestVersionCodeForTest(installed + 1);
        UpdateChecker.checkForUpdates();
        assertEquals(str(R.string.update_available), shadowOf(dialog()).getMessage().toString());
        assertSame(a.currentDialog, dialog());
    }

    /**
     * Sets nttafd to next, runs maybePromptDonate and checks both static flags it sets.
     */
    private void assertPrompt(long next, boolean soon, boolean overdue) {
        AppState.getInstance().setLong("nttafd", next);
        NotesListActivity.maybePromptDonate();
        assertEquals(soon, NotesListActivity.promptSoon);
        assertEquals(overdue, NotesListActivity.promptOverdue);
    }

    /**
     * Builds a list activity through create, start and resume, and returns the controller so tests
     * can pause, resume or send new intents.
     */
    private ActivityController<NotesListActivity> list() {
        return Robolectric.buildActivity(NotesListActivity.class).setup();
    }

    /**
     * Saves a note, adds it to the application list, taps row 0, and builds NoteActivity from the
     * intent the tap started.
     */
    private ActivityController<NoteActivity> openNote(ActivityController<NotesListActivity> c) {
        Note note = new Note("hello");
        note.save();
        PtApplication.getInstance().addNote(note, true);
        ListView lv = c.get().findViewById(R.id.list_of_notes);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        return Robolectric.buildActivity(NoteActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup();
    }

    /**
     * Settings fragments are placed in root_layout; this returns null once they are closed.
     */
    private static PreferenceFragment settings(android.app.Activity a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.root_layout);
    }

    private static void enterPin(EnterPinActivity e, String pin) {
        ((EditText) e.findViewById(R.id.pin_entry)).setText(pin);
        e.findViewById(R.id.pin_enter_button).performClick();
    }

    /**
     * Fills the PIN fields, skipping the old-PIN field when old is null, presses the positive
     * button and returns the error text. On success the dialog closes and the caller checks the
     * toast instead.
     */
    private static String fill(AlertDialog d, String old, String pin1, String pin2) {
        if (old != null)
            ((EditText) d.findViewById(R.id.pin_old)).setText(old);
        ((EditText) d.findViewById(R.id.pin_set1)).setText(pin1);
        ((EditText) d.findViewById(R.id.pin_set2)).setText(pin2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return ((TextView) d.findViewById(R.id.pin_err_description)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Converts sp to pixels with the application's display metrics, matching how TextView reports
     * text size.
     */
    private float sp(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * Advances Robolectric's main looper clock by ms and runs every task that falls due, which is
     * how delays and timeouts are driven here.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
