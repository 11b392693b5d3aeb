/*
 * Keeps a process-wide flag that, after a stall, makes the start-playback check demand more
 * buffered media. The flag is stored as an expiry time in preferences: load restores it, and
 * stalled sets it and pushes the expiry a week ahead.
 */
package app.cylevel.tv;

import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.LoadControl;

/**
 * After a stall, requires a larger buffer before playback starts.
 * The flag is remembered for a week.
 */
final class StartBuffer {
    static final long KEEP_MS = 7 * 24 * 60 * 60 * 1000L;
    static final long STABLE_START_US = 3_000_000L;
    private static final String KEY = "stable_buffer_until";
    static volatile boolean stable;

    private StartBuffer() {
    }

    static void load(SharedPreferences prefs, long nowMs) {
        stable = prefs.getLong(KEY, 0L) > nowMs;
    }

    static void stalled(SharedPreferences prefs, long nowMs) {
        stable = true;
        prefs.edit().putLong(KEY, nowMs + KEEP_MS).apply();
    }

    /**
     * Gives no extra demand when the flag is off or during rebuffering. Otherwise the target is 3
     * s, or half the live offset if that is smaller: a 4 s offset gives 2 s. Buffered media is
     * converted to playout time at the current speed.
     */
    static boolean enough(LoadControl.Parameters parameters) {
        if (!stable || parameters.rebuffering) return true;
        long target = parameters.targetLiveOffsetUs == C.TIME_UNSET ?
                STABLE_START_US : Math.min(STABLE_START_US, parameters.targetLiveOffsetUs / 2);
        return Util.getPlayoutDurationForMediaDuration(parameters.bufferedDurationUs,
                parameters.playbackSpeed) >= target;
    }
}
