/*
 * Stores a playlist catalogue in an on-device SQLite database and answers the paged, filtered and
 * grouped queries that browse it. replace loads a whole playlist in one transaction, and
 * replaceProviderLibrary fills separate movie and series tables; once either table has rows, every
 * query that reads through library() sees a union of live, movie and series rows. Queries share
 * one WHERE builder that reads the public hideAdult and kidsOnly flags and the hidden-group map,
 * so changes to them take effect on the next call. Cached adult and kids group lists and a
 * per-type category cache are dropped by invalidate after each library write and by setHidden.
 */
package app.cylevel.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PlaylistCatalog extends SQLiteOpenHelper {
    // Prefiks pseudo-URL-a serija u biblioteci.
    public static final String SHOW_PREFIX = "xtream-series:";
    /**
     * Schema version; a new schema step must be added to both onCreate and onUpgrade so that fresh
     * and upgraded databases end with the same tables.
     */
    private static final int VERSION = 8;
    /**
     * Rows per page in page(); it also fixes the page offset and the running channel numbers.
     */
    public static final int PAGE_SIZE = 60;
    public static final String SORT_DEFAULT = "default", SORT_ADDED = "added",
            SORT_RATING = "rating", SORT_TITLE = "title";

    /**
     * Pushes parsed entries into the sink that replace provides, so the playlist never has to be
     * held in memory as a whole.
     */
    public interface Source { void read(PlaylistParser.EntrySink sink) throws IOException; }
    /**
     * Receives the number of rows inserted so far, at most about twice a second during a load and
     * once more at the end.
     */
    public interface Progress { void update(long loaded); }
    public static final class Category { public final String name; public final long count; Category(String name,long count){this.name=name;this.count=count;} }
    public static final class Page {
        /**
         * index is the page actually returned after clamping, which can be lower than the page
         * that was requested.
         */
        public final List<PlaylistParser.Entry> entries; public final long total; public final int index;
        Page(List<PlaylistParser.Entry> entries,long total,int index){this.entries=entries;this.total=total;this.index=index;}
    }

    /**
     * Maps type|hideAdult|kidsOnly keys to category lists; every access is synchronized on the map
     * itself.
     */
    private final Map<String,List<Category>> categoryCache=new HashMap<>();
    /**
     * Read at query time by the WHERE builder, liveByNumber, chartMatches and recentMovies; they
     * are not part of stored data.
     */
    public volatile boolean hideAdult=true, kidsOnly=false;
    /**
     * Lazily filled lists of matching group names; null means they must be rebuilt from the tables
     * on the next use.
     */
    private volatile List<String> adultGroups, kidsGroups;
    /**
     * Per type, group names left out of "All" listings; the whole map is swapped by reference and
     * never changed in place here.
     */
    private volatile Map<String,Set<String>> hidden=java.util.Collections.emptyMap();

    public PlaylistCatalog(Context context) { super(context, "luma-library.db", null, VERSION); setWriteAheadLoggingEnabled(true); }

    /**
     * Creates the base tables, then runs every upgrade step in the same order that onUpgrade uses,
     * so a new install gets the version 8 schema.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY, url TEXT NOT NULL UNIQUE, title TEXT NOT NULL, title_search TEXT NOT NULL, grp TEXT NOT NULL, type TEXT NOT NULL)");
        db.execSQL("CREATE INDEX library_type_group ON entries(type,grp)");
        db.execSQL("CREATE TABLE favourites (url TEXT PRIMARY KEY NOT NULL)");
        addMetadata(db); addChannelOrder(db); addAdminOrder(db); addProviderLibrary(db); addVodCatalog(db); addSeriesAdded(db); addTitleKeys(db);
    }
    /**
     * Adds three text columns with an empty-string default, so existing rows stay valid under NOT
     * NULL, and creates the key/value metadata table.
     */
    private void addMetadata(SQLiteDatabase db) { for(String c : new String[]{"epg_id","logo","description"}) db.execSQL("ALTER TABLE entries ADD COLUMN " + c + " TEXT NOT NULL DEFAULT ''"); db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY,value TEXT NOT NULL)"); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs only when the old version is below it, so an upgrade from version 1
        // applies all of them in order.
        if(oldVersion<2) addMetadata(db); if(oldVersion<3) addChannelOrder(db);
        // Version 5 also reclassifies existing rows, because the stream_id column added in that
        // step starts empty for every row.
        if(oldVersion<4) addAdminOrder(db); if(oldVersion<5) { addProviderLibrary(db); reclassify(db); } if(oldVersion<6) addVodCatalog(db); if(oldVersion<7) addSeriesAdded(db); if(oldVersion<8) addTitleKeys(db);
    }

    private void addTitleKeys(SQLiteDatabase db) {
        // Existing rows get an empty title_key, which no lookup in chartMatches can match.
        db.execSQL("ALTER TABLE vod ADD COLUMN title_key TEXT NOT NULL DEFAULT ''");
        db.execSQL("ALTER TABLE series ADD COLUMN title_key TEXT NOT NULL DEFAULT ''");
        db.execSQL("CREATE INDEX vod_title_key ON vod(title_key)");
        db.execSQL("CREATE INDEX series_title_key ON series(title_key)");
        // Briše vreme poslednjeg punjenja biblioteke.
        db.execSQL("DELETE FROM metadata WHERE key='provider_library'");
    }

    private void addSeriesAdded(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE series ADD COLUMN added INTEGER NOT NULL DEFAULT 0");
    }

    private void addProviderLibrary(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE entries ADD COLUMN stream_id TEXT NOT NULL DEFAULT ''");
        db.execSQL("CREATE INDEX entries_stream ON entries(stream_id)");
        db.execSQL("CREATE TABLE vod_meta(stream_id TEXT PRIMARY KEY,rating REAL NOT NULL,added INTEGER NOT NULL,cover TEXT NOT NULL)");
        db.execSQL("CREATE TABLE series(series_id TEXT PRIMARY KEY,name TEXT NOT NULL,name_search TEXT NOT NULL,grp TEXT NOT NULL,cover TEXT NOT NULL,rating REAL NOT NULL,plot TEXT NOT NULL,position INTEGER NOT NULL)");
    }

    // v6: VOD tabela sa punim katalogom + indeks po grupi.
    private void addVodCatalog(SQLiteDatabase db) {
        // Replaces the older vod_meta table with a full vod table, clears the series rows and the
        // provider library timestamp, so providerLibraryTime returns 0 until
        // replaceProviderLibrary stores them again.
        db.execSQL("DROP TABLE IF EXISTS vod_meta");
        db.execSQL("DELETE FROM series");
        db.execSQL("DELETE FROM metadata WHERE key='provider_library'");
        db.execSQL("CREATE TABLE vod(stream_id TEXT PRIMARY KEY,name TEXT NOT NULL,name_search TEXT NOT NULL,grp TEXT NOT NULL,url TEXT NOT NULL,cover TEXT NOT NULL,rating REAL NOT NULL,added INTEGER NOT NULL,position INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS entries_group ON entries(grp)");
    }
    /**
     * Walks every entry and rewrites its type and stream_id using PlaylistParser, reusing one
     * compiled UPDATE for all rows.
     */
    private void reclassify(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT id,grp,title,url FROM entries",null);
                SQLiteStatement u = db.compileStatement("UPDATE entries SET type=?,stream_id=? WHERE id=?")) {
            while(c.moveToNext()){String url=c.getString(3);u.bindString(1,PlaylistParser.classify(c.getString(1),c.getString(2),url));u.bindString(2,PlaylistParser.streamId(url));u.bindLong(3,c.getLong(0));u.executeUpdateDelete();}
        }
    }

    private void addAdminOrder(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE admin_order(source TEXT NOT NULL,grp TEXT NOT NULL,url TEXT NOT NULL,position INTEGER NOT NULL,PRIMARY KEY(source,grp,url))");
        db.execSQL("CREATE TABLE admin_groups(source TEXT NOT NULL,grp TEXT NOT NULL,PRIMARY KEY(source,grp))");
    }
    /**
     * Parses all groups from the JSON before opening the transaction, so malformed input throws
     * before any stored order is deleted. Within a group a repeated key keeps its first index:
     * keys ["a","b","a"] give a=0 and b=1. A group name seen twice keeps only its last key list.
     */
    public void applyAdminOrder(String source, org.json.JSONObject data) throws Exception {
        Map<String,Map<String,Integer>> m=new HashMap<>();
        org.json.JSONArray groups=data.getJSONArray("groups");
        for(int i=0;i<groups.length();i++){
            org.json.JSONObject g=groups.getJSONObject(i); org.json.JSONArray k=g.getJSONArray("keys");
            // Caps each group's key list at 50000 entries before it is built into a map.
            if(k.length()>50000) throw new IOException("Order too large");
            Map<String,Integer>p=new HashMap<>(); for(int j=0;j<k.length();j++)p.putIfAbsent(k.getString(j),j);
            m.put(g.getString("name"),p);
        }
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        try{
            // Replaces only this source's rows; orders stored for other sources are kept.
            db.delete("admin_order","source=?",new String[]{source}); db.delete("admin_groups","source=?",new String[]{source});
            // Every named group becomes admin-managed, even when none of its channels matches a
            // key, which stops moveChannel for that group.
            for(String group:m.keySet())db.execSQL("INSERT INTO admin_groups VALUES(?,?)",new Object[]{source,group});
            try(Cursor c=db.rawQuery("SELECT url,grp,epg_id,title FROM entries WHERE type='Live TV'",null);SQLiteStatement s=db.compileStatement("INSERT INTO admin_order VALUES(?,?,?,?)")){
                while(c.moveToNext()){Map<String,Integer>p=m.get(c.getString(1));if(p==null)continue;Integer pos=p.get(ChannelOrderService.key(c.getString(0),c.getString(2),c.getString(3)));if(pos==null)continue;
                    s.bindString(1,source);s.bindString(2,c.getString(1));s.bindString(3,c.getString(0));s.bindLong(4,pos);s.executeInsert();}
            }
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
    }
    /**
     * True when applyAdminOrder listed this group for this source; page then sorts by admin_order
     * and moveChannel refuses to change the group.
     */
    public boolean adminManaged(String source,String group){return DatabaseUtils.longForQuery(getReadableDatabase(),"SELECT COUNT(*) FROM admin_groups WHERE source=? AND grp=?",new String[]{source,group})>0;}

    private void addChannelOrder(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE channel_order(source TEXT NOT NULL,grp TEXT NOT NULL,url TEXT NOT NULL,position INTEGER NOT NULL,PRIMARY KEY(source,grp,url))");
    }

    /**
     * Loads with an empty scope and clears the provider movie and series tables.
     */
    public long replace(Source source, Set<String> favourites, Progress progress) throws IOException { return replace(source,favourites,progress,""); }
    public long entryCount(){return DatabaseUtils.longForQuery(getReadableDatabase(),"SELECT COUNT(*) FROM entries",null);}
    public long replace(Source source, Set<String> favourites, Progress progress, String scope) throws IOException {
        return replace(source, favourites, progress, scope, false);
    }
    /**
     * Writes the whole catalogue in one transaction: if the source throws, the thread is
     * interrupted or nothing is found, endTransaction rolls back and the old catalogue stays. With
     * preserveProviderMetadata the vod and series tables and the provider_library timestamp are
     * kept; otherwise they are cleared. Returns the number of rows actually inserted.
     */
    public long replace(Source source, Set<String> favourites, Progress progress, String scope, boolean preserveProviderMetadata) throws IOException {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            // Prekid niti baca izuzetak; transakcija se tada poništava i postojeći katalog ostaje.
            invalidate();
            db.delete("entries",null,null); final long[] count={0}; final long[] lastProgress={0};
            // Even when provider data is kept, every other metadata key, including epg_url,
            // catalogue_scope and catalogue_count, is cleared and then written again below.
            if (preserveProviderMetadata) db.execSQL("DELETE FROM metadata WHERE key<>'provider_library'");
            else { db.delete("metadata",null,null); db.delete("vod",null,null); db.delete("series",null,null); }
            try(SQLiteStatement insert=db.compileStatement("INSERT OR IGNORE INTO entries(url,title,title_search,grp,type,epg_id,logo,description,stream_id) VALUES(?,?,?,?,?,?,?,?,?)")) {
                // A repeated url is skipped by INSERT OR IGNORE, executeInsert returns -1 and it
                // is not counted. title_search stores the title lowercased with Locale.ROOT, the
                // same way like() lowercases search text. Progress is reported only when more than
                // 500,000,000 ns have passed since the last report.
                source.read(new PlaylistParser.EntrySink(){ public void epgSource(String url){ db.execSQL("INSERT OR REPLACE INTO metadata(key,value) VALUES('epg_url',?)",new Object[]{url}); } public void accept(PlaylistParser.Entry e) throws IOException { if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); insert.bindString(1,e.url);insert.bindString(2,e.title);insert.bindString(3,e.title.toLowerCase(Locale.ROOT));insert.bindString(4,e.group);insert.bindString(5,e.type);insert.bindString(6,e.epgId);insert.bindString(7,e.logo);insert.bindString(8,e.description);insert.bindString(9,PlaylistParser.streamId(e.url)); if(insert.executeInsert()!=-1)count[0]++; long now=System.nanoTime(); if(now-lastProgress[0]>500_000_000){lastProgress[0]=now;progress.update(count[0]);} } });
            }
            // Throwing here rolls back the deletes above, so an empty or unreadable playlist never
            // replaces a working catalogue.
            if (count[0] == 0) throw new PlaylistParser.ParseException("FORMAT: No playable streams were found.");
            // Favourites are replaced by the caller's set, and duplicates in that set are ignored.
            db.delete("favourites",null,null); try(SQLiteStatement fav=db.compileStatement("INSERT OR IGNORE INTO favourites(url) VALUES(?)")) { for(String u:favourites){fav.bindString(1,u);fav.executeInsert();} }
            // The stored scope and count let cachedCount report this catalogue later without
            // counting rows, and replaceProviderLibrary uses the scope to check that the provider
            // data belongs to it.
            db.execSQL("INSERT OR REPLACE INTO metadata(key,value) VALUES('catalogue_scope',?)",new Object[]{scope});
            db.execSQL("INSERT OR REPLACE INTO metadata(key,value) VALUES('catalogue_count',?)",new Object[]{Long.toString(count[0])});
            db.setTransactionSuccessful(); invalidate(); progress.update(count[0]); return count[0];
        } finally { db.endTransaction(); }
    }
    /**
     * Returns 0 when the request has no scope or the stored scope differs. A database without a
     * stored scope is treated as holding fallbackScope. If the stored count is missing or not a
     * number, the rows are counted: for example scope "a", count "" and request "a" give COUNT(*)
     * of entries.
     */
    public long cachedCount(String requestedScope, String fallbackScope) {
        if (requestedScope == null || requestedScope.isEmpty()) return 0;
        String scope="",count="";
        try(Cursor c=getReadableDatabase().rawQuery("SELECT key,value FROM metadata WHERE key IN ('catalogue_scope','catalogue_count')",null)) {
            while(c.moveToNext()) if(c.getString(0).equals("catalogue_scope")) scope=c.getString(1); else count=c.getString(1);
        }
        String cachedScope = scope.isEmpty() ? fallbackScope : scope;
        if (!requestedScope.equals(cachedScope)) return 0;
        try{ if(!count.isEmpty()) return Long.parseLong(count); } catch(NumberFormatException ignored) {}
        return DatabaseUtils.longForQuery(getReadableDatabase(),"SELECT COUNT(*) FROM entries",null);
    }

    /**
     * Lowercases the group name with Locale.ROOT and tests it for substrings, so any group name
     * containing one of the words counts as adult.
     */
    static boolean isAdult(String g){String s=g.toLowerCase(Locale.ROOT);return s.contains("xxx")||s.contains("adult")||s.contains("18+")||s.contains("porn")||s.contains("озрасни");}

    /**
     * Category lists depend on hidden groups but the cache key does not include them, so the cache
     * is cleared here; a null map means nothing is hidden.
     */
    public void setHidden(Map<String,Set<String>> values) { hidden = values == null ? java.util.Collections.emptyMap() : values; synchronized(categoryCache){categoryCache.clear();} }

    /**
     * Lists groups of one type in order of first appearance, by their smallest id, without the
     * hidden, adult or kids filters.
     */
    public List<String> groupNames(String type) {
        List<String> names = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT grp FROM " + library() + " WHERE type=? GROUP BY grp ORDER BY MIN(id)", new String[]{type})) { while (c.moveToNext()) names.add(c.getString(0)); }
        return names;
    }

    // Dečja grupa se prepoznaje po ključnim rečima u imenu; isAdult ima prednost nad isKids.
    static boolean isKids(String g) { String s = g.toLowerCase(Locale.ROOT); String[] w = {"kid","child","cartoon","anim","disney","nick","junior","baby","boomerang","minimax","jim jam","duck","pixar","детск","цртан","деца","дечј","crtan","djec","dječ","dec","enfant","kinder","bambin","dessin"}; for(String k:w) if(s.contains(k)) return !isAdult(g); return false; }
    /**
     * Collects kids groups from all three tables once and keeps them until invalidate. At most 900
     * names are taken, which bounds the number of placeholders in kidsClause.
     */
    private List<String>kidsGroups(){List<String>v=kidsGroups;if(v!=null)return v;v=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT grp FROM entries GROUP BY grp UNION SELECT grp FROM vod GROUP BY grp UNION SELECT grp FROM series GROUP BY grp",null)){while(c.moveToNext()&&v.size()<900)if(isKids(c.getString(0)))v.add(c.getString(0));}kidsGroups=v;return v;}
    /**
     * With no kids groups the clause is " AND 0", so kids mode shows nothing instead of
     * everything. The group names are appended to the caller's argument list in placeholder order.
     */
    private String kidsClause(List<String>a){List<String>g=kidsGroups();if(g.isEmpty())return " AND 0";a.addAll(g);return " AND grp IN ("+placeholders(g.size())+")";}
    /**
     * The adult group list is built the same way as kidsGroups and is also capped at 900 names.
     */
    private List<String>adultGroups(){List<String>v=adultGroups;if(v!=null)return v;v=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT grp FROM entries GROUP BY grp UNION SELECT grp FROM vod GROUP BY grp UNION SELECT grp FROM series GROUP BY grp",null)){while(c.moveToNext()&&v.size()<900)if(isAdult(c.getString(0)))v.add(c.getString(0));}adultGroups=v;return v;}
    /**
     * Unlike the kids clause, no adult groups means no extra filter at all.
     */
    private String adultClause(List<String>a){List<String>g=adultGroups();if(g.isEmpty())return"";a.addAll(g);return" AND grp NOT IN ("+placeholders(g.size())+")";}
    /**
     * Builds n comma-separated question marks, for example n=3 gives "?,?,?", and n=0 gives an
     * empty string.
     */
    private static String placeholders(int n){StringBuilder s=new StringBuilder();for(int i=0;i<n;i++)s.append(i==0?"?":",?");return s.toString();}

    private String where(String type, String group, String search, List<String> args) { return where(type,group,search,args,hideAdult); }
    /**
     * Builds a WHERE clause over the entries columns and appends its arguments in placeholder
     * order, so the order of the appends must match the order of the clauses. Adult and hidden
     * groups are filtered only under "All", so naming a group directly shows it. Example: type
     * Movies, group All, search "Star", adult group X gives "1=1 AND grp NOT IN (?) AND type=? AND
     * title_search LIKE ? ESCAPE '\'" with args X, Movies, %star%.
     */
    private String where(String type, String group, String search, List<String> args, boolean hideAdultGroups) {
        StringBuilder w = new StringBuilder("1=1");
        if(kidsOnly)w.append(kidsClause(args));
        if(hideAdultGroups&&group.equals("All"))w.append(adultClause(args));
        // The correlated EXISTS refers to entries.url, which also works against library() because
        // its subquery is aliased entries.
        if (type.equals("Favourites")) w.append(" AND EXISTS(SELECT 1 FROM favourites f WHERE f.url=entries.url)");
        else if (!type.equals("Home") && !type.equals("Search")) {
            w.append(" AND type=?"); args.add(type);
            // At most 400 hidden names are applied; any names beyond that are not filtered out.
            Set<String> excluded=hidden.get(type); if(excluded!=null&&!excluded.isEmpty()&&group.equals("All")){ List<String>names=new ArrayList<>(excluded); if(names.size()>400)names=names.subList(0,400); w.append(" AND grp NOT IN (").append(placeholders(names.size())).append(")"); args.addAll(names);}
        }
        if (!group.equals("All")) { w.append(" AND grp=?"); args.add(group); }
        if (!search.isEmpty()) { w.append(" AND title_search LIKE ? ESCAPE '\\'"); args.add(like(search)); }
        return w.toString();
    }

    public Page page(String type,String group,String search,int requested){return page(type,group,search,requested,"");}

    // Oznake kvaliteta i varijante se brišu da bi se isti kanal našao i pod drugim imenom.
    static String liveKey(String title) {
        // Removes quality and variant tokens as whole words, ignoring case, so "HBO HD" and "HBO
        // FHD" both become "HBO " before TitleMatch.key and so share a key.
        String stripped = (title==null?"":title).replaceAll("(?i)\\b(vip|raw|backup|bk|alt|low|high|hq|lq|\\d{2}fps|fps|h\\.?26[45]|hevc|uhd|fhd|hd|sd|4k)\\b"," ");
        return TitleMatch.key(stripped);
    }
    // Drugi živi kanali sa istim liveKey ključem.
    public List<PlaylistParser.Entry> liveAlternatives(PlaylistParser.Entry current,int limit){
        List<PlaylistParser.Entry>out=new ArrayList<>();
        // Keys shorter than two characters would match too many channels, so no alternatives are
        // returned for them.
        String key=liveKey(current.title); if(key.length()<2)return out;
        String base=TitleMatch.clean(current.title).trim(); if(base.isEmpty())return out;
        // The first word of the cleaned title narrows the LIKE prefilter to at most 400 rows, and
        // each of those rows is then kept only if its liveKey is exactly equal.
        String word=base.split("\\s+")[0];
        SQLiteDatabase db=getReadableDatabase();
        try(Cursor c=db.rawQuery("SELECT title,url,grp,type,epg_id,logo,description,id,rating FROM "+library()+
                " WHERE type='Live TV' AND url<>? AND title LIKE ? LIMIT 400",new String[]{current.url,"%"+word+"%"})){
            while(c.moveToNext()&&out.size()<limit){
                String t=c.getString(0);
                if(!liveKey(t).equals(key))continue;
                out.add(new PlaylistParser.Entry(t,c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6),c.getLong(7),c.isNull(8)?-1:c.getDouble(8)));
            }
        }
        return out;
    }

    public Page page(String type,String group,String search,int requested,String orderKey){return page(type,group,search,requested,orderKey,SORT_DEFAULT);}
    /**
     * Counts the matches first so the requested page can be clamped. Example: 130 rows give a last
     * index of (129)/60 = 2, so a request for page 5 returns index 2 at offset 120. With 0 rows,
     * (-1)/60 truncates to 0 in Java, so index 0 is used.
     */
    public Page page(String type, String group, String search, int requested, String orderKey, String sort) {
        SQLiteDatabase db = getReadableDatabase(); String src=library();
        List<String> args = new ArrayList<>(); String w = where(type, group, search, args);
        String[] a=args.toArray(new String[0]); long total = DatabaseUtils.longForQuery(db,"SELECT COUNT(*) FROM "+src+" WHERE "+w,a);
        int index = (int) Math.max(0, Math.min(requested, (total - 1) / PAGE_SIZE));
        List<PlaylistParser.Entry> out = new ArrayList<>(PAGE_SIZE);
        String order;
        // A custom order applies only to live channels inside one named group with a non-empty
        // source key; the admin order replaces the user's order when the group is admin-managed.
        if(type.equals("Live TV")&&!group.equals("All")&&!orderKey.isEmpty()){
            // orderKey is written into the SQL text, so it is escaped with sqlEscapeString instead
            // of being bound as an argument.
            String override="(SELECT position FROM "+(adminManaged(orderKey,group)?"admin_order":"channel_order")+" co WHERE co.source="+DatabaseUtils.sqlEscapeString(orderKey)+" AND co.grp=entries.grp AND co.url=entries.url)";
            // "IS NULL" sorts false before true, so positioned channels come first by position and
            // the rest follow by id.
            order=override+" IS NULL,"+override+",id";
        }
        else if(SORT_ADDED.equals(sort))order="added DESC,id";
        else if(SORT_RATING.equals(sort))order="rating DESC,id";
        else if(SORT_TITLE.equals(sort))order="title_search,id";
        else order="id";
        long offset = (long)index * PAGE_SIZE;
        try (Cursor c = db.rawQuery("SELECT title,url,grp,type,epg_id,logo,description,id,rating FROM "+src+" WHERE "+w+" ORDER BY "+order+" LIMIT "+offset+","+PAGE_SIZE,a)) {
            while (c.moveToNext()) out.add(new PlaylistParser.Entry(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6),type.equals("Live TV")&&!group.equals("All")?offset+out.size()+1:c.getLong(7),c.isNull(8)?-1:c.getDouble(8)));
        }
        return new Page(out, total, index);
    }

    /**
     * Reads the entries table directly, not library(), and turns the adult filter off, so adult
     * groups appear unless kids mode or the hidden map removes them. "All" is always first.
     */
    public List<String> groups(String type) {
        List<String> a = new ArrayList<>(); String w = where(type, "All", "", a, false);
        List<String> out = new ArrayList<>(); out.add("All");
        try (Cursor c = getReadableDatabase().rawQuery("SELECT grp FROM entries WHERE "+w+" GROUP BY grp ORDER BY MIN(id)", a.toArray(new String[0]))) { while (c.moveToNext()) out.add(c.getString(0)); }
        return out;
    }

    /**
     * destination is 1-based. The current order is read, the channel is taken out and put back at
     * destination-1, clamped to 0..size, and then every channel in the group is given a new
     * position 1..n. Example: A,B,C,D with D moved to 2 gives A,D,B,C. An unknown url returns
     * before anything is written.
     */
    public void moveChannel(String source,String group,String url,int destination){
        if(source.isEmpty()||group.equals("All"))return;
        // Admin-managed groups cannot be reordered locally; callers get ADMIN_ORDER as the
        // exception message.
        if(adminManaged(source,group))throw new IllegalStateException("ADMIN_ORDER");
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        try{
            List<String>urls=new ArrayList<>();
            try(Cursor c=db.rawQuery("SELECT e.url FROM entries e LEFT JOIN channel_order co ON co.source=? AND co.grp=e.grp AND co.url=e.url WHERE e.type='Live TV' AND e.grp=? ORDER BY co.position IS NULL,co.position,e.id",new String[]{source,group})){while(c.moveToNext())urls.add(c.getString(0));}
            if(!urls.remove(url))return;urls.add(Math.max(0,Math.min(destination-1,urls.size())),url);
            db.delete("channel_order","source=? AND grp=?",new String[]{source,group});
            try(SQLiteStatement s=db.compileStatement("INSERT INTO channel_order VALUES(?,?,?,?)")){for(int i=0;i<urls.size();i++){s.bindString(1,source);s.bindString(2,group);s.bindString(3,urls.get(i));s.bindLong(4,i+1);s.executeInsert();}}
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * After the delete, the group falls back to id order unless it is admin-managed.
     */
    public void resetChannelOrder(String source,String group){getWritableDatabase().delete("channel_order","source=? AND grp=?",new String[]{source,group});}

    /**
     * Adds or removes one url; adding an existing url is ignored.
     */
    public void favourite(String url, boolean enabled) {
        SQLiteDatabase db = getWritableDatabase();
        if (!enabled) { db.delete("favourites","url=?",new String[]{url}); return; }
        try (SQLiteStatement s = db.compileStatement("INSERT OR IGNORE INTO favourites(url) VALUES(?)")) { s.bindString(1,url); s.executeInsert(); }
    }

    /**
     * Returns an empty string when the playlist declared no EPG source.
     */
    public String epgURL() { try (Cursor c=getReadableDatabase().rawQuery("SELECT value FROM metadata WHERE key='epg_url'",null)) { return c.moveToFirst()?c.getString(0):""; } }
    public List<Category> categories(String type){ return categories(type,""); }

    // Keš kategorija se briše pri upisu biblioteke i pri setHidden.
    private void invalidate(){ adultGroups=null;kidsGroups=null; synchronized(categoryCache){categoryCache.clear();} }
    /**
     * Favourites and any search text change often and are always loaded fresh. Other results are
     * cached per type and per the two filter flags. The lookup and the put are separate locked
     * steps, so two threads may both load a list; the later put replaces the earlier one.
     */
    public List<Category> categories(String type,String search) {
        if(type.equals("Favourites")||type.equals("Search")||!search.isEmpty()) return loadCategories(type,search);
        String key=type+"|"+hideAdult+"|"+kidsOnly;
        synchronized(categoryCache){ List<Category>cached=categoryCache.get(key); if(cached!=null)return cached; }
        List<Category>fresh=loadCategories(type,search);
        synchronized(categoryCache){categoryCache.put(key,fresh);} return fresh;
    }

    private List<Category> loadCategories(String type,String search){
        List<String>args=new ArrayList<>();String source=library(),where=where(type,"All",search,args);List<Category>out=new ArrayList<>();SQLiteDatabase db=getReadableDatabase();
        // The "All" count uses the current adult setting, while the per-group counts below turn
        // the adult filter off so adult groups still get their own rows; hidden groups are left
        // out of both.
        long allCount=DatabaseUtils.longForQuery(db,"SELECT COUNT(*) FROM "+source+" WHERE "+where,args.toArray(new String[0]));out.add(new Category("All",allCount));
        List<String>groupArgs=new ArrayList<>();String grouped=where(type,"All",search,groupArgs,false);
        try(Cursor c=db.rawQuery("SELECT grp,COUNT(*) FROM "+source+" WHERE "+grouped+" GROUP BY grp ORDER BY MIN(id)",groupArgs.toArray(new String[0])))
        {while(c.moveToNext())out.add(new Category(c.getString(0),c.getLong(1)));}
        return out;
    }

    /**
     * Lowercases with Locale.ROOT to match title_search, then escapes the backslash first so the
     * escapes added for % and _ are not doubled. Example: "50%_Off" becomes "%50\%\_off%".
     */
    private static String like(String s){return "%"+s.toLowerCase(Locale.ROOT).replace("\\","\\\\").replace("%","\\%").replace("_","\\_")+"%";}

    /**
     * number is an entries id. Returns null when there is no such live row or when its group is
     * blocked by the adult or kids setting; && binds tighter than ||, so each flag pairs with its
     * own check.
     */
    public PlaylistParser.Entry liveByNumber(long number){try(Cursor c=getReadableDatabase().rawQuery("SELECT title,url,grp,type,epg_id,logo,description,id FROM entries WHERE id=? AND type='Live TV'",new String[]{Long.toString(number)})){if(!c.moveToFirst())return null;if(hideAdult&&isAdult(c.getString(2))||kidsOnly&&!isKids(c.getString(2)))return null;return new PlaylistParser.Entry(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6),c.getLong(7));}}

    // Za svaki red (naslov, alternativni naslov, deo imena) traži film ili seriju po title_key;
    // red sa traženim delom imena ima prednost, inače prvi dozvoljeni pogodak.
    public List<PlaylistParser.Entry> chartMatches(boolean seriesList, List<String[]> rows, int limit){
        // Each row gives at most one result, and seen drops a result whose url was already added
        // by an earlier row.
        List<PlaylistParser.Entry>out=new ArrayList<>();Set<String>seen=new HashSet<>();
        SQLiteDatabase db=getReadableDatabase();
        String sql=seriesList?"SELECT name,'xtream-series:'||series_id,grp,series_id,cover,plot,position,rating,name FROM series WHERE "+
                   "title_key IN (?,?) ORDER BY position LIMIT 6":
                   "SELECT name,url,grp,stream_id,cover,'',position,rating,name FROM vod WHERE "+
                   "title_key IN (?,?) ORDER BY position LIMIT 6";
        // Offsets the stored position by the same amount library() adds, so numbers from here
        // match ids shown in browse pages.
        long bias=seriesList?2_000_000_000L:1_000_000_000L;
        for(String[]r:rows){
            if(out.size()>=limit)break;
            String t=TitleMatch.norm(r[0]);
            // A missing or empty alternative title falls back to the main title, so both
            // placeholders are always bound.
            String alt=r.length>1&&!r[1].isEmpty()?TitleMatch.norm(r[1]):t;
            if(t.isEmpty())continue;String leaf=r.length>2?r[2]:"";
            PlaylistParser.Entry winner=null;
            try(Cursor c=db.rawQuery(sql,new String[]{t,alt})){
                while(c.moveToNext()){
                    String grp=c.getString(2);
                    // Candidates in groups blocked by the adult or kids setting are skipped before
                    // a winner is chosen.
                    if(hideAdult&&isAdult(grp)||kidsOnly&&!isKids(grp))continue;
                    PlaylistParser.Entry e=new PlaylistParser.Entry(c.getString(0),c.getString(1),grp,seriesList?"Series":"Movies",c.getString(3),c.getString(4),c.getString(5),bias+c.getLong(6),c.getDouble(7));
                    if(winner==null)winner=e;
                    // The ninth column repeats the name for this case-sensitive check for the
                    // requested part of the name; a hit replaces the first allowed candidate and
                    // ends the search.
                    if(!leaf.isEmpty()&&c.getString(8).contains(leaf)){winner=e;break;}
                }
            }
            if(winner!=null&&seen.add(winner.url))out.add(winner);
        }
        return out;
    }

    public boolean hasShows(){return DatabaseUtils.longForQuery(getReadableDatabase(),"SELECT EXISTS(SELECT 1 FROM series)",null)>0;}
    /**
     * True once either provider table has rows, which switches library() to its union form.
     */
    public boolean providerMode(){return DatabaseUtils.longForQuery(getReadableDatabase(),"SELECT EXISTS(SELECT 1 FROM vod) OR EXISTS(SELECT 1 FROM series)",null)>0;}
    /**
     * In provider mode, live rows are entries whose urls contain neither /movie/ nor /series/;
     * movies and series get ids offset by 1,000,000,000 and 2,000,000,000 so they stay apart from
     * live ids and sort after them. Both forms expose the same columns under the alias entries, so
     * where() and page() work against either.
     */
    private String library(){return providerMode()?"(SELECT title,url,grp,'Live TV' AS type,epg_id,logo,description,id,title_search,-1 AS rating,0 AS added FROM entries WHERE url NOT LIKE '%/movie/%' AND url NOT LIKE '%/series/%' "+
        "UNION ALL SELECT name,url,grp,'Movies',stream_id,cover,'',1000000000+position,name_search,rating,added FROM vod "+
        "UNION ALL SELECT name,'xtream-series:'||series_id,grp,'Series',series_id,cover,plot,2000000000+position,name_search,rating,added FROM series) entries":
        "(SELECT title,url,grp,type,epg_id,logo,description,id,title_search,-1 AS rating,0 AS added FROM entries) entries"; }

    public static final class Vod { public final String streamId,name,group,url,cover;public final double rating;public final long added;public final String key;
        /**
         * key is derived from the name when the object is built and is stored as title_key for
         * chartMatches.
         */
        public Vod(String streamId,String name,String group,String url,String cover,double rating,long added){this.streamId=streamId;this.name=name;this.group=group;this.url=url;this.cover=cover;this.rating=rating;this.added=added;this.key=TitleMatch.key(name);}}
    public static final class Show { public final String id,name,group,cover,plot;public final double rating;public final long added;public final String key;
        /**
         * Shows built without an added time get 0, which places them last under the added sort.
         */
        public Show(String id,String name,String group,String cover,double rating,String plot){this(id,name,group,cover,rating,plot,0);}
        public Show(String id,String name,String group,String cover,double rating,String plot,long added){this.id=id;this.name=name;this.group=group;this.cover=cover;this.rating=rating;this.plot=plot;this.added=added;this.key=TitleMatch.key(name);}}
    /**
     * Writes the provider library only if the stored catalogue_scope still equals
     * expectedCacheKey; otherwise it returns false and the current data is left unchanged.
     * Positions are list indexes from 0, and with INSERT OR REPLACE a repeated id keeps the later
     * item.
     */
    public boolean replaceProviderLibrary(String expectedCacheKey,List<Vod> movies,List<Show> shows){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{
        String actual="";try(Cursor c=db.rawQuery("SELECT value FROM metadata WHERE key='catalogue_scope'",null)){if(c.moveToFirst())actual=c.getString(0);}
        if(!actual.equals(expectedCacheKey))return false;
        db.delete("vod",null,null);db.delete("series",null,null);
        try(SQLiteStatement s=db.compileStatement("INSERT OR REPLACE INTO vod(stream_id,name,name_search,grp,url,cover,rating,added,position,title_key) VALUES(?,?,?,?,?,?,?,?,?,?)")){int i=0;for(Vod movie:movies){s.bindString(1,movie.streamId);s.bindString(2,movie.name);s.bindString(3,movie.name.toLowerCase(Locale.ROOT));s.bindString(4,movie.group);s.bindString(5,movie.url);s.bindString(6,movie.cover);s.bindDouble(7,movie.rating);s.bindLong(8,movie.added);s.bindLong(9,i++);s.bindString(10,movie.key);s.executeInsert();}}
        try(SQLiteStatement s=db.compileStatement("INSERT OR REPLACE INTO series(series_id,name,name_search,grp,cover,rating,plot,position,added,title_key) VALUES(?,?,?,?,?,?,?,?,?,?)")){int i=0;for(Show show:shows){s.bindString(1,show.id);s.bindString(2,show.name);s.bindString(3,show.name.toLowerCase(Locale.ROOT));s.bindString(4,show.group);s.bindString(5,show.cover);s.bindDouble(6,show.rating);s.bindString(7,show.plot);s.bindLong(8,i++);s.bindLong(9,show.added);s.bindString(10,show.key);s.executeInsert();}}
        // The saved timestamp is what providerLibraryTime later reports.
        db.execSQL("INSERT OR REPLACE INTO metadata(key,value) VALUES('provider_library',?)" ,new Object[]{Long.toString(System.currentTimeMillis())});db.setTransactionSuccessful();invalidate();return true;}finally{db.endTransaction();}}
    /**
     * Returns 0 when no timestamp is stored or the stored value is not a number.
     */
    public long providerLibraryTime(){try(Cursor c=getReadableDatabase().rawQuery("SELECT value FROM metadata WHERE key='provider_library'",null)){return c.moveToFirst()?Long.parseLong(c.getString(0)):0L;}catch(NumberFormatException e){return 0L;}}

    // Nedavno dodati filmovi iz lokalnog kataloga.
    public List<PlaylistParser.Entry> recentMovies(int limit){
        List<PlaylistParser.Entry>out=new ArrayList<>();
        List<String>a=new ArrayList<>();
        // Only movies with a known added time are listed. Both filters are applied, since no group
        // is chosen here, and their arguments are appended in the same order as the clauses.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT name,url,grp,stream_id,cover,position,rating FROM vod WHERE added>0"+
                (kidsOnly?kidsClause(a):"")+(hideAdult?adultClause(a):"")+" ORDER BY added DESC LIMIT "+limit,a.toArray(new String[0]))){
            while(c.moveToNext())out.add(new PlaylistParser.Entry(c.getString(0),c.getString(1),c.getString(2),"Movies",c.getString(3),c.getString(4),"",1+c.getLong(5),c.getDouble(6)));
        }
        return out;
    }

}
