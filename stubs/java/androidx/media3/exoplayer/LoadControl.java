// Stand-in for the media3 library (not on Maven Central): only the members this app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

public interface LoadControl {
    /** What the player knows when it asks whether to load or start. */
    final class Parameters {
        public final PlayerId playerId;
        public final long bufferedDurationUs;
        public final float playbackSpeed;
        public final boolean rebuffering;
        public final long targetLiveOffsetUs;

        /**
         * Takes fewer values than the library's Parameters, which also carries the timeline, media
         * period, playback position and play-when-ready flag.
         */
        public Parameters(PlayerId playerId, long bufferedDurationUs, float playbackSpeed,
                boolean rebuffering, long targetLiveOffsetUs) {
            this.playerId = playerId;
            this.bufferedDurationUs = bufferedDurationUs;
            this.playbackSpeed = playbackSpeed;
            this.rebuffering = rebuffering;
            this.targetLiveOffsetUs = targetLiveOffsetUs;
        }
    }

    void onPrepared(PlayerId playerId);

    void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections);

    void onStopped(PlayerId playerId);

    void onReleased(PlayerId playerId);

    Allocator getAllocator(PlayerId playerId);

    long getBackBufferDurationUs(PlayerId playerId);

    boolean retainBackBufferFromKeyframe(PlayerId playerId);

    boolean shouldContinueLoading(Parameters parameters);

    boolean shouldContinuePreloading(PlayerId playerId, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs);

    boolean shouldStartPlayback(Parameters parameters);
}
