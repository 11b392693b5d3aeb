/*
 * Fetches an M3U playlist over HTTP(S) and streams it into PlaylistParser within limits on bytes
 * and on time. load follows redirects by hand, checks each hop, unwraps gzip and passes the body
 * to read. read detects the charset from a byte order mark or the Content-Type header, then
 * parses. One deadline covers the whole import, from the first request to the last parsed line.
 * Failures carry a coded message such as "SIZE:" or "HTTP 404:"; transientFailure decides whether
 * a failure is worth retrying and describe turns any error into text a user can read.
 */
package app.cylevel.tv;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/** Downloads and parses playlists with size and time limits. */
public final class PlaylistLoader {
    /**
     * 512 MiB, or 536,870,912 bytes. The same limit is applied both to the declared length and to
     * the bytes actually read.
     */
    public static final long MAX_BYTES = 512L * 1024L * 1024L;
    public static final String USER_AGENT = "CyleVel/0.4 (Android TV)";
    /**
     * 15 minutes, which is 900,000,000,000 ns, measured against System.nanoTime.
     */
    private static final long IMPORT_NANOS = 15L * 60L * 1_000_000_000L;

    public static List<PlaylistParser.Entry> load(String url) throws IOException {
        return load(url, connectionUrl -> (HttpURLConnection) connectionUrl.openConnection());
    }

    /**
     * Duplicate stream URLs are dropped here, so the first entry with a given URL wins. The count
     * that the parser returns is discarded.
     */
    static List<PlaylistParser.Entry> load(String url, ConnectionFactory factory) throws IOException {
        List<PlaylistParser.Entry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        load(url, factory, new PlaylistParser.EntrySink() {
            @Override
            public void accept(PlaylistParser.Entry entry) {
                if (seen.add(entry.url)) entries.add(entry);
            }
        });
        return entries;
    }

    /**
     * Unlike the list form, this passes every entry to the sink with no deduplication and returns
     * the parser's count of emitted entries.
     */
    public static long loadInto(String url, PlaylistParser.EntrySink sink) throws IOException {
        return load(url, connectionUrl -> (HttpURLConnection) connectionUrl.openConnection(), sink);
    }

    private static long load(String url, ConnectionFactory factory, PlaylistParser.EntrySink sink) throws IOException {
        if (!PlaylistParser.validUrl(url)) {
            throw new Failure("URL: Enter a valid HTTP or HTTPS playlist URL.");
        }
        URL target = new URL(url);
        Set<String> redirects = new HashSet<>();
        // The deadline is computed once, so time spent on redirects reduces the time left for
        // reading the body.
        long deadline = System.nanoTime() + IMPORT_NANOS;

        // Attempts 0 to 8 allow at most 8 redirects to be followed. If the ninth response is also
        // a redirect, the loop ends and the failure below is thrown.
        for (int attempt = 0; attempt <= 8; attempt++) {
            if (System.nanoTime() > deadline) throw new SocketTimeoutException();
            // A URL that was already requested means a loop. For example, A redirecting to B and B
            // back to A fails on the second visit to A.
            if (!redirects.add(target.toExternalForm())) {
                throw new Failure("REDIRECT: The playlist server returned a redirect loop.");
            }

            HttpURLConnection connection = factory.open(target);
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(120_000);
            // Redirects are handled by hand so that each hop goes through the validUrl check and
            // the loop check.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, audio/mpegurl, text/plain, */*");
            // Only gzip is offered, so the Content-Encoding check below accepts only gzip or
            // identity.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            try {
                int status = connection.getResponseCode();
                // The statuses checked are 301, 302, 303, 307 and 308.
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP ||
                    status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) {
                        throw new Failure("REDIRECT: The playlist server sent an empty redirect.");
                    }
                    target = new URL(target, location);
                    if (!PlaylistParser.validUrl(target.toExternalForm())) {
                        throw new Failure("REDIRECT: The server redirected to an unsupported address.");
                    }
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new Failure(httpError(status));
                }
                // getContentLength returns -1 when the length is unknown. That value passes this
                // check, and ExactInputStream then skips its completeness check.
                long declaredLength = connection.getContentLength();
                if (declaredLength > MAX_BYTES) {
                    throw new Failure("SIZE: This playlist exceeds the 512 MB download limit.");
                }
                // The raw stream is wrapped before gzip decoding, so the declared length is
                // compared with the compressed bytes on the wire.
                try (InputStream raw = new ExactInputStream(connection.getInputStream(), declaredLength)) {
                    InputStream source = raw;
                    String encoding = connection.getContentEncoding();
                    if ("gzip".equalsIgnoreCase(encoding)) {
                        source = new GZIPInputStream(source);
                    } else if (encoding != null && !encoding.isEmpty() && !"identity".equalsIgnoreCase(encoding)) {
                        throw new Failure("ENCODING: The server returned unsupported compression.");
                    }
                    try (InputStream body = source) {
                        // Returning from inside the loop still runs the finally block, so the
                        // connection is disconnected on success as well.
                        return read(body, connection.getContentType(), target.toExternalForm(), deadline, sink);
                    }
                }
            } finally {
                // This runs on every path, including the continue taken for a redirect.
                connection.disconnect();
            }
        }
        throw new Failure("REDIRECT: The playlist server redirected more than 8 times.");
    }

    public static List<PlaylistParser.Entry> read(InputStream stream, String contentType, String baseUrl) throws IOException {
        List<PlaylistParser.Entry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        read(stream, contentType, baseUrl, new PlaylistParser.EntrySink() {
            @Override
            public void accept(PlaylistParser.Entry entry) {
                if (seen.add(entry.url)) entries.add(entry);
            }
        });
        return entries;
    }

    public static long read(InputStream stream, String contentType, String baseUrl, PlaylistParser.EntrySink sink) throws IOException {
        return read(stream, contentType, baseUrl, System.nanoTime() + IMPORT_NANOS, sink);
    }

    /**
     * Needs a non-null stream. An empty stream reaches the parser, which rejects it because it
     * finds no entries.
     */
    private static long read(InputStream stream, String contentType, String baseUrl, long deadline, PlaylistParser.EntrySink sink) throws IOException {
        if (stream == null) throw new Failure("READ: The playlist file could not be opened.");
        // LimitedInputStream sits above any gzip decoding, so the 512 MiB limit and the deadline
        // also apply to decompressed bytes. The pushback buffer holds 3 bytes, enough to return
        // any bytes that are not part of a byte order mark.
        PushbackInputStream input = new PushbackInputStream(new BufferedInputStream(new LimitedInputStream(stream, MAX_BYTES, deadline), 32 * 1024), 3);
        byte[] bom = new byte[3];
        int bomLength = 0;
        // A single read may return fewer bytes than requested, so the loop continues until it has
        // 3 bytes or the stream ends.
        while (bomLength < 3) {
            int read = input.read(bom, bomLength, 3 - bomLength);
            if (read < 0) break;
            bomLength += read;
        }
        Charset charset = StandardCharsets.UTF_8;
        int bomSize = 0;
        // A UTF-8 byte order mark keeps UTF-8 and drops its 3 bytes. A UTF-16 mark selects the
        // matching byte order and drops its 2 bytes.
        if (bomLength >= 3 && (bom[0] & 0xff) == 0xef && (bom[1] & 0xff) == 0xbb && (bom[2] & 0xff) == 0xbf) {
            bomSize = 3;
        } else if (bomLength >= 2 && (bom[0] & 0xff) == 0xff && (bom[1] & 0xff) == 0xfe) {
            charset = StandardCharsets.UTF_16LE;
            bomSize = 2;
        } else if (bomLength >= 2 && (bom[0] & 0xff) == 0xfe && (bom[1] & 0xff) == 0xff) {
            charset = StandardCharsets.UTF_16BE;
            bomSize = 2;
        } else if (contentType != null) {
            for (String part : contentType.split(";")) {
                String value = part.trim();
                if (value.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        // Unknown and malformed charset names both throw subclasses of
                        // IllegalArgumentException, so both fall back to UTF-8.
                        charset = Charset.forName(value.substring(8).replace("\"", "").trim());
                    } catch (IllegalArgumentException ignored) {
                        // Keep the UTF-8 fallback for an invalid provider label.
                    }
                }
            }
        }
        // Bytes that are not part of the mark go back into the stream. With no mark, all 3 are
        // returned; after a UTF-16LE mark, only the third byte is.
        if (bomLength > bomSize) input.unread(bom, bomSize, bomLength - bomSize);
        // baseUrl becomes the entry URL if the body turns out to be an HLS media playlist.
        return PlaylistParser.parse(new InputStreamReader(input, charset), baseUrl, sink);
    }

    /**
     * Lets the package-private load accept any way of opening the connection for a URL.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Messages start with a category code, which describe passes through unchanged and
     * transientFailure inspects.
     */
    public static final class Failure extends IOException {
        public Failure(String message) { super(message); }
    }

    /**
     * Returns true for an error that a retry may cure. A SocketTimeoutException is also an
     * InterruptedIOException, so it is excluded from the interrupt rule and counts as transient.
     * Among HTTP failures, only 502, 503 and 504 count, detected by the message prefix that
     * httpError builds. PlaylistParser.ParseException is not an IOException, so it returns false.
     */
    static boolean transientFailure(Exception error) {
        if (error instanceof SSLException) return false;
        if (error instanceof InterruptedIOException && !(error instanceof SocketTimeoutException)) return false;
        if (Thread.currentThread().isInterrupted()) return false;
        if (error instanceof Failure) {
            String message = error.getMessage();
            return message.startsWith("HTTP 502:") || message.startsWith("HTTP 503:") || message.startsWith("HTTP 504:");
        }
        return error instanceof IOException;
    }

    /**
     * Statuses with no specific case, such as 500 or 503, use the generic "HTTP <status>:"
     * message, and transientFailure relies on that prefix.
     */
    private static String httpError(int status) {
        if (status == 401 || status == 403) {
            return "HTTP " + status + ": The provider refused this request. Check the playlist credentials or ask whether this device or network is allowed.";
        }
        if (status == 404) return "HTTP 404: The provider could not find this playlist address.";
        if (status == 429) return "HTTP 429: The provider requested fewer connections. Close other players and try again later.";
        return "HTTP " + status + ": The playlist server returned an error. Please try again later.";
    }

    /**
     * Messages from Failure and ParseException already carry a code and are returned as they are.
     * Any error not matched here is reported as READ.
     */
    public static String describe(Exception error) {
        if (error instanceof Failure || error instanceof PlaylistParser.ParseException) return error.getMessage();
        if (error instanceof SocketTimeoutException) return "TIMEOUT: The provider took too long to respond. Try again, or request a smaller playlist.";
        if (error instanceof UnknownHostException) return "DNS: The playlist server address could not be resolved on this network.";
        if (error instanceof SSLException) return "TLS: The playlist server's secure connection could not be verified.";
        if (error instanceof ConnectException) return "CONNECT: The playlist server could not be reached from this network.";
        return "READ: The playlist download was interrupted or could not be read. Try again.";
    }

    /**
     * Raises EOFException when the stream ends before the declared length, for example after 900
     * of 1,000 declared bytes. A negative expected length turns this check off.
     */
    static final class ExactInputStream extends FilterInputStream {
        private final long expected;
        private long count;

        ExactInputStream(InputStream input, long expected) {
            super(input);
            this.expected = expected;
        }

        @Override public int read() throws IOException {
            int value = super.read();
            track(value < 0 ? -1 : 1);
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            return track(super.read(buffer, offset, length));
        }

        /**
         * A read of zero bytes is neither counted nor treated as the end of the stream.
         */
        private int track(int read) throws IOException {
            if (read < 0 && expected >= 0 && count < expected) {
                throw new EOFException("Incomplete playlist response");
            }
            if (read > 0) count += read;
            return read;
        }
    }

    /**
     * Checks the thread's interrupt flag and the deadline both before and after each read. A read
     * that blocks past the deadline therefore still fails as soon as it returns.
     */
    static final class LimitedInputStream extends FilterInputStream {
        private final long limit;
        private final long deadline;
        private long count;

        LimitedInputStream(InputStream input, long limit, long deadline) {
            super(input);
            this.limit = limit;
            this.deadline = deadline;
        }

        @Override public int read() throws IOException {
            check(0);
            int value = super.read();
            check(value < 0 ? 0 : 1);
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            check(0);
            int read = super.read(buffer, offset, length);
            check(read);
            return read;
        }

        /**
         * The limit test is strict, so exactly 512 MiB is accepted and one more byte fails.
         */
        private void check(int read) throws IOException {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (System.nanoTime() > deadline) throw new SocketTimeoutException();
            if (read > 0) {
                count += read;
                if (count > limit) throw new Failure("SIZE: This playlist exceeds the 512 MB download limit.");
            }
        }
    }
}
