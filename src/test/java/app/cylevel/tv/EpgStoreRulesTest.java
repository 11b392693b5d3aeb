/*
 * Exercises EpgStore's XMLTV handling: timestamp parsing, import into a store kept per source,
 * lookup of a channel's programmes, and download over HTTP. Imports here run at the fixed instant
 * T, so the kept window can be traced programme by programme. guide() reads results back as a
 * comma-joined string of titles. Failed imports and downloads are checked to leave earlier data in
 * place.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpgStoreRulesTest {
    /**
     * Import instant for load(); the window rules below are measured from it.
     */
    private static final long T = at("2024-01-02T12:00:00Z");

    private static long at(String instant) { return Instant.parse(instant).toEpochMilli(); }
    private final EpgStore store = new EpgStore(RuntimeEnvironment.getApplication());

    /**
     * Two descriptions per programme let guide() show that only the first, "d", is kept.
     */
    private static String programme(String channel, String start, String stop, String titles) {
        return "<programme channel=\"" + channel + "\" start=\"" + start + "\" stop=\"" + stop + "\">" + titles + "<desc>d</desc><desc>x</desc></programme>";
    }

    /**
     * Against T, Gone ends 6 h 1 min before and is dropped, while Early ends 1 min inside; Late
     * starts 1 min before T plus 48 h and stays, while Too far starts exactly then; Bad has no
     * usable start, Empty no length and the last c1 entry no title, leaving four with Two.
     */
    private static final String XML = "<?xml version=\"1.0\"?><!DOCTYPE tv SYSTEM \"xmltv.dtd\"><tv>"
        + "<channel id=\"c1\"><display-name> News One </display-name><display-name>Other</display-name></channel>"
        + "<channel id=\"c2\"><display-name>Dup</display-name></channel><channel id=\"c3\"><display-name>dup</display-name></channel>"
        + programme("c1", "20240102000000", "20240102055900", "<title>Gone</title>")
        + programme("c1", "20240102000000", "20240102060100", "<title>Early</title>")
        + programme("c1", "20240102110000 +0100", "20240102120000 +0100", "<title>Morning</title><title>Alt</title>")
        + programme("c1", "202401041159", "202401041300", "<title><![CDATA[Late & ]]>&amp; more</title>")
        + programme("c1", "20240104120000", "20240104130000", "<title>Too far</title>")
        + programme("c1", "2024", "20240102130000", "<title>Bad</title>")
        + programme("c1", "20240102130000", "20240102130000", "<title>Empty</title>")
        + programme("c1", "20240102140000", "20240102150000", "<title></title>")
        + programme("c2", "20240102140000", "20240102150000", "<title>Two</title>") + "</tv>";

    /**
     * Looks up the guide for a live entry with this title and EPG id and joins its titles, marking
     * with "?" any whose description is not the first one.
     */
    private String guide(String source, String title, String epg, long now) {
        return store.guide(source, new PlaylistParser.Entry(title, "http://h/1", "G", "Live TV", epg, "", "", 1), now).stream()
            .map(p -> p.title + (p.description.equals("d") ? "" : "?")).collect(Collectors.joining(","));
    }

    /**
     * Imports the text as if at T and returns the number of programmes kept.
     */
    private long load(String source, String xml) throws Exception {
        return store.importXML(source, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), T);
    }

    @Test public void timestampForms() {
        // Spaces are trimmed and may repeat; +0100 puts the UTC instant one hour earlier.
        assertEquals(at("2024-01-02T02:04:05Z"), EpgStore.timestamp(" 20240102030405   +0100 "));
        // Minutes-only form; -0230 adds two and a half hours, so 03:04 becomes 05:34 UTC.
        assertEquals(at("2024-01-02T05:34:00Z"), EpgStore.timestamp("202401020304 -0230"));
        assertEquals(at("2024-01-02T03:04:05Z"), EpgStore.timestamp("20240102030405"));
        // Each malformed form yields 0 instead of an exception: month 13, a named zone, too few
        // digits, a two-digit offset.
        for (String bad : new String[]{null, "", "20241302030405 +0000", "20240102030405 CET", "2024010203", "20240102030405 +01"})
            assertEquals(bad, 0, EpgStore.timestamp(bad));
    }

    @Test public void importKeepsWindowFirstTextsAndResolvesUniqueNames() throws Exception {
        // A second source is loaded first so later checks can show sources stay apart.
        load("other", XML);
        assertEquals(4, load("src", XML));
        // Name lookup ignores case and outer spaces; at 06:00 Early, ending 06:01, is still
        // listed; only the first title counts, and CDATA and entity text are joined.
        assertEquals("Early,Morning,Late & & more", guide("src", "NEWS ONE ", "", at("2024-01-02T06:00:00Z")));
        // By EPG id the title is ignored, and one minute later Early has ended and drops out.
        assertEquals("Morning,Late & & more", guide("src", "x", "c1", at("2024-01-02T06:01:00Z")));
        // Dup and dup clash once case is ignored, so a name lookup finds nothing.
        assertEquals("", guide("src", "Dup", "", 0));
        // Only a channel's first display name is used for matching.
        assertEquals("", guide("src", "Other", "", 0));
        assertEquals("Two", guide("src", "Dup", "c2", 0));
        // A DTD with an internal entity is refused, as is a root other than tv.
        assertThrows(IOException.class, () -> load("src", "<?xml version=\"1.0\"?><!DOCTYPE tv [<!ENTITY a \"b\">]><tv>" + programme("c1", "20240102130000", "20240102140000", "<title>&a;</title>") + "</tv>"));
        assertThrows(IOException.class, () -> load("src", "<rss>" + programme("c1", "20240102130000", "20240102140000", "<title>R</title>") + "</rss>"));
        // Neither failed load replaced what src held.
        assertEquals("Two", guide("src", "Dup", "c2", 0));
        // The other source kept its own copy.
        assertEquals("Two", guide("other", "Dup", "c2", 0));
    }

    @Test public void downloadFollowsRelativeRedirectsAndSniffsGzip() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        long now = System.currentTimeMillis();
        // download() takes no time, so the programme is placed an hour either side of the real
        // clock to fall inside the window.
        byte[] plain = ("<tv>" + programme("c1", format.format(now - 3600_000), format.format(now + 3600_000), "<title>Now</title>") + "</tv>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(zipped)) { z.write(plain); }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/a/guide.gz") ? zipped.toByteArray() : path.equals("/plain") ? plain : new byte[0];
            // /a/r redirects relatively to guide.gz, which resolves to /a/guide.gz; /a/r2
            // redirects to itself.
            if (path.startsWith("/a/r")) exchange.getResponseHeaders().add("Location", path.equals("/a/r") ? "guide.gz" : "/a/r2");
            // A length of -1 sends no body, used for redirects and 404s.
            exchange.sendResponseHeaders(path.startsWith("/a/r") ? 302 : body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Two hops reach the gzip body, which still yields one programme.
            assertEquals(1, store.download("s1", base + "/a/r"));
            // The same guide sent uncompressed imports one programme too.
            assertEquals(1, store.download("s2", base + "/plain"));
            assertEquals("Now|Now", guide("s1", "x", "c1", 0) + "|" + guide("s2", "x", "c1", 0));
            assertEquals("HTTP 404", assertThrows(IOException.class, () -> store.download("s1", base + "/none")).getMessage());
            // A self-redirect is reported as a loop rather than followed.
            assertEquals("Redirect loop", assertThrows(IOException.class, () -> store.download("s1", base + "/a/r2")).getMessage());
            // Schemes other than HTTP are refused.
            assertThrows(IOException.class, () -> store.download("s1", "ftp://127.0.0.1/x"));
            // The failed downloads left s1's guide in place.
            assertEquals("Now", guide("s1", "x", "c1", 0));
        } finally {
            server.stop(0);
        }
    }
}
