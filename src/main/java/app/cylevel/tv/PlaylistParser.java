/*
 * Reads M3U text line by line and emits one Entry for each valid HTTP(S) stream line, using the
 * metadata of the #EXTINF line before it. parse keeps a pending #EXTINF line and a #EXTGRP group
 * until a URL line consumes them, reports EPG addresses from the #EXTM3U header to the sink, and
 * treats any #EXT-X- tag as a single HLS stream. classify sorts each entry into "Live TV",
 * "Movies" or "Series" from its URL path and its names. The list-returning overloads deduplicate
 * by URL, while the sink overload emits everything.
 */
package app.cylevel.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses simple and Xtream-style M3U playlists into immutable entries. */
public final class PlaylistParser {
    /** Receives entries as they are read. */
    public interface EntrySink {
        /**
         * May throw IOException, which parse passes on to its caller.
         */
        void accept(Entry entry) throws IOException;

        /**
         * By default, EPG addresses are ignored.
         */
        default void epgSource(String url) throws IOException {
        }
    }

    /**
     * Unchecked, and every message begins with a code such as "FORMAT:" or "HLS:".
     */
    public static final class ParseException extends IllegalArgumentException {
        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * Matches key="value" or key='value'. The back-reference means only the same quote character
     * ends the value, so tvg-name="It's" is read whole.
     */
    private static final Pattern ATTRS = Pattern.compile("([\\w-]+)=([\"'])(.*?)\\2");
    /**
     * Matches "series", "season", or episode markers such as "s01e02" or "s1 e5", in lowercased
     * text.
     */
    private static final Pattern SERIES = Pattern.compile("series|season|\\bs\\d{1,2}\\s*e\\d{1,3}\\b");
    /**
     * This has no word boundaries, so any name containing "vod" or "film" matches.
     */
    private static final Pattern MOVIES = Pattern.compile("movies?|films?|vod");
    /**
     * Matches the whole path of exactly three segments with a numeric last one, as in
     * /user/pass/123 or /user/pass/123.ts.
     */
    private static final Pattern XTREAM_LIVE = Pattern.compile("/[^/]+/[^/]+/\\d+(\\.(ts|m3u8))?");
    private static final Pattern VOD_FILE = Pattern.compile(".*\\.(mp4|mkv|avi|mov|m4v|wmv|flv|webm)");

    public static final class Entry {
        public final String title;
        public final String url;
        public final String group;
        public final String type;
        public final String epgId;
        public final String logo;
        public final String description;
        /**
         * The entry's 1-based position in parse order. The HLS entry uses the short constructor
         * and gets 0.
         */
        public final long number;
        /**
         * The 9-argument constructor is the only one that sets a rating; the other constructors
         * leave -1.
         */
        public final double rating;

        public Entry(String title, String url, String group, String type) {
            this(title, url, group, type, "", "", "", 0L);
        }

        public Entry(String title, String url, String group, String type, String epgId, String logo, String description, long number) {
            this(title, url, group, type, epgId, logo, description, number, -1);
        }

        public Entry(String title, String url, String group, String type, String epgId, String logo, String description, long number, double rating) {
            this.title = title;
            this.url = url;
            this.group = group;
            this.type = type;
            this.epgId = epgId;
            this.logo = logo;
            this.description = description;
            this.number = number;
            this.rating = rating;
        }
    }

    public static String classify(String group, String title, String url) {
        String path;
        try { path = URI.create(url).getPath(); } catch (Exception ignored) { path = ""; }
        if (path == null) path = "";
        path = path.toLowerCase(Locale.ROOT);
        if (path.contains("/movie/")) return "Movies";
        if (path.contains("/series/")) return "Series";

        String name = (group + " " + title).toLowerCase(Locale.ROOT);
        if (path.contains("/live/") || path.endsWith(".m3u8") || path.endsWith(".ts") || XTREAM_LIVE.matcher(path).matches()) {
            return "Live TV";
        }
        if (VOD_FILE.matcher(path).matches()) {
            return SERIES.matcher(name).find() ? "Series" : "Movies";
        }
        if (SERIES.matcher(name).find()) return "Series";
        if (MOVIES.matcher(name).find()) return "Movies";
        return "Live TV";
    }

    /** Returns the provider stream identifier from common Xtream URL path shapes. */
    public static String streamId(String url) {
        try {
            String path = URI.create(url).getPath();
            String file = path.substring(path.lastIndexOf('/') + 1);
            int dot = file.indexOf('.');
            if (dot >= 0) file = file.substring(0, dot);
            if (file.matches("[0-9]{1,12}")) return file;
        } catch (Exception ignored) {
        }
        return "";
    }

    public static boolean validUrl(String value) {
        try {
            URI uri = URI.create(value);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Validates and parses one HTTP or HTTPS stream per EXTINF entry. */
    public static List<Entry> parse(String playlist) {
        // With no base URL, an HLS file is rejected rather than turned into a stream entry.
        try {
            return parse(new StringReader(playlist), null);
        } catch (IOException impossible) {
            throw new ParseException("READ: The playlist could not be read.");
        }
    }

    public static List<Entry> parse(Reader source, String remoteBase) throws IOException {
        List<Entry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        parse(source, remoteBase, new EntrySink() {
            @Override
            public void accept(Entry entry) {
                if (seen.add(entry.url)) entries.add(entry);
            }
        });
        return entries;
    }

    public static long parse(Reader source, String remoteBase, EntrySink sink) throws IOException {
        // An existing BufferedReader is reused, because readLine relies on mark and reset.
        BufferedReader reader = source instanceof BufferedReader ? (BufferedReader) source : new BufferedReader(source, 32 * 1024);
        String pending = "";
        String groupOverride = "";
        boolean first = true;
        long count = 0;
        String line;
        while ((line = readLine(reader)) != null) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            line = line.trim();
            if (first) {
                // Strips a byte order mark that was decoded as a character, which happens when no
                // mark was detected at the byte level. Blank lines before the first content are
                // skipped.
                line = line.replace("\uFEFF", "").trim();
                if (line.isEmpty()) continue;
                // Content that starts like HTML, XML or JSON fails at once, before any entry is
                // emitted.
                if (line.startsWith("<") || line.startsWith("{") || line.startsWith("[")) {
                    throw new ParseException("FORMAT: The server returned a web page or API response instead of an M3U playlist.");
                }
                first = false;
            }
            // Any HLS tag adds one stream at the download URL, and reading stops at once. Text
            // parsed without a base URL cannot do this and is rejected.
            if (line.startsWith("#EXT-X-")) {
                if (remoteBase == null) {
                    throw new ParseException("HLS: This is a single-stream HLS file. Add its original URL instead.");
                }
                sink.accept(new Entry("Live stream", remoteBase, "Live TV", "Live TV"));
                // Entries emitted before the tag stay with the sink, and the returned count
                // includes them.
                return count + 1L;
            } else if (line.startsWith("#EXTM3U")) {
                Matcher matcher = ATTRS.matcher(line);
                while (matcher.find()) {
                    String key = matcher.group(1).toLowerCase(Locale.ROOT);
                    if (key.equals("x-tvg-url") || key.equals("url-tvg") || key.equals("tvg-url")) {
                        // Only the first of several comma-separated guide URLs is used, and only
                        // if it is a valid URL.
                        String epg = matcher.group(3).split(",")[0].trim();
                        if (validUrl(epg)) sink.epgSource(epg);
                    }
                }
            } else if (line.startsWith("#EXTINF:")) {
                pending = line;
                // A new #EXTINF clears the group override, so #EXTGRP applies only when it appears
                // after the #EXTINF it belongs to.
                groupOverride = "";
            } else if (line.startsWith("#EXTGRP:")) {
                groupOverride = line.substring(8);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // An invalid stream line also discards the pending metadata, so it cannot attach
                // to the next URL.
                if (!validUrl(line)) { pending = ""; continue; }
                Map<String, String> attrs = new HashMap<>();
                // pending may be empty. A bare URL is still accepted, titled "Channel N" and
                // placed in the override group or in "Uncategorised".
                Matcher matcher = ATTRS.matcher(pending);
                while (matcher.find()) attrs.put(matcher.group(1), matcher.group(3));

                // Title follows the first comma outside quoted attribute values.
                int comma = -1;
                char quote = 0;
                // Quote state opens and closes only on the matching character. In #EXTINF:-1
                // tvg-name="A, B",News the quoted comma is skipped and the title is "News".
                for (int i = 0; i < pending.length(); i++) {
                    char character = pending.charAt(i);
                    if (character == '"' || character == '\'') quote = quote == 0 ? character : (quote == character ? 0 : quote);
                    if (character == ',' && quote == 0) { comma = i; break; }
                }
                String title = comma >= 0 ? pending.substring(comma + 1).trim() : attrs.getOrDefault("tvg-name", "Channel " + (count + 1));
                if (title.isEmpty()) title = "Channel " + (count + 1);
                // Order of precedence: the group-title attribute, even when empty, then #EXTGRP,
                // then "Uncategorised".
                String group = attrs.containsKey("group-title") ? attrs.get("group-title")
                    : (groupOverride.isEmpty() ? "Uncategorised" : groupOverride);
                String type = classify(group, title, line);
                String logo = attrs.getOrDefault("tvg-logo", "");
                // A logo that is not a valid HTTP(S) URL is blanked rather than rejecting the
                // entry.
                if (!validUrl(logo)) logo = "";
                // The count rises for every emitted entry, so URLs that a deduplicating sink drops
                // still use up a number.
                sink.accept(new Entry(title, line, group, type, attrs.getOrDefault("tvg-id", ""), logo,
                    attrs.getOrDefault("tvg-description", attrs.getOrDefault("description", "")), ++count));
                pending = "";
            }
        }
        // Fails when no stream line was valid, even if the file had tags.
        if (count == 0) {
            throw new ParseException("FORMAT: No playable HTTP or HTTPS streams were found in the playlist.");
        }
        return count;
    }

    /**
     * Accepts \n, \r\n or a lone \r as line endings. A final line with no newline is still
     * returned, and null means end of input.
     */
    private static String readLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int character;
        while ((character = reader.read()) != -1 && character != '\n') {
            if (character == '\r') {
                // mark and reset restore the character after a lone \r, so the next line does not
                // lose it.
                reader.mark(1);
                if (reader.read() != '\n') reader.reset();
                break;
            }
            // A line may hold 65,536 characters. The next character fails the read before the line
            // is returned.
            if (line.length() >= 64 * 1024) throw new ParseException("FORMAT: A playlist line is too long to read.");
            line.append((char) character);
        }
        return character == -1 && line.length() == 0 ? null : line.toString();
    }
}
