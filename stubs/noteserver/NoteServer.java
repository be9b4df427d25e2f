// Stand-in for the maker's online note server, which cannot be reached from here. It speaks the
// protocol online.OnlineNote uses and keeps the notes in memory only. Start it by hand (main) or
// from a test (start), and point the app at it with -Dandroie.server=http://127.0.0.1:<port>.
package noteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory note server on 127.0.0.1. GET /notes/<name> answers 200 with the content and the
 * ETag and X-Last-Modified headers, or 404. PUT /notes/<name> stores the body when If-Match
 * names the current etag (or If-None-Match: * and there is no note yet) and answers 200 with the
 * new ETag and X-Last-Modified; otherwise 412.
 */
public class NoteServer {

    private static final String PREFIX = "/notes/";

    private static final class StoredNote {
        final String content;
        final String etag;
        final long lastModified;

        StoredNote(String content, String etag, long lastModified) {
            this.content = content;
            this.etag = etag;
            this.lastModified = lastModified;
        }
    }

    private final HttpServer server;
    private final Map<String, StoredNote> notes = new HashMap<>();

    private NoteServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts a server on 127.0.0.1 at the port (0 picks a free one).
     */
    public static NoteServer start(int port) {
        try {
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            final NoteServer noteServer = new NoteServer(http);
            http.createContext(PREFIX, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    noteServer.handle(exchange);
                }
            });
            http.start();
            return noteServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            String name = URLDecoder.decode(rawPath.substring(PREFIX.length()), "UTF-8");
            if (name.isEmpty()) {
                send(exchange, 404, null, null);
                return;
            }
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                handleGet(exchange, name);
            } else if ("PUT".equals(method)) {
                handlePut(exchange, name);
            } else {
                exchange.getResponseHeaders().set("Allow", "GET, PUT");
                send(exchange, 405, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleGet(HttpExchange exchange, String name) throws IOException {
        StoredNote note;
        synchronized (notes) {
            note = notes.get(name);
        }
        if (note == null) {
            send(exchange, 404, null, null);
        } else {
            send(exchange, 200, note, note.content);
        }
    }

    private void handlePut(HttpExchange exchange, String name) throws IOException {
        String content = readBody(exchange.getRequestBody());
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");

        StoredNote stored;
        synchronized (notes) {
            StoredNote current = notes.get(name);
            boolean allowed;
            if (ifMatch != null) {
                allowed = current != null
                        && ("*".equals(ifMatch.trim()) || current.etag.equals(ifMatch.trim()));
            } else if (ifNoneMatch != null) {
                allowed = current == null || !matches(ifNoneMatch, current.etag);
            } else {
                allowed = true;
            }
            if (!allowed) {
                stored = null;
            } else {
                long now = System.currentTimeMillis();
                if (current != null && now <= current.lastModified) {
                    now = current.lastModified + 1;
                }
                stored = new StoredNote(content, newEtag(), now);
                notes.put(name, stored);
            }
        }

        if (stored == null) {
            send(exchange, 412, null, null);
        } else {
            send(exchange, 200, stored, null);
        }
    }

    private static boolean matches(String ifNoneMatch, String etag) {
        String value = ifNoneMatch.trim();
        return "*".equals(value) || etag.equals(value);
    }

    private static String newEtag() {
        return "\"" + UUID.randomUUID().toString().replace("-", "") + "\"";
    }

    private static void send(HttpExchange exchange, int code, StoredNote note, String body)
            throws IOException {
        if (note != null) {
            exchange.getResponseHeaders().set("ETag", note.etag);
            exchange.getResponseHeaders().set("X-Last-Modified", String.valueOf(note.lastModified));
        }
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Starts the server by hand: port from args[0], default 8080.
     */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        NoteServer noteServer = start(port);
        System.out.println("Note server listening on http://127.0.0.1:" + noteServer.getPort());
    }
}
