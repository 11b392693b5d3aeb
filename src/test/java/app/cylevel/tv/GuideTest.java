package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
        Tv.click(activity, "⟲  АРХИВА");
        Tv.until(activity, "the replay", () -> !activity.history.recent(activity.scope(), "Replay").isEmpty());
        PlaylistParser.Entry replay = activity.history.recent(activity.scope(), "Replay").get(0);
        assertTrue(replay.url, replay.url.matches("http://127\\.0\\.0\\.1:18080/timeshift/demo/demo123/\\d+/[-0-9:]+/101\\.ts"));
        assertTrue(replay.title.startsWith("Daily Report · "));
    }

    @Test public void theGridShowsEightChannelsAndPlaysALiveCell() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "News");
        Tv.click(activity, "Capital News");
        Tv.click(activity, "📅 Водич");
        Tv.until(activity, "the grid", () -> Tv.screen(activity).contains("008  Civic Channel")
                && !Tv.screen(activity).contains("Се вчитува…"));
        assertTrue(Tv.screen(activity).contains("ТВ-водич · News") && !Tv.screen(activity).contains("009  Weather Now"));
        ViewGroup row = (ViewGroup) Tv.find(activity.getWindow().getDecorView(), "002  Capital News").getParent();
        ((ViewGroup) row.findViewWithTag("cells")).getChildAt(0).performClick();
        Tv.until(activity, "Capital News", () -> activity.fullScreen && activity.history.recent(activity.scope(), "Live TV")
                .get(0).title.equals("Capital News"));
    }

    @Test public void aReminderShowsItsBellAndOffersTheChannelAtTheStart() {
        MainActivity activity = archive();
        View live = Tv.find(activity.getWindow().getDecorView(), "●  ВО ЖИВО");
        View row = (View) live.getParent();
        ViewGroup list = (ViewGroup) row.getParent();
        String next = ((android.widget.TextView) ((ViewGroup) list.getChildAt(list.indexOfChild(row) + 1)).getChildAt(1)).getText().toString();
        list.getChildAt(list.indexOfChild(row) + 1).performClick();
        Tv.until(activity, "the bell", () -> Tv.screen(activity).contains("🔔"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        Tv.settle();
        assertTrue(Tv.screen(activity), Tv.screen(activity).contains("🔔 " + next));
        Tv.click(activity, "▶ Гледај");
        Tv.until(activity, "the channel", () -> !activity.history.recent(activity.scope(), "Live TV").isEmpty()
                && activity.fullScreen);
        assertEquals("Daily Report", activity.history.recent(activity.scope(), "Live TV").get(0).title);
    }
}
