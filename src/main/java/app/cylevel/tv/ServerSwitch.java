package app.cylevel.tv;

import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * For each configured mirror server, remembers which other server last worked, for KEEP_MS (12
 * hours). The server list is stored newline-joined in prefs.
 */
final class ServerSwitch {
    static final long KEEP_MS = 12 * 60 * 60 * 1000L;
    private static final String SERVERS = "mirror_servers";
    private static final String TO = "server_to:";
    private static final String UNTIL = "server_until:";
    private final SharedPreferences prefs;

    ServerSwitch(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * A null list keeps the stored one. Entries that fail base() are dropped, and the rest are
     * stored in canonical form so later lookups compare equal.
     */
    void setServers(JSONArray list) {
        if (list == null) return;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            String url = base(list.optString(i));
            if (url != null) out.append(out.length() > 0 ? "\n" : "").append(url);
        }
        prefs.edit().putString(SERVERS, out.toString()).apply();
    }

    List<String> servers() {
        String raw = prefs.getString(SERVERS, "");
        List<String> out = new ArrayList<>();
        for (String line : raw.split("\n")) if (!line.isEmpty()) out.add(line);
        return out;
    }

    // The first configured server that url lies under, or null when there is none.
    String baseOf(String url) {
        for (String server : servers()) {
            // The first match wins, so order matters when one server's path lies under another's.
            if (rest(url, server) != null) return server;
        }
        return null;
    }

    // The stream address to play: moved to the working mirror while one is still
    // remembered in time.
    String route(String url) {
        String base = baseOf(url);
        if (base != null) {
            String working = prefs.getString(TO + base, "");
            if (!working.isEmpty() && !working.equals(base)
                    && prefs.getLong(UNTIL + base, 0) >= System.currentTimeMillis()
                    && servers().contains(working)) {
                return working + rest(url, base);
            }
        }
        return url;
    }

    // url moved to the next configured server not yet in tried, or null when all
    // have been tried.
    String alternative(String url, Set<String> tried) {
        String base = baseOf(url);
        if (base == null) return null;
        // tried is changed in place: the current base and the returned server are both added, so
        // repeated calls walk the list once.
        tried.add(base);
        for (String server : servers()) {
            if (!tried.contains(server)) {
                tried.add(server);
                return server + rest(url, base);
            }
        }
        return null;
    }

    // Playback worked on "to" after starting from "from": remember the switch for
    // KEEP_MS. Working on the same server clears the memory.
    void worked(String from, String to) {
        String fromBase = baseOf(from), toBase = baseOf(to);
        if (fromBase == null || toBase == null) return;
        if (fromBase.equals(toBase)) {
            clear(fromBase);
            return;
        }
        prefs.edit().putString(TO + fromBase, toBase)
                .putLong(UNTIL + fromBase, System.currentTimeMillis() + KEEP_MS).apply();
    }

    void clear(String base) {
        prefs.edit().remove(TO + base).remove(UNTIL + base).apply();
    }

    // Canonical scheme://host[:port]/path of an http(s) address, with default ports
    // and trailing slashes removed, or null.
    static String base(String raw) {
        try {
            URI uri = URI.create(raw.trim());
            String scheme = uri.getScheme(), host = uri.getHost();
            if (scheme == null || host == null
                    || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) return null;
            int port = uri.getPort();
            String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
            int defaultPort = normalizedScheme.equals("https") ? 443 : 80;
            if (port == defaultPort) port = -1;
            String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/+$", "");
            return normalizedScheme + "://" + host.toLowerCase(Locale.ROOT) +
                    (port > 0 ? ":" + port : "") + path;
        } catch (Exception ignored) {
            return null;
        }
    }

    // The part of raw that follows the server address `base`, as a raw path
    // (plus query), or null when the two differ in origin or do not line up on a
    // segment boundary.
    static String rest(String raw, String base) {
        try {
            URI uri = URI.create(raw.trim());
            String origin = base(uri.getScheme() + "://" + uri.getRawAuthority());
            if (origin == null) return null;
            String itemPath = uri.getRawPath() == null ? "" : uri.getRawPath();
            URI serverUri = URI.create(base);
            String serverPath = serverUri.getRawPath() == null ? "" : serverUri.getRawPath();
            if (!origin.equals(base(serverUri.getScheme() + "://" + serverUri.getRawAuthority()))) return null;
            // Matches on a segment boundary only: server path "/a" takes "/a" and "/a/x" but not
            // "/ab". An empty server path takes any path.
            if (!serverPath.isEmpty() && !itemPath.equals(serverPath) && !itemPath.startsWith(serverPath + "/")) return null;
            return itemPath.substring(serverPath.length()) + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        } catch (Exception ignored) {
            return null;
        }
    }
}
