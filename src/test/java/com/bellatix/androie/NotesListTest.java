/*
 * Drives the notes list activity under Robolectric against the real note store, checking rows, the
 * per-note popup menu, search, reordering, sharing in and out, settings and sort order. Each test
 * first writes notes through the note and locked helpers, then calls start, which reloads the
 * application's note list before building the activity. Rows are read by asking the list adapter
 * for fresh views, and persisted state is checked by reading the note back from NoteStore rather
 * than trusting the in-memory object. The activity's static search and donation flags are reset
 * around each test because static fields outlive a single activity.
 */
package com.bellatix.androie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.core.AppState;
import app.core.PinManager;
import app.core.SettingsFragment;
import model.Note;
import notes.NoteStore;

@RunWith(RobolectricTestRunner.class)
public class NotesListTest {

    /**
     * Separator placed between tabs inside a note's text: the list row shows it as a newline, and
     * sharing turns it into a "--- next tab ---" block, as the share test asserts.
     */
    private static final String SEP = "f47c13a09bfcad9eb1f81fbf12c04516e0d900e409a74c660f933e69cf93914e16bc9facc7d379a036fe71468bd4504f2a388a0a28a9b727a38ab7843203488c";

    /**
     * Application singleton whose note list, moveNote and refreshVisibleNotes the tests call
     * directly, bypassing the activity.
     */
    private PtApplication app;
    /**
     * Colour palette from PinManager; index 0 is what an uncoloured note's row shows, and the
     * colour grid offers exactly palette.length items.
     */
    private int[] palette;

    /**
     * Clears static activity state left by earlier tests and marks the how-to as opened and an
     * online sync as done, so every test starts from the same flags.
     */
    @Before
    public void setUp() {
        NotesListActivity.searchQuery = "";
        NotesListActivity.promptSoon = false;
        NotesListActivity.promptOverdue = false;
        AppState.getInstance().setBoolean("wasHowToOpened", true);
        AppState.getInstance().setBoolean("wasEverSyncedOnline", true);
        app = PtApplication.getInstance();
        palette = PinManager.getInstance().getColorPalette();
    }

    @After
    public void tearDown() {
        NotesListActivity.searchQuery = "";
    }

    /**
     * Creates a note, sets its modified time with the second argument false, and saves it. The
     * list orders rows by descending modified time, so tests pick times like 4000, 3000, 2000 to
     * fix the row order.
     */
    private static Note note(String text, long modified) {
        Note n = new Note(text);
        n.setModified(modified, false);
        n.save();
        return n;
    }

    /**
     * Saves the note first, then sets a password, so the stored note is locked and its row shows
     * "Locked note" instead of the text.
     */
    private static Note locked(String text, long modified) {
        Note n = note(text, modified);
        n.setPassword("pw");
        return n;
    }

    /**
     * Rebuilds a Note from the store's record for the same id, so assertions see what was
     * persisted, not the in-memory object the test holds.
     */
    private static Note stored(Note n) {
        return new Note(null, NoteStore.getInstance().getNote(n.getId()));
    }

    /**
     * Reloads notes before building the activity so that notes saved earlier in the test appear in
     * its list. The 2 s idle runs any work the activity posts during setup before rows are
     * inspected.
     */
    private static NotesListActivity start() {
        PtApplication.loadNotes();
        NotesListActivity a = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The list view's adapter holds only the visible notes, in display order, with search and
     * hide-locked filters already applied.
     */
    private static ListAdapter adapter(NotesListActivity a) {
        return ((ListView) a.findViewById(R.id.list_of_notes)).getAdapter();
    }

    private static Note item(NotesListActivity a, int i) {
        return (Note) adapter(a).getItem(i);
    }

    /**
     * Builds the row view with a null convert view, so every call inflates and binds a fresh row
     * for position i.
     */
    private static View row(NotesListActivity a, int i) {
        return adapter(a).getView(i, null, (ViewGroup) a.findViewById(R.id.list_of_notes));
    }

    /**
     * Row texts in display order, which is the title if set, otherwise the text with its leading
     * spaces trimmed, or "Locked note" for locked notes.
     */
    private static List<String> texts(NotesListActivity a) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < adapter(a).getCount(); i++)
            t.add(((TextView) row(a, i).findViewById(R.id.note_item_text)).getText().toString());
        return t;
    }

    /**
     * Opens the real popup menu for the note, then calls its click listener directly with the menu
     * item of the given id, so the menu's handling runs without any UI tap.
     */
    private static void noteMenu(NotesListActivity a, Note n, int id) {
        a.showNoteMenu(n, a.findViewById(R.id.list_of_notes));
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
    }

    /**
     * Texts of every stored note in the order getAllNoteIds returns them; for the notes in these
     * tests that is creation order, unlike the list, which shows newest first.
     */
    private static List<String> storedTexts() {
        List<String> t = new ArrayList<>();
        for (long id : NoteStore.getInstance().getAllNoteIds())
            t.add(new Note(null, NoteStore.getInstance().getNote(id)).getText(false));
        return t;
    }

    /** Empty list shows its text; rows show title or text start, colour, locked and synced icons. */
    @Test
    public void listShowsEmptyTextOrRowsWithTitleColourAndIcons() {
        // With no stored notes, the empty layout is shown and the list's outer container is gone.
        NotesListActivity empty = start();
        View emptyLayout = empty.findViewById(R.id.empty_list_layout);
        assertEquals(View.VISIBLE, emptyLayout.getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.list_of_notes_outter).getVisibility());
        assertEquals(empty.getString(R.string.empty_list_text),
                ((TextView) ((ViewGroup) emptyLayout).getChildAt(0)).getText().toString());

        // Leading spaces are dropped in the row while the newline stays, giving "Shopping
        // list\nmilk".
        note("  Shopping list\nmilk", 4000);
        Note work = note("work body", 3000);
        work.setTitle("Work");
        work.setColor(palette[5]);
        locked("secret", 2000);
        // Online info on a note makes its row show the synced icon; only the locked note shows the
        // locked icon.
        note("synced text", 1000).setOnlineInfo("/shared", "e1", 5);
        NotesListActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.empty_list_layout).getVisibility());
        // Rows run newest modified first: 4000, 3000, 2000, 1000.
        assertEquals(Arrays.asList("Shopping list\nmilk", "Work", "Locked note", "synced text"), texts(a));
        assertEquals(palette[5], ((ColorDrawable) row(a, 1).getBackground()).getColor());
        // The uncoloured first row takes palette[0] as its background.
        assertEquals(palette[0], ((ColorDrawable) row(a, 0).getBackground()).getColor());
        // Expected visibility of the locked and synced icons for each of the four rows, in row
        // order.
        int[][] icons = {{View.GONE, View.GONE}, {View.GONE, View.GONE}, {View.VISIBLE, View.GONE}, {View.GONE, View.VISIBLE}};
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i][0], row(a, i).findViewById(R.id.note_item_locked).getVisibility());
            assertEquals(icons[i][1], row(a, i).findViewById(R.id.note_item_synced).getVisibility());
        }
    }

    /** Row menu delete: confirm, row and stored note gone; a locked note only while its protection is off. */
    @Test
    public void deleteFromRowMenuConfirmsAndRemovesButRefusesProtectedLockedNote() {
        Note plain = note("Buy milk", 2000);
        Note secret = locked("secret", 1000);
        NotesListActivity a = start();
        // Item 120003 opens a confirm dialog whose message names the note; its positive button
        // deletes the row and the stored note.
        noteMenu(a, item(a, 0), 120003);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().contains("Buy milk"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Locked note"), texts(a));
        assertNull(NoteStore.getInstance().getNote(plain.getId()));

        // With locked notes protected, the same menu item only shows an unlock toast. The latest
        // dialog is still the earlier one, proving no new confirm dialog opened, and the note
        // stays stored.
        AppState.getInstance().setProtectLockedNotes(true);
        noteMenu(a, item(a, 0), 120003);
        assertEquals(a.getString(R.string.please_unlock_the_note), ShadowToast.getTextOfLatestToast());
        assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(NoteStore.getInstance().getNote(secret.getId()));
        assertEquals(1, texts(a).size());

        // With protection off again, the locked note is confirmed and deleted like any other,
        // leaving the list empty.
        AppState.getInstance().setProtectLockedNotes(false);
        noteMenu(a, item(a, 0), 120003);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(NoteStore.getInstance().getNote(secret.getId()));
        assertEquals(0, texts(a).size());
    }

    /** Search filters case-insensitively while typing, counts matches; closing shows all again. */
    @Test
    public void searchFiltersAsOneTypesAndClosingShowsAll() throws Exception {
        note("Apple pie, apple tart", 3000);
        note("Banana", 2000);
        note("Pineapple", 1000);
        NotesListActivity a = start();
        // Menu item 100008 shows the search bar. The match is case-insensitive and ignores the
        // leading space in " APP".
        a.onOptionsItemSelected(new RoboMenuItem(100008));
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_bar).getVisibility());
        EditText search = a.findViewById(R.id.search_text);
        search.setText("BAN");
        // Filtering is awaited by polling the row count instead of a single idle.
        waitForRows(a, 1);
        assertEquals(Arrays.asList("Banana"), texts(a));
        search.setText(" APP");
        waitForRows(a, 2);
        assertEquals(Arrays.asList("Apple pie, apple tart", "Pineapple"), texts(a));
        // searchMatches counts occurrences in a note: "Apple pie, apple tart" has two and
        // "Pineapple" one; "Banana" is left out.
        assertEquals(2, item(a, 0).searchMatches);
        assertEquals(1, item(a, 1).searchMatches);

        // The close button hides the bar and brings back all three rows.
        a.findViewById(R.id.search_close).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.search_bar).getVisibility());
        assertEquals(3, texts(a).size());
    }

    /**
     * Sleeps in real time and drains the main looper until the adapter has n rows, up to 250
     * rounds of 20 ms (about 5 s), then asserts the count so a timeout fails clearly.
     */
    private static void waitForRows(NotesListActivity a, int n) throws InterruptedException {
        for (int i = 0; i < 250 && adapter(a).getCount() != n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, adapter(a).getCount());
    }

    /** Title dialog sets a title shown in the row and kept in the store; Clear removes it. */
    @Test
    public void titleDialogSetsTitleThatSurvivesRestartAndClearRemovesIt() {
        Note n = note("Body text", 1000);
        NotesListActivity a = start();
        // Item 120014 opens a dialog with a single EditText. The typed "  Groceries " is trimmed
        // before it becomes the title.
        noteMenu(a, item(a, 0), 120014);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("  Groceries ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("Groceries"), texts(a));
        assertEquals("Groceries", stored(n).getTitle());

        // Reopening the dialog prefills it with the current title. Its negative button clears the
        // title, shows a toast, and the row falls back to the note text while the stored title
        // becomes null.
        noteMenu(a, item(a, 0), 120014);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Groceries", ((EditText) shadowOf(d).getView()).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.dialog_set_title_clear_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Body text"), texts(a));
        assertNull(stored(n).getTitle());
    }

    /** Colour grid: a tapped palette item becomes the row background and the stored colour. */
    @Test
    public void colourGridSetsPaletteColourOnRowAndStore() {
        Note n = note("Tinted", 1000);
        NotesListActivity a = start();
        // Item 120013 opens a dialog holding a grid with one item per palette colour. Clicking
        // position 4 closes the dialog and sets palette[4] both on the row and in the store.
        noteMenu(a, item(a, 0), 120013);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = (GridView) shadowOf(d).getView();
        assertEquals(palette.length, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        assertFalse(d.isShowing());
        assertEquals(palette[4], ((ColorDrawable) row(a, 0).getBackground()).getColor());
        assertEquals(palette[4], stored(n).getColor());
    }

    /** Reorder from the row menu, then a tap on another row moves the note there. */
    @Test
    public void reorderMovesNoteToTappedRow() {
        note("A", 4000);
        note("B", 3000);
        note("C", 2000);
        Note d = note("D", 1000);
        NotesListActivity a = start();
        // Item 120002 on the last note, D, turns on reorder mode. The next row tap then moves D
        // instead of opening it.
        noteMenu(a, item(a, 3), 120002);
        assertTrue(PinManager.getInstance().isReorderMode());
        ListView list = a.findViewById(R.id.list_of_notes);
        list.performItemClick(row(a, 1), 1, 0);
        assertFalse(PinManager.getInstance().isReorderMode());
        assertEquals(Arrays.asList("A", "D", "B", "C"), texts(a));
        // D lands between A (4000) and B (3000) and gets the midpoint, (4000 + 3000) / 2 = 3500.
        // No activity is started by the tap.
        assertEquals(3500, stored(d).getModified());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** moveNote: interpolated times, rebalance on equal times, index shift over hidden locked notes. */
    @Test
    public void moveNoteInterpolatesRebalancesAndSkipsHiddenLocked() {
        note("A", 40000);
        note("B", 30000);
        note("C", 20000);
        note("D", 10000);
        PtApplication.loadNotes();
        Note a = app.getNoteAt(0), b = app.getNoteAt(1), c = app.getNoteAt(2), d = app.getNoteAt(3);
        // Moving D to index 1 interpolates between A's 40000 and B's 30000, giving 35000.
        app.moveNote(d, 1);
        assertEquals(Arrays.asList(a, d, b, c), Arrays.asList(app.getNoteAt(0), app.getNoteAt(1), app.getNoteAt(2), app.getNoteAt(3)));
        assertEquals(35000, stored(d).getModified());

        // C now has B's time, 30000. Moving A to the end can no longer interpolate, so moveNote
        // reassigns every note's time.
        c.setModified(30000, true);
        // Lower bound for the rebalanced top time, which must fall between one hour before the
        // move and one hour before the check.
        long before = System.currentTimeMillis() - 3600000;
        app.moveNote(a, 3);
        assertEquals(Arrays.asList(d, b, c, a), Arrays.asList(app.getNoteAt(0), app.getNoteAt(1), app.getNoteAt(2), app.getNoteAt(3)));
        long t = stored(d).getModified();
        assertTrue(t >= before && t <= System.currentTimeMillis() - 3600000);
        // After rebalancing, the four notes are evenly spaced from the top time t down to t/4. For
        // example, t = 4000 gives D 4000, B 3000, C 2000 and A 1000.
        assertEquals(3 * t / 4, stored(b).getModified());
        assertEquals(2 * t / 4, stored(c).getModified());
        assertEquals(t / 4, stored(a).getModified());

        // After these password calls, D and C count as hidden locked notes, as the visible list
        // [B, A] below shows.
        d.setPassword("pw");
        d.setPassword(null);
        c.setPassword("pw");
        c.setPassword(null);
        // Turns on hiding locked notes directly in the default shared preferences, where
        // refreshVisibleNotes reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.setting_hide_locked_notes_key), true).commit();
        assertEquals(Arrays.asList(b, a), app.refreshVisibleNotes());
        // The index is a position in the visible list: index 1 puts B after A there. In the full
        // list that becomes the last place, after the hidden D and C, giving D, C, A, B.
        app.moveNote(b, 1);
        assertEquals(Arrays.asList(d, c, a, b), Arrays.asList(app.getNoteAt(0), app.getNoteAt(1), app.getNoteAt(2), app.getNoteAt(3)));
        assertEquals(Arrays.asList(a, b), app.refreshVisibleNotes());
    }

    /** Share: chooser with ACTION_SEND text, tabs separated; a locked note asks to unlock. */
    @Test
    public void shareSendsTextWithTabMarkersAndRefusesLockedNote() {
        note("first" + SEP + "second", 2000);
        locked("secret", 1000);
        NotesListActivity a = start();
        // The row shows the tab separator as a single newline.
        assertEquals("first\nsecond", texts(a).get(0));
        noteMenu(a, item(a, 0), 120004);
        // Item 120004 starts a chooser wrapping an ACTION_SEND of type text/plain. Each separator
        // becomes a blank line, "--- next tab ---" and another blank line.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("first\n\n--- next tab ---\n\nsecond", send.getStringExtra(Intent.EXTRA_TEXT));

        // For the locked second row, the same item only shows a toast and starts no activity.
        noteMenu(a, item(a, 1), 120004);
        assertEquals(a.getString(R.string.has_to_be_unlocked), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Shared text and a shared .vnt file become new saved notes, opened, also when sorted; the same text twice gives one. */
    @Test
    public void sharedTextAndFileBecomeNewSavedNotesOnce() throws Exception {
        note("Existing", 1000);
        PtApplication.loadNotes();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared line");
        // Launching the list with a SEND intent saves the shared text as a new note and starts
        // NoteActivity. Its row_index extra is the note's position in the application's list.
        ActivityController<NotesListActivity> c = Robolectric.buildActivity(NotesListActivity.class, share).setup();
        idle();
        NotesListActivity a = c.get();
        assertEquals(Arrays.asList("Existing", "Shared line"), storedTexts());
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Shared line", app.getNoteAt(opened.getIntExtra("row_index", -1)).getText());

        // Delivering the same text again through onNewIntent adds no second note, so the store
        // still holds two.
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared line"));
        idle();
        assertEquals(2, storedTexts().size());

        File f = File.createTempFile("shared", ".vnt");
        f.deleteOnExit();
        Files.write(f.toPath(), ("BEGIN:VNOTE\r\nVERSION:1.1\r\nBODY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Milk=0D=0AEggs\r\n"
                + "DCREATED:20240101T000000\r\nEND:VNOTE\r\n").getBytes("UTF-8"));
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)));
        idle();
        // The stored text keeps the trailing newline, "Milk\nEggs\n", while its row shows
        // "Milk\nEggs" at the top as the newest note.
        assertEquals(Arrays.asList("Existing", "Shared line", "Milk\nEggs\n"), storedTexts());
        assertEquals(Arrays.asList("Milk\nEggs", "Shared line", "Existing"), texts(a));

        // With sort order "1" the list sorts by text, so the row_index sent for a new shared note
        // must follow that order; the test checks it still points at "Zebra".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.sort_order_index_key), "1").commit();
        shadowOf(a).clearNextStartedActivities();
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Zebra"));
        idle();
        opened = shadowOf(a).getNextStartedActivity();
        assertEquals("Zebra", app.getNoteAt(opened.getIntExtra("row_index", -1)).getText());
    }

    /** Settings open over root_layout; hide-locked and font size apply to the list on back. */
    @Test
    public void settingsChangesApplyToListOnBack() {
        locked("secret", 2000);
        note("Plain", 1000);
        NotesListActivity a = start();
        assertEquals(Arrays.asList("Locked note", "Plain"), texts(a));
        // Menu item 100001 places a SettingsFragment in root_layout. While it is shown,
        // PinManager's lockEnabled is false.
        a.onOptionsItemSelected(new RoboMenuItem(100001));
        idle();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.root_layout) instanceof SettingsFragment);
        assertFalse(PinManager.getInstance().lockEnabled);
        // Preferences written while settings are open are applied to the list only when back
        // closes the fragment.
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putBoolean(a.getString(R.string.setting_hide_locked_notes_key), true)
                .putString(a.getString(R.string.setting_font_size_key), "24").commit();
        a.onBackPressed();
        idle();
        assertNull(a.getFragmentManager().findFragmentById(R.id.root_layout));
        // Closing the settings turns lockEnabled back on, hides the locked note, and resizes the
        // text.
        assertTrue(PinManager.getInstance().lockEnabled);
        assertEquals(Arrays.asList("Plain"), texts(a));
        float sp = a.getResources().getDisplayMetrics().scaledDensity;
        // With font size "24", the search box uses 22 sp, two less than the 24 sp of the row text.
        assertEquals(22 * sp, ((TextView) a.findViewById(R.id.search_text)).getTextSize(), 0.01);
        assertEquals(24 * sp, ((TextView) row(a, 0).findViewById(R.id.note_item_text)).getTextSize(), 0.01);
    }

    /** Sort order 1: case-insensitive by text, locked notes last. */
    @Test
    public void sortOrderOneIgnoresCaseAndPutsLockedLast() {
        // The locked note is first alphabetically yet sorts last; the rest ignore case, so
        // "Cherry" falls between "banana" and the end.
        locked("aardvark", 5000);
        note("banana", 4000);
        note("Cherry", 3000);
        note("apple", 2000);
        // Sort order "1" is picked up by loadNotes and refreshVisibleNotes without any activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.sort_order_index_key), "1").commit();
        PtApplication.loadNotes();
        List<String> order = new ArrayList<>();
        for (Note n : app.refreshVisibleNotes())
            order.add(n.isLocked() ? "locked" : n.getText());
        assertEquals(Arrays.asList("apple", "banana", "Cherry", "locked"), order);
    }

    /** Title, colour and modified survive a reload; an unsaved new note stores nothing. */
    @Test
    public void notePersistsTitleColourModifiedButUnsavedNoteStoresNothing() {
        // Setting a title, colour and modified time on a note that was never saved writes nothing,
        // so the store holds no ids.
        Note draft = new Note("draft");
        draft.setTitle("T");
        draft.setColor(palette[2]);
        draft.setModified(5, true);
        assertEquals(0, NoteStore.getInstance().getAllNoteIds().length);

        Note n = note("kept", 1234);
        n.setTitle("Title");
        n.setColor(palette[3]);
        // setModified with true persists the time, so 777 replaces the 1234 used at save.
        n.setModified(777, true);
        Note back = stored(n);
        assertEquals("Title", back.getTitle());
        assertEquals(palette[3], back.getColor());
        assertEquals(777, back.getModified());
        assertEquals("kept", back.getText());
    }
}
