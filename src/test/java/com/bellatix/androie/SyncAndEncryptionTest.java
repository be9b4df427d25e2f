/*
 * Robolectric tests drive NotesListActivity's per-note popup menu and its dialogs against a local
 * NoteServer, and also call Crypto and OnlineNote directly. setUp starts the server on a free port
 * and publishes its URL before the activity is built. Each test then works through helpers. menu()
 * fires one popup item, dlg() and next() pick up the dialogs that follow, and until() polls for
 * asynchronous answers while draining the main looper. stored() and reload() inspect the NoteStore
 * row. http(), remote() and putRemote() reach the server directly, using PW as the password and
 * "/" plus the name as the salt.
 */
package com.bellatix.androie;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import app.core.Crypto;
import model.Note;
import noteserver.NoteServer;
import notes.NoteStore;
import online.OnlineNote;

@RunWith(RobolectricTestRunner.class)
public class SyncAndEncryptionTest {
    /**
     * The one password for every encrypted note and for all server content; remote() and
     * putRemote() assume it too.
     */
    private static final String PW = "pass-7";
    private NoteServer server;
    private ActivityController<NotesListActivity> ctl;
    private NotesListActivity a;

    @Before
    public void setUp() {
        // Both flags are set before the activity is built, so its startup already reads them as
        // true.
        AppState.getInstance().setBoolean("wasHowToOpened", true);
        AppState.getInstance().setBoolean("wasEverSyncedOnline", true);
        // Port 0 lets the server pick a free port, which getPort() then reports.
        server = NoteServer.start(0);
        // Set before setup() so that code reading this property during and after activity creation
        // reaches this server.
        System.setProperty("androie.server", "http://127.0.0.1:" + server.getPort());
        ctl = Robolectric.buildActivity(NotesListActivity.class).setup();
        a = ctl.get();
        // Drains work that setup posted to the main looper, so the list is settled before a test
        // starts.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Two tests stop the server themselves earlier, so stop() runs twice for them.
        server.stop();
    }

    // Encrypt (120008): mismatch and empty passwords keep the dialog; a match encrypts the stored note.
    @Test
    public void encryptDialogChecksPasswords() {
        Note n = note("secret text");
        menu(n, 120008);
        AlertDialog d = dlg();
        // Different texts in the two fields show the no_match error.
        type(d, R.id.password, "a");
        type(d, R.id.pass_confirm, "b");
        d.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.no_match).getVisibility());
        // With both fields empty only no_password shows, and the earlier no_match is hidden again.
        type(d, R.id.password, "");
        type(d, R.id.pass_confirm, "");
        d.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.no_password).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.no_match).getVisibility());
        assertTrue(d.isShowing());
        assertFalse(n.isEncrypted());
        type(d, R.id.password, PW);
        type(d, R.id.pass_confirm, PW);
        d.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // The row keeps the text because the note in memory stays unlocked; only a fresh copy
        // built from the store comes back locked.
        assertEquals("secret text", rowText(n));
        assertTrue(reload(n).isLocked());
        assertFalse(stored(n).getAsString("content").contains("secret"));
    }

    // Lock (120009): the row shows locked without its text; with hide-locked on the row goes.
    @Test
    public void lockHidesTextAndRow() {
        Note n = note("secret text");
        // setPassword on a plain note encrypts it; the lock item is then used on an encrypted,
        // unlocked note.
        n.setPassword(PW);
        menu(n, 120009);
        assertTrue(n.isLocked());
        assertEquals(a.getString(R.string.locked_note), rowText(n));
        assertEquals(View.VISIBLE, row(n).findViewById(R.id.note_item_locked).getVisibility());
        Note m = note("other secret");
        m.setPassword(PW);
        // The hide-locked setting is switched on before locking m, so m leaves the adapter and
        // pos() returns -1.
        AppState.getInstance().setBoolean(a.getString(R.string.setting_hide_locked_notes_key), true);
        menu(m, 120009);
        assertEquals(-1, pos(m));
        assertEquals(a.getString(R.string.now_locked_and_hidden), ShadowToast.getTextOfLatestToast());
    }

    // Unlock (120010 and a tap on a locked row): a wrong password keeps it locked, the right one opens it.
    @Test
    public void unlockNeedsRightPassword() {
        Note n = note("secret text");
        n.setPassword(PW);
        // Encrypting and then calling setPassword(null) leaves the note locked, as the assertion
        // further down expects.
        n.setPassword(null);
        menu(n, 120010);
        AlertDialog d = dlg();
        type(d, R.id.encrypt_with_password, "wrong");
        d.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.wrong_pass_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertTrue(n.isLocked());
        type(d, R.id.encrypt_with_password, PW);
        d.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals("secret text", rowText(n));

        // Locks the note again, so the row tap below has to go through the password dialog instead
        // of opening it at once.
        n.setPassword(null);
        ListView l = a.findViewById(R.id.list_of_notes);
        // Simulates a tap with the row view, its adapter position and the note id.
        l.performItemClick(row(n), pos(n), n.getId());
        d = dlg();
        type(d, R.id.encrypt_with_password, PW);
        d.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(n.isLocked());
        // A correct password on a tapped row both unlocks the note and starts NoteActivity.
        assertEquals(NoteActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Remove encryption (120011): stored plain again; a locked note must be unlocked first.
    @Test
    public void removeEncryptionStoresPlain() {
        Note n = note("secret text");
        n.setPassword(PW);
        menu(n, 120011);
        // After removal the stored column holds the plain text, and a reload with no password can
        // read it.
        assertEquals("secret text", stored(n).getAsString("content"));
        assertEquals("secret text", reload(n).getText(false));
        Note m = note("other");
        m.setPassword(PW);
        // m is encrypted and then locked, so removal is refused with a toast and the store keeps
        // it encrypted.
        m.setPassword(null);
        menu(m, 120011);
        assertEquals(a.getString(R.string.has_to_be_unlocked), ShadowToast.getTextOfLatestToast());
        assertTrue(reload(m).isEncrypted());
    }

    // First sync (120005) to a free name: encrypt dialog, upload as new, server holds it encrypted;
    // an answer that comes after the list has paused shows nothing.
    @Test
    public void firstSyncUploadsNewNote() throws Exception {
        Note n = note("my text");
        AlertDialog e = urlDialog(n, "alpha");
        // Because "alpha" is free on the server and the note is plain, the dialog after the name
        // dialog asks for a new password and its confirmation.
        assertEquals(a.getString(R.string.encrypt_dialog_title), shadowOf(e).getTitle().toString());
        type(e, R.id.password, PW);
        type(e, R.id.pass_confirm, PW);
        e.getButton(BUTTON_POSITIVE).performClick();
        // The upload finishes asynchronously; its success toast ends with the name as stored,
        // "/alpha".
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("/alpha"));
        // Reading back through remote() proves the server copy decrypts with PW and the "/alpha"
        // salt.
        assertEquals("my text", remote("alpha"));
        assertTrue(reload(n).isSyncedOnline());
        assertEquals(View.VISIBLE, row(n).findViewById(R.id.note_item_synced).getVisibility());

        Note m = note("left behind");
        menu(m, 120005);
        type(dlg(), R.id.url, "kappa");
        dlg().getButton(BUTTON_POSITIVE).performClick();
        // The activity is paused right after the request starts, so the answer arrives while it is
        // paused.
        ctl.pause();
        shadowOf(getMainLooper()).idle();
        // Waits until the overlay is hidden again, which this test takes as the request having
        // ended.
        until(() -> a.overlay.getVisibility() == View.GONE);
        // m is still plain, so the late answer did not go on to the encrypt step.
        assertFalse(m.isEncrypted());
    }

    // Add existing (100004): a wrong password keeps the dialog; the right one adds the server's note.
    @Test
    public void addExistingOnlineNote() throws Exception {
        // A null etag makes putRemote send If-None-Match "*", so the server creates "beta" only if
        // it is absent.
        putRemote("beta", "server text", null);
        a.onOptionsItemSelected(new RoboMenuItem(100004));
        AlertDialog d = dlg();
        type(d, R.id.url, "beta");
        click(d, BUTTON_POSITIVE);
        // The server lookup runs asynchronously, so the password dialog is awaited rather than
        // read at once.
        AlertDialog p = next(d);
        type(p, R.id.encrypt_with_password, "wrong");
        p.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.wrong_pass_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(p.isShowing());
        type(p, R.id.encrypt_with_password, PW);
        p.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The list then holds just the added note, shown as plain text after decryption with PW.
        assertEquals(List.of("server text"), rows());
        Note n = (Note) ((ListView) a.findViewById(R.id.list_of_notes)).getAdapter().getItem(0);
        assertTrue(reload(n).isSyncedOnline());
    }

    // First sync to a taken name: keep local (button or back), download and upload each do their part.
    @Test
    public void firstSyncToExistingName() throws Exception {
        putRemote("gamma", "server text", null);
        // Four notes, one for each way out of the first-sync dialog.
        Note keep = note("local one"), back = note("local four"), down = note("local two"), up = note("local three");
        // For a taken name, firstSyncDialog answers the single-field password prompt with PW
        // before this dialog appears.
        AlertDialog f = firstSyncDialog(keep, "gamma");
        assertEquals(a.getString(R.string.first_sync_dialog_title), shadowOf(f).getTitle().toString());
        // The negative button keeps the local text and leaves the note unsynced.
        click(f, BUTTON_NEGATIVE);
        assertFalse(reload(keep).isSyncedOnline());
        assertEquals("local one", rowText(keep));
        // cancel() stands in for the back key and must behave like keeping the local text.
        firstSyncDialog(back, "gamma").cancel();
        shadowOf(getMainLooper()).idle();
        assertFalse(reload(back).isSyncedOnline());
        // Positive replaces the local text with the server's; neutral uploads the local text,
        // which completes asynchronously.
        click(firstSyncDialog(down, "gamma"), BUTTON_POSITIVE);
        assertEquals("server text", rowText(down));
        assertTrue(reload(down).isSyncedOnline());
        click(firstSyncDialog(up, "gamma"), BUTTON_NEUTRAL);
        until(() -> (a.getString(R.string.uploaded) + "/gamma").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("local three", remote("gamma"));
        assertTrue(reload(up).isSyncedOnline());
    }

    // Download (120007) after someone else's change: confirm, then the new text; equal text: in sync.
    @Test
    public void downloadTakesOthersChange() throws Exception {
        Note n = synced("mine", "delta");
        // Writing with the note's current etag uses If-Match, so the server accepts it as a newer
        // change and gives it a new etag.
        putRemote("delta", "theirs", n.getEtag());
        // The latest dialog is captured before the menu action so that next() can tell the new
        // dialog apart from it.
        AlertDialog prev = dlg();
        menu(n, 120007);
        AlertDialog d = next(prev);
        assertEquals(a.getString(R.string.down_sync_dialog_title), shadowOf(d).getTitle().toString());
        click(d, BUTTON_POSITIVE);
        assertEquals("theirs", rowText(n));
        // reload(n, PW) decrypts the stored row, proving the download was saved as well as shown.
        assertEquals("theirs", reload(n, PW).getText(false));
        // A second download finds equal text on both sides and only reports that they are in sync.
        menu(n, 120007);
        until(() -> a.getString(R.string.in_sync).equals(ShadowToast.getTextOfLatestToast()));
    }

    // Upload (120006): success toast; after someone else's change the force dialog: cancel keeps theirs, override ours.
    @Test
    public void uploadAndConflict() throws Exception {
        Note n = synced("first", "eps");
        n.setText("second", true);
        menu(n, 120006);
        String uploaded = a.getString(R.string.uploaded) + "/eps";
        // The toast text is the uploaded string plus "/eps", as in firstSyncToExistingName.
        until(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("second", remote("eps"));
        // n.getEtag() is current after the upload, so this If-Match write succeeds and makes n's
        // etag stale.
        putRemote("eps", "theirs", n.getEtag());
        n.setText("mine", true);
        AlertDialog prev = dlg();
        menu(n, 120006);
        AlertDialog f = next(prev);
        assertEquals(a.getString(R.string.force_upload_dialog_title), shadowOf(f).getTitle().toString());
        // The negative button gives up the upload, so the server keeps "theirs".
        click(f, BUTTON_NEGATIVE);
        assertEquals("theirs", remote("eps"));
        // Clears the earlier upload toast, so the wait below can only pass on a new successful
        // upload.
        ShadowToast.reset();
        menu(n, 120006);
        f = next(f);
        // The positive button forces the upload over the newer server copy.
        click(f, BUTTON_POSITIVE);
        until(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("mine", remote("eps"));
    }

    // Remove sync (120012): the note is no longer synced, also after a reload.
    @Test
    public void removeSync() throws Exception {
        Note n = synced("text", "zeta");
        menu(n, 120012);
        // The synced marker on the row is hidden at once, and the stored row no longer says
        // synced.
        assertEquals(View.GONE, row(n).findViewById(R.id.note_item_synced).getVisibility());
        assertFalse(reload(n).isSyncedOnline());
    }

    // Server gone: first sync, upload and download each say the connection is lost.
    @Test
    public void serverDownShowsLostConnection() throws Exception {
        // s is uploaded while the server still runs; p is a plain note for the first-sync attempt.
        Note s = synced("text", "eta");
        Note p = note("plain");
        server.stop();
        String lost = a.getString(R.string.lost_connection);
        menu(p, 120005);
        type(dlg(), R.id.url, "theta");
        // The name lookup fails without reaching the password dialog and ends in the
        // lost-connection toast.
        click(dlg(), BUTTON_POSITIVE);
        until(() -> lost.equals(ShadowToast.getTextOfLatestToast()));
        for (int id : new int[]{120006, 120007}) {
            // Resets the toast so each pass must see its own lost-connection message.
            ShadowToast.reset();
            menu(s, id);
            until(() -> lost.equals(ShadowToast.getTextOfLatestToast()));
            // The overlay is hidden again after a failure, so the list stays usable.
            assertEquals(View.GONE, a.overlay.getVisibility());
        }
        // A failed connection does not clear the note's synced state.
        assertTrue(s.isSyncedOnline());
    }

    // Crypto: round trip with the salt; a wrong password or salt throws.
    @Test
    public void cryptoRoundTrip() {
        // "/n" has the same leading-slash form as the note names, which serve as salts elsewhere.
        String c = Crypto.encryptContent("hello\nworld", PW, "/n");
        assertNotEquals("hello\nworld", c);
        // A wrong password, a different salt or a null password each make decryption throw.
        assertThrows(Exception.class, () -> Crypto.decryptContent(c, "wrong", "/n"));
        assertThrows(Exception.class, () -> Crypto.decryptContent(c, PW, "/m"));
        assertThrows(Exception.class, () -> Crypto.decryptContent(c, null, "/n"));
        // decryptContent declares a checked exception and this test declares none, so a failure is
        // rethrown as an AssertionError.
        try {
            assertEquals("hello\nworld", Crypto.decryptContent(c, PW, "/n"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // OnlineNote against the server: NOT_EXIST, SUCCESS, EXIST, MODIFIED_IN_BETWEEN twice, DISCONNECTED.
    @Test
    public void onlineNoteStatuses() throws Exception {
        // Fetching a free name gives NOT_EXIST along with an OnlineNote whose salt is the
        // requested name.
        Object[] r = online(null, "/omega");
        assertEquals(OnlineNote.Status.NOT_EXIST, r[0]);
        assertEquals("/omega", ((OnlineNote) r[1]).getSalt());
        // A null etag makes this the first upload; on SUCCESS the server's etag is stored on n.
        Note n = onlineNote("v1", "/omega", null);
        assertEquals(OnlineNote.Status.SUCCESS, online(n, null)[0]);
        String etag = n.getEtag();
        assertNotNull(etag);
        // The fetch now reports EXIST with the same etag, a positive modification time and content
        // that decrypts with PW.
        r = online(null, "/omega");
        assertEquals(OnlineNote.Status.EXIST, r[0]);
        OnlineNote o = (OnlineNote) r[1];
        assertEquals(etag, o.getEtag());
        assertTrue(o.getLastModified() > 0);
        assertEquals("v1", Crypto.decryptContent(o.getContent(), PW, "/omega"));
        n.setText("v2", false);
        assertEquals(OnlineNote.Status.SUCCESS, online(n, null)[0]);
        // Every successful upload gives a new etag, so the old one is now stale.
        assertNotEquals(etag, n.getEtag());
        // A stale etag and a missing etag on an existing name are both refused as
        // MODIFIED_IN_BETWEEN, and the server keeps v2.
        assertEquals(OnlineNote.Status.MODIFIED_IN_BETWEEN, online(onlineNote("v3", "/omega", etag), null)[0]);
        assertEquals(OnlineNote.Status.MODIFIED_IN_BETWEEN, online(onlineNote("v4", "/omega", null), null)[0]);
        assertEquals("v2", remote("omega"));
        server.stop();
        // With the server stopped, both fetch and save report DISCONNECTED.
        assertEquals(OnlineNote.Status.DISCONNECTED, online(null, "/omega")[0]);
        assertEquals(OnlineNote.Status.DISCONNECTED, online(n, null)[0]);
    }

    // Note encryption: the store holds neither the text nor the password; a reload is locked.
    @Test
    public void encryptedNoteStorage() {
        Note n = note("top secret");
        n.setPassword(PW);
        n.setText("top secret two", false);
        // Checks every stored column; "top secret" also matches the later "top secret two", and
        // the password must not appear either.
        for (String k : stored(n).keySet()) {
            String v = String.valueOf(stored(n).get(k));
            assertFalse(k, v.contains("top secret") || v.contains(PW));
        }
        Note r = reload(n);
        assertTrue(r.isLocked());
        // A locked reload gives null text, and a wrong password returns false and leaves it
        // locked.
        assertNull(r.getText(false));
        assertFalse(r.setPassword("wrong"));
        assertTrue(r.isLocked());
        assertTrue(r.setPassword(PW));
        assertEquals("top secret two", r.getText(false));
    }

    /**
     * Saves the note and adds it to the application's list, so the activity's list shows it.
     */
    private Note note(String text) {
        Note n = new Note(text);
        n.save();
        PtApplication.getInstance().addNote(n, true);
        return n;
    }

    /**
     * Builds a note that is never saved or listed and exists only to drive OnlineNote; the name is
     * passed as given, with its slash.
     */
    private Note onlineNote(String text, String name, String etag) {
        Note n = new Note(text);
        n.setPassword(PW);
        n.setOnlineInfo(name, etag, 0);
        return n;
    }

    /**
     * Saves and lists a note, encrypts it with PW, and uploads it under "/" plus name, asserting
     * SUCCESS so that n then holds the server's etag.
     */
    private Note synced(String text, String name) throws Exception {
        Note n = note(text);
        n.setPassword(PW);
        n.setOnlineInfo("/" + name, null, 0);
        assertEquals(OnlineNote.Status.SUCCESS, online(n, null)[0]);
        return n;
    }

    /**
     * Returns the callback's status in slot 0 and its OnlineNote in slot 1; a non-null note is
     * saved, otherwise name is fetched.
     */
    private Object[] online(Note n, String name) throws Exception {
        Object[] r = new Object[2];
        // The OnlineNote is written before the status, so once until() sees a status the payload
        // is already there.
        OnlineNote.Callback cb = (s, o) -> { r[1] = o; r[0] = s; };
        if (n != null) OnlineNote.saveOnline(n, cb);
        else OnlineNote.getOnline(name, cb);
        until(() -> r[0] != null);
        return r;
    }

    /**
     * The raw ContentValues row that NoteStore holds for this note id.
     */
    private ContentValues stored(Note n) {
        return NoteStore.getInstance().getNote(n.getId());
    }

    private Note reload(Note n) {
        return reload(n, null);
    }

    /**
     * Builds a fresh Note from the stored row; with a null password an encrypted note comes back
     * locked.
     */
    private Note reload(Note n, String password) {
        return new Note(password, stored(n));
    }

    /**
     * Opens the note's popup menu anchored on the list, then calls the item listener directly
     * instead of clicking on screen.
     */
    private void menu(Note n, int id) {
        a.showNoteMenu(n, a.findViewById(R.id.list_of_notes));
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Fails with the item id in the message when the menu lacks that item for the note's
        // current state.
        assertNotNull("menu item " + id, p.getMenu().findItem(id));
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Picks the first-sync item, checks the name dialog's title, enters the name and returns
     * whichever dialog follows once the server answers.
     */
    private AlertDialog urlDialog(Note n, String name) throws Exception {
        menu(n, 120005);
        AlertDialog d = dlg();
        assertEquals(a.getString(R.string.never_synced_dialog_title_upload), shadowOf(d).getTitle().toString());
        type(d, R.id.url, name);
        click(d, BUTTON_POSITIVE);
        return next(d);
    }

    /**
     * Used for a taken name only: the dialog after the name dialog has a single password field,
     * and PW matches putRemote's content.
     */
    private AlertDialog firstSyncDialog(Note n, String name) throws Exception {
        AlertDialog p = urlDialog(n, name);
        type(p, R.id.encrypt_with_password, PW);
        p.getButton(BUTTON_POSITIVE).performClick();
        return next(p);
    }

    /**
     * The most recently created AlertDialog, whether or not it is still showing.
     */
    private static AlertDialog dlg() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Waits until some other dialog has become the latest and is showing, so callers must capture
     * prev before the action that opens it.
     */
    private static AlertDialog next(AlertDialog prev) throws Exception {
        until(() -> dlg() != prev && dlg().isShowing());
        return dlg();
    }

    private static void type(AlertDialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    /**
     * Idles after the click, so work the button handler posts to the main looper has run before
     * the caller checks.
     */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 s, draining the main looper each time so
     * asynchronous callbacks are delivered; a false final check fails as "timed out".
     */
    private static void until(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", c.getAsBoolean());
    }

    /**
     * Compares by identity, so only this very Note object counts; -1 means the adapter does not
     * hold it.
     */
    private int pos(Note n) {
        ListView l = a.findViewById(R.id.list_of_notes);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) == n) return i;
        return -1;
    }

    /**
     * Asks the adapter for a freshly built view with no view to reuse, so the row reflects the
     * note's current state.
     */
    private View row(Note n) {
        ListView l = a.findViewById(R.id.list_of_notes);
        return l.getAdapter().getView(pos(n), null, l);
    }

    private String rowText(Note n) {
        return ((TextView) row(n).findViewById(R.id.note_item_text)).getText().toString();
    }

    /**
     * The text of every row in adapter order, each from a freshly built view.
     */
    private List<String> rows() {
        ListView l = a.findViewById(R.id.list_of_notes);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.note_item_text)).getText().toString());
        return out;
    }

    /**
     * Without a body it is a read that returns the response text. With a body it is a write that
     * returns the ETag header, and any status other than 200 gives null.
     */
    private String http(String method, String name, String body, String etag) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/notes/" + name).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // Without an etag the write may only create ("If-None-Match: *"); with one it may only
            // replace that exact version.
            c.setRequestProperty(etag == null ? "If-None-Match" : "If-Match", etag == null ? "*" : etag);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        if (c.getResponseCode() != 200) return null;
        return body != null ? c.getHeaderField("ETag") : new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    private String remote(String name) throws Exception {
        // The server path has no leading slash, while the salt is "/" plus the name, as the app
        // stores names.
        return Crypto.decryptContent(http("GET", name, null, null), PW, "/" + name);
    }

    private void putRemote(String name, String text, String etag) throws Exception {
        // Encrypts with PW and asserts the server accepted the write, so a refused precondition
        // fails the test here.
        assertNotNull(http("PUT", name, Crypto.encryptContent(text, PW, "/" + name), etag));
    }
}
