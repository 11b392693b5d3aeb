/*
 * Keeps an XMLTV programme guide per source in SQLite, downloads it over HTTP and answers guide
 * lookups for a playlist entry. download follows redirects itself, detects gzip from the first
 * bytes, and passes a size- and time-limited stream to importXML. importXML replaces every row of
 * that source inside one transaction. guide resolves the channel from the entry's epg id, or from
 * a unique lowercase display name, and returns the upcoming programmes. Times are stored as epoch
 * milliseconds produced by timestamp.
 */
package app.cylevel.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

final class EpgStore extends SQLiteOpenHelper {
    /**
     * Row returned by guide; guide uses the four-argument constructor, so replayUrl is "" for rows
     * read from the database.
     */
    static final class Programme {
        final long start, stop; final String title, description, replayUrl;
        Programme(long start, long stop, String title, String description) { this(start, stop, title, description, ""); }
        Programme(long start, long stop, String title, String description, String replayUrl) {
            this.start = start; this.stop = stop; this.title = title; this.description = description; this.replayUrl = replayUrl; }
    }
    /**
     * Write-ahead logging lets guide read the last committed data while importXML holds its write
     * transaction open.
     */
    EpgStore(Context context) { super(context, "mkd-epg.db", null, 1); setWriteAheadLoggingEnabled(true); }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE programmes(source TEXT,channel TEXT,start INTEGER,stop INTEGER,title TEXT,description TEXT)");
        db.execSQL("CREATE INDEX guide_channel_time ON programmes(source,channel,start,stop)");
        db.execSQL("CREATE TABLE channels(source TEXT,id TEXT,name TEXT)");
        db.execSQL("CREATE INDEX guide_name ON channels(source,name)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    /**
     * Parses an XMLTV time of the form digits plus an optional "+hhmm"/"-hhmm" zone; null or any
     * malformed value yields 0, which importXML rejects through its start > 0 check.
     */
    static long timestamp(String value) {
        if (value == null) return 0;
        try {
            String[] parts = value.trim().split("\\s+"); String date = parts[0];
            // A 12-digit value has no seconds, so "00" is appended to reach the 14 digits the
            // pattern needs.
            if (date.length() == 12) date += "00"; if (date.length() != 14) return 0;
            String zone = parts.length > 1 ? parts[1] : "+0000"; if (!zone.matches("[+-]\\d{4}")) return 0;
            // XMLTV onbekende tijdzone = UTC; nooit lokaal "0000" aannemen.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            format.setLenient(false); return format.parse(date + " " + zone).getTime();
        } catch (Exception error) { return 0; }
    }
    /**
     * Returns at most 40 programmes for the entry's channel that have not yet ended, in start
     * order, or an empty list when the channel cannot be resolved.
     */
    List<Programme> guide(String source, PlaylistParser.Entry entry, long now) {
        SQLiteDatabase db = getReadableDatabase(); String channel = entry.epgId;
        if (channel.isEmpty()) {
            // Names are stored trimmed and lowercased, so the title is normalised the same way;
            // LIMIT 2 is enough to tell a unique match from an ambiguous one.
            try (Cursor c = db.rawQuery("SELECT id FROM channels WHERE source=? AND name=? LIMIT 2", new String[]{source, entry.title.trim().toLowerCase(Locale.ROOT)})) {
                if (c.getCount() != 1) return Collections.emptyList();
                c.moveToFirst(); channel = c.getString(0);
            }
        }
        List<Programme> out = new ArrayList<>();
        // stop > now keeps the programme currently on air as well as later ones.
        try (Cursor c = db.rawQuery("SELECT start,stop,title,description FROM programmes WHERE source=? AND channel=? AND stop>? ORDER BY start LIMIT 40",
                new String[]{source, channel, Long.toString(now)})) {
            while (c.moveToNext()) out.add(new Programme(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3)));
        }
        return out;
    }
    /**
     * Returns the number of programme rows inserted; on any exception the transaction rolls back,
     * so the previous guide for this source stays intact.
     */
    long importXML(String source, InputStream input, long importStartedAt) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        XmlPullParser parser = Xml.newPullParser();
        // Doctype declarations are not processed; the DOCDECL check below rejects internal subsets
        // and entity declarations outright.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(input, null); db.beginTransaction(); long rows = 0; StringBuilder text = new StringBuilder();
        try (SQLiteStatement insert = db.compileStatement("INSERT INTO programmes VALUES(?,?,?,?,?,?)");
             SQLiteStatement insertChannel = db.compileStatement("INSERT INTO channels VALUES(?,?,?)")) {
            // Old rows are deleted inside the same transaction, so readers never see a
            // half-replaced guide.
            db.delete("programmes", "source=?", new String[]{source}); db.delete("channels", "source=?", new String[]{source});
            String channel = "", current = "", title = "", description = ""; String channelId = "", channelName = "";
            long start = 0, stop = 0; boolean xmltv = false;
            // nextToken rather than next, so that DOCDECL, CDSECT and ENTITY_REF events reach the
            // checks below.
            for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
                // Lets a cancelled import thread stop early; the exception rolls the transaction
                // back.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (event == XmlPullParser.DOCDECL && (parser.getText().contains("[") || parser.getText().contains("ENTITY")))
                    throw new IOException("XML entities unsupported");
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName(); if (name.equals("tv")) xmltv = true;
                    // Each programme element resets title and description, so values never carry
                    // over from the previous programme.
                    if (name.equals("programme")) { channel = parser.getAttributeValue(null, "channel");
                        start = timestamp(parser.getAttributeValue(null, "start")); stop = timestamp(parser.getAttributeValue(null, "stop")); title = ""; description = ""; }
                    if (name.equals("channel")) { channelId = parser.getAttributeValue(null, "id"); channelName = ""; }
                    // current names the open text element; text from other elements is ignored
                    // while it is empty.
                    if (name.equals("title") || name.equals("desc") || name.equals("display-name")) { text.setLength(0); current = name; }
                } else if ((event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF)
                        && !current.isEmpty()) {
                    // Each element's text is capped at 16000 characters; for example, with 15990
                    // characters already buffered, only the first 10 characters of the next chunk
                    // are kept.
                    String value = parser.getText(); if (value != null && text.length() < 16000)
                        text.append(value, 0, Math.min(value.length(), 16000 - text.length()));
                } else if (event == XmlPullParser.END_TAG) { String name = parser.getName();
                    // Only the first title, desc and display-name are kept, so a repeated element
                    // in another language does not overwrite it.
                    if (name.equals(current)) { if (name.equals("title") && title.isEmpty()) title = text.toString();
                        if (name.equals("desc") && description.isEmpty()) description = text.toString();
                        if (name.equals("display-name") && channelName.isEmpty()) channelName = text.toString(); current = ""; }
                    if (name.equals("channel") && channelId != null && !channelName.isEmpty()) {
                        insertChannel.bindString(1, source); insertChannel.bindString(2, channelId);
                        insertChannel.bindString(3, channelName.trim().toLowerCase(Locale.ROOT)); insertChannel.executeInsert(); }
                    // Keeps programmes that overlap a window from 6 hours before to 48 hours after
                    // importStartedAt; a programme that ended 7 hours before the import started is
                    // dropped.
                    if (name.equals("programme") && channel != null && start > 0 && stop > start &&
                            stop > importStartedAt - 6 * 3600000L && start < importStartedAt + 48 * 3600000L && !title.isEmpty()) {
                        // Stops imports of more than 500,000 programmes instead of filling
                        // storage.
                        rows++; if (rows > 500_000) throw new IOException("Guide too large");
                        insert.bindString(1, source); insert.bindString(2, channel); insert.bindLong(3, start); insert.bindLong(4, stop);
                        insert.bindString(5, title); insert.bindString(6, description); insert.executeInsert(); }
                }
            }
            // A document with no tv element is rejected, and the deletes above roll back.
            if (!xmltv) throw new IOException("Not XMLTV");
            db.setTransactionSuccessful(); return rows;
        } finally { db.endTransaction(); }
    }
    /**
     * Fetches an XMLTV guide and imports it for source, returning the row count from importXML.
     */
    long download(String source, String address) throws Exception {
        if (!PlaylistParser.validUrl(address)) throw new IOException("Invalid EPG URL");
        URL url = new URL(address); Set<String> seen = new HashSet<>();
        // One five-minute deadline covers the whole operation: every redirect and the body stream,
        // which receives it through LimitedInputStream.
        long deadline = System.nanoTime() + 5 * 60_000_000_000L;
        // Allows the first request plus up to 8 redirects, nine requests in all.
        for (int redirect = 0; redirect <= 8; redirect++) {
            if (!seen.add(url.toString())) throw new IOException("Redirect loop");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so that each Location can be checked with validUrl
            // before it is requested.
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "MKD/0.8 (Android TV)"); connection.setRequestProperty("Accept-Encoding", "gzip");
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location"); if (location == null) throw new IOException();
                    // A relative Location is resolved against the current URL.
                    url = new URL(url, location); if (!PlaylistParser.validUrl(url.toString())) throw new IOException(); continue;
                } if (status != 200) throw new IOException("HTTP " + status);
                try (PushbackInputStream remote = new PushbackInputStream(new BufferedInputStream(connection.getInputStream()), 2)) {
                    byte[] prefix = new byte[2]; int count = 0;
                    // Reads up to two bytes, looping because a single read may return fewer.
                    while (count < 2) { int read = remote.read(prefix, count, 2 - count); if (read < 0) break; count += read; }
                    if (count > 0) remote.unread(prefix, 0, count);
                    // 0x1f 0x8b is the gzip magic number, so compressed bodies are detected even
                    // without a Content-Encoding header; the bytes were pushed back, so the stream
                    // starts from the beginning.
                    InputStream body = count == 2 && (prefix[0] & 255) == 0x1f && (prefix[1] & 255) == 0x8b
                            ? new GZIPInputStream(remote) : remote;
                    // The body is capped at 128 MiB, and the programme window is measured from the
                    // current time.
                    return importXML(source, new PlaylistLoader.LimitedInputStream(
                            body, 128 * 1024 * 1024L, deadline), System.currentTimeMillis());
                }
            } finally { connection.disconnect(); }
        }
        // Reached once all nine requests have ended in redirects.
        throw new IOException("Too many redirects");
    }
}
