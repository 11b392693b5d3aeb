/*
 * Robolectric tests that drive MainActivity on a landscape television configuration through
 * live-TV flows: preview then full screen with remote keys, falling back to a mirror server,
 * favourites across a restart, PIN-gated adult groups and the guide panel. Which channel plays is
 * read from the newest Live TV entry in the activity's history for its current scope. The waits
 * poll that value by title.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The qualifiers select a 960x540 dp landscape screen in television UI mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LiveTest {
    @BeforeClass public static void servers() throws Exception { Tv.standIns(); }

    /**
     * Returns the title of the first Live TV history entry for the activity's scope, or an empty
     * string when nothing has been recorded yet, so a wait can compare it before playback starts.
     */
    private static String playing(MainActivity activity) {
        List<PlaylistParser.Entry> recent = activity.history.recent(activity.scope(), "Live TV");
        return recent.isEmpty() ? "" : recent.get(0).title;
    }

    /**
     * Waits on a condition that holds once the newest Live TV history title equals the given
     * title; the label names the channel expected.
     */
    private static void waitFor(MainActivity activity, String title) {
        Tv.until(activity, title + " playing", () -> playing(activity).equals(title));
    }

    @Test public void previewThenFullScreenAndTheRemoteKeys() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Daily Report");
        waitFor(activity, "Daily Report");
        // The first selection only previews the channel, so the activity is not yet in full
        // screen.
        assertFalse(activity.fullScreen);
        assertTrue(Tv.screen(activity).contains("OK повторно: цел екран"));
        // Selecting the same channel a second time is what enters full screen.
        Tv.click(activity, "Daily Report");
        assertTrue(activity.fullScreen);
        // Channel up from Daily Report lands on Capital News.
        Tv.key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        waitFor(activity, "Capital News");
        // Digits 1 then 2 tune Arena Two; a lone 0 afterwards returns to Capital News, the channel
        // played before it.
        Tv.key(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        waitFor(activity, "Arena Two");
        Tv.key(activity, KeyEvent.KEYCODE_0);
        waitFor(activity, "Capital News");
        // 99 matches no channel, so the screen shows a miss marker and playback stays on Capital
        // News, as the last assertion checks.
        Tv.key(activity, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        Tv.until(activity, "the miss marker", () -> Tv.screen(activity).contains("99 ✕"));
        // Back leaves full screen without changing the channel.
        Tv.key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.fullScreen);
        assertEquals("Capital News", playing(activity));
    }

    @Test public void aDeadStreamMovesToTheMirrorAndRemembersIt() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Sport");
        Tv.click(activity, "Goal Channel");
        waitFor(activity, "Goal Channel");
        // A fresh ServerSwitch over the same preferences file already routes port 18080 to the
        // mirror on 18081, so the switch made during playback was stored, not just held in memory.
        ServerSwitch servers = new ServerSwitch(activity.getSharedPreferences("luma", Context.MODE_PRIVATE));
        assertEquals("http://127.0.0.1:18081/live/demo/demo123/101.ts",
                servers.route("http://127.0.0.1:18080/live/demo/demo123/101.ts"));
    }

    @Test public void favouritesSurviveARestart() {
        ActivityController<MainActivity> controller = Tv.start();
        MainActivity activity = controller.get();
        Tv.playlist(activity);
        Tv.click(activity, "Daily Report");
        Tv.click(activity, "♡ Омилен");
        assertTrue(Tv.screen(activity).contains("★ Daily Report"));
        // The first activity is paused, stopped and destroyed before a new one starts, so the
        // favourite must come back from storage rather than from the old instance.
        controller.pause().stop().destroy();
        MainActivity again = Tv.start().get();
        Tv.click(again, "Омилени");
        Tv.until(again, "favourites", () -> Tv.screen(again).contains("★ Daily Report"));
        // The header count text must show 1 and 1/1 for the single favourite.
        assertTrue(Tv.screen(again).contains("КАНАЛИ · 1 · 1/1"));
    }

    @Test public void adultGroupsOpenOnlyWithThePin() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.pick(activity, "XXX Adult");
        Tv.answer("1111");
        // A wrong PIN shows an error text, and after Back the group's channel is still not listed.
        assertTrue(Tv.screen(activity).contains("Погрешен PIN"));
        Tv.key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(Tv.screen(activity).contains("Night Lounge"));
        Tv.pick(activity, "XXX Adult");
        Tv.answer("0000");
        // The correct PIN lists the group's channels and sets adultUnlocked.
        Tv.until(activity, "adult channels", () -> Tv.screen(activity).contains("Night Lounge"));
        assertTrue(activity.adultUnlocked);
    }

    @Test public void theGuidePanelShowsTheProvidersProgrammes() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Music");
        // Classic Hall has no tvg-id, so only the provider's guide knows its programmes.
        Tv.click(activity, "Classic Hall");
        Tv.until(activity, "the guide", () -> Tv.screen(activity).contains("on Classic Hall, from "));
        assertTrue(Tv.screen(activity).contains("СЕГА  "));
    }
}
