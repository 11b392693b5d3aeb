/*
 * Checks ProviderGuide's rules on fixed inputs: reading an account from a get.php address, taking
 * a stream id, building timeshift replay addresses and turning an epg_listings answer into
 * programmes. Every time is an offset from N, a fixed instant, so no check depends on the clock,
 * and row writes timestamps in whole seconds.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ProviderGuideRulesTest {
    private static final long N = Instant.parse("2024-03-10T12:00:00Z").toEpochMilli(), HOUR = 3_600_000, DAY = 24 * HOUR;
    /**
     * Form decoding turns "a+b" into "a b" and "p%26q" into "p&q", as the first assertion below
     * shows.
     */
    private static final ProviderGuide.Account ACCOUNT = ProviderGuide.account("http://h:8080/sub/get.php?username=a+b&password=p%26q&type=m3u");

    private static JSONObject row(long start, long stop, String title, Object archive) throws Exception {
        return new JSONObject().put("start_timestamp", start / 1000).put("stop_timestamp", stop / 1000).put("title", title).put("has_archive", archive);
    }

    @Test public void accountsNeedGetPhpWithUserAndPassword() {
        assertEquals("http://h:8080/sub|a b|p&q", ACCOUNT.root + "|" + ACCOUNT.user + "|" + ACCOUNT.password);
        ProviderGuide.Account empty = ProviderGuide.account("https://h/get.php?password=&username=u");
        assertEquals("https://h|u|", empty.root + "|" + empty.user + "|" + empty.password);
        // Rejected in turn: no password, a file other than get.php, no query, a non-http scheme,
        // user info in the authority, a broken percent escape and a string that is no address.
        for (String bad : new String[]{"http://h/get.php?username=u", "http://h/xget.php?username=u&password=p", "http://h/get.php",
                "ftp://h/get.php?username=u&password=p", "http://x:y@h/get.php?username=u&password=p", "http://h/get.php?username=%zz&password=p", "::"})
            assertNull(bad, ProviderGuide.account(bad));
        // Only the live .m3u8 entry gives an id; the Movies entry and the live .mp4 entry give an
        // empty string.
        assertEquals("42||", id("42.m3u8", "Live TV") + "|" + id("42.mkv", "Movies") + "|" + id("42.mp4", "Live TV"));
    }

    private static String id(String file, String type) { return ProviderGuide.streamId(new PlaylistParser.Entry("t", "http://h/x/u/p/" + file, "G", type)); }

    @Test public void replayAddressUsesProviderStartOrUtcAndRoundsMinutesUp() {
        // A span of one minute and 1 ms rounds up to 2 minutes; the provider's own start gives
        // 11-05 with its seconds dropped, and the extension is taken without the query.
        assertEquals("http://h:8080/sub/timeshift/a%20b/p%26q/2/2024-03-10:11-05/42.m3u8",
            ProviderGuide.replay(ACCOUNT, "42", "http://h/live/u/p/42.m3u8?t=1", N, N + 60_001, "2024-03-10 11:05:59"));
        // A zero span still gives 1 minute, the T-form start falls back to the UTC start 12-00,
        // and an address with no extension gets ts.
        assertEquals("http://h:8080/sub/timeshift/a%20b/p%26q/1/2024-03-10:12-00/42.ts",
            ProviderGuide.replay(ACCOUNT, "42", "http://h/live/u/p/42", N, N, "2024-03-10T11:05"));
    }

    @Test public void listingsAreDecodedWindowedAndGivenReplays() throws Exception {
        String encoded = Base64.getEncoder().encodeToString("Live news".getBytes(StandardCharsets.UTF_8));
        JSONArray rows = new JSONArray()
            .put(row(N - HOUR, N + HOUR, encoded, "1").put("start", "2024-03-10 11:00:00").put("description", encoded))
            .put(row(N - 2 * HOUR, N - HOUR, "Plain text!", true))
            .put(row(N + HOUR, 0, "Later on", "1").put("end_timestamp", (N + 2 * HOUR) / 1000).put("stop_timestamp", JSONObject.NULL))
            .put(row(N - 31 * DAY - HOUR, N - 31 * DAY, "Old one", "0"))
            .put(row(N - 32 * DAY, N - 31 * DAY - 1000, "Too old", "1"))
            .put(row(N + 2 * DAY, N + 2 * DAY + HOUR, "Far one", "1"))
            .put(row(N + 2 * DAY + 1000, N + 3 * DAY, "Too far", "1"))
            .put(row(N + 3 * HOUR, N + 3 * HOUR, "Empty span", "1"))
            .put(row(N + 3 * HOUR, N + 4 * HOUR, "", "1"))
            .put(7).put(row(N + 4 * HOUR, N + 5 * HOUR, "x!".repeat(300), "0"));
        // Dropped: rows ending before N − 31 days, starting after N + 2 days, with no span, an
        // empty title or not an object; a null stop_timestamp falls back to end_timestamp, base64
        // text is decoded, a 600-character title is cut to 512, and the rest come sorted by start.
        List<EpgStore.Programme> got = ProviderGuide.parse(ACCOUNT, "42", "http://h/live/u/p/42.ts", new JSONObject().put("epg_listings", rows).toString(), N);
        assertEquals("Old one,Plain text!,Live news,Later on,512,Far one", got.stream().map(p -> p.title.startsWith("x!") ? "" + p.title.length() : p.title).collect(Collectors.joining(",")));
        assertEquals("Live news", got.get(2).description);
        // Only started rows flagged "1" or true get a replay: Old one is flagged "0", and Later on
        // starts after N.
        assertEquals("|http://h:8080/sub/timeshift/a%20b/p%26q/60/2024-03-10:10-00/42.ts|http://h:8080/sub/timeshift/a%20b/p%26q/60/2024-03-10:11-00/42.ts||",
            got.stream().limit(5).map(p -> p.replayUrl).collect(Collectors.joining("|")));
        assertTrue(ProviderGuide.parse(ACCOUNT, "42", "http://h/live/u/p/42.ts", "{}", N).isEmpty());
        JSONArray many = new JSONArray();
        // Rows 0 to 599 fit the window and row 4000 starts past two days; of the 600 kept only the
        // latest 512 remain, P 88 to P 599.
        for (int i = 0; i < 4001; i++) many.put(i < 600 || i == 4000 ? row(N + i * 60_000L, N + i * 60_000L + 1000, "P " + i, "0") : new JSONObject());
        got = ProviderGuide.parse(ACCOUNT, "42", "http://h/live/u/p/42.ts", new JSONObject().put("epg_listings", many).toString(), N);
        assertEquals(512 + " P 88 P 599", got.size() + " " + got.get(0).title + " " + got.get(511).title);
    }
}
