/*
 * Tests PlaylistLoader against a fake HttpURLConnection that answers from a URL-to-response map,
 * records each URL opened and counts disconnects. load turns each outcome into a short string so
 * one assertion can compare many cases: the entry count and first title on success, the message
 * prefix of a Failure, or the exception's class name. Bodies are held as ISO-8859-1 strings, so
 * every character maps to exactly one byte on the way back out. Further tests call read directly
 * for charset detection and check describe and transientFailure.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLException;
import org.junit.Test;

public class PlaylistLoaderRulesTest {
    /**
     * The two entries share one URL, so a successful load yields one entry. BODY holds M3U's UTF-8
     * bytes, one character per byte.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Ché\nhttp://h/1.ts\n#EXTINF:-1,Dup\nhttp://h/1.ts\n", BODY = utf8(M3U);
    /**
     * Each route holds the status code, the body, then header name and value pairs.
     */
    private final Map<String, String[]> routes = new HashMap<>();
    private final List<String> opened = new ArrayList<>();
    private int closed;

    private void route(String url, String... statusBodyHeaders) { routes.put(url, statusBodyHeaders); }

    private final class Fake extends HttpURLConnection {
        private final String[] r;
        Fake(URL url) { super(url); r = routes.get(url.toString()); opened.add(url.toString()); }
        @Override public int getResponseCode() { return Integer.parseInt(r[0]); }
        @Override public String getHeaderField(String name) {
            // Header lookup ignores case and returns null for headers the route lacks.
            for (int i = 2; i < r.length; i += 2) if (r[i].equalsIgnoreCase(name)) return r[i + 1];
            return null;
        }
        /**
         * ISO-8859-1 turns each character back into the byte it stands for.
         */
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(r[1].getBytes(StandardCharsets.ISO_8859_1)); }
        @Override public void disconnect() { closed++; }
        @Override public boolean usingProxy() { return false; }
        @Override public void connect() {}
    }

    private String load(String url) {
        try {
            List<PlaylistParser.Entry> entries = PlaylistLoader.load(url, Fake::new);
            return entries.size() + ":" + entries.get(0).title;
        } catch (Exception e) {
            // Only the part of a Failure message before the first colon is kept, e.g. 'HTTP 404'.
            return e instanceof PlaylistLoader.Failure ? e.getMessage().split(":")[0] : e.getClass().getSimpleName();
        }
    }

    private static String gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) { z.write(text.getBytes(StandardCharsets.UTF_8)); }
        // The gzip bytes are carried as ISO-8859-1 text so Fake returns them unchanged.
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private static String utf8(String text) { return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1); }

    @Test public void redirectsResolveRelativelyAndStopOnLoopsLimitsAndBadTargets() {
        // An absolute path resolves against the host and 'list' against /b/c/, and each of the
        // three connections is disconnected.
        route("http://h/a/one", "301", "", "Location", "/b/c/two?x=1");
        route("http://h/b/c/two?x=1", "307", "", "Location", "list");
        route("http://h/b/c/list", "200", BODY);
        assertEquals("1:Ché", load("http://h/a/one"));
        assertEquals(List.of("http://h/a/one", "http://h/b/c/two?x=1", "http://h/b/c/list"), opened);
        assertEquals(3, closed);
        // A two-step loop fails as REDIRECT.
        route("http://h/l1", "302", "", "Location", "http://h/l2");
        route("http://h/l2", "303", "", "Location", "http://h/l1");
        assertEquals("REDIRECT", load("http://h/l1"));
        // r0 needs nine redirects and fails, while r1 needs eight and loads, so eight is the most
        // followed.
        for (int i = 0; i < 9; i++) route("http://h/r" + i, "308", "", "Location", "r" + (i + 1));
        route("http://h/r9", "200", BODY);
        assertEquals("REDIRECT", load("http://h/r0"));
        assertEquals("1:Ché", load("http://h/r1"));
        // A blank Location, a non-HTTP scheme or user info in the target each fail as REDIRECT,
        // and a file URL is refused up front as URL.
        route("http://h/e", "302", "", "Location", " ");
        route("http://h/f", "302", "", "Location", "ftp://h/x");
        route("http://h/u", "302", "", "Location", "http://me:pw@h/x");
        assertEquals("REDIRECT|REDIRECT|REDIRECT|URL", load("http://h/e") + "|" + load("http://h/f") + "|" + load("http://h/u") + "|" + load("file:///x"));
    }

    @Test public void bodiesAreCheckedForStatusEncodingSizeAndTruncation() throws Exception {
        String zipped = gzip(M3U);
        // Content-Encoding is matched without case, and Content-Length is that of the compressed
        // bytes.
        route("http://h/gz", "200", zipped, "Content-Encoding", "GZIP", "Content-Length", "" + zipped.length());
        // Here M3U's é is a single ISO-8859-1 byte, decoded by the declared charset.
        route("http://h/id", "200", M3U, "Content-Encoding", "identity", "Content-Type", "audio/x-mpegurl; charset=ISO-8859-1");
        // An HLS media playlist loads as one entry whose URL is the final URL after redirects.
        route("http://h/hls", "302", "", "Location", "x/p.m3u8");
        route("http://h/x/p.m3u8", "200", "#EXTM3U\n#EXT-X-VERSION:3\n");
        assertEquals("http://h/x/p.m3u8", PlaylistLoader.load("http://h/hls", Fake::new).get(0).url);
        route("http://h/br", "200", BODY, "Content-Encoding", "br");
        route("http://h/short", "200", BODY, "Content-Length", "" + (BODY.length() + 1));
        route("http://h/long", "200", BODY, "Content-Length", "" + (BODY.length() - 5));
        route("http://h/big", "200", BODY, "Content-Length", "" + (PlaylistLoader.MAX_BYTES + 1));
        route("http://h/404", "404", "");
        route("http://h/html", "200", "<!DOCTYPE html>");
        // br is an unsupported encoding, and a declared length longer than the body ends in
        // EOFException while a shorter one still loads. A declared length above MAX_BYTES fails as
        // SIZE, a 404 as HTTP 404, and an HTML page as ParseException.
        assertEquals("1:Ché|1:Ché|ENCODING|EOFException|1:Ché|SIZE|HTTP 404|ParseException",
            load("http://h/gz") + "|" + load("http://h/id") + "|" + load("http://h/br") + "|" + load("http://h/short") + "|" + load("http://h/long") + "|"
                + load("http://h/big") + "|" + load("http://h/404") + "|" + load("http://h/html"));
        // The limit allows exactly 10 bytes and reading the 11th fails; a deadline already past
        // times out on the first read.
        PlaylistLoader.LimitedInputStream limited = new PlaylistLoader.LimitedInputStream(new ByteArrayInputStream(new byte[11]), 10, System.nanoTime() + 1_000_000_000L);
        assertEquals(10, limited.read(new byte[10]));
        assertThrows(PlaylistLoader.Failure.class, limited::read);
        PlaylistLoader.LimitedInputStream late = new PlaylistLoader.LimitedInputStream(new ByteArrayInputStream(new byte[1]), 10, System.nanoTime() - 1);
        assertThrows(SocketTimeoutException.class, late::read);
    }

    @Test public void charsetComesFromBomThenLastValidContentTypeLabel() throws Exception {
        String text = "#EXTINF:-1,Ché ж\nhttp://h/1.ts";
        // latin drops ж, which ISO-8859-1 cannot hold, and cyr drops the accent for windows-1251.
        byte[] latin = text.replace(" ж", "").getBytes(StandardCharsets.ISO_8859_1), cyr = text.replace("é", "e").getBytes("windows-1251");
        assertEquals("Ché", title(latin, "audio/x-mpegurl; charset=\"ISO-8859-1\""));
        // The last valid charset label wins: bogus and 'no such' are skipped, and the parameter
        // name is matched without case.
        assertEquals("Che ж", title(cyr, "text/plain; charset=ISO-8859-1; charset=bogus; Charset=windows-1251; charset=no such"));
        // With no header the lone é byte is not valid UTF-8 and becomes U+FFFD.
        assertEquals("Ch\uFFFD", title(latin, null));
        // A byte-order mark beats the header: the UTF-8, UTF-16LE and UTF-16BE marks each override
        // or stand in for the declared charset.
        byte[] bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
        assertEquals("Ché ж", title(concat(bom, text.getBytes(StandardCharsets.UTF_8)), "text/plain; charset=ISO-8859-1"));
        assertEquals("Ché ж", title(concat(new byte[]{(byte) 0xff, (byte) 0xfe}, text.getBytes(StandardCharsets.UTF_16LE)), "charset=UTF-8"));
        assertEquals("Ché ж", title(concat(new byte[]{(byte) 0xfe, (byte) 0xff}, text.getBytes(StandardCharsets.UTF_16BE)), null));
        // Delivers one byte per read, so BOM detection must keep reading until it has all the
        // mark's bytes.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(concat(bom, text.getBytes(StandardCharsets.UTF_8)))) {
            @Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(1, len)); }
        };
        assertEquals("Ché ж", PlaylistLoader.read(trickle, null, null).get(0).title);
    }

    private static String title(byte[] body, String type) throws IOException {
        return PlaylistLoader.read(new ByteArrayInputStream(body), type, null).get(0).title;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test public void describeAndRetryPolicy() {
        Exception http503 = new PlaylistLoader.Failure("HTTP 503: x"), http500 = new PlaylistLoader.Failure("HTTP 500: y");
        // describe passes Failure and ParseException messages through unchanged.
        assertEquals("HTTP 503: x", PlaylistLoader.describe(http503));
        assertEquals("FORMAT: y", PlaylistLoader.describe(new PlaylistParser.ParseException("FORMAT: y")));
        String kinds = "";
        // Each exception is described by kind and marked + when worth retrying. Timeouts, DNS,
        // connect and EOF reads retry; TLS and unknown errors do not.
        for (Exception e : new Exception[]{new SocketTimeoutException(), new UnknownHostException(), new SSLException("x"), new ConnectException(), new EOFException(), new IllegalStateException()})
            kinds += PlaylistLoader.describe(e).split(":")[0] + (PlaylistLoader.transientFailure(e) ? "+ " : "- ");
        assertEquals("TIMEOUT+ DNS+ TLS- CONNECT+ READ+ READ- ", kinds);
        // Among the HTTP codes tested only 503 and 504 are transient. A 500, a SIZE message that
        // contains 503, an interruption and an HLS parse error are not.
        assertTrue(PlaylistLoader.transientFailure(http503) && PlaylistLoader.transientFailure(new PlaylistLoader.Failure("HTTP 504: x")));
        for (Exception e : new Exception[]{http500, new PlaylistLoader.Failure("SIZE: HTTP 503: x"), new InterruptedIOException(), new PlaylistParser.ParseException("HLS: x")})
            assertFalse(e.getMessage(), PlaylistLoader.transientFailure(e));
        // With the thread's interrupt flag set even a timeout is not retried, and the flag stays
        // set; Thread.interrupted() checks it and clears it for later tests.
        Thread.currentThread().interrupt();
        boolean interrupted = PlaylistLoader.transientFailure(new SocketTimeoutException());
        assertTrue(Thread.interrupted() && !interrupted);
    }
}
