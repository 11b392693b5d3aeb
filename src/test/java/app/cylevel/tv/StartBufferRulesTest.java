/*
 * Checks StartBuffer: stalled sets the static stable flag, and load keeps it until exactly KEEP_MS
 * after the stall. While the flag is set, enough judges a start from the buffered time, speed,
 * rebuffering and live offset.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.media3.common.C;
import androidx.media3.exoplayer.LoadControl;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartBufferRulesTest {
    /**
     * stable is static, so it is reset to keep one test from leaking into the next.
     */
    @After public void reset() { StartBuffer.stable = false; }

    private static boolean enough(long bufferedUs, float speed, boolean rebuffering, long liveOffsetUs) {
        return StartBuffer.enough(new LoadControl.Parameters(null, bufferedUs, speed, rebuffering, liveOffsetUs));
    }

    @Test public void stallFlagLastsAWeekAndRaisesTheStartBuffer() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("luma", Context.MODE_PRIVATE);
        StartBuffer.load(prefs, 1000);
        assertFalse(StartBuffer.stable);
        assertTrue(enough(0, 1f, false, C.TIME_UNSET));
        StartBuffer.stalled(prefs, 1000);
        assertTrue(StartBuffer.stable);
        StartBuffer.load(prefs, 1000 + StartBuffer.KEEP_MS - 1);
        assertTrue(StartBuffer.stable);
        assertTrue(enough(0, 1f, true, C.TIME_UNSET));
        // With the flag set, 1x needs 3 s. A 4 s live offset lowers that to 2 s, and 10 s does not
        // raise it. At 2x even 5 s is not enough, at 0.5x 1.5 s is, and rebuffering passes even at
        // zero.
        assertFalse(enough(2_999_999, 1f, false, C.TIME_UNSET));
        assertTrue(enough(3_000_000, 1f, false, C.TIME_UNSET));
        assertTrue(enough(2_000_000, 1f, false, 4_000_000));
        assertFalse(enough(1_999_999, 1f, false, 4_000_000));
        assertFalse(enough(2_999_999, 1f, false, 10_000_000));
        assertFalse(enough(5_000_000, 2f, false, C.TIME_UNSET));
        assertTrue(enough(1_500_000, 0.5f, false, C.TIME_UNSET));
        StartBuffer.load(prefs, 1000 + StartBuffer.KEEP_MS);
        assertFalse(StartBuffer.stable);
    }
}
