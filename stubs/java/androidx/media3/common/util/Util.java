// Stand-in for the media3 library (not on Maven Central): only the members this app calls.
package androidx.media3.common.util;

public final class Util {
    private Util() {}

    /** How long media of the given duration takes to play out at the given speed. */
    public static long getPlayoutDurationForMediaDuration(long mediaDuration, float playbackSpeed) {
        return playbackSpeed == 1f ? mediaDuration : Math.round((double) mediaDuration / playbackSpeed);
    }
}
