/*
 * Persists notes in a single SQLite table through one static instance. init must run before
 * getInstance returns anything other than null. Note reads a row with getNote and writes it back
 * with saveNote. Every public query method is synchronized on the instance, so calls from the main
 * thread and background threads do not interleave. Rows are addressed only by their autoincrement
 * _id.
 */
package notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;

/**
 * The notes database ("notes.db", one table). A row holds the stored content (cipher text for an
 * encrypted note), the local salt, title, colour, modified time, selected tab and the online link
 * (name, etag, remote modified time). Passwords are never stored.
 */
public class NoteStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "notes.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "notes";

    private static NoteStore instance;

    private NoteStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Opens the store for this application context; a later call replaces the previous store.
     */
    public static synchronized void init(Context context) {
        // Closing the old helper releases its open database before the new helper takes the static
        // slot.
        if (instance != null) {
            instance.close();
        }
        // The application context is kept instead of the caller's, so an activity passed in is not
        // held by the static field.
        instance = new NoteStore(context.getApplicationContext());
    }

    public static synchronized NoteStore getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The NOT NULL columns with default 0 back the getInt and getLong reads in getNote; the
        // text columns may hold null.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "content TEXT, "
                + "encrypted INTEGER NOT NULL DEFAULT 0, "
                + "salt TEXT, "
                + "title TEXT, "
                + "color INTEGER NOT NULL DEFAULT 0, "
                + "modified INTEGER NOT NULL DEFAULT 0, "
                + "tab INTEGER NOT NULL DEFAULT 0, "
                + "name TEXT, "
                + "etag TEXT, "
                + "remote_modified INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Ids of all rows, ascending.
     */
    public synchronized long[] getAllNoteIds() {
        // Ordered by the autoincrement _id, so the array is in insertion order and stored()[0] in
        // the tests is the oldest row.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"_id"},
                null, null, null, null, "_id");
        try {
            long[] ids = new long[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                ids[i++] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /**
     * The row with this id, or null when there is none.
     */
    public synchronized ContentValues getNote(long id) {
        Cursor c = getReadableDatabase().query(TABLE, null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues v = new ContentValues();
            // Every column is copied under its own name, so the result has the same keys that
            // Note's record constructor reads and write() produces.
            v.put("_id", c.getLong(c.getColumnIndexOrThrow("_id")));
            v.put("content", c.getString(c.getColumnIndexOrThrow("content")));
            v.put("encrypted", c.getInt(c.getColumnIndexOrThrow("encrypted")));
            v.put("salt", c.getString(c.getColumnIndexOrThrow("salt")));
            v.put("title", c.getString(c.getColumnIndexOrThrow("title")));
            v.put("color", c.getInt(c.getColumnIndexOrThrow("color")));
            v.put("modified", c.getLong(c.getColumnIndexOrThrow("modified")));
            v.put("tab", c.getInt(c.getColumnIndexOrThrow("tab")));
            v.put("name", c.getString(c.getColumnIndexOrThrow("name")));
            v.put("etag", c.getString(c.getColumnIndexOrThrow("etag")));
            v.put("remote_modified", c.getLong(c.getColumnIndexOrThrow("remote_modified")));
            return v;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts the values when id < 0, otherwise updates that row. Returns the row id.
     */
    public synchronized long saveNote(long id, ContentValues values) {
        // A copy is edited so the caller's values keep any _id; removing the key stops an insert
        // or update from setting the key column.
        ContentValues v = new ContentValues(values);
        v.remove("_id");
        SQLiteDatabase db = getWritableDatabase();
        if (id < 0) {
            // insertOrThrow raises SQLException instead of returning -1, so a returned id always
            // names a real row.
            return db.insertOrThrow(TABLE, null, v);
        }
        // An id with no matching row updates nothing, yet that id is still returned.
        db.update(TABLE, v, "_id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    public synchronized void deleteNote(long id) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Row count and ids, for error reports.
     */
    public synchronized String getDebugInfo() {
        // Calls another synchronized method; Java monitors are reentrant, so this does not block
        // on itself.
        long[] ids = getAllNoteIds();
        return "NoteStore rows=" + ids.length + " ids=" + Arrays.toString(ids);
    }
}
