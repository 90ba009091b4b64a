/*
 * Stand-in for the app's remote servers at https://<name>.example/...: the licence server
 * (licence.example), the content servers (cdn.example podcast index, audio.example audio index
 * and chunks, publisher.example update version file, assets.example illustrations) and the
 * status server (status.example). One small HTTPS server on 127.0.0.1, JDK only. The app is not
 * changed: the JVM running it maps the names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts
 * and trusts this server with -Djavax.net.ssl.trustStore=<keystore.p12>
 * -Djavax.net.ssl.trustStorePassword=<password> -Djavax.net.ssl.trustStoreType=PKCS12.
 *
 * Start: java stubs/server/StubServer.java [port [rootDir [keystore.p12 [password]]]]
 *        (defaults: 443 stubs/server/www target/stub-server/stub.p12 changeit)
 * The key store (self-signed, subjectAltName = every name in HOSTS below, same list as
 * stubs/hosts) is made with the JDK's keytool at the start when the file is missing.
 *
 * Answers:
 * - Files: <rootDir>/<host>/<path> (Host header without port; the query is ignored), GET and
 *   HEAD, with Content-Length, Last-Modified (file time), ETag "size-mtime"; 304 when
 *   If-Modified-Since >= the file time (seconds); one "Range: bytes=N-" or "bytes=N-M" gives 206
 *   with "Content-Range: bytes a-b/T" unless an If-Range matches neither ETag nor Last-Modified
 *   (then the whole 200); 416 (Content-Range giving the total T) when N >= T; 404 if missing.
 * - Licence: any request to licence.example/iphone-regcode-direct is refused: 403, plain text
 *   reason, never X-Reg-Code or X-Signature.
 * - Status: POST status.example/androidstate.txt: the body is read, 200 with header
 *   X-Debug-Log-ID (the request's own positive ID if it sent one, else a new one from 1000 up).
 * - Chunk batch: GET or HEAD audio.example/soup/chunks with header
 *   "X-Chunk-Names: name1 name2 ..." (names separated by spaces). Body, for each name in order:
 *     16 bytes  the chunk name in ASCII, NUL-padded (a name: 1 to 16 of [A-Za-z0-9._-], no leading dot)
 *      4 bytes  N, the length of the data, unsigned big-endian
 *      N bytes  the bytes of <rootDir>/audio.example/soup/<name>.mp3
 *   Content-Length exact; ETag from the names, sizes and times; Last-Modified the newest chunk
 *   file; Range/If-Range/416 as for files. A missing chunk: 404 for the whole batch; a bad or
 *   missing name list: 400.
 * - Single chunks /soup/<name>.mp3 and the audio index /soup/index.txt on audio.example are plain
 *   files, as are cdn.example/podcasts.txt, the update version file on publisher.example and the
 *   illustrations on assets.example.
 * One line per request goes to stderr.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Every *.example name the app and the native stand-in use; keep in step with stubs/hosts. */
    static final String[] HOSTS = {
        "assets.example", "audio.example", "cdn.example", "downloads.example", "licence.example",
        "publisher.example", "status.example", "www.daily-prayer.example",
        "www.liturgy-publisher.example"
    };
    static final String AUDIO_HOST = "audio.example";
    static final int NAME_FIELD = 16, HEADER_SIZE = 20;
    /**
     * Only one range, bytes=N- or bytes=N-M, is understood. A suffix range such as bytes=-500, or
     * a list of ranges, does not match and gets the whole body with 200, although HTTP defines
     * bytes=-500 as the last 500 bytes.
     */
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");
    static final Pattern CHUNK_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]{0,15}");
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME; // parses
    static final DateTimeFormatter IMF_DATE = // formats, e.g. "Sun, 09 Mar 2025 10:15:00 GMT"
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static File root;
    static final AtomicInteger nextLogId = new AtomicInteger(1000);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        root = new File(args.length > 1 ? args[1] : "stubs/server/www").getAbsoluteFile();
        File keystore = new File(args.length > 2 ? args[2] : "target/stub-server/stub.p12");
        char[] password = (args.length > 3 ? args[3] : "changeit").toCharArray();

        if (!keystore.isFile())
            makeKeyStore(keystore, new String(password));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.err.println("StubServer: https://127.0.0.1:" + port + "/ serving " + root
                + " with key store " + keystore.getAbsolutePath());
    }

    static void makeKeyStore(File keystore, String password) throws Exception {
        File parent = keystore.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS)
            san.append("dns:").append(h).append(',');
        san.append("dns:localhost,ip:127.0.0.1");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stub", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", password, "-keypass", password, "-alias", "stub")
                .inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed making " + keystore);
        System.err.println("StubServer: made key store " + keystore.getAbsolutePath());
    }

    // ---- dispatch ----

    static void handle(HttpExchange ex) {
        int status = 500;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (host.equals("licence.example") && path.equals("/iphone-regcode-direct")) {
                drain(ex);
                status = text(ex, 403, "Registration code not recognised.\n");
            } else if (host.equals("status.example") && path.equals("/androidstate.txt")) {
                status = method.equals("POST") ? status(ex) : text(ex, 405, "POST only.\n");
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                drain(ex);
                status = text(ex, 405, "GET or HEAD only.\n");
            } else if (host.equals(AUDIO_HOST) && path.equals("/soup/chunks")) {
                status = batch(ex);
            } else {
                status = file(ex, host, path);
            }
        } catch (Exception e) {
            System.err.println("StubServer: " + e);
            try {
                ex.sendResponseHeaders(500, -1); // fails harmlessly when headers went already
            } catch (Exception ignored) {
            }
        } finally {
            log(ex, status);
            ex.close();
        }
    }

    static void log(HttpExchange ex, int status) {
        System.err.println(Instant.now() + " " + ex.getRequestMethod() + " "
                + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + status
                + " " + Objects.requireNonNullElse(ex.getResponseHeaders().getFirst("Content-Length"), "-")
                + (ex.getRequestHeaders().containsKey("Range") ? " Range " + ex.getRequestHeaders().getFirst("Range") : ""));
    }

    static void drain(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
    }

    static int text(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
        }
        return code;
    }

    // ---- status ----

    static int status(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        int id = 0;
        try {
            id = Integer.parseInt(ex.getRequestHeaders().getFirst("X-Debug-Log-ID").trim());
        } catch (Exception e) {
            // none sent, or not a number
        }
        if (id <= 0)
            id = nextLogId.getAndIncrement();
        ex.getResponseHeaders().set("X-Debug-Log-ID", String.valueOf(id));
        return text(ex, 200, "Received " + body.length + " bytes, log " + id + ".\n");
    }

    // ---- files and batches ----

    /** A response body made of parts: each part is a byte array or a whole file. */
    static class Body {
        final List<Object> parts = new ArrayList<>();
        long length, lastModified;

        void add(byte[] b) { parts.add(b); length += b.length; }
        void add(File f) {
            parts.add(f);
            length += f.length();
            lastModified = Math.max(lastModified, f.lastModified());
        }

        void write(OutputStream out, long from, long count) throws IOException {
            byte[] buf = new byte[16 * 1024];
            for (Object part : parts) {
                if (count <= 0)
                    break;
                long size = part instanceof byte[] ? ((byte[]) part).length : ((File) part).length();
                if (from >= size) {
                    from -= size;
                    continue;
                }
                long n = Math.min(size - from, count);
                if (part instanceof byte[]) {
                    out.write((byte[]) part, (int) from, (int) n);
                } else {
                    try (RandomAccessFile raf = new RandomAccessFile((File) part, "r")) {
                        raf.seek(from);
                        for (long left = n; left > 0; ) {
                            int r = raf.read(buf, 0, (int) Math.min(buf.length, left));
                            if (r < 0)
                                throw new IOException("file shrank: " + part);
                            out.write(buf, 0, r);
                            left -= r;
                        }
                    }
                }
                count -= n;
                from = 0;
            }
        }
    }

    static int file(HttpExchange ex, String host, String path) throws IOException {
        File f = null;
        if (!host.isEmpty() && !host.contains("/") && !host.startsWith(".")
                && !("/" + path + "/").contains("/../") && !path.contains("\\"))
            f = new File(new File(root, host), path);
        if (f == null || !f.isFile())
            return text(ex, 404, "Not found.\n");
        Body body = new Body();
        body.add(f);
        String etag = "\"" + body.length + "-" + body.lastModified + "\"";
        String name = f.getName();
        String type = name.endsWith(".txt") ? "text/plain; charset=utf-8"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        return send(ex, body, etag, type);
    }

    static int batch(HttpExchange ex) throws Exception {
        String list = ex.getRequestHeaders().getFirst("X-Chunk-Names");
        String[] names = list == null ? new String[0] : list.trim().split(" +");
        if (names.length == 0 || names[0].isEmpty())
            return text(ex, 400, "No X-Chunk-Names.\n");
        Body body = new Body();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String name : names) {
            if (!CHUNK_NAME.matcher(name).matches())
                return text(ex, 400, "Bad chunk name: " + name + "\n");
            File f = new File(root, AUDIO_HOST + "/soup/" + name + ".mp3");
            if (!f.isFile())
                return text(ex, 404, "No chunk " + name + ".\n");
            long size = f.length();
            if (size > 0xFFFFFFFFL)
                return text(ex, 413, "Chunk too large: " + name + "\n");
            byte[] header = new byte[HEADER_SIZE];
            byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(ascii, 0, header, 0, ascii.length);
            for (int i = 0; i < 4; i++)
                header[NAME_FIELD + i] = (byte) (size >>> (24 - 8 * i));
            body.add(header);
            body.add(f);
            md.update((name + "=" + size + "@" + f.lastModified() + " ").getBytes(StandardCharsets.US_ASCII));
        }
        StringBuilder etag = new StringBuilder("\"b-");
        byte[] digest = md.digest();
        for (int i = 0; i < 8; i++)
            etag.append(String.format("%02x", digest[i]));
        return send(ex, body, etag.append('"').toString(), "application/octet-stream");
    }

    /** Conditional and range handling, then the headers and (unless HEAD) the bytes. */
    static int send(HttpExchange ex, Body body, String etag, String type) throws IOException {
        var req = ex.getRequestHeaders();
        var rsp = ex.getResponseHeaders();
        long total = body.length;
        long mtimeSeconds = body.lastModified / 1000;
        String lastModified = IMF_DATE.format(ZonedDateTime.ofInstant(
                Instant.ofEpochSecond(mtimeSeconds), ZoneOffset.UTC));
        rsp.set("ETag", etag);
        rsp.set("Last-Modified", lastModified);
        rsp.set("Accept-Ranges", "bytes");

        Long ims = parseDate(req.getFirst("If-Modified-Since"));
        // If-None-Match is never read, so sending a matching ETag does not give 304; only
        // If-Modified-Since does.
        if (ims != null && ims >= mtimeSeconds) {
            ex.sendResponseHeaders(304, -1);
            return 304;
        }

        long from = 0, to = total - 1;
        int code = 200;
        String range = req.getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            String ifRange = req.getFirst("If-Range");
            boolean valid = ifRange == null || ifRange.trim().equals(etag)
                    || Long.valueOf(mtimeSeconds).equals(parseDate(ifRange));
            long first = Long.parseLong(m.group(1));
            long last = m.group(2).isEmpty() ? Long.MAX_VALUE : Long.parseLong(m.group(2));
            if (valid && last >= first) { // bytes=N-M with M < N is no valid range: ignored
                if (first >= total) {
                    rsp.set("Content-Range", "bytes */" + total);
                    ex.sendResponseHeaders(416, -1);
                    return 416;
                }
                from = first;
                to = Math.min(last, total - 1);
                code = 206;
                rsp.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
            }
        }
        long count = to - from + 1;
        rsp.set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            rsp.set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(code, -1);
        } else if (count == 0) {
            ex.sendResponseHeaders(code, -1); // sends Content-Length: 0
        } else {
            ex.sendResponseHeaders(code, count);
            try (OutputStream out = ex.getResponseBody()) {
                body.write(out, from, count);
            }
        }
        return code;
    }

    /** An HTTP date in epoch seconds, or null. Accepts "Tue, 3 Jun 2008 11:05:30 GMT". */
    static Long parseDate(String s) {
        if (s == null)
            return null;
        try {
            return ZonedDateTime.parse(s.trim(), HTTP_DATE).toEpochSecond();
        } catch (Exception e) {
            return null;
        }
    }
}
