/*
 * Shows remote logos and posters in image views: a two-thread pool downloads and decodes them, a
 * byte-bounded memory cache keeps the decoded bitmaps, and a main-thread handler puts each result
 * on its view. show() tags the view with the requested address before anything else, and the
 * posted callback applies a picture only while the tag still holds that address. Downloads that
 * fail or answer anything but 200 are neither cached nor shown, so a later show() for the same
 * address tries again.
 */
package app.cylevel.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads logos and posters off the UI thread. A view remembers the address it was last asked to
 * show, so a picture that arrives after the view was reused for another address is dropped.
 */
final class PosterLoader {
    /**
     * Daemon threads, so queued downloads never keep the process from ending.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "posters");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The limit is in bytes because sizeOf returns each bitmap's byte count: 8 MiB of pixels, not
     * eight entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    void show(ImageView view, String url) {
        String address = url == null ? "" : url;
        view.setTag(address);
        Bitmap cached = address.isEmpty() ? null : cache.get(address);
        // On a miss this sets null, clearing the picture a reused view still showed for its
        // previous address.
        view.setImageBitmap(cached);
        if (address.isEmpty() || cached != null) return;
        pool.execute(() -> {
            Bitmap picture = fetch(address);
            if (picture == null) return;
            cache.put(address, picture);
            // The tag check runs on the main thread, where show() also sets tags, so a view
            // re-aimed in the meantime keeps its newer request.
            handler.post(() -> { if (address.equals(view.getTag())) view.setImageBitmap(picture); });
        });
    }

    private static Bitmap fetch(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", PlaylistLoader.USER_AGENT);
            if (connection.getResponseCode() != 200) return null;
            // Pictures are capped at 4 MiB and half a minute of reading.
            try (InputStream input = new PlaylistLoader.LimitedInputStream(connection.getInputStream(),
                    4 * 1024 * 1024, System.nanoTime() + 30_000_000_000L)) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception failed) {
            // Any failure, such as a malformed address or a timeout, ends as null, just as
            // undecodable data does from decodeStream.
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
