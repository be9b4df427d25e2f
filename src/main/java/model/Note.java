/*
 * Keeps one note in memory in step with its NoteStore row. The plain text lives in text and the
 * stored form in content; applyChanges derives content from text, either copying it or encrypting
 * it with password and salt. write sends every field to NoteStore.saveNote. Each setter writes at
 * once only if a row exists, so only save() or reset() creates the row. A null password on an
 * encrypted note means locked: text is null and setText refuses to run.
 */
package model;

import android.content.ContentValues;

import java.security.SecureRandom;

import app.core.Crypto;
import app.core.PinManager;
import notes.NoteStore;

/**
 * One note. The text holds the tabs joined by the tab separator. An encrypted note keeps only
 * the cipher text in NoteStore; its password lives in memory, and without it the note is locked.
 * Setters write through NoteStore once the note has a row; save() writes in any case.
 * The natural order is newest modified first.
 */
public class Note implements Comparable<Note> {

    /** Joins the tabs of a note, the same value NoteActivity checks. */
    private static final String TAB_SEPARATOR = Crypto.sha512Hex("-- tab separator --");

    private static final String LOCKED_TEXT = "<locked>";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * -1 means no row yet; write passes it to saveNote, whose id < 0 branch inserts and returns
     * the new row id.
     */
    private long id = -1;
    /**
     * isNew tracks the editor's first save and is cleared by reset, while saved tracks whether a
     * row exists. A note loaded from NoteStore starts saved but not new.
     */
    private boolean isNew;
    private boolean saved;

    /** What NoteStore keeps: the plain text, or the cipher text of an encrypted note. */
    private String content;
    /** The plain text; null while locked. */
    private String text;
    private boolean encrypted;
    /**
     * Salt for local encryption: 32 hex digits from newSalt, drawn afresh whenever setPassword
     * encrypts with a new password.
     */
    private String salt;
    /**
     * write() never stores this, so a note read back from NoteStore without the password comes up
     * locked.
     */
    private String password;

    private String title;
    private int color;
    private long modified;
    private int selectedTab;

    private String name;
    private String etag;
    private long remoteModified;

    /** Matches of the current search query, counted by the list's filter. */
    public int searchMatches;

    /**
     * A new, unsaved note.
     */
    public Note(String text) {
        this.text = text == null ? "" : text;
        this.content = this.text;
        this.isNew = true;
        this.modified = System.currentTimeMillis();
        // The first palette entry is the default colour, so the palette needs at least one entry
        // or this throws.
        this.color = PinManager.getInstance().getColorPalette()[0];
    }

    /**
     * A note from NoteStore.getNote. An encrypted record is unlocked when the password fits it,
     * and locked otherwise.
     */
    public Note(String password, ContentValues record) {
        // The Long is unboxed, so a record without _id throws NullPointerException;
        // NoteStore.getNote always fills it.
        id = record.getAsLong("_id");
        saved = true;
        content = record.getAsString("content");
        if (content == null) {
            content = "";
        }
        Integer enc = record.getAsInteger("encrypted");
        encrypted = enc != null && enc == 1;
        salt = record.getAsString("salt");
        title = record.getAsString("title");
        color = intOf(record.getAsInteger("color"));
        modified = longOf(record.getAsLong("modified"));
        selectedTab = intOf(record.getAsInteger("tab"));
        name = record.getAsString("name");
        etag = record.getAsString("etag");
        remoteModified = longOf(record.getAsLong("remote_modified"));

        if (!encrypted) {
            text = content;
        } else if (password != null) {
            // Any exception from decryptContent leaves password null, so the note loads locked
            // instead of failing.
            try {
                text = Crypto.decryptContent(content, password, salt);
                this.password = password;
            } catch (Exception e) {
                text = null;
            }
        }
    }

    public long getId() {
        return id;
    }

    /**
     * What the list shows and sorts by: tabs become line breaks; a locked note gives "<locked>".
     */
    public String getText() {
        if (isLocked()) {
            return LOCKED_TEXT;
        }
        // Replacing the separator with a line break makes all tabs read as one text: "a" +
        // separator + "b" shows as "a\nb".
        return text.replace(TAB_SEPARATOR, "\n");
    }

    /**
     * With display false, the whole plain content with tab separators (null while locked);
     * otherwise the same as getText().
     */
    public String getText(boolean display) {
        if (display) {
            return getText();
        }
        return isLocked() ? null : text;
    }

    /**
     * Sets the plain text (normalized first if asked). A locked note throws IllegalStateException.
     */
    public void setText(String text, boolean normalize) {
        if (isLocked()) {
            throw new IllegalStateException("Note is locked");
        }
        if (normalize) {
            text = normalizeText(text);
        }
        // Null becomes empty. applyChanges then refreshes content before any write, so the row
        // never lags behind the text.
        this.text = text == null ? "" : text;
        applyChanges();
        if (saved) {
            write();
        }
    }

    /**
     * Brings the stored content up to date with the plain text (re-encrypting an open note).
     */
    public void applyChanges() {
        // A locked note's content is left untouched, because without the password its cipher text
        // cannot be rebuilt.
        if (!encrypted) {
            content = text;
        } else if (!isLocked()) {
            content = Crypto.encryptContent(text, password, salt);
        }
    }

    /**
     * Writes the note, inserting it the first time.
     */
    public void save() {
        // Unlike the setters, this writes even when there is no row yet, so the first save inserts
        // the row and sets id and saved.
        applyChanges();
        write();
    }

    public boolean isEmpty() {
        // A locked note never counts as empty, even if its hidden text is blank. Because of trim,
        // whitespace alone counts as empty.
        return !isLocked() && getText().trim().length() == 0;
    }

    /**
     * CRLF and CR become LF.
     */
    public static String normalizeText(String text) {
        if (text == null) {
            return null;
        }
        // CRLF must be replaced before a lone CR, otherwise "\r\n" would turn into two line
        // breaks.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long time, boolean persist) {
        modified = time;
        if (persist && saved) {
            write();
        }
    }

    /** Null when the note has none. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (saved) {
            write();
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        if (saved) {
            write();
        }
    }

    public int getSelectedTabIndex() {
        return selectedTab;
    }

    public void setSelectedTabIndex(int index) {
        selectedTab = index;
        if (saved) {
            write();
        }
    }

    /** True until the editor has saved the note once. */
    public boolean isNew() {
        return isNew;
    }

    /** True once the note has a row in NoteStore. */
    public boolean isSaved() {
        return saved;
    }

    /**
     * After an editor save: the note is no longer new, and it is written.
     */
    public void reset() {
        isNew = false;
        save();
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isLocked() {
        return encrypted && password == null;
    }

    /** Encrypted and unlocked. */
    public boolean isOpen() {
        return encrypted && password != null;
    }

    /**
     * Forgets the password, which locks an encrypted note.
     */
    public void close() {
        if (encrypted) {
            password = null;
            text = null;
        }
    }

    public String getPassword() {
        return password;
    }

    /**
     * Null locks the note. A plain note gets encrypted with the password, a locked one is
     * unlocked (false when the password is wrong), and an open one is re-encrypted with a
     * different password.
     */
    public boolean setPassword(String password) {
        if (password == null) {
            close();
            return true;
        }
        // Unlocking reuses the stored salt and writes nothing, since content is unchanged. Any
        // exception means the password does not fit and the note stays locked.
        if (isLocked()) {
            try {
                text = Crypto.decryptContent(content, password, salt);
                this.password = password;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        // Setting the same password on an open note does nothing, so its salt and content are
        // kept.
        if (encrypted && password.equals(this.password)) {
            return true;
        }
        // Both the plain-to-encrypted path and the change-password path end here: a fresh salt is
        // drawn and content is re-encrypted, replacing the old cipher text.
        encrypted = true;
        this.password = password;
        salt = newSalt();
        applyChanges();
        if (saved) {
            write();
        }
        return true;
    }

    /**
     * Stores the plain text again. The note must be unlocked. An online copy is always encrypted
     * with the note's password, so the online link goes too.
     */
    public void removeEncryption() {
        if (!encrypted) {
            return;
        }
        if (isLocked()) {
            throw new IllegalStateException("Note is locked");
        }
        // Password and salt are cleared before applyChanges, so it takes the plain branch and
        // content becomes the text.
        encrypted = false;
        password = null;
        salt = null;
        name = null;
        etag = null;
        remoteModified = 0;
        applyChanges();
        if (saved) {
            write();
        }
    }

    /** The online name ("/" + url), null when never linked. */
    public String getName() {
        return name;
    }

    /** The etag the next upload targets, null when none. */
    public String getEtag() {
        return etag;
    }

    public boolean isSyncedOnline() {
        // Both name and etag are needed. A name alone, as after setOnlineInfo with a null etag,
        // does not count as synced.
        return name != null && etag != null;
    }

    /**
     * Links the note online. The salt of an online note is its name.
     */
    public void setOnlineInfo(String salt, String etag, long lastModified) {
        // The online salt and the name are one string, so the salt argument is stored as name; the
        // local salt field is not touched.
        this.name = salt;
        this.etag = etag;
        this.remoteModified = lastModified;
        if (saved) {
            write();
        }
    }

    public void setSyncInfo(String etag, long lastModified) {
        this.etag = etag;
        this.remoteModified = lastModified;
        if (saved) {
            write();
        }
    }

    /**
     * The remote version the next upload replaces. The remote text is not kept.
     */
    public void setRemoteVersion(String etag, String text) {
        this.etag = etag;
        if (saved) {
            write();
        }
    }

    public void setRemoteLastModified(long lastModified) {
        remoteModified = lastModified;
        if (saved) {
            write();
        }
    }

    public void markSynced() {
        if (saved) {
            // Calls save() rather than write(), so content is re-derived from the text before the
            // row is updated. Notes without a row are skipped.
            save();
        }
    }

    public void removeSync() {
        name = null;
        etag = null;
        remoteModified = 0;
        if (saved) {
            write();
        }
    }

    /** Newest modified first. */
    @Override
    public int compareTo(Note other) {
        // The arguments are swapped for descending order, so modified 200 sorts before 100.
        // Long.compare avoids the overflow a subtraction could hit.
        return Long.compare(other.modified, modified);
    }

    private void write() {
        ContentValues v = new ContentValues();
        v.put("content", content);
        v.put("encrypted", encrypted ? 1 : 0);
        v.put("salt", salt);
        v.put("title", title);
        v.put("color", color);
        v.put("modified", modified);
        v.put("tab", selectedTab);
        v.put("name", name);
        v.put("etag", etag);
        v.put("remote_modified", remoteModified);
        id = NoteStore.getInstance().saveNote(id, v);
        saved = true;
    }

    private static String newSalt() {
        // 16 random bytes become 32 lowercase hex digits, high nibble first. The & 0xf drops the
        // sign bits a negative byte brings, so byte 0xA3 gives "a3".
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private static int intOf(Integer value) {
        return value == null ? 0 : value;
    }

    private static long longOf(Long value) {
        return value == null ? 0 : value;
    }
}
