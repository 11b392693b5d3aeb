/*
 * Robolectric tests of PlaylistCatalog, an SQLite-backed store of playlist entries, exercised
 * through replace, page, categories and the ordering and provider-library calls. Each test fills
 * the rows buffer with entries and writes them with store, which feeds every buffered row to
 * replace together with a favourite URL set and a scope. Pages are then read back as comma-joined
 * title#number strings. Filters such as hideAdult, kidsOnly and hidden groups are fields or
 * setters on the catalog and take effect on the next query.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import app.cylevel.tv.PlaylistCatalog.Page;
import app.cylevel.tv.PlaylistCatalog.Show;
import app.cylevel.tv.PlaylistCatalog.Vod;
import app.cylevel.tv.PlaylistParser.Entry;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistCatalogRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The catalog is created with the test instance, before the upgrade test writes its old
     * database file, so it must not open the file until the first query.
     */
    private final PlaylistCatalog catalog = new PlaylistCatalog(app);
    /**
     * Entries buffered by live and add; store writes all of them in one replace.
     */
    private final List<Entry> rows = new ArrayList<>();

    private void add(String title, String url, String group, String type, String epg) {
        rows.add(new Entry(title, url, group, type, epg, "", "", 0));
    }

    /**
     * The URL ends in /live/u/p/<id>.ts, so the numeric id is also the entry's stream id.
     */
    private void live(String title, int id, String group) { add(title, "http://h/live/u/p/" + id + ".ts", group, "Live TV", ""); }

    /**
     * Returns replace's result, the number of distinct entries stored. preserve is passed through
     * and decides whether an existing provider library survives, as the provider test shows.
     */
    private long store(String scope, boolean preserve, String... favourites) throws IOException {
        return catalog.replace(sink -> { for (Entry e : rows) sink.accept(e); }, Set.of(favourites), n -> {}, scope, preserve);
    }

    private static String titles(List<Entry> entries) {
        return entries.stream().map(e -> e.title + "#" + e.number).collect(Collectors.joining(","));
    }

    private String page(String type, String group, String search, int index) { return titles(catalog.page(type, group, search, index).entries); }

    @Test public void failedReplaceKeepsCatalogueFavouritesAndCachedCount() throws Exception {
        // A and 'A again' share stream 1's URL, so only two entries are stored and the progress
        // callback also reports 2; the first title, A, is the one kept.
        live("A", 1, "G"); live("B", 2, "G"); live("A again", 1, "G");
        long[] shown = {-1};
        assertEquals(2, catalog.replace(sink -> { sink.epgSource("http://e/g.xml"); for (Entry e : rows) sink.accept(e); },
            Set.of("http://h/live/u/p/1.ts"), n -> shown[0] = n, "s"));
        assertEquals(2, shown[0]);
        // A source that fails midway, after already reporting an EPG URL and an entry, must leave
        // the catalogue, EPG URL and favourites as they were. So must a source that yields no
        // entries, which is refused with a ParseException.
        assertThrows(IOException.class, () -> catalog.replace(sink -> {
            sink.epgSource("http://e/other.xml");
            sink.accept(new Entry("C", "http://h/c", "G", "Live TV"));
            throw new IOException("cut");
        }, Set.of(), n -> {}, "other"));
        assertThrows(PlaylistParser.ParseException.class, () -> catalog.replace(sink -> {}, Set.of(), n -> {}, "other"));
        assertEquals(2, catalog.entryCount());
        assertEquals("http://e/g.xml", catalog.epgURL());
        assertEquals("A#1", page("Favourites", "All", "", 0));
        // The cached count belongs to scope s only; another scope, an empty one and null all read
        // 0.
        assertEquals(2, catalog.cachedCount("s", ""));
        assertEquals(0, catalog.cachedCount("other", "") + catalog.cachedCount("", "") + catalog.cachedCount(null, ""));
        SQLiteDatabase db = catalog.getWritableDatabase();
        // With the stored scope row deleted, the count is returned only when the second argument
        // names the same scope, here giving the planted 7.
        db.execSQL("DELETE FROM metadata WHERE key='catalogue_scope'");
        db.execSQL("UPDATE metadata SET value='7' WHERE key='catalogue_count'");
        assertEquals(0, catalog.cachedCount("s", ""));
        assertEquals(7, catalog.cachedCount("s", "s"));
        // A non-numeric stored count gives 2, the number of stored entries.
        db.execSQL("UPDATE metadata SET value='x' WHERE key='catalogue_count'");
        assertEquals(2, catalog.cachedCount("s", "s"));
        // A new store replaces the favourite set with the one given, and favourite() then adds to
        // it, raising the Favourites count from 1 to 2.
        store("s", false, "http://h/live/u/p/2.ts");
        assertEquals("B#2", page("Favourites", "All", "", 0));
        assertEquals(1, catalog.categories("Favourites").get(0).count);
        catalog.favourite("http://h/live/u/p/1.ts", true);
        assertEquals(2, catalog.categories("Favourites").get(0).count);
    }

    @Test public void pagingAdultKidsHiddenGroupsAndSearch() throws Exception {
        // 117 News channels plus Toons and two Shop channels make 120 visible live entries while
        // the two XXX Night channels are hidden; the movie is not live.
        for (int i = 1; i <= 117; i++) live("News " + i, i, "News");
        live("Night 1", 118, "XXX Night"); live("Night 2", 119, "XXX Night"); live("Toons", 120, "Cartoon Kids");
        add("Film", "http://h/movie/u/p/121.mkv", "Films", "Movies", "");
        live("Deal 50%_off", 122, "Shop"); live("Deal 50xxoff", 123, "Shop");
        store("s", false);
        // The page size is 60, so index 9 clamps to the last page, 1, which holds 60 entries and
        // ends with #123. An empty type reports index 0 and total 0.
        Page last = catalog.page("Live TV", "All", "", 9), none = catalog.page("Series", "All", "", 3);
        assertEquals("1/120/60/Deal 50xxoff#123", last.index + "/" + last.total + "/" + last.entries.size() + "/" + titles(last.entries).replaceAll(".*,", ""));
        assertEquals("0/0/0", none.index + "/" + none.total + "/" + none.entries.size());
        // A negative index clamps to the first page.
        assertEquals("News 1#1", page("Live TV", "All", "", -4).replaceAll(",.*", ""));
        // A hidden adult group can still be opened by name, numbered 1 and 2 within it.
        assertEquals("Night 1#1,Night 2#2", page("Live TV", "XXX Night", "", 0));
        // Category counts include the hidden group, in first-appearance order, but All counts only
        // visible channels.
        assertEquals("All=120,News=117,XXX Night=2,Cartoon Kids=1,Shop=2", categories());
        // liveByNumber skips hidden adult channels and non-live entries such as the movie at 121.
        assertNull(catalog.liveByNumber(118));
        assertNull(catalog.liveByNumber(121));
        assertEquals("News 1", catalog.liveByNumber(1).title);
        catalog.hideAdult = false;
        assertEquals("Night 1", catalog.liveByNumber(118).title);
        assertEquals("All=122,News=117,XXX Night=2,Cartoon Kids=1,Shop=2", categories());
        // With adult channels shown All has 122 entries, so page 2 holds just the 121st and 122nd.
        assertEquals("Deal 50%_off#122,Deal 50xxoff#123", page("Live TV", "All", "", 2));
        // kidsOnly leaves only the Cartoon Kids channel, and number lookup obeys the same filter.
        catalog.kidsOnly = true;
        assertEquals(1, catalog.page("Live TV", "All", "", 0).total);
        assertNull(catalog.liveByNumber(1));
        assertEquals("Toons", catalog.liveByNumber(120).title);
        catalog.kidsOnly = false;
        // Hiding News removes it from All and from the category list, yet opening News by name
        // still lists all 117.
        catalog.setHidden(Map.of("Live TV", Set.of("News")));
        assertEquals("All=5,XXX Night=2,Cartoon Kids=1,Shop=2", categories());
        assertEquals(117, catalog.page("Live TV", "News", "", 0).total);
        // The % and _ in the search are matched literally: '0%_' finds 50%_off but not 50xxoff.
        assertEquals("Deal 50%_off#122", page("Live TV", "All", "0%_", 0));
        // The Search type spans types and ignores case.
        assertEquals(2, catalog.page("Search", "All", "DEAL", 0).total);
        // A group named Adult Late is treated as adult too. With no kids group present, kidsOnly
        // empties the list.
        rows.clear(); live("Late", 1, "Adult Late"); live("Day", 2, "Day");
        catalog.hideAdult = true; catalog.setHidden(null); store("s", false);
        assertEquals("Day#2", page("Live TV", "All", "", 0));
        assertEquals("All=1,Adult Late=1,Day=1", categories());
        catalog.kidsOnly = true;
        assertEquals(0, catalog.page("Live TV", "All", "", 0).total);
    }

    private String categories() {
        return catalog.categories("Live TV").stream().map(c -> c.name + "=" + c.count).collect(Collectors.joining(","));
    }

    @Test public void localOrderThenAdminOrderPerSource() throws Exception {
        live("A", 1, "News"); live("B", 2, "News"); live("C", 3, "News");
        // D carries an EPG id and E has a padded, double-spaced title with no stream id, for the
        // admin keys below.
        add("D", "http://h/n/d", "News", "Live TV", "d.id"); add(" E  Plus ", "http://h/n/e", "News", "Live TV", "");
        store("s", false);
        String c = "http://h/live/u/p/3.ts", a = "http://h/live/u/p/1.ts";
        // Moving C to position 0 renumbers the group by its new positions.
        catalog.moveChannel("s", "News", c, 0);
        assertEquals("C#1,A#2,B#3,D#4, E  Plus #5", order("s"));
        // An index past the end puts A last. The unknown URL, the All group and the empty source
        // are all ignored, and source t keeps the playlist order.
        catalog.moveChannel("s", "News", a, 10);
        catalog.moveChannel("s", "News", "http://h/nope", 1);
        catalog.moveChannel("s", "All", c, 3);
        catalog.moveChannel("", "News", c, 3);
        assertEquals("C#1,B#2,D#3, E  Plus #4,A#5", order("s"));
        assertEquals("A#1,B#2,C#3,D#4, E  Plus #5", order("t"));
        // Admin keys match by normalised title (trimmed, lower-case, spaces collapsed), by EPG id
        // or by stream id. The repeated stream:2 counts once, and the unlisted A and C follow in
        // playlist order, not in the local order.
        catalog.applyAdminOrder("s", new JSONObject("{\"groups\":[{\"name\":\"News\",\"keys\":[\"title:e plus\",\"epg:d.id\",\"stream:2\",\"stream:2\"]},{\"name\":\"Empty\",\"keys\":[]}]}"));
        assertEquals(" E  Plus #1,D#2,B#3,A#4,C#5", order("s"));
        // A group listed with no keys still counts as admin-managed, and only for source s.
        assertTrue(catalog.adminManaged("s", "Empty"));
        assertFalse(catalog.adminManaged("t", "News"));
        // Local moves are refused while the admin order applies. An admin group without keys
        // throws and leaves the order as it was.
        assertThrows(IllegalStateException.class, () -> catalog.moveChannel("s", "News", c, 1));
        assertThrows(Exception.class, () -> catalog.applyAdminOrder("s", new JSONObject("{\"groups\":[{\"name\":\"News\"}]}")));
        assertEquals(" E  Plus #1,D#2,B#3,A#4,C#5", order("s"));
        // An empty group list drops the admin order and the earlier local order comes back;
        // resetChannelOrder then restores the playlist order.
        catalog.applyAdminOrder("s", new JSONObject("{\"groups\":[]}"));
        assertEquals("C#1,B#2,D#3, E  Plus #4,A#5", order("s"));
        catalog.resetChannelOrder("s", "News");
        assertEquals("A#1,B#2,C#3,D#4, E  Plus #5", order("s"));
    }

    /**
     * Lists the News group for the given source, so that source's local and admin orders apply.
     */
    private String order(String source) {
        return titles(catalog.page("Live TV", "News", "", 0, source).entries);
    }

    @Test public void providerLibraryScopeChartsRecentAndAlternatives() throws Exception {
        // Sport 1 HD, FHD and backup share a base name; Sport 10 and the movie named Sport 1 are
        // not among its alternatives.
        live("Sport 1 HD", 1, "Sport"); live("Sport 1 FHD", 2, "Sport"); live("Sport 10", 3, "Sport"); live("Sport 1 backup", 4, "Sport");
        live("A HD", 5, "Sport"); add("Sport 1", "http://h/movie/u/p/6.mkv", "Films", "Movies", ""); live("A FHD", 7, "Sport");
        store("s", false);
        Entry current = rows.get(0);
        // Alternatives exclude the current channel and stop at the limit; A HD gets none even
        // though A FHD is listed.
        assertEquals("Sport 1 FHD#2,Sport 1 backup#4", titles(catalog.liveAlternatives(current, 5)));
        assertEquals(1, catalog.liveAlternatives(current, 1).size());
        assertTrue(catalog.liveAlternatives(rows.get(4), 5).isEmpty());
        List<Vod> movies = List.of(
            vod("10", "The Matrix (1999) FHD", "Movies", 100), vod("11", "Dune (2021)", "Movies", 300), vod("12", "Dune (1984)", "Movies", 0),
            vod("13", "Heat", "XXX Adult", 400), vod("14", "Heat", "Movies", 200), vod("15", "Old name", "Movies", 0), vod("15", "Alien", "Movies", 0));
        List<Show> shows = List.of(new Show("77", "Dark", "Series", "", 8.5, "plot", 50));
        // The library is accepted only for the catalogue's own scope, s. For t it is refused and
        // provider mode stays off.
        assertFalse(catalog.replaceProviderLibrary("t", movies, shows));
        assertFalse(catalog.providerMode());
        assertTrue(catalog.replaceProviderLibrary("s", movies, shows));
        // Chart rows hold a title, with an optional year in the third slot.
        List<String[]> chart = List.of(new String[]{"The Matrix"}, new String[]{"Dune", "", "1984"}, new String[]{"Dune"}, new String[]{"DUNE"},
            new String[]{"Heat"}, new String[]{"Old name"}, new String[]{"Alien"}, new String[]{""}, new String[]{"Matrix, The", "The Matrix"});
        // Each provider item matches at most once, and years and quality tags in names are
        // ignored. The adult Heat is skipped, and the later row for id 15 replaced Old name. Empty
        // or already used titles give nothing. Numbers are 1000000000 plus the item's list
        // position.
        assertEquals("The Matrix (1999) FHD#1000000000,Dune (1984)#1000000002,Dune (2021)#1000000001,Heat#1000000004,Alien#1000000006",
            titles(catalog.chartMatches(false, chart, 10)));
        assertEquals(2, catalog.chartMatches(false, chart, 2).size());
        // Shows are matched case-insensitively and numbered from 2000000000, with a URL of
        // SHOW_PREFIX plus the show id.
        Entry dark = catalog.chartMatches(true, List.<String[]>of(new String[]{"dark"}), 5).get(0);
        assertEquals(PlaylistCatalog.SHOW_PREFIX + "77#2000000000", dark.url + "#" + dark.number);
        // Newest added first, skipping the adult item: Dune at 300, then Heat at 200, numbered by
        // list position from 1.
        assertEquals("Dune (2021)#2,Heat#5", titles(catalog.recentMovies(2)));
        assertEquals("Sport 1 HD#1,Sport 1 FHD#2,Sport 10#3,Sport 1 backup#4,A HD#5,A FHD#7", page("Live TV", "All", "", 0));
        // Movies total 5: the seven library items less the adult one and the overwritten id 15,
        // with the playlist's own movie not counted.
        assertEquals(5, catalog.page("Movies", "All", "", 0).total);
        // A store with preserve true keeps the provider library and its timestamp; with false it
        // clears both.
        store("s", true);
        assertTrue(catalog.providerMode() && catalog.providerLibraryTime() > 0);
        store("s", false);
        assertFalse(catalog.providerMode() || catalog.providerLibraryTime() > 0);
    }

    private static Vod vod(String id, String name, String group, long added) {
        return new Vod(id, name, group, "http://h/movie/u/p/" + id + ".mkv", "", 7, added);
    }

    @Test public void upgradesVersionOneDatabaseKeepingRowsAndFavourites() throws Exception {
        // Writes a version-1 database by hand before the catalog's first query, so opening it runs
        // the upgrade.
        File file = app.getDatabasePath("luma-library.db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY, url TEXT NOT NULL UNIQUE, title TEXT NOT NULL, title_search TEXT NOT NULL, grp TEXT NOT NULL, type TEXT NOT NULL)");
            db.execSQL("CREATE INDEX library_type_group ON entries(type,grp)");
            db.execSQL("CREATE TABLE favourites (url TEXT PRIMARY KEY NOT NULL)");
            // The first row has a movie URL but type Live TV. After the upgrade it lists under
            // Movies, the favourite survives, and stream_id is filled from the URL's trailing
            // number.
            db.execSQL("INSERT INTO entries(url,title,title_search,grp,type) VALUES('http://h/movie/u/p/7.mkv','Old Film','old film','Films','Live TV'),('http://h/live/u/p/9.ts','News','news','News','Live TV')");
            db.execSQL("INSERT INTO favourites VALUES('http://h/live/u/p/9.ts')");
            db.setVersion(1);
        }
        assertEquals("Old Film#1", page("Movies", "All", "", 0));
        assertEquals("News#2", page("Favourites", "All", "", 0));
        assertEquals("9", DatabaseUtils.stringForQuery(catalog.getReadableDatabase(), "SELECT stream_id FROM entries WHERE id=2", null));
        catalog.applyAdminOrder("s", new JSONObject("{\"groups\":[{\"name\":\"News\",\"keys\":[\"stream:9\"]}]}"));
        assertTrue(catalog.adminManaged("s", "News"));
        // The old database recorded no catalogue scope, so the empty scope is accepted and chart
        // matching works on the new library.
        assertTrue(catalog.replaceProviderLibrary("", List.of(vod("1", "Heat (1995)", "Movies", 5)), List.of()));
        assertEquals(1, catalog.chartMatches(false, List.<String[]>of(new String[]{"Heat"}), 3).size());
    }
}
