/*
 * Fetches a channel-ordering JSON document for a playlist's host from a fixed portal endpoint, and
 * builds lookup keys for channels. fetch reduces the playlist URL to its lowercased host plus any
 * explicit non-default port. It reads at most 1.5 MB within 10 s and rejects non-200 responses or
 * more than 500 groups. key prefers a numeric stream id from the path, then the EPG id, then a
 * normalised title.
 */
package app.cylevel.tv;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

final class ChannelOrderService {
    private static final java.util.regex.Pattern STREAM =
            java.util.regex.Pattern.compile("/([0-9]+)(?:\\.(?:ts|m3u8))?$", java.util.regex.Pattern.CASE_INSENSITIVE);

    static JSONObject fetch(String playlist) throws Exception {
        URL source = new URL(playlist);
        String key = source.getHost().toLowerCase(Locale.ROOT)
                + (source.getPort() > 0 && source.getPort() != source.getDefaultPort() ? ":" + source.getPort() : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://portal.example/api/channel-order?host=" + java.net.URLEncoder.encode(key, "UTF-8"))
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        try {
            // Redirects are not followed, so a 3xx response also fails here.
            if (connection.getResponseCode() != 200) throw new IOException();
            try (PlaylistLoader.LimitedInputStream in = new PlaylistLoader.LimitedInputStream(
                    connection.getInputStream(), 1_500_000L, System.nanoTime() + 10_000_000_000L);
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                JSONObject value = new JSONObject(new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
                if (value.getJSONArray("groups").length() > 500) throw new IOException();
                return value;
            }
        } finally {
            connection.disconnect();
        }
    }

    static String key(String url, String epgId, String title) {
        String path = URI.create(url).getPath();
        java.util.regex.Matcher stream = STREAM.matcher(path == null ? "" : path);
        // "/live/123.m3u8" gives stream:123; the number must end the path.
        if (stream.find()) return "stream:" + stream.group(1);
        if (!epgId.isEmpty()) return "epg:" + epgId;
        // The title is NFKC-normalised, trimmed, has whitespace runs collapsed and is lowercased,
        // so "  News   HD " gives title:news hd.
        return "title:" + Normalizer.normalize(title, Normalizer.Form.NFKC).trim().replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }
}
