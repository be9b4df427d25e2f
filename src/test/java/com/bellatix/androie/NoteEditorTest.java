/*
 * Drives the note editor end to end under Robolectric. Notes are seeded into NoteStore and the
 * list activity is started. NoteActivity is then launched from the intent the list fires, and
 * results are checked in the editor views, the list rows and the stored rows. The helpers mimic
 * the real hand-off by pausing and stopping the list while the editor runs and restarting it
 * afterwards, and they advance the main looper one second after each step so posted work and
 * dialogs settle. stored() reads rows with a null password, so an encrypted row would read as
 * null.
 */
package com.bellatix.androie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.AppState;
import app.core.Crypto;
import model.Note;
import notes.NoteStore;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    /**
     * The same hash Note uses to join tabs, so expected stored texts can be built as "first" + SEP
     * + "second".
     */
    private static final String SEP = Crypto.sha512Hex("-- tab separator --");

    private ActivityController<NotesListActivity> listCtl;
    private NotesListActivity list;

    @Before
    public void setUp() {
        AppState.getInstance().setBoolean("wasHowToOpened", true);
        AppState.getInstance().setBoolean("wasEverSyncedOnline", true);
        // searchQuery is static, so it is cleared here to keep a previous test's search from
        // filtering the list.
        NotesListActivity.searchQuery = "";
    }

    @After
    public void tearDown() {
        // The static list fields are reset so no test inherits their values.
        NotesListActivity.searchQuery = "";
        NotesListActivity.promptSoon = false;
        NotesListActivity.promptOverdue = false;
    }

    private void startList(String... seeded) {
        // Each seed is saved as its own row in order, so stored() returns the seeds in that order
        // by id.
        for (String text : seeded)
            new Note(text).save();
        PtApplication.loadNotes();
        listCtl = Robolectric.buildActivity(NotesListActivity.class).setup();
        list = listCtl.get();
        idle(1000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the editor as the list does: null is the "new note" menu, else a tap on the row starting so. */
    private ActivityController<NoteActivity> open(String rowStart) {
        // For a new note the menu click itself starts the editor; the loop below is skipped
        // because rowStart is null.
        if (rowStart == null)
            list.onOptionsItemSelected(new RoboMenuItem(100002));
        ListView lv = list.findViewById(R.id.list_of_notes);
        // Every row whose text starts with rowStart is clicked, so the prefix should match one
        // row; with several matches, getNextStartedActivity returns the first intent.
        for (int i = 0; rowStart != null && i < rows(); i++)
            if (row(i).startsWith(rowStart))
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
        // The list is paused and stopped as it would be behind the editor, so leave can restart it
        // and its resume path runs.
        listCtl.pause().stop();
        ActivityController<NoteActivity> ctl = Robolectric.buildActivity(NoteActivity.class, intent).setup();
        idle(1000);
        return ctl;
    }

    private void leave(ActivityController<NoteActivity> ctl) {
        // Back is pressed only while the editor is still open, since cancel and delete have
        // already finished it.
        if (!ctl.get().isFinishing())
            ctl.get().onBackPressed();
        ctl.pause().stop().destroy();
        listCtl.restart().start().resume();
        idle(1000);
    }

    private static NoteEditText editor(NoteActivity a) {
        return a.findViewById(R.id.note_tab_text);
    }

    private static void menu(NoteActivity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle(1000);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(1000);
    }

    private static String[] stored() {
        long[] ids = NoteStore.getInstance().getAllNoteIds();
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            texts[i] = new Note(null, NoteStore.getInstance().getNote(ids[i])).getText(false);
        return texts;
    }

    private String row(int i) {
        ListView lv = list.findViewById(R.id.list_of_notes);
        TextView t = lv.getAdapter().getView(i, null, lv).findViewById(R.id.note_item_text);
        return t.getText().toString();
    }

    private int rows() {
        return ((ListView) list.findViewById(R.id.list_of_notes)).getAdapter().getCount();
    }

    /** New note from the list menu: Save shows the toast; the note is listed and stored. */
    @Test
    public void newNoteIsSavedAndKeptAfterRestart() {
        startList();
        ActivityController<NoteActivity> ctl = open(null);
        editor(ctl.get()).setText("Shopping list\nmilk");
        // Save from the editor's menu must toast exactly "Saved"; the stored text keeps the line
        // break as typed.
        menu(ctl.get(), NoteActivity.MenuIds.SAVE);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        leave(ctl);
        assertEquals(1, rows());
        assertTrue(row(0).startsWith("Shopping list"));
        assertEquals("Shopping list\nmilk", stored()[0]);
    }

    /** Editing saves; leaving autosaves only with the setting on; a near-empty new note is dropped. */
    @Test
    public void editAutosaveAndEmptyNewNoteDropped() {
        startList("Groceries");
        ActivityController<NoteActivity> ctl = open("Groceries");
        assertEquals("Groceries", editor(ctl.get()).getText().toString());
        editor(ctl.get()).setText("Groceries\nbread");
        menu(ctl.get(), NoteActivity.MenuIds.SAVE);
        assertEquals("Groceries\nbread", stored()[0]);
        // This edit is not saved from the menu; it reaches the store only through leaving, which
        // autosaves because the setting is still on.
        editor(ctl.get()).setText("Groceries\nbutter");
        leave(ctl);
        assertEquals("Groceries\nbutter", stored()[0]);
        assertEquals("Groceries\nbutter", row(0));

        ctl = open(null);
        // A one-letter new note is dropped on leaving, so the store and the list still hold one
        // note.
        editor(ctl.get()).setText("a");
        leave(ctl);
        assertEquals(1, stored().length);
        assertEquals(1, rows());

        AppState.getInstance().setBoolean("setting_autosave", false);
        ctl = open("Groceries");
        editor(ctl.get()).setText("Groceries\ntea");
        leave(ctl);
        // With autosave off, the unsaved "tea" edit is lost and the last saved text stays.
        assertEquals("Groceries\nbutter", stored()[0]);
    }

    /** A note locked while its editor is open: Save says it failed and Save stays enabled. */
    @Test
    public void saveOfNoteLockedMeanwhileFails() {
        startList("Diary");
        ActivityController<NoteActivity> ctl = open("Diary");
        Note n = PtApplication.getInstance().getNoteAt(0);
        // setPassword encrypts and writes the row, and setPassword(null) then locks it, so the
        // editor's save meets a locked note.
        n.setPassword("pw");
        editor(ctl.get()).setText("Diary, secret");
        n.setPassword(null);
        menu(ctl.get(), NoteActivity.MenuIds.SAVE);
        assertEquals(list.getString(R.string.saving_failed_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(ctl.get()).getOptionsMenu().findItem(NoteActivity.MenuIds.SAVE).isEnabled());
    }

    /** Cancel asks before discarding edits (no stays, yes discards) and closes at once without edits. */
    @Test
    public void cancelAsksOnlyWithUnsavedEdits() {
        startList("Plan");
        ActivityController<NoteActivity> ctl = open("Plan");
        editor(ctl.get()).setText("Plan B");
        menu(ctl.get(), NoteActivity.MenuIds.CANCEL_TOP);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard changes?", shadowOf(d).getTitle().toString());
        // The negative button keeps the editor open with its edit; the positive one finishes it
        // without saving, so the store still holds "Plan".
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ctl.get().isFinishing());
        menu(ctl.get(), NoteActivity.MenuIds.CANCEL_TOP);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ctl.get().isFinishing());
        leave(ctl);
        assertEquals("Plan", stored()[0]);

        // After the reset getLatestAlertDialog returns null, so the final assertNull shows that no
        // dialog appeared when there were no edits.
        ShadowAlertDialog.reset();
        ctl = open("Plan");
        menu(ctl.get(), NoteActivity.MenuIds.CANCEL_TOP);
        assertTrue(ctl.get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Tabs: add, switch in the action bar, save with the separator, reopen as two tabs, delete one. */
    @Test
    public void tabsAreAddedSwitchedDeletedAndKept() {
        startList("first");
        ActivityController<NoteActivity> ctl = open("first");
        menu(ctl.get(), NoteActivity.MenuIds.ADD_TAB);
        assertEquals(2, ctl.get().getActionBar().getTabCount());
        editor(ctl.get()).setText("second");
        // Switching tabs must keep the second tab's text while the editor shows the first tab.
        ctl.get().getActionBar().getTabAt(0).select();
        idle(1000);
        assertEquals("first", editor(ctl.get()).getText().toString());
        menu(ctl.get(), NoteActivity.MenuIds.SAVE);
        assertEquals("first" + SEP + "second", stored()[0]);
        leave(ctl);

        ctl = open("first");
        assertEquals(2, ctl.get().getActionBar().getTabCount());
        assertEquals("second", ctl.get().getActionBar().getTabAt(1).getText().toString());
        ctl.get().getActionBar().getTabAt(1).select();
        idle(1000);
        assertEquals("second", editor(ctl.get()).getText().toString());
        menu(ctl.get(), NoteActivity.MenuIds.DELETE_TAB);
        // Confirming the tab delete leaves one tab, and saving then stores its text with no
        // separator.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, ctl.get().getActionBar().getTabCount());
        assertEquals("first", editor(ctl.get()).getText().toString());
        menu(ctl.get(), NoteActivity.MenuIds.SAVE);
        assertEquals("first", stored()[0]);
    }

    /** Empty tabs come back as tabs; edits in a tab outlive opening and closing the settings. */
    @Test
    public void emptyTabsReopenAndSettingsKeepTabEdits() {
        // A note made only of the separator holds two empty tabs; open("") matches it because
        // every row starts with the empty string.
        startList(SEP);
        ActivityController<NoteActivity> ctl = open("");
        assertEquals(2, ctl.get().getActionBar().getTabCount());
        leave(ctl);

        // With autosave off, "draft" can survive the settings round trip only by staying in the
        // editor, not by being saved.
        AppState.getInstance().setBoolean("setting_autosave", false);
        ctl = open("");
        editor(ctl.get()).setText("draft");
        menu(ctl.get(), NoteActivity.MenuIds.SETTINGS);
        app.core.SettingsFragment.closeSettings(ctl.get());
        idle(1000);
        assertEquals("draft", editor(ctl.get()).getText().toString());
    }

    /** Rotating after a save that moved the note to the top keeps the editor on that note. */
    @Test
    public void rotationAfterSaveKeepsTheNote() {
        startList("one", "two", "three");
        // The list order is not assumed: the third row's text is read here and later swapped for
        // "again" in the expected set.
        String last = row(2);
        ActivityController<NoteActivity> ctl = open(last);
        editor(ctl.get()).setText("edited");
        menu(ctl.get(), NoteActivity.MenuIds.SAVE);
        // recreate runs the activity through a configuration change right after the save; the
        // sorted comparison then checks that "again" replaced exactly that note and no other.
        ctl.recreate();
        idle(1000);
        editor(ctl.get()).setText("again");
        leave(ctl);
        List<String> expected = new ArrayList<>(Arrays.asList("one", "two", "three"));
        expected.set(expected.indexOf(last), "again");
        Collections.sort(expected);
        List<String> texts = Arrays.asList(stored());
        Collections.sort(texts);
        assertEquals(expected, texts);
    }

    /** Find highlights matches; a note opened from a list search shows the bar with the query. */
    @Test
    public void findHighlightsMatchesAndListSearchOpensIt() {
        startList("milk, more milk", "bread");
        ActivityController<NoteActivity> ctl = open("milk");
        menu(ctl.get(), NoteActivity.MenuIds.FIND);
        ((EditText) ctl.get().findViewById(R.id.search_text)).setText("MILK");
        assertEquals(2, highlights(ctl.get()));
        ctl.get().findViewById(R.id.search_close).performClick();
        idle(1000);
        assertEquals(0, highlights(ctl.get()));
        leave(ctl);

        list.onOptionsItemSelected(new RoboMenuItem(100008));
        idle(1000);
        ((EditText) list.findViewById(R.id.search_text)).setText("milk");
        // The list search result arrives asynchronously, so the loop waits up to 250 rounds of 20
        // ms (5 s) for a single row before asserting.
        for (int i = 0; i < 250 && rows() != 1; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { }
            idle(0);
        }
        assertEquals(1, rows());
        ctl = open("milk");
        // Opening a note from a filtered list carries the query into the editor, which shows the
        // find bar already filled.
        assertEquals(View.VISIBLE, ctl.get().findViewById(R.id.search_bar).getVisibility());
        assertEquals("milk", ((EditText) ctl.get().findViewById(R.id.search_text)).getText().toString());
        assertEquals(2, highlights(ctl.get()));
    }

    private static int highlights(NoteActivity a) {
        CharSequence t = editor(a).getText();
        // Counts BackgroundColorSpan spans over the whole text; the editor text must be Spanned or
        // the cast throws.
        return ((android.text.Spanned) t).getSpans(0, t.length(), BackgroundColorSpan.class).length;
    }

    /** Share offers a chooser with the current tab's text only. */
    @Test
    public void shareSendsTheCurrentTab() {
        startList("one" + SEP + "two");
        ActivityController<NoteActivity> ctl = open("one");
        ctl.get().getActionBar().getTabAt(1).select();
        idle(1000);
        menu(ctl.get(), NoteActivity.MenuIds.SHARE);
        // The chooser wraps an ACTION_SEND intent whose text is only the selected tab, without SEP
        // or the first tab.
        Intent chooser = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("two", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Delete asks, then the note is gone from store and list, and leaving does not save it back. */
    @Test
    public void deleteAsksThenRemovesTheNoteEvenWithEdits() {
        startList("keep", "old");
        ActivityController<NoteActivity> ctl = open("old");
        // An unsaved edit is made first to show that leaving after the delete does not write the
        // note back.
        editor(ctl.get()).setText("old, edited");
        menu(ctl.get(), NoteActivity.MenuIds.DELETE);
        assertEquals("Delete note", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ctl.get().isFinishing());
        leave(ctl);
        assertEquals(1, stored().length);
        assertEquals("keep", stored()[0]);
        assertEquals(1, rows());
        assertEquals("keep", row(0));
    }
}
