/*
 * Robolectric tests that drive MainActivity on a TV-sized landscape configuration against local
 * servers started once per class. Each test starts a fresh activity, usually loads the served
 * playlist through Tv.playlist, and reads the visible text with Tv.screen to check channel counts,
 * group sizes, account details and ordering. activity.scope() is compared with
 * StubServer.playlistUrl() to show which playlist the catalogue belongs to.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AccountsTest {
    @BeforeClass public static void servers() throws Exception { Tv.standIns(); }

    @Test public void addingThePlaylistFillsLiveTv() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        String screen = Tv.screen(activity);
        // 31 channels are served; the two adult ones stay out of "All" while locked.
        assertTrue(screen, screen.contains("КАНАЛИ · 29 · 1/1") && screen.contains("Daily Report"));
        for (String group : new String[]{"News\n10", "Sport\n5", "Music\n4", "Documentary\n4", "Kids Corner\n3", "Entertainment\n3"})
            assertTrue(group, screen.contains(group));
        // The active scope is exactly the address StubServer serves.
        assertEquals(StubServer.playlistUrl(), activity.scope());
    }

    @Test public void aWrongPasswordShowsTheRefusalAndKeepsTheCatalogue() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        // Only the password segment changes, so the server answers this second address with 401.
        Tv.addPlaylist(activity, StubServer.playlistUrl().replace("demo123", "wrong"));
        assertTrue(Tv.screen(activity), Tv.screen(activity).contains("HTTP 401: The provider refused this request."));
        // BACK dismisses the refusal; the earlier scope and its 29 channels must survive the
        // failed load.
        Tv.key(activity, android.view.KeyEvent.KEYCODE_BACK);
        assertEquals(StubServer.playlistUrl(), activity.scope());
        assertEquals(29, activity.catalog.page("Live TV", "All", "", 0).total);
        Tv.click(activity, "Сметки");
        // The accounts screen still lists the first server and user, and nothing of the refused
        // address.
        assertTrue(Tv.screen(activity).contains("● http://127.0.0.1:18080  ·  demo"));
        assertTrue(!Tv.screen(activity).contains("wrong"));
    }

    @Test public void theAccountFormBuildsThePlaylistAddressAndShowsItAgain() {
        MainActivity activity = Tv.start().get();
        Tv.click(activity, "Сметки");
        Tv.click(activity, "Уреди сметка");
        String[] typed = {"127.0.0.1:18080/", "demo", "demo123"};
        // The three EditTexts are reached through the parent of the first one, in the order
        // server, user, password.
        LinearLayout fields = (LinearLayout) Tv.first(Tv.dialog().getWindow().getDecorView(), EditText.class).getParent();
        for (int i = 0; i < 3; i++) ((EditText) fields.getChildAt(i)).setText(typed[i]);
        ((AlertDialog) Tv.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Loading runs asynchronously, so the test polls until the live catalogue shows 29
        // channels.
        Tv.until(activity, "Live TV", () -> Tv.screen(activity).contains("КАНАЛИ · 29"));
        assertEquals(StubServer.playlistUrl(), activity.scope());
        Tv.click(activity, "Сметки");
        Tv.click(activity, "Уреди сметка");
        fields = (LinearLayout) Tv.first(Tv.dialog().getWindow().getDecorView(), EditText.class).getParent();
        String[] shown = {"http://127.0.0.1:18080", "demo", "demo123"};
        for (int i = 0; i < 3; i++) assertEquals(shown[i], ((EditText) fields.getChildAt(i)).getText().toString());
    }

    @Test public void thePortalOrdersSportAndProviderMoviesComeWithRatings() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Sport");
        Tv.until(activity, "Sport", () -> Tv.screen(activity).contains("КАНАЛИ · 5"));
        String screen = Tv.screen(activity);
        // Expected Sport order as the portal ranks it, which is not alphabetical, so a plain sort
        // would fail.
        String[] order = {"Court Side", "Arena One", "Motor & Speed", "Goal Channel", "Arena Two"};
        for (int i = 1; i < order.length; i++)
            assertTrue(screen, screen.indexOf(order[i - 1]) < screen.indexOf(order[i]));
        Tv.click(activity, "Филмови");
        Tv.until(activity, "movies", () -> Tv.screen(activity).contains("The Last Signal"));
        // Movie groups show their counts, and a movie's rating line comes before its title.
        assertTrue(Tv.screen(activity), Tv.screen(activity).contains("Movies Action\n4") && Tv.screen(activity).contains("5.8\nThe Last Signal"));
    }
}
