/*
 * Wraps ExoPlayer's stock load control so that it keeps a longer forward buffer and a bounded back
 * buffer, and adds one extra condition on when playback may start. apply configures the given
 * builder and returns it for chaining. The anonymous LoadControl passes every callback straight to
 * the inner DefaultLoadControl, except shouldStartPlayback, which also asks StartBuffer.
 */
package app.cylevel.tv;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

/** Keeps a larger forward buffer while bounding the retained back buffer. */
final class PlayerTuning {
    private PlayerTuning() {
    }

    /**
     * Call this before build(), because the load control and the stuck-buffering timeout are only
     * read when the player is built.
     */
    static ExoPlayer.Builder apply(ExoPlayer.Builder builder) {
        // In order, the arguments are: buffer at least 30 s, at most 120 s, start after 1.2 s of
        // buffered media, and resume after a rebuffer once 5 s is buffered.
        LoadControl inner = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 120_000, 1_200, 5_000)
            .setBackBuffer(15_000, true)
            .build();
        // The stuck-buffering timeout of 30 s matches the 30 s minimum buffer.
        return builder
            .setStuckBufferingDetectionTimeoutMs(30_000)
            .setLoadControl(new LoadControl() {
                @Override public void onPrepared(PlayerId player) { inner.onPrepared(player); }
                @Override public void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] selections) { inner.onTracksSelected(parameters, trackGroups, selections); }
                @Override public void onStopped(PlayerId player) { inner.onStopped(player); }
                @Override public void onReleased(PlayerId player) { inner.onReleased(player); }
                @Override public Allocator getAllocator(PlayerId player) { return inner.getAllocator(player); }
                @Override public long getBackBufferDurationUs(PlayerId player) { return inner.getBackBufferDurationUs(player); }
                @Override public boolean retainBackBufferFromKeyframe(PlayerId player) { return inner.retainBackBufferFromKeyframe(player); }
                @Override public boolean shouldContinueLoading(Parameters parameters) { return inner.shouldContinueLoading(parameters); }
                @Override public boolean shouldContinuePreloading(PlayerId player, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs) {
                    return inner.shouldContinuePreloading(player, timeline, mediaPeriodId, bufferedDurationUs);
                }
                // Both checks must pass, so StartBuffer can only delay the start that
                // DefaultLoadControl would allow and can never bring it forward.
                @Override public boolean shouldStartPlayback(Parameters parameters) {
                    return inner.shouldStartPlayback(parameters) && StartBuffer.enough(parameters);
                }
            });
    }
}
