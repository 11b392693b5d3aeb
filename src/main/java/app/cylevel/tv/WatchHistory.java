/*
 * Keeps viewing history per source in SQLite: a capped recently-watched list per kind, resume
 * positions, finished markers and the last episode chosen per series. Playback reports go through
 * position(), which turns each report into a resume point, a finished marker, or the removal of
 * both the resume row and the matching "Continue" recent entry. continueWatching and progressRows
 * join resume rows to "Continue" recent rows for their titles and artwork. The import methods
 * merge rows from elsewhere by comparing timestamps, so a stored row at least as new is kept.
 */
package app.cylevel.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WatchHistory extends SQLiteOpenHelper {
    /**
     * Cap on rows per (source, kind) pair; watched() trims to it and recent() reads at most this
     * many.
     */
    static final int RECENT_LIMIT = 60;
    /**
     * Milliseconds: a position under one minute is not kept as a resume point, and a position in
     * the last three minutes counts as finished, e.g. duration 3,600,000 with position 3,500,000
     * is past 3,420,000.
     */
    static final long MIN_RESUME = 60_000, END_MARGIN = 180_000;

    /**
     * Pairs an entry with its saved position and duration in milliseconds, as read from the
     * progress table.
     */
    static final class Progress {
        final PlaylistParser.Entry entry;
        final long position, duration;
        Progress(PlaylistParser.Entry entry, long position, long duration) {
            this.entry = entry; this.position = position; this.duration = duration;
        }
    }
    
    /**
     * One row of the episodes table, which holds a single episode per series.
     */
    static final class Episode {
        final String seriesId, url, label; final int season, number;
        Episode(String seriesId, String url, String label, int season, int number) {
            this.seriesId = seriesId; this.url = url; this.label = label; this.season = season; this.number = number;
        }
    }

    WatchHistory(Context context) {
        // Version 2 added the finished table, which onUpgrade creates for version 1 databases;
        // write-ahead logging lets reads run while a write is in progress.
        super(context, "mkd-history.db", null, 2);
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The primary key on (source, kind, url) makes a repeat watch replace its row instead of
        // adding a duplicate; the index serves the per-kind ordering by watched time.
        db.execSQL("CREATE TABLE recent(source TEXT NOT NULL,kind TEXT NOT NULL,url TEXT NOT NULL,title TEXT NOT NULL,grp TEXT NOT NULL,type TEXT NOT NULL,epg_id TEXT NOT NULL,logo TEXT NOT NULL,description TEXT NOT NULL,number INTEGER NOT NULL,rating REAL NOT NULL,watched INTEGER NOT NULL,PRIMARY KEY(source,kind,url))");
        db.execSQL("CREATE INDEX recent_time ON recent(source,kind,watched)");
        db.execSQL("CREATE TABLE progress(source TEXT NOT NULL,url TEXT NOT NULL,position INTEGER NOT NULL,duration INTEGER NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(source,url))");
        db.execSQL("CREATE TABLE finished(source TEXT NOT NULL,url TEXT NOT NULL,at INTEGER NOT NULL,PRIMARY KEY(source,url))");
        // Keyed by (source, series_id), so saving an episode replaces the series' earlier one.
        db.execSQL("CREATE TABLE episodes(source TEXT NOT NULL,series_id TEXT NOT NULL,url TEXT NOT NULL,label TEXT NOT NULL,season INTEGER NOT NULL,number INTEGER NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(source,series_id))");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS keeps this harmless if the table is already there.
        if (oldVersion < 2) db.execSQL("CREATE TABLE IF NOT EXISTS finished(source TEXT NOT NULL,url TEXT NOT NULL,at INTEGER NOT NULL,PRIMARY KEY(source,url))");
    }

    void watched(String source, String kind, PlaylistParser.Entry entry) {
        // The insert and the trim run in one transaction so the list is never seen above its cap.
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            // VALUES is positional, so this order must follow the CREATE TABLE columns, with the
            // current time going into watched.
            db.execSQL("INSERT OR REPLACE INTO recent VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{source, kind, entry.url, entry.title, entry.group, entry.type, entry.epgId, entry.logo, entry.description, entry.number, entry.rating, System.currentTimeMillis()});
            // Deletes every url outside the newest RECENT_LIMIT for this source and kind; the 61st
            // distinct url drops the oldest.
            db.execSQL("DELETE FROM recent WHERE source=? AND kind=? AND url NOT IN (SELECT url FROM recent WHERE source=? AND kind=? ORDER BY watched DESC LIMIT " + RECENT_LIMIT + ")", new Object[]{source, kind, source, kind});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    List<PlaylistParser.Entry> recent(String source, String kind) {
        List<PlaylistParser.Entry> out = new ArrayList<>();
        // Column order matches the Entry constructor's argument order, title first, then url.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT title,url,grp,type,epg_id,logo,description,number,rating FROM recent WHERE source=? AND kind=? ORDER BY watched DESC LIMIT " + RECENT_LIMIT, new String[]{source, kind})) {
            while (c.moveToNext()) out.add(new PlaylistParser.Entry(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getLong(7), c.getDouble(8)));
        }
        return out;
    }

    /** Entries with a saved resume point, most recently updated first. */
    List<Progress> continueWatching(String source, int limit) {
        List<Progress> out = new ArrayList<>();
        // The inner join skips resume rows that have no "Continue" recent entry for the same url.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT r.title,r.url,r.grp,r.type,r.epg_id,r.logo,r.description,r.number,r.rating,p.position,p.duration FROM progress p JOIN recent r ON r.source=p.source AND r.url=p.url AND r.kind='Continue' WHERE p.source=? ORDER BY p.updated DESC LIMIT " + limit, new String[]{source})) {
            while (c.moveToNext()) out.add(new Progress(new PlaylistParser.Entry(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getLong(7), c.getDouble(8)), c.getLong(9), c.getLong(10)));
        }
        return out;
    }

    void forget(String source, String url) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("progress", "source=? AND url=?", new String[]{source, url});
        // Clears the same two rows as position() does for a finished or too-early report.
        db.delete("recent", "source=? AND kind='Continue' AND url=?", new String[]{source, url});
    }

    /**
     * "Continue" entries are left in place so continueWatching can still join them.
     */
    void clearRecent(String source) { getWritableDatabase().delete("recent", "source=? AND kind<>'Continue'", new String[]{source}); }

    /** Number of recent entries stored for a source and kind. */
    long recentCount(String source, String kind) {
        return DatabaseUtils.longForQuery(getReadableDatabase(),
            "SELECT COUNT(*) FROM recent WHERE source=? AND kind=?", new String[]{source, kind});
    }

    void position(String source, String url, long position, long duration) {
        SQLiteDatabase db = getWritableDatabase();
        // Only a known, positive duration can mark an item finished.
        if (duration > 0 && position > duration - END_MARGIN) {
            db.execSQL("INSERT OR REPLACE INTO finished VALUES(?,?,?)", new Object[]{source, url, System.currentTimeMillis()});
        }
        // A report of 30,000 ms, or one inside the end margin, removes any resume point instead of
        // saving one.
        if (position < MIN_RESUME || (duration > 0 && position > duration - END_MARGIN)) {
            db.delete("progress", "source=? AND url=?", new String[]{source, url});
            db.delete("recent", "source=? AND kind='Continue' AND url=?", new String[]{source, url});
            return;
        }
        // A negative duration is stored as 0, which progress() treats as no usable fraction.
        db.execSQL("INSERT OR REPLACE INTO progress VALUES(?,?,?,?,?)", new Object[]{source, url, position, Math.max(0, duration), System.currentTimeMillis()});
    }

    /** Saved fraction watched (0..1), or -1 when there is no usable resume point. */
    float progress(String source, String url) {
        // A url with neither a resume point nor a finished marker is absent from the map and
        // becomes -1 here.
        Float v = progress(source, Collections.singletonList(url)).get(url);
        return v == null ? -1f : v;
    }

    /** Bulk lookup of watched fractions; one primary-key query per url. */
    Map<String, Float> progress(String source, Collection<String> urls) {
        Map<String, Float> out = new HashMap<>();
        if (urls.isEmpty()) return out;
        SQLiteDatabase db = getReadableDatabase();
        for (String url : urls) {
            try (Cursor c = db.rawQuery("SELECT position,duration FROM progress WHERE source=? AND url=?", new String[]{source, url})) {
                if (c.moveToFirst() && c.getLong(1) > 0) {
                    // Capped at 0.99 so a resume point never reads as complete; 1,800,000 of
                    // 3,600,000 gives 0.5.
                    out.put(url, Math.min(0.99f, (float) c.getLong(0) / c.getLong(1)));
                    continue;
                }
            }
            // Without a usable resume point, a finished marker counts as fully watched.
            try (Cursor f = db.rawQuery("SELECT 1 FROM finished WHERE source=? AND url=?", new String[]{source, url})) {
                // Reached only when there is no row or its duration is 0.
                if (f.moveToFirst()) out.put(url, 1f);
            }
        }
        return out;
    }

    /** Raw resume rows: url, position, duration, updated (+ title, logo, group
     * and type from the Continue entry when known). */
    List<String[]> progressRows(String source) {
        List<String[]> out = new ArrayList<>();
        // LEFT JOIN keeps resume rows without a "Continue" entry, with empty strings for their
        // metadata; numbers come back as text.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT p.url,p.position,p.duration,p.updated,IFNULL(r.title,''),IFNULL(r.logo,''),IFNULL(r.grp,''),IFNULL(r.type,'') FROM progress p LEFT JOIN recent r ON r.source=p.source AND r.kind='Continue' AND r.url=p.url WHERE p.source=? ORDER BY p.updated DESC LIMIT 300", new String[]{source})) {
            while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7)});
        }
        return out;
    }

    /** Completed URLs with their time, newest first and bounded. */
    List<String[]> finishedRows(String source) {
        List<String[]> out = new ArrayList<>();
        // The "at" time is returned as text.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT url,at FROM finished WHERE source=? ORDER BY at DESC LIMIT 2000", new String[]{source})) {
            while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        }
        return out;
    }

    /** Import a resume row unless a stored progress or finished entry is as new or newer. */
    boolean importProgress(String source, String url, long position, long duration, long updated) {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT updated FROM progress WHERE source=? AND url=?", new String[]{source, url})) {
            // An equal timestamp also keeps the stored row.
            if (c.moveToFirst() && c.getLong(0) >= updated) return false;
        }
        try (Cursor f = db.rawQuery("SELECT at FROM finished WHERE source=? AND url=?", new String[]{source, url})) {
            // A finish recorded at or after the imported time wins over the resume row.
            if (f.moveToFirst() && f.getLong(0) >= updated) return false;
        }
        // Unlike position(), this stores the values without the minimum, end-margin or
        // non-negative checks.
        db.execSQL("INSERT OR REPLACE INTO progress VALUES(?,?,?,?,?)", new Object[]{source, url, position, duration, updated});
        return true;
    }

    void importFinished(String source, String url, long at) {
        SQLiteDatabase db = getWritableDatabase();
        // Replaces any stored finish time for this url with the imported one.
        db.execSQL("INSERT OR REPLACE INTO finished VALUES(?,?,?)", new Object[]{source, url, at});
        // Only rows not newer than the finish are removed, so a resume point saved after it
        // survives.
        db.execSQL("DELETE FROM progress WHERE source=? AND url=? AND updated<=?", new Object[]{source, url, at});
        db.execSQL("DELETE FROM recent WHERE source=? AND kind='Continue' AND url=? AND watched<=?", new Object[]{source, url, at});
    }

    /** {position, duration}, or {0, 0} if nothing is saved. */
    long[] resumeInfo(String source, String url) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT position,duration FROM progress WHERE source=? AND url=?", new String[]{source, url})) {
            // A missing row gives {0, 0}.
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : new long[]{0, 0};
        }
    }

    long resumeAt(String source, String url) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT position FROM progress WHERE source=? AND url=?", new String[]{source, url})) {
            // Returns 0 when no resume row exists.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    // ---- series episode memory: last episode per series ----------------

    void episode(String source, String seriesId, String url, String label, int season, int number) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO episodes VALUES(?,?,?,?,?,?,?)",
            new Object[]{source, seriesId, url, label, season, number, System.currentTimeMillis()});
    }

    Episode lastEpisode(String source, String seriesId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT url,label,season,number FROM episodes WHERE source=? AND series_id=?", new String[]{source, seriesId})) {
            // Returns null when the series has no saved episode.
            return c.moveToFirst() ? new Episode(seriesId, c.getString(0), c.getString(1), c.getInt(2), c.getInt(3)) : null;
        }
    }

    static String clock(long millis) {
        // 3,725,000 ms gives 3725 s, so h=1, m=2, s=5 and "1:02:05"; 65,000 ms gives "1:05".
        // Locale.US keeps the digits ASCII.
        long seconds = millis / 1000, h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h >= 1 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                      : String.format(Locale.US, "%d:%02d", m, s);
    }
}
