/*
 * Checks that PhoneScale shrinks only non-TV screens narrower than 480, by width/480 (360 gives
 * 0.75), and leaves every other width at 1.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import org.junit.Test;

public class PhoneScaleRulesTest {
    @Test public void onlySmallKnownNonTvScreensShrink() {
        assertEquals(0.75f, PhoneScale.factor(360, false), 0);
        assertEquals(479 / 480f, PhoneScale.factor(479, false), 0);
        // Zero and negative widths are treated as unknown and are not scaled.
        for (int width : new int[]{480, 960, 0, -1}) assertEquals(1f, PhoneScale.factor(width, false), 0);
        assertEquals(1f, PhoneScale.factor(360, true), 0);
    }
}
