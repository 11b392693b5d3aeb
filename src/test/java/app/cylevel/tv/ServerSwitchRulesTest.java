/*
 * Checks ServerSwitch, built on shared preferences. The first test covers how server entries are
 * made canonical and how a stream address splits into a base and the rest. The second covers how
 * alternatives are walked and how route reuses a mirror that worked.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerSwitchRulesTest {
    private final ServerSwitch servers = new ServerSwitch(RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE));

    @Test public void serversAreCanonicalAndMatchOnSegmentBoundaries() {
        // Scheme and host are lowercased, default ports and trailing slashes dropped, and the ftp
        // and nonsense entries left out; passing null afterwards keeps the list.
        servers.setServers(new JSONArray(List.of("HTTPS://A.example:443/p//", "ftp://x/y", "http://b.example:8080", "nonsense", "http://c.example:80/")));
        assertEquals(List.of("https://a.example/p", "http://b.example:8080", "http://c.example"), servers.servers());
        servers.setServers(null);
        assertEquals(3, servers.servers().size());
        assertEquals("/live/1.ts?x=1", ServerSwitch.rest("https://a.example:443/p/live/1.ts?x=1", "https://a.example/p"));
        assertEquals("", ServerSwitch.rest("https://a.example/p", "https://a.example/p"));
        // Matching is on whole path segments, so /pq is not under /p; a different scheme or port
        // also gives null.
        assertNull(ServerSwitch.rest("https://a.example/pq/1.ts", "https://a.example/p"));
        assertNull(ServerSwitch.rest("http://a.example/p/1.ts", "https://a.example/p"));
        assertNull(ServerSwitch.rest("https://a.example:444/p/1.ts", "https://a.example/p"));
        assertEquals("http://c.example", servers.baseOf("http://C.example/p/1.ts"));
    }

    @Test public void alternativesWalkTheListAndWorkingMirrorsAreRemembered() {
        servers.setServers(new JSONArray(List.of("http://a.example/p", "http://b.example", "http://c.example/q")));
        String url = "http://a.example/p/live/1.ts";
        // tried fills as alternatives are handed out, so the walk ends in null after the last
        // server; an address on no listed server has none.
        Set<String> tried = new HashSet<>();
        assertEquals("http://b.example/live/1.ts", servers.alternative(url, tried));
        assertEquals("http://c.example/q/live/1.ts", servers.alternative("http://b.example/live/1.ts", tried));
        assertNull(servers.alternative("http://c.example/q/live/1.ts", tried));
        assertNull(servers.alternative("http://z.example/live/1.ts", new HashSet<>()));
        assertEquals(url, servers.route(url));
        // Once a mirror worked for a base, route sends every path on that base there, query kept.
        // Another base is untouched. A success on the base itself forgets the mirror, and one from
        // an unlisted server changes nothing.
        servers.worked(url, "http://c.example/q/live/1.ts");
        assertEquals("http://c.example/q/live/2.ts?k=v", servers.route("http://a.example/p/live/2.ts?k=v"));
        assertEquals("http://b.example/x", servers.route("http://b.example/x"));
        servers.worked(url, "http://a.example/p/live/3.ts");
        assertEquals(url, servers.route(url));
        servers.worked(url, "http://b.example/live/1.ts");
        servers.worked("http://z.example/1", "http://a.example/p/1");
        assertEquals("http://b.example/live/1.ts", servers.route(url));
        // Once b is dropped from the list, route no longer uses the mirror remembered for it.
        servers.setServers(new JSONArray(List.of("http://a.example/p", "http://c.example/q")));
        assertEquals(url, servers.route(url));
    }
}
