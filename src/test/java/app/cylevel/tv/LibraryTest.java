/*
 * Robolectric tests of the movie and series library: resume points, continue watching, watched
 * ticks, the recently added chart, episode memory and search. Tests navigate by label, pick items
 * with Tv.pick, and read WatchHistory through activity.history under activity.scope(). Viewing
 * time is simulated by idling the main looper, after which BACK leaves the player.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LibraryTest {
    @BeforeClass public static void servers() throws Exception { Tv.standIns(); }

    /**
     * Waits until all 12 served movies are listed.
     */
    private static MainActivity movies() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Филмови");
        Tv.until(activity, "movies", () -> Tv.screen(activity).contains("ФИЛМОВИ · 12"));
        return activity;
    }

    /** Plays the picked movie from its details for the given time, then goes back. */
    private static void watch(MainActivity activity, String title, String button, Duration time) {
        Tv.pick(activity, title);
        Tv.click(activity, button);
        // Playback has begun once the picked title is the newest Movies history entry.
        Tv.until(activity, title, () -> !activity.history.recent(activity.scope(), "Movies").isEmpty()
                && activity.history.recent(activity.scope(), "Movies").get(0).title.equals(title));
        // Idling the main looper simulates watching for this long.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Tv.key(activity, KeyEvent.KEYCODE_BACK);
    }

    @Test public void aMovieResumesWhereItStoppedAndShowsUnderContinueWatching() {
        MainActivity activity = movies();
        watch(activity, "Silent Ridge", "▶ Гледај", Duration.ofMinutes(7));
        String url = activity.history.recent(activity.scope(), "Movies").get(0).url;
        // Seven minutes watched must leave a resume point of at least six minutes.
        Tv.until(activity, "the resume point", () -> activity.history.resumeAt(activity.scope(), url) >= 360_000);
        Tv.click(activity, "Филмови");
        Tv.pick(activity, "continue");
        // Continue watching holds just this one movie.
        Tv.until(activity, "continue watching", () -> Tv.screen(activity).contains("ФИЛМОВИ · 1 · 1/1"));
        long first = activity.history.resumeAt(activity.scope(), url);
        // The details now offer a resume button labelled with the stored point through
        // WatchHistory.clock.
        watch(activity, "Silent Ridge", "Продолжи од " + WatchHistory.clock(first), Duration.ofMinutes(1));
        // One more minute must move the point on by at least 50 seconds.
        Tv.until(activity, "the later point", () -> activity.history.resumeAt(activity.scope(), url) >= first + 50_000);
    }

    @Test public void anAdultMovieWatchedPartlyStaysOutOfContinueWatching() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        for (PlaylistParser.Entry entry : new PlaylistParser.Entry[]{
                new PlaylistParser.Entry("Night Film", "http://127.0.0.1:18080/movie/demo/demo123/901.mp4", "XXX Adult", "Movies"),
                new PlaylistParser.Entry("Day Film", "http://127.0.0.1:18080/movie/demo/demo123/902.mp4", "Drama", "Movies")}) {
            // Both films get the same partial position, 7 of 90 minutes, written straight into
            // history.
            activity.history.watched(activity.scope(), "Continue", entry);
            activity.history.position(activity.scope(), entry.url, 420_000, 5_400_000);
        }
        Tv.click(activity, "Филмови");
        Tv.pick(activity, "continue");
        Tv.until(activity, "continue watching", () -> Tv.screen(activity).contains("ФИЛМОВИ · 1 · 1/1"));
        // Only the film grouped as XXX Adult is left out.
        assertFalse(Tv.screen(activity).contains("Night Film"));
    }

    @Test public void aFinishedMovieIsTicked() {
        MainActivity activity = movies();
        // After 89 minutes of play the movie counts as finished.
        watch(activity, "The Last Signal", "▶ Гледај", Duration.ofMinutes(89));
        Tv.click(activity, "Филмови");
        Tv.until(activity, "the tick", () -> Tv.screen(activity).contains("✓"));
        // A finished movie leaves continue watching empty.
        assertEquals(0, activity.history.continueWatching(activity.scope(), 60).size());
    }

    @Test public void recentlyAddedListsTheNewestFirst() {
        MainActivity activity = movies();
        // chart:added selects the recently added chart, which lists the newest title first.
        Tv.pick(activity, "chart:added");
        Tv.until(activity, "the chart", () -> Tv.screen(activity).contains("Dragon School"));
        String screen = Tv.screen(activity);
        assertTrue(screen, screen.indexOf("Dragon School") < screen.indexOf("Robot Garden")
                && screen.indexOf("Robot Garden") < screen.indexOf("The Brave Little Kite"));
    }

    @Test public void aSeriesListsItsEpisodesAndRemembersTheLastOne() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Серии");
        Tv.pick(activity, "Harbour Lights");
        Tv.until(activity, "the episodes", () -> Tv.screen(activity).contains("S2 E3 · "));
        // Plays S1 E2 and then leaves the player.
        Tv.click(activity, "S1 E2 · ");
        Tv.until(activity, "the episode", () -> activity.fullScreen && !activity.history.recent(activity.scope(), "Series").isEmpty());
        Tv.key(activity, KeyEvent.KEYCODE_BACK);
        Tv.pick(activity, "Harbour Lights");
        Tv.until(activity, "the episodes", () -> Tv.screen(activity).contains("▶ S1 E2 · "));
        // The last watched episode is marked with ▶ and moved ahead of S1 E1.
        assertTrue(Tv.screen(activity).indexOf("▶ S1 E2 · ") < Tv.screen(activity).indexOf("S1 E1 · "));
    }

    @Test public void searchFindsAChannelByPartOfItsNameAndClearingShowsAll() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "⌕  Пребарај");
        // Tv.answer types into the search prompt; arena matches Arena One and Arena Two by part of
        // their names.
        Tv.answer("arena");
        Tv.until(activity, "the results", () -> Tv.screen(activity).contains("КАНАЛИ · 2 · 1/1"));
        assertTrue(Tv.screen(activity).contains("ПРЕБАРУВАЊЕ: arena") && Tv.screen(activity).contains("Arena Two"));
        // The ✕ chip clears the query and brings back all 29 channels.
        Tv.click(activity, "✕  arena");
        Tv.until(activity, "all channels", () -> Tv.screen(activity).contains("КАНАЛИ · 29 · 1/1"));
    }
}
