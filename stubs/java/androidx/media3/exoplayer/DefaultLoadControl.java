// Stand-in for the media3 library (not on Maven Central): only the members this app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

/** Loads while less than the maximum is buffered; starts once the start (or resume) amount is. */
public final class DefaultLoadControl implements LoadControl {
    private final long maxBufferUs, startUs, resumeUs, backBufferUs;
    private final boolean fromKeyframe;

    private DefaultLoadControl(Builder builder) {
        maxBufferUs = builder.maxBufferMs * 1000L;
        startUs = builder.startMs * 1000L;
        resumeUs = builder.resumeMs * 1000L;
        backBufferUs = builder.backBufferMs * 1000L;
        fromKeyframe = builder.fromKeyframe;
    }

    public static final class Builder {
        private int maxBufferMs = 50_000, startMs = 1_000, resumeMs = 2_000, backBufferMs;
        private boolean fromKeyframe;

        /**
         * This stub drops minBufferMs; the real class uses it as the level below which it normally
         * keeps loading.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            this.maxBufferMs = maxBufferMs;
            startMs = bufferForPlaybackMs;
            resumeMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setBackBuffer(int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
            backBufferMs = backBufferDurationMs;
            fromKeyframe = retainBackBufferFromKeyframe;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(this);
        }
    }

    @Override public void onPrepared(PlayerId playerId) {}
    @Override public void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {}
    @Override public void onStopped(PlayerId playerId) {}
    @Override public void onReleased(PlayerId playerId) {}
    /**
     * This stub returns null, whereas the real class returns the allocator it buffers media into.
     */
    @Override public Allocator getAllocator(PlayerId playerId) { return null; }
    @Override public long getBackBufferDurationUs(PlayerId playerId) { return backBufferUs; }
    @Override public boolean retainBackBufferFromKeyframe(PlayerId playerId) { return fromKeyframe; }

    @Override public boolean shouldContinueLoading(Parameters parameters) {
        return parameters.bufferedDurationUs < maxBufferUs;
    }

    @Override public boolean shouldContinuePreloading(PlayerId playerId, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs) {
        return false;
    }

    @Override public boolean shouldStartPlayback(Parameters parameters) {
        long buffered = Util.getPlayoutDurationForMediaDuration(parameters.bufferedDurationUs, parameters.playbackSpeed);
        return buffered >= (parameters.rebuffering ? resumeUs : startUs);
    }
}
