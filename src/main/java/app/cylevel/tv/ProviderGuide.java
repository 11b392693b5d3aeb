/*
 * Finds provider credentials in a playlist address of the get.php form, fetches one live stream's
 * programme table from the provider's player_api.php, and turns the JSON into Programme rows
 * sorted by start time, with timeshift addresses for rows that have an archive. load joins the
 * steps: account and streamId must both succeed, then a small cache shared between threads is
 * checked before request and parse run. request follows redirects only while the scheme and
 * authority stay the same as the first address.
 */
package app.cylevel.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderGuide {
    /**
     * Provider base address plus credentials; root is the playlist address with the trailing
     * "/get.php" removed.
     */
    static final class Account {
        final String root;
        final String user;
        final String password;

        Account(String root, String user, String password) {
            this.root = root;
            this.user = user;
            this.password = password;
        }

        /**
         * User and password are percent-encoded, but streamId is appended as given; the ids from
         * streamId are digits only.
         */
        String api(String streamId) {
            return root + "/player_api.php?username=" + encode(user) + "&password=" +
                    encode(password) + "&action=get_simple_data_table&stream_id=" + streamId;
        }
    }

    /**
     * The timestamp is taken when the entry is built, so the cache age counts from when the rows
     * were stored.
     */
    private static final class Cached {
        final long at = System.currentTimeMillis();
        final List<EpgStore.Programme> rows;

        Cached(List<EpgStore.Programme> rows) {
            this.rows = rows;
        }
    }

    /**
     * Insertion-ordered and trimmed to 12 entries, oldest insertion first; re-putting an existing
     * key keeps its old position. Guarded by this object's lock.
     */
    private final LinkedHashMap<String, Cached> cache = new LinkedHashMap<>();

    static Account account(String playlistUrl) {
        try {
            URI uri = URI.create(playlistUrl);
            if (!PlaylistParser.validUrl(playlistUrl) || !uri.getPath().endsWith("/get.php") || uri.getRawQuery() == null) return null;
            Map<String, String> query = new HashMap<>();
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) query.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
            if (!query.containsKey("username") || !query.containsKey("password")) return null;
            // Subtracting 8 removes exactly "/get.php".
            return new Account(uri.getScheme() + "://" + uri.getRawAuthority() +
                    uri.getPath().substring(0, uri.getPath().length() - 8),
                    query.get("username"), query.get("password"));
        } catch (Exception ignored) {
            return null;
        }
    }

    static String encode(String value) {
        try {
            // URLEncoder writes a space as '+', which is replaced with %20 because the value is
            // also used in path segments.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Only "Live TV" entries get an id: the last path segment, minus .ts or .m3u8, must be all
     * digits. For example, /live/u/p/1234.ts gives "1234". Anything else gives "", meaning no
     * guide.
     */
    static String streamId(PlaylistParser.Entry entry) {
        if (!entry.type.equals("Live TV")) return "";
        try {
            String path = URI.create(entry.url).getPath();
            String id = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.(ts|m3u8)$", "");
            return id.matches("[0-9]+") ? id : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    synchronized void clear() {
        cache.clear();
    }

    /**
     * The lock is held only around map access, so the network fetch runs unlocked and two threads
     * may both fetch; the later put wins. Exceptions from request or parse propagate, and nothing
     * is cached in that case.
     */
    List<EpgStore.Programme> load(String playlist, PlaylistParser.Entry entry) throws Exception {
        Account account = account(playlist);
        String id = streamId(entry);
        if (account == null || id.isEmpty()) return Collections.emptyList();
        String key = playlist + "\n" + id;
        Cached cached;
        synchronized (this) {
            cached = cache.get(key);
        }
        // Cached listings stay valid for five minutes.
        if (cached != null && System.currentTimeMillis() - cached.at < 300_000L) {
            return cached.rows;
        }
        List<EpgStore.Programme> rows = parse(account, id, entry.url,
                request(account.api(id)), System.currentTimeMillis());
        synchronized (this) {
            cache.put(key, new Cached(rows));
            while (cache.size() > 12) cache.remove(cache.keySet().iterator().next());
        }
        return rows;
    }

    /**
     * Timestamps arrive in seconds and are scaled to milliseconds. stop falls back to
     * end_timestamp. A missing epg_listings array gives an empty list, and at most the first 4000
     * rows are read.
     */
    static List<EpgStore.Programme> parse(Account account, String streamId, String liveUrl,
            String body, long now) throws Exception {
        JSONArray rows = new JSONObject(body).optJSONArray("epg_listings");
        if (rows == null) return Collections.emptyList();
        // 172,800,000 ms is 48 hours ahead; 2,678,400,000 ms is 31 days back.
        long future = 172_800_000L, past = 2_678_400_000L;
        List<EpgStore.Programme> programmes = new ArrayList<>();
        for (int index = 0; index < Math.min(rows.length(), 4000); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            long start = row.optLong("start_timestamp") * 1000,
                    stop = row.optLong("stop_timestamp", row.optLong("end_timestamp")) * 1000;
            // A missing start reads as 0 and is dropped here, as are rows ending before the back
            // window or starting after the forward window.
            if (start <= 0 || stop <= start || stop < now - past || start > now + future) continue;
            String title = decode(row.optString("title"), 512),
                    description = decode(row.optString("description"), 4000);
            if (title.isEmpty()) continue;
            // A replay address is built only for programmes that have already started, and stop is
            // capped at now, so a running programme counts only its elapsed part. has_archive may
            // be the string "1" or boolean true.
            String replay = (row.optString("has_archive").equals("1") || row.optBoolean("has_archive")) && start < now ?
                    replay(account, streamId, liveUrl, start, Math.min(stop, now),
                            row.optString("start")) : "";
            programmes.add(new EpgStore.Programme(start, stop, title, description, replay));
        }
        programmes.sort(Comparator.comparingLong(it -> it.start));
        // When there are more than 512 rows, keeps the 512 with the latest starts.
        return programmes.size() > 512 ? new ArrayList<>(programmes.subList(programmes.size() - 512, programmes.size())) : programmes;
    }

    /**
     * Any text that parses as Base64 is decoded as UTF-8; otherwise the raw text is kept. The
     * result is cut to max chars.
     */
    private static String decode(String value, int max) {
        try {
            value = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {}
        return value.substring(0, Math.min(value.length(), max));
    }

    /**
     * Builds root/timeshift/user/password/minutes/stamp/id.ext. A provider start of the form
     * YYYY-MM-DD hh:mm:ss is reused as text, becoming YYYY-MM-DD:hh-mm. Otherwise start is
     * formatted in UTC.
     */
    static String replay(Account account, String streamId, String liveUrl, long start,
            long stop, String providerStart) {
        String stamp;
        if (providerStart.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            stamp = providerStart.substring(0, 10) + ":" + providerStart.substring(11, 16).replace(':', '-');
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            stamp = format.format(new Date(start));
        }
        // A malformed liveUrl throws here and out through parse.
        String extension = URI.create(liveUrl).getPath().endsWith(".m3u8") ? "m3u8" : "ts";
        // Rounds up to whole minutes with a minimum of 1: 90,001 ms gives (90,001 + 59,999) /
        // 60,000 = 2.
        long minutes = Math.max(1, (stop - start + 59_999) / 60_000);
        return account.root + "/timeshift/" + encode(account.user) + "/" + encode(account.password) +
                "/" + minutes + "/" + stamp + "/" + streamId + "." + extension;
    }

    /**
     * Makes at most five attempts. A redirect to another scheme or authority throws, and so does a
     * sixth hop. Only status 200 returns a body, read fully into memory as UTF-8.
     */
    private static String request(String url) throws Exception {
        URL start = new URL(url), current = start;
        for (int i = 0; i < 5; i++) {
            if (!current.getProtocol().equals(start.getProtocol()) ||
                    !current.getAuthority().equals(start.getAuthority())) throw new IOException("EPG redirect changed origin");
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // Redirects are handled manually so the origin check above runs on every hop.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "MKD/0.9 (Android TV)");
            connection.setRequestProperty("Accept", "application/json");
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException();
                    // Relative Location values resolve against the current address.
                    current = new URL(current, location);
                    continue;
                }
                if (status != 200) throw new IOException("EPG HTTP " + status);
                // The body is limited to 4 MiB, with a deadline 30 seconds from now.
                try (InputStream input = new PlaylistLoader.LimitedInputStream(connection.getInputStream(),
                        4 * 1024 * 1024, System.nanoTime() + 30_000_000_000L);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                    return output.toString("UTF-8");
                }
            } finally {
                // Runs on every exit, including the redirect continue.
                connection.disconnect();
            }
        }
        throw new IOException("EPG redirects");
    }

}
