// Stand-in for the media3 library (not on Maven Central): only the members this app calls.
// Its player decodes nothing: it opens the stream address and reports ready on HTTP 200
// (taking the duration from an X-Content-Duration header when the server sends one), or an
// error otherwise; the position then runs with the clock.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ExoPlayer extends Player {

    final class Builder {
        public Builder(Context context) {}

        /**
         * This stub drops the load control; the real builder gives it to the player, which asks it
         * when to load and when to start.
         */
        public Builder setLoadControl(LoadControl loadControl) {
            return this;
        }

        /**
         * This stub also ignores the timeout, while the real builder applies it to the player it
         * builds.
         */
        public Builder setStuckBufferingDetectionTimeoutMs(long timeoutMs) {
            return this;
        }

        public ExoPlayer build() {
            return new StreamPlayer();
        }
    }

    final class StreamPlayer implements ExoPlayer {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();
        private MediaItem item;
        private int state = STATE_IDLE, generation;
        private boolean playWhenReady;
        private long duration = C.TIME_UNSET, base, since;

        @Override public void addListener(Listener listener) { listeners.add(listener); }

        @Override public void setMediaItem(MediaItem item) {
            stop();
            this.item = item;
            base = 0;
        }

        @Override public void prepare() {
            if (item == null) return;
            int opened = ++generation;
            String address = item.uri;
            setState(STATE_BUFFERING);
            Thread open = new Thread(() -> {
                PlaybackException error = null;
                long length = C.TIME_UNSET;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    try {
                        int status = connection.getResponseCode();
                        if (status != 200) {
                            error = new PlaybackException("HTTP " + status, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                        } else {
                            String seconds = connection.getHeaderField("X-Content-Duration");
                            if (seconds != null) length = Math.round(Double.parseDouble(seconds) * 1000);
                            try (InputStream input = connection.getInputStream()) {
                                input.read(new byte[8192]);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    error = new PlaybackException(String.valueOf(e.getMessage()), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                }
                PlaybackException failure = error;
                long known = length;
                main.post(() -> {
                    if (opened != generation) return;
                    if (failure != null) {
                        state = STATE_IDLE;
                        for (Listener listener : listeners) listener.onPlayerError(failure);
                        return;
                    }
                    duration = known;
                    since = SystemClock.elapsedRealtime();
                    setState(STATE_READY);
                });
            }, "player-open");
            open.setDaemon(true);
            open.start();
        }

        @Override public void setPlayWhenReady(boolean play) {
            base = getCurrentPosition();
            since = SystemClock.elapsedRealtime();
            playWhenReady = play;
        }

        @Override public void seekTo(long positionMs) {
            base = Math.max(0, positionMs);
            since = SystemClock.elapsedRealtime();
        }

        @Override public long getCurrentPosition() {
            long position = base + (state == STATE_READY && playWhenReady ? SystemClock.elapsedRealtime() - since : 0);
            return duration == C.TIME_UNSET ? position : Math.min(position, duration);
        }

        @Override public long getDuration() { return duration; }

        @Override public int getPlaybackState() { return state; }

        @Override public void stop() {
            generation++;
            if (state != STATE_IDLE) setState(STATE_IDLE);
        }

        @Override public void release() {
            stop();
            listeners.clear();
        }

        private void setState(int next) {
            state = next;
            for (Listener listener : listeners) listener.onPlaybackStateChanged(next);
        }
    }
}
