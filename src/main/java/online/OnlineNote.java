/*
 * Talks to the note server over HTTP, with one URL per note name under /notes/. getOnline and
 * saveOnline both go through request, which runs one GET or PUT on a new thread and builds an
 * immutable OnlineNote from the answer. post then switches to the main looper, where a successful
 * upload first updates the Note's etag and time and the callback runs after that. Uploads carry
 * the etag as a precondition, so a server copy changed since the last sync answers
 * MODIFIED_IN_BETWEEN instead of being overwritten.
 */
package online;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.core.Crypto;
import model.Note;

/**
 * A note as the online note server holds it: encrypted content, salt (the note's name), etag and
 * last-modified time. Requests run on a background thread and answer on the main thread.
 * The server address is the system property "androie.server".
 */
public class OnlineNote {

    /**
     * Called on the main thread, once per request, always with a non-null OnlineNote.
     */
    public interface Callback {
        void onResult(Status status, OnlineNote note);
    }

    public enum Status { SUCCESS, EXIST, NOT_EXIST, DISCONNECTED, MODIFIED_IN_BETWEEN }

    /**
     * Used as both the connect and the read timeout; a timeout throws an IOException, which
     * request reports as DISCONNECTED.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String content;
    private final String salt;
    private final String etag;
    private final long lastModified;

    private OnlineNote(String content, String salt, String etag, long lastModified) {
        this.content = content;
        this.salt = salt;
        this.etag = etag;
        this.lastModified = lastModified;
    }

    /** The encrypted content; null when the server has none. */
    public String getContent() {
        return content;
    }

    /** The salt, which is the note's name. */
    public String getSalt() {
        return salt;
    }

    public String getEtag() {
        return etag;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Fetches the note by name: EXIST, NOT_EXIST (carrying the name as salt) or DISCONNECTED.
     */
    public static void getOnline(final String name, final Callback callback) {
        request(name, null, null, null, null, callback);
    }

    /**
     * Uploads the note's text encrypted with its password and name. With an etag the upload only
     * replaces that version (If-Match), without one it only creates (If-None-Match: *). On
     * SUCCESS the note gets the new etag and time through setSyncInfo before the callback runs.
     */
    public static void saveOnline(final Note note, final Callback callback) {
        // getText(false) keeps the tab separators, so the server copy holds the raw text. A locked
        // note returns null here and is refused before any thread starts.
        String text = note.getText(false);
        String password = note.getPassword();
        String name = note.getName();
        if (text == null || password == null || name == null) {
            throw new IllegalStateException("Only an unlocked encrypted note with a name can be uploaded");
        }
        request(name, text, password, note.getEtag(), note, callback);
    }

    /**
     * One request on a background thread: a GET when text is null, else a PUT of the text
     * encrypted with the password and name. 200 answers EXIST (GET) or SUCCESS (PUT), 404 a GET
     * NOT_EXIST, 412 a PUT MODIFIED_IN_BETWEEN; anything else, or no answer, DISCONNECTED.
     */
    private static void request(final String name, final String text, final String password,
                                final String etag, final Note note, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean save = text != null;
                Status status = Status.DISCONNECTED;
                // Default result with no content or etag but the name as salt, so callers get the
                // name back even on NOT_EXIST or DISCONNECTED.
                OnlineNote result = new OnlineNote(null, name, null, 0);
                try {
                    HttpURLConnection conn = open(name);
                    try {
                        String content = null;
                        if (save) {
                            // The name serves as the salt here, not the note's local salt, so
                            // decrypting the upload needs only the name and the password.
                            content = Crypto.encryptContent(text, password, name);
                            conn.setRequestMethod("PUT");
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                            // With an etag, If-Match makes the server refuse the PUT with 412 when
                            // its copy has changed. Without one, If-None-Match: * allows only
                            // creating a note that does not exist yet.
                            if (etag != null) {
                                conn.setRequestProperty("If-Match", etag);
                            } else {
                                conn.setRequestProperty("If-None-Match", "*");
                            }
                            byte[] body = content.getBytes(StandardCharsets.UTF_8);
                            conn.setFixedLengthStreamingMode(body.length);
                            OutputStream out = conn.getOutputStream();
                            try {
                                out.write(body);
                            } finally {
                                out.close();
                            }
                        }

                        // getResponseCode sends the request if it has not been sent and, unlike
                        // getInputStream, does not throw for 404 or 412.
                        int code = conn.getResponseCode();
                        if (code == HttpURLConnection.HTTP_OK) {
                            if (!save) {
                                // Only a GET reads a body; a PUT keeps the encrypted text it sent
                                // as the result's content.
                                content = readBody(conn.getInputStream());
                            }
                            result = new OnlineNote(content, name, conn.getHeaderField("ETag"),
                                    lastModifiedOf(conn));
                            status = save ? Status.SUCCESS : Status.EXIST;
                        } else if (code == HttpURLConnection.HTTP_NOT_FOUND && !save) {
                            status = Status.NOT_EXIST;
                        } else if (code == HttpURLConnection.HTTP_PRECON_FAILED && save) {
                            status = Status.MODIFIED_IN_BETWEEN;
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    status = Status.DISCONNECTED;
                }
                // The note is passed on only for SUCCESS, so setSyncInfo never runs after a failed
                // upload, and never after a fetch, where note is null.
                post(callback, status, result, status == Status.SUCCESS ? note : null);
            }
        }, "OnlineNote").start();
    }

    /**
     * Runs the callback on the main thread, recording the new sync info first when given a note.
     */
    private static void post(final Callback callback, final Status status, final OnlineNote result,
                             final Note syncedNote) {
        // A fresh main-looper Handler each time. The Note is touched only inside it, so its
        // NoteStore write happens on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (syncedNote != null) {
                    syncedNote.setSyncInfo(result.getEtag(), result.getLastModified());
                }
                callback.onResult(status, result);
            }
        });
    }

    private static HttpURLConnection open(String name) throws IOException {
        String server = System.getProperty("androie.server", "https://www.bellatix.com");
        // A leading slash is dropped and the rest is URL-encoded with + turned into %20, so "/a b"
        // requests /notes/a%20b; a slash inside the name becomes %2F.
        String path = name.startsWith("/") ? name.substring(1) : name;
        String encoded = URLEncoder.encode(path, "UTF-8").replace("+", "%20");
        HttpURLConnection conn =
                (HttpURLConnection) new URL(server + "/notes/" + encoded).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        return conn;
    }

    private static long lastModifiedOf(HttpURLConnection conn) {
        // The time comes from a custom header parsed as a number; a missing or malformed value
        // gives 0.
        String value = conn.getHeaderField("X-Last-Modified");
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and decodes as UTF-8, the charset uploads are
     * sent in; the stream is always closed.
     */
    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
