// STAND-IN, not a real service. It plays, on this machine only (127.0.0.1), the four servers the
// app talks to: the viewer's IPTV provider (http :18080, with a mirror on :18081), the
// channel-order portal (https://portal.example), the update server (https://updates.example) and
// the weather service (https://weather.example), the last three on https :443. Every answer is
// computed per request from the data files in stubs/server/data (or -Dstub.data) and the clock.
// Run on its own from the repository root: java stubs/server/stubserver/StubServer.java
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int PROVIDER_PORT = 18080, MIRROR_PORT = 18081, HTTPS_PORT = 443;
    public static final String USER = "demo", PASSWORD = "demo123";
    static final String BASE = "http://127.0.0.1:" + PROVIDER_PORT;
    static final ZoneId SKOPJE = ZoneId.of("Europe/Skopje");
    static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC),
            PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC),
            ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC),
            CLOCK = DateTimeFormatter.ofPattern("HH:mm").withZone(SKOPJE);
    static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)"),
            TIMESHIFT = Pattern.compile("/timeshift/([^/]+)/([^/]+)/(\\d+)/(\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d)/(\\d+)\\.ts"),
            LOGO = Pattern.compile("/logo/(\\d+)\\.png"), APK = Pattern.compile("/downloads/([\\w.-]+\\.apk)");
    static final byte[] MEDIA = media();
    private static boolean started;

    private StubServer() {}

    public static String playlistUrl() {
        return BASE + "/get.php?username=" + USER + "&password=" + PASSWORD + "&type=m3u_plus&output=ts";
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in servers running on 127.0.0.1 (provider :" + PROVIDER_PORT + ", mirror :"
                + MIRROR_PORT + ", portal/updates/weather https :" + HTTPS_PORT + ")");
        System.out.println("Playlist: " + playlistUrl());
        System.out.println("User: " + USER + "  Password: " + PASSWORD);
        Thread.currentThread().join();
    }

    /** Starts every listener once; a port already taken counts as the stand-in already running there. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        // Servers started from a daemon thread get daemon dispatcher threads, so nothing keeps a JVM alive.
        Thread starter = new Thread(() -> {
            for (int port : new int[] {PROVIDER_PORT, MIRROR_PORT, HTTPS_PORT}) {
                try {
                    InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
                    HttpServer server = port == HTTPS_PORT ? https(address) : HttpServer.create(address, 0);
                    server.createContext("/", exchange -> handle(exchange, port));
                    server.setExecutor(pool);
                    server.start();
                } catch (BindException taken) {
                    if (!String.valueOf(taken.getMessage()).contains("in use")) System.err.println("stub server :" + port + ": " + taken);
                } catch (Exception e) {
                    System.err.println("stub server :" + port + ": " + e);
                }
            }
        }, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    static HttpsServer https(InetSocketAddress address) throws Exception {
        Path store = data().resolveSibling("keystore.jks");
        if (!Files.exists(store)) store = Paths.get("stubs/server/keystore.jks");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS", "SUN");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        // Under Robolectric, Conscrypt is the first provider, and SunJSSE's one-time set-up of its
        // curve tables fails through it; so that set-up runs once with Conscrypt briefly removed.
        Provider first = Security.getProviders()[0];
        boolean foreign = !first.getName().toUpperCase().startsWith("SUN");
        if (foreign) Security.removeProvider(first.getName());
        try { context.createSSLEngine(); } finally { if (foreign) Security.insertProviderAt(first, 1); }
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    static Path data() {
        String dir = System.getProperty("stub.data");
        return Paths.get(dir != null ? dir : "stubs/server/data");
    }

    static void handle(HttpExchange ex, int port) {
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> q = query(uri.getRawQuery());
            if (port == HTTPS_PORT) secure(ex, uri.getRawPath(), q);
            else provider(ex, port, uri.getRawPath(), q);
        } catch (Exception e) {
            try { text(ex, 500, "stand-in error: " + e); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- the IPTV provider
    record Channel(int id, String name, String tvg, String group, List<Object> shows, boolean archive, boolean dead) {}

    static List<Channel> channels() throws IOException {
        List<Channel> out = new ArrayList<>();
        for (Object g : list(read("live.json").get("groups"))) {
            Map<String, Object> group = map(g);
            for (Object c : list(group.get("channels"))) {
                Map<String, Object> ch = map(c);
                out.add(new Channel((int) num(ch.get("id")), (String) ch.get("name"), (String) ch.getOrDefault("tvg", ""),
                        (String) group.get("name"), list(group.get("shows")), Boolean.TRUE.equals(ch.get("archive")),
                        Boolean.TRUE.equals(ch.get("dead"))));
            }
        }
        return out;
    }

    static Channel channel(long id) throws IOException {
        for (Channel c : channels()) if (c.id == id) return c;
        return null;
    }

    static void provider(HttpExchange ex, int port, String path, Map<String, String> q) throws Exception {
        boolean known = USER.equals(q.get("username")) && PASSWORD.equals(q.get("password"));
        Matcher m;
        if (path.equals("/get.php") || path.equals("/xmltv.php") || path.equals("/player_api.php")) {
            if (!known) text(ex, 401, "Wrong username or password");
            else if (path.equals("/get.php")) send(ex, 200, "audio/x-mpegurl; charset=utf-8", utf8(m3u()));
            else if (path.equals("/xmltv.php")) send(ex, 200, "application/xml; charset=utf-8", utf8(xmltv()));
            else api(ex, q);
        } else if ((m = LOGO.matcher(path)).matches()) {
            send(ex, 200, "image/png", logo(Integer.parseInt(m.group(1))));
        } else if ((m = STREAM.matcher(path)).matches()) {
            boolean creds = USER.equals(decode(m.group(2))) && PASSWORD.equals(decode(m.group(3)));
            long id = Long.parseLong(m.group(4));
            String kind = m.group(1), ext = m.group(5);
            if (kind.equals("live")) {
                Channel c = channel(id);
                // A real provider streams the channel's programme. This stub answers every known
                // live channel with the same few kilobytes of filler. A channel flagged dead fails
                // with 503 only on the main port, so the mirror port still plays it.
                if (!creds || c == null || !ext.equals("ts")) text(ex, 404, "No such stream");
                else if (c.dead && port == PROVIDER_PORT) text(ex, 503, "Stream unavailable on this server");
                else send(ex, 200, "video/mp2t", MEDIA);
            } else {
                Map<String, Object> item = kind.equals("movie") ? movie(id) : episode(id);
                // Films and episodes get those same bytes too. Only the X-Content-Duration header
                // sets them apart, taken from secs or else from minutes times 60, and the stub
                // player reads it as the duration.
                if (!creds || item == null || !ext.equals(item.getOrDefault("ext", "mp4"))) text(ex, 404, "No such stream");
                else send(ex, 200, "video/mp2t", MEDIA, "X-Content-Duration",
                        String.valueOf(item.containsKey("secs") ? num(item.get("secs")) : num(item.get("minutes")) * 60));
            }
        } else if ((m = TIMESHIFT.matcher(path)).matches()) {
            Channel c = channel(Long.parseLong(m.group(5)));
            boolean creds = USER.equals(decode(m.group(1))) && PASSWORD.equals(decode(m.group(2)));
            Instant from = Instant.from(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC).parse(m.group(4)));
            boolean inArchive = from.isBefore(Instant.now()) && from.isAfter(Instant.now().minus(3, ChronoUnit.DAYS).minusSeconds(3600));
            // Catch-up returns the same filler whatever start or length is asked for. It succeeds
            // only on archive channels, only for a positive length, and only for a start in the
            // past that is no more than three days and one hour back.
            if (creds && c != null && c.archive && inArchive && Long.parseLong(m.group(3)) > 0) send(ex, 200, "video/mp2t", MEDIA);
            else text(ex, 404, "No such recording");
        } else {
            text(ex, 404, "Not found");
        }
    }

    static String m3u() throws IOException {
        StringBuilder b = new StringBuilder("#EXTM3U x-tvg-url=\"" + BASE + "/xmltv.php?username=" + USER + "&password=" + PASSWORD + "\"\n");
        String creds = USER + "/" + PASSWORD + "/";
        for (Channel c : channels()) entry(b, c.tvg, c.name, c.id, c.group, BASE + "/live/" + creds + c.id + ".ts");
        Map<String, Object> vod = read("vod.json");
        Map<String, String> movieCats = names(vod.get("movieCategories")), seriesCats = names(vod.get("seriesCategories"));
        for (Object o : list(vod.get("movies"))) {
            Map<String, Object> mv = map(o);
            entry(b, "", (String) mv.get("name"), num(mv.get("id")), movieCats.get(mv.get("cat")),
                    BASE + "/movie/" + creds + num(mv.get("id")) + "." + mv.getOrDefault("ext", "mp4"));
        }
        for (Object o : list(vod.get("series"))) {
            Map<String, Object> s = map(o);
            List<Object> seasons = list(s.get("seasons"));
            for (int season = 0; season < seasons.size(); season++) {
                List<Object> episodes = list(seasons.get(season));
                for (int e = 0; e < episodes.size(); e++) {
                    Map<String, Object> ep = map(episodes.get(e));
                    String title = String.format("%s S%02d E%02d %s", s.get("name"), season + 1, e + 1, ep.get("title"));
                    entry(b, "", title, num(s.get("id")), seriesCats.get(s.get("cat")),
                            BASE + "/series/" + creds + num(ep.get("id")) + "." + ep.getOrDefault("ext", "mp4"));
                }
            }
        }
        return b.toString();
    }

    static void entry(StringBuilder b, String tvg, String title, long logo, String group, String url) {
        b.append("#EXTINF:-1 tvg-id=\"").append(tvg).append("\" tvg-name=\"").append(title).append("\" tvg-logo=\"")
                .append(BASE).append("/logo/").append(logo).append(".png\" group-title=\"").append(group).append("\",")
                .append(title).append('\n').append(url).append('\n');
    }

    record Programme(long start, long stop, String title, String description) {}

    /** Programmes of a channel overlapping [from, to) (unix seconds), computed from channel, group and slot. */
    static List<Programme> programmes(Channel c, long from, long to) {
        // Unlike a real guide, this schedule is computed. Even ids get hour-long slots and odd ids
        // half-hour ones, aligned to the epoch, and the show is shows[(slot number + id) mod
        // size]. For id 3 with two shows, the slot starting at second 5,400 is slot 3, so the
        // index is (3 + 3) mod 2 = 0.
        long length = (c.id % 2 == 0 ? 60 : 30) * 60L;
        List<Programme> out = new ArrayList<>();
        for (long start = Math.floorDiv(from, length) * length; start < to; start += length) {
            int hour = Instant.ofEpochSecond(start).atZone(SKOPJE).getHour();
            String part = hour < 6 ? "Night" : hour < 12 ? "Morning" : hour < 18 ? "Afternoon" : hour < 23 ? "Evening" : "Night";
            String show = (String) c.shows.get((int) Math.floorMod(start / length + c.id, (long) c.shows.size()));
            out.add(new Programme(start, start + length, part + " " + show, show + " on " + c.name + ", from "
                    + CLOCK.format(Instant.ofEpochSecond(start)) + "."));
        }
        return out;
    }

    static String xmltv() throws IOException {
        long now = Instant.now().getEpochSecond();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
        List<Channel> guided = new ArrayList<>();
        for (Channel c : channels()) if (!c.tvg.isEmpty()) guided.add(c);
        for (Channel c : guided) b.append("  <channel id=\"").append(xml(c.tvg)).append("\"><display-name>").append(xml(c.name))
                .append("</display-name><icon src=\"").append(BASE).append("/logo/").append(c.id).append(".png\"/></channel>\n");
        for (Channel c : guided) for (Programme p : programmes(c, now - 6 * 3600, now + 24 * 3600)) {
            b.append("  <programme start=\"").append(XMLTV.format(Instant.ofEpochSecond(p.start))).append("\" stop=\"")
                    .append(XMLTV.format(Instant.ofEpochSecond(p.stop))).append("\" channel=\"").append(xml(c.tvg))
                    .append("\"><title>").append(xml(p.title)).append("</title><desc>").append(xml(p.description)).append("</desc></programme>\n");
        }
        return b.append("</tv>\n").toString();
    }

    static void api(HttpExchange ex, Map<String, String> q) throws Exception {
        String action = q.getOrDefault("action", "");
        Map<String, Object> vod = read("vod.json");
        List<Object> out = new ArrayList<>();
        switch (action) {
            case "" -> { json(ex, obj("user_info", obj("username", USER, "auth", 1, "status", "Active"),
                    "server_info", obj("url", "127.0.0.1", "port", String.valueOf(PROVIDER_PORT)))); return; }
            case "get_simple_data_table" -> {
                long now = Instant.now().getEpochSecond();
                Channel c = channel(parse(q.get("stream_id")));
                if (c != null) for (Programme p : programmes(c, now - 3 * 86400, now + 86400)) out.add(obj(
                        "id", c.id + "" + p.start, "epg_id", c.tvg, "title", b64(p.title), "description", b64(p.description),
                        "start", PLAIN.format(Instant.ofEpochSecond(p.start)), "end", PLAIN.format(Instant.ofEpochSecond(p.stop)),
                        "start_timestamp", String.valueOf(p.start), "stop_timestamp", String.valueOf(p.stop),
                        "has_archive", c.archive && p.start < now ? 1 : 0));
                json(ex, obj("epg_listings", out));
                return;
            }
            case "get_vod_categories", "get_series_categories" -> {
                for (Object o : list(vod.get(action.equals("get_vod_categories") ? "movieCategories" : "seriesCategories")))
                    out.add(obj("category_id", map(o).get("id"), "category_name", map(o).get("name"), "parent_id", 0));
            }
            case "get_vod_streams" -> {
                for (Object o : list(vod.get("movies"))) {
                    Map<String, Object> m = map(o);
                    double rating = ((Number) m.get("rating")).doubleValue();
                    out.add(obj("num", out.size() + 1, "name", m.get("name"), "stream_type", "movie", "stream_id", num(m.get("id")),
                            "stream_icon", BASE + "/logo/" + num(m.get("id")) + ".png", "rating", String.valueOf(rating),
                            "rating_5based", Math.round(rating * 50) / 100.0, "added", String.valueOf(num(m.get("added"))),
                            "category_id", m.get("cat"), "container_extension", m.getOrDefault("ext", "mp4")));
                }
            }
            case "get_series" -> {
                for (Object o : list(vod.get("series"))) {
                    Map<String, Object> s = map(o);
                    out.add(obj("num", out.size() + 1, "name", s.get("name"), "series_id", num(s.get("id")),
                            "cover", BASE + "/logo/" + num(s.get("id")) + ".png", "plot", s.get("plot"),
                            "rating", String.valueOf(s.get("rating")), "last_modified", String.valueOf(num(s.get("modified"))),
                            "category_id", s.get("cat")));
                }
            }
            case "get_series_info" -> {
                Map<String, Object> s = null;
                for (Object o : list(vod.get("series"))) if (num(map(o).get("id")) == parse(q.get("series_id"))) s = map(o);
                if (s == null) { text(ex, 404, "No such series"); return; }
                Map<String, Object> episodes = new LinkedHashMap<>();
                List<Object> seasons = list(s.get("seasons"));
                for (int season = 0; season < seasons.size(); season++) {
                    List<Object> rows = new ArrayList<>();
                    for (Object o : list(seasons.get(season))) {
                        Map<String, Object> ep = map(o);
                        rows.add(obj("id", String.valueOf(num(ep.get("id"))), "episode_num", rows.size() + 1, "title", ep.get("title"),
                                "container_extension", ep.getOrDefault("ext", "mp4"), "season", season + 1,
                                "info", obj("duration_secs", num(ep.get("secs")))));
                    }
                    episodes.put(String.valueOf(season + 1), rows);
                }
                json(ex, obj("info", obj("name", s.get("name"), "cover", BASE + "/logo/" + num(s.get("id")) + ".png",
                        "plot", s.get("plot"), "rating", String.valueOf(s.get("rating"))), "episodes", episodes));
                return;
            }
            default -> { text(ex, 400, "Unknown action"); return; }
        }
        json(ex, out);
    }

    static Map<String, Object> movie(long id) throws IOException {
        for (Object o : list(read("vod.json").get("movies"))) if (num(map(o).get("id")) == id) return map(o);
        return null;
    }

    static Map<String, Object> episode(long id) throws IOException {
        for (Object s : list(read("vod.json").get("series")))
            for (Object season : list(map(s).get("seasons")))
                for (Object ep : list(season)) if (num(map(ep).get("id")) == id) return map(ep);
        return null;
    }

    static Map<String, String> names(Object categories) {
        Map<String, String> out = new HashMap<>();
        for (Object o : list(categories)) out.put((String) map(o).get("id"), (String) map(o).get("name"));
        return out;
    }

    /** A small solid-colour square, its colour picked from the id. */
    static byte[] logo(int id) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        // Every logo and cover is a flat 32-pixel square whose hue steps with the id, not real
        // artwork.
        int rgb = java.awt.Color.HSBtoRGB((id * 47 % 360) / 360f, 0.55f, 0.85f);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 22 MPEG-TS null packets (about 4 KB): "a little data" for every stream. */
    static byte[] media() {
        byte[] out = new byte[22 * 188];
        java.util.Arrays.fill(out, (byte) 0xFF);
        for (int i = 0; i < out.length; i += 188) { out[i] = 0x47; out[i + 1] = 0x1F; out[i + 3] = 0x10; }
        return out;
    }

    // ---------------------------------------------------------------- portal, updates, weather (https)
    static void secure(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        Matcher m;
        if (path.equals("/api/channel-order")) {
            Object order = read("portal.json").get(q.getOrDefault("host", "").toLowerCase());
            if (order == null) text(ex, 404, "Unknown host");
            else json(ex, order);
        } else if (path.equals("/downloads/release.json") || path.equals("/downloads/beta-release.json")) {
            Map<String, Object> release = map(read("releases.json").get(path.substring(11)));
            Path apk = data().resolve((String) release.get("file"));
            if (!Files.isRegularFile(apk)) { text(ex, 404, "No release file"); return; }
            byte[] bytes = Files.readAllBytes(apk);
            StringBuilder sha = new StringBuilder();
            for (byte v : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", v & 0xff));
            json(ex, obj("versionCode", num(release.get("versionCode")), "version", release.get("version"),
                    "file", release.get("file"), "bytes", bytes.length, "sha256", sha.toString()));
        } else if ((m = APK.matcher(path)).matches() && Files.isRegularFile(data().resolve(m.group(1)))) {
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(data().resolve(m.group(1))));
        } else if (path.equals("/api/weather")) {
            Map<String, Object> weather = read("weather.json");
            String id = q.getOrDefault("city", "");
            Object city = map(weather.get("cities")).get(id);
            if (city == null) { text(ex, 404, "Unknown city"); return; }
            Map<String, Object> c = map(city);
            ZonedDateTime next = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS).plusHours(1);
            ZonedDateTime local = next.withZoneSameInstant(SKOPJE);
            int day = local.getDayOfYear(), hour = local.getHour();
            // The temperature is computed, not measured. It is the mean minus a yearly cosine and
            // a daily cosine, rounded to one decimal. With positive amplitudes, the yearly term is
            // coldest on day 20 and the daily term is coldest at 04:00 local time.
            double t = num(c, "mean") - num(c, "season") * Math.cos(2 * Math.PI * (day - 20) / 365.25)
                    - num(c, "daily") * Math.cos(2 * Math.PI * (hour - 4) / 24.0);
            t = Math.round(t * 10) / 10.0;
            List<Object> sky = list(c.get("sky"));
            // The sky entry changes every six local hours: day 100 at 13:00 picks index (400 + 2)
            // mod the list size.
            int condition = (int) num(sky.get((day * 4 + hour / 6) % sky.size()));
            if (condition == 3 && t <= 1) condition = 5; // rain in the cold falls as snow
            List<Object> words = list(list(weather.get("conditions")).get(condition));
            json(ex, obj("city", id, "date", LocalDate.now(SKOPJE).toString(), "temperature", t,
                    "conditionMk", words.get(0), "conditionEn", words.get(1), "forecastTime", ISO.format(next)));
        } else {
            text(ex, 404, "Not found");
        }
    }

    // ---------------------------------------------------------------- HTTP and JSON helpers
    static void send(HttpExchange ex, int code, String type, byte[] body, String... headers) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        for (int i = 0; i + 1 < headers.length; i += 2) ex.getResponseHeaders().set(headers[i], headers[i + 1]);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }

    static void text(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", utf8(message + "\n"));
    }

    static void json(HttpExchange ex, Object value) throws IOException {
        StringBuilder b = new StringBuilder();
        write(b, value);
        send(ex, 200, "application/json; charset=utf-8", utf8(b.toString()));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.putIfAbsent(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return out;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static long parse(String s) {
        try { return Long.parseLong(s); } catch (Exception e) { return -1; }
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String b64(String s) { return Base64.getEncoder().encodeToString(utf8(s)); }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked") static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return (List<Object>) o; }

    static long num(Object o) { return ((Number) o).longValue(); }

    static double num(Map<String, Object> m, String key) { return ((Number) m.get(key)).doubleValue(); }

    static Map<String, Object> read(String file) throws IOException {
        return map(new Json(Files.readString(data().resolve(file))).value());
    }

    static void write(StringBuilder b, Object v) {
        if (v instanceof Map<?, ?> m) {
            b.append('{');
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List<?> l) {
            b.append('[');
            for (int i = 0; i < l.size(); i++) { if (i > 0) b.append(','); write(b, l.get(i)); }
            b.append(']');
        } else if (v instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v); // numbers, booleans, null
        }
    }

    /** Just enough of a JSON reader for the data files: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) { i++; return c == '{' ? m : l; }
                while (true) {
                    skip();
                    if (c == '{') { String key = string(); skip(); i++; m.put(key, value()); } else l.add(value());
                    skip();
                    if (s.charAt(i++) != ',') return c == '{' ? m : l;
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        String string() {
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                    else if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                }
                b.append(c);
            }
            i++;
            return b.toString();
        }

        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
