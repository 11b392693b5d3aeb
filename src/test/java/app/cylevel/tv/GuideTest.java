/*
 * Robolectric tests of the programme guide: a channel's archive, the grid for a group, and
 * reminders. Each loads the served playlist, navigates by clicking visible labels, and polls with
 * Tv.until while loads finish. Results are read back from activity.history.recent for a section
 * such as Replay or Live TV, and from activity.fullScreen, which shows playback began.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class GuideTest {
    @BeforeClass public static void servers() throws Exception { Tv.standIns(); }

    /**
     * Opens Daily Report's archive and waits until the live programme is marked, so the day's list
     * has loaded.
     */
    private static MainActivity archive() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Daily Report");
        Tv.click(activity, "⟲ Архива");
        Tv.until(activity, "the programme", () -> Tv.screen(activity).contains("●  ВО ЖИВО"));
        return activity;
    }

    @Test public void aPastProgrammePlaysFromTheArchive() {
        MainActivity activity = archive();
        assertTrue(Tv.screen(activity).contains("Денес  "));
        // Yesterday is all past, whatever the hour.
        Tv.click(activity, "Вчера");
        // Playing a past entry records a Replay item, which the test waits for.
        Tv.click(activity, "⟲  АРХИВА");
        Tv.until(activity, "the replay", () -> !activity.history.recent(activity.scope(), "Replay").isEmpty());
        PlaylistParser.Entry replay = activity.history.recent(activity.scope(), "Replay").get(0);
        // The replay address follows the timeshift path with the account's user and password, a
        // number, a start time and 101.ts.
        assertTrue(replay.url, replay.url.matches("http://127\\.0\\.0\\.1:18080/timeshift/demo/demo123/\\d+/[-0-9:]+/101\\.ts"));
        assertTrue(replay.title.startsWith("Daily Report · "));
    }

    @Test public void theGridShowsEightChannelsAndPlaysALiveCell() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "News");
        Tv.click(activity, "Capital News");
        Tv.click(activity, "📅 Водич");
        // Waits for the eighth row and for the loading text to vanish.
        Tv.until(activity, "the grid", () -> Tv.screen(activity).contains("008  Civic Channel")
                && !Tv.screen(activity).contains("Се вчитува…"));
        // The ninth channel is absent, so one grid page holds eight channels.
        assertTrue(Tv.screen(activity).contains("ТВ-водич · News") && !Tv.screen(activity).contains("009  Weather Now"));
        // A row is the parent of its numbered channel label, and its programme cells sit in a
        // child tagged "cells".
        ViewGroup row = (ViewGroup) Tv.find(activity.getWindow().getDecorView(), "002  Capital News").getParent();
        ((ViewGroup) row.findViewWithTag("cells")).getChildAt(0).performClick();
        // Clicking the first cell plays the channel full screen and records it under Live TV.
        Tv.until(activity, "Capital News", () -> activity.fullScreen && activity.history.recent(activity.scope(), "Live TV")
                .get(0).title.equals("Capital News"));
    }

    @Test public void aReminderShowsItsBellAndOffersTheChannelAtTheStart() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Daily Report");
        Tv.click(activity, "📅 Водич");
        Tv.until(activity, "the grid", () -> !Tv.screen(activity).contains("Се вчитува…"));
        ViewGroup row = (ViewGroup) Tv.find(activity.getWindow().getDecorView(), "001  Daily Report").getParent();
        // The window starts at the last half hour, so its second cell is the next programme.
        ViewGroup next = (ViewGroup) ((ViewGroup) row.findViewWithTag("cells")).getChildAt(1);
        // The first line of the cell text is the programme title.
        String title = ((TextView) next.getChildAt(0)).getText().toString().split("\n")[0];
        next.performClick();
        // Clicking a future cell sets a reminder, shown as a bell with the title.
        Tv.until(activity, "the bell", () -> Tv.screen(activity).contains("🔔 " + title));
        // The looper is advanced 31 minutes so the reminder fires, and Tv.settle lets its dialog
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        Tv.settle();
        assertTrue(Tv.screen(activity), Tv.dialog() != null && Tv.screen(activity).contains("🔔 " + title));
        // Watching from the reminder plays the channel and records it under Live TV.
        Tv.click(activity, "▶ Гледај");
        Tv.until(activity, "the channel", () -> activity.fullScreen);
        assertEquals("Daily Report", activity.history.recent(activity.scope(), "Live TV").get(0).title);
    }
}
