/*
 * Exercises WatchHistory under Robolectric through its public calls: recent lists per source and
 * kind, resume points turned into progress fractions, finished marks, merging of imported progress
 * by time, and the clock text. Within each test the steps build on one another, so their order
 * matters.
 */
package app.cylevel.tv;

import static app.cylevel.tv.WatchHistory.clock;
import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchHistoryRulesTest {
    private static final long H = 3_600_000;
    private final WatchHistory history = new WatchHistory(RuntimeEnvironment.getApplication());

    private static PlaylistParser.Entry entry(String url) { return new PlaylistParser.Entry("T " + url, url, "G", "Movies"); }

    @Test public void recentListsKeepTheSixtyNewestPerSourceAndKind() throws Exception {
        for (int i = 0; i <= 60; i++) {
            history.watched("s", "Live", entry("u" + i));
            // Pausing after u0 and after u59 makes u0 strictly the oldest and u60 strictly the
            // newest, even if the entries between them share a millisecond.
            if (i == 0 || i == 59) Thread.sleep(2);
        }
        history.watched("s", "Continue", entry("c"));
        history.watched("t", "Live", entry("u0"));
        List<PlaylistParser.Entry> recent = history.recent("s", "Live");
        assertEquals(60, recent.size());
        assertEquals("u60", recent.get(0).url);
        assertTrue(recent.stream().noneMatch(e -> e.url.equals("u0")));
        assertEquals(1, history.recentCount("t", "Live"));
        history.clearRecent("s");
        assertEquals(0, history.recentCount("s", "Live"));
        // clearRecent("s") empties the Live list, yet one Continue entry is still counted, and the
        // only one ever added was c under s.
        assertEquals(1, history.recentCount("s", "Continue") + history.recentCount("t", "Continue"));
    }

    @Test public void resumePointsAndFinishedMarks() {
        history.watched("s", "Continue", entry("m"));
        history.position("s", "m", 100_000, H);
        assertEquals(100_000f / H, history.progress("s", "m"), 1e-6);
        assertEquals(1, history.continueWatching("s", 5).size());
        // A position under one minute, here 59,999 ms, drops the resume point: progress becomes
        // -1, with no continue-watching row and resumeAt 0.
        history.position("s", "m", 59_999, H);
        assertEquals(-1f, history.progress("s", "m"), 0);
        assertEquals(0, history.continueWatching("s", 5).size() + history.resumeAt("s", "m"));
        history.watched("s", "Continue", entry("m"));
        // Progress of 0.95 at H minus END_MARGIN means the margin is 180,000 ms of the hour; at
        // exactly that point the item is not yet finished.
        history.position("s", "m", H - WatchHistory.END_MARGIN, H);
        assertEquals(0.95f, history.progress("s", "m"), 1e-6);
        assertTrue(history.finishedRows("s").isEmpty());
        history.position("s", "m", H - WatchHistory.END_MARGIN + 1, H);
        assertEquals(1f, history.progress("s", "m"), 0);
        assertEquals(0, history.resumeAt("s", "m") + history.recentCount("s", "Continue"));
        // A duration of 0 or below gives no fraction (-1), though the position is kept and a
        // negative duration is stored as 0. A position past a positive duration counts as
        // finished.
        history.position("s", "unknown", 100_000, 0);
        history.position("s", "negative", 100_000, -5);
        history.position("s", "short", 200_000, 100_000);
        assertArrayEquals(new long[]{100_000, 0}, history.resumeInfo("s", "negative"));
        assertEquals("-1.0/-1.0/1.0", history.progress("s", "unknown") + "/" + history.progress("s", "negative") + "/" + history.progress("s", "short"));
        // Imported progress skips the one-minute and end-margin rules, so 99 of 100 stays 0.99.
        history.importProgress("s", "tail", 99, 100, 1);
        assertEquals(0.99f, history.progress("s", "tail"), 1e-6);
        history.position("s", "f", 100_000, H);
        history.forget("s", "f");
        // forget clears an unfinished resume point but leaves the finished mark on m.
        history.forget("s", "m");
        assertEquals("-1.0/1.0", history.progress("s", "f") + "/" + history.progress("s", "m"));
        assertEquals(-1f, history.progress("t", "m"), 0);
    }

    @Test public void importsKeepWhicheverSideIsNewer() {
        history.position("s", "i", 120_000, H);
        long updated = Long.parseLong(history.progressRows("s").get(0)[3]);
        assertFalse(history.importProgress("s", "i", 200_000, H, updated));
        assertEquals(120_000, history.resumeAt("s", "i"));
        assertTrue(history.importProgress("s", "i", 200_000, H, updated + 10));
        assertEquals(200_000, history.resumeAt("s", "i"));
        // A finished mark older than the stored progress is ignored. One with the same time wins,
        // whereas a progress import loses on a tie.
        history.importFinished("s", "i", updated + 9);
        assertEquals(200_000, history.resumeAt("s", "i"));
        history.importFinished("s", "i", updated + 10);
        assertEquals(0, history.resumeAt("s", "i"));
        assertEquals(1f, history.progress("s", "i"), 0);
        assertFalse(history.importProgress("s", "i", 300_000, H, updated + 10));
        assertTrue(history.importProgress("s", "i", 300_000, H, updated + 11));
        assertEquals("i", history.finishedRows("s").get(0)[0]);
    }

    @Test public void clockPadsMinutesOnlyWithHours() {
        // 3,725,000 ms is 1 h 2 min 5 s. Minutes get a leading zero only when hours show, and
        // 59,999 ms rounds down to 0:59.
        assertEquals("1:02:05 2:05 0:59 0:00 10:00:00", clock(3_725_000) + " " + clock(125_000) + " "
            + clock(59_999) + " " + clock(0) + " " + clock(36_000_000));
    }
}
