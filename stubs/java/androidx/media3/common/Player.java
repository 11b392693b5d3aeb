// Stand-in for the media3 library (not on Maven Central): only the members this app calls.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    void setMediaItem(MediaItem item);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    long getCurrentPosition();

    /** The media duration in milliseconds, or C.TIME_UNSET while it is unknown. */
    long getDuration();

    int getPlaybackState();

    void stop();

    void release();
}
