/*
 * Drives MainActivity under Robolectric as a remote would. It starts the app out of touch mode,
 * sends key presses, clicks or picks views by their text, fills a dialog's field and reads the
 * visible texts back. Every action ends in settle or until, which step the main looper 200 ms at a
 * time with short real sleeps so worker threads can finish. While a dialog is showing, lookups
 * search its window instead of the activity's.
 */
package app.cylevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Drives the app as a viewer with a remote would: starts it, presses keys, reads the screen. */
final class Tv {
    /**
     * Tests change files here; standIns refills it from stubs/server/data.
     */
    static final Path DATA = Paths.get("target", "stub-data");

    private Tv() {}

    /** The stand-in servers, serving a copy of their data that tests may change. */
    static void standIns() throws Exception {
        Files.createDirectories(DATA);
        // Only top-level entries are copied, each replacing an older copy, so every run starts
        // from the original data.
        try (Stream<Path> files = Files.list(Paths.get("stubs", "server", "data"))) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, DATA.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("stub.data", DATA.toString());
        StubServer.start();
    }

    static ActivityController<MainActivity> start() {
        // A TV has no touch screen: the window starts out of touch mode, so buttons take focus.
        try {
            ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                    .getMethod("getInstrumentation").invoke(null)).setInTouchMode(false);
        } catch (ReflectiveOperationException e) {
            // Without the test registry class the test fails at once.
            throw new AssertionError(e);
        }
        // setup creates, starts and resumes the activity; settle then lets its first loads run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Lets the main looper and the workers run for a while. */
    static void settle() {
        // Twelve steps advance the main looper by 2.4 s while sleeping about 0.3 s of real time.
        for (int i = 0; i < 12; i++) step();
    }

    private static void step() {
        // idleFor runs the main-thread tasks due within the next 200 ms; the 25 ms sleep gives
        // background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        try { Thread.sleep(25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Waits (up to 20 s of real time) until the condition holds. */
    static void until(MainActivity activity, String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, while each step moves the looper 200 ms, so looper time
        // runs well ahead of it.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + " on:\n" + screen(activity));
            step();
        }
        // One more step after success lets work posted by the change run.
        step();
    }

    /** Adds a playlist from the accounts screen and waits until Live TV shows it. */
    static void addPlaylist(MainActivity activity, String url) {
        click(activity, "Сметки");
        click(activity, "Додај URL на листа");
        answer(url);
        // The import is done once the loading text has left the activity window.
        until(activity, "the import", () -> find(activity.getWindow().getDecorView(), "Се вчитува листата") == null);
        settle();
    }

    static void playlist(MainActivity activity) {
        addPlaylist(activity, StubServer.playlistUrl());
        until(activity, "Live TV", () -> activity.browser != null && screen(activity).contains("КАНАЛИ · "));
    }

    static Dialog dialog() {
        // The latest dialog counts only while it is still showing, so after a dismissal callers
        // fall back to the activity window.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** The texts on screen: the showing dialog's, or the activity's. */
    static String screen(MainActivity activity) {
        Dialog shown = dialog();
        List<String> out = new ArrayList<>();
        // frame is the first child of the content view; in full screen its child 0 is skipped.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (shown != null) collect(shown.getWindow().getDecorView(), out);
        // In full screen only the stage and the number overlay are seen.
        else if (activity.fullScreen) for (int i = 1; i < frame.getChildCount(); i++) collect(frame.getChildAt(i), out);
        else collect(activity.getWindow().getDecorView(), out);
        return String.join("\n", out);
    }

    private static void collect(View view, List<String> out) {
        // Hidden or gone subtrees are skipped whole; texts are gathered depth first in child
        // order, with empty ones left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Presses the keys one after the other, quickly, then lets the app settle. */
    static void key(MainActivity activity, int... codes) {
        for (int code : codes) {
            Dialog shown = dialog();
            boolean handled = false;
            // Each code goes down then up to whatever dialog shows at that moment, else to the
            // activity. Only the down result counts as handled, and keys follow each other without
            // settling.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, code);
                boolean used = shown != null ? shown.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
                if (action == KeyEvent.ACTION_DOWN) handled = used;
            }
            // An arrow no view used moves the focus, as the window does for a remote.
            int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                    : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            View focused = (shown != null ? shown.getWindow() : activity.getWindow()).getDecorView().findFocus();
            // There is no search when a view used the key, the key is no arrow, or nothing has
            // focus; an unused DPAD_DOWN moves focus to whatever focusSearch finds below.
            View next = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        settle();
    }

    /** Picks the list item (a category or a title, shown or scrolled away) whose name contains the text. */
    static void pick(MainActivity activity, String text) {
        AbsListView list = null;
        int position = -1;
        // Every shown list in the activity window is searched in tree order; the position check
        // stops at the first match, so a later list cannot override it.
        for (AbsListView candidate : lists(activity.getWindow().getDecorView(), new ArrayList<>())) {
            for (int i = 0; position < 0 && i < candidate.getCount(); i++) {
                Object item = candidate.getItemAtPosition(i);
                // Categories match by name, entries by title and anything else by its string form,
                // all case-sensitive.
                String name = item instanceof PlaylistCatalog.Category ? ((PlaylistCatalog.Category) item).name
                        : item instanceof PlaylistParser.Entry ? ((PlaylistParser.Entry) item).title : String.valueOf(item);
                if (name.contains(text)) { list = candidate; position = i; }
            }
        }
        if (list == null) throw new AssertionError("No item \"" + text + "\" in:\n" + screen(activity));
        list.setSelection(position);
        // setSelection scrolls to the item and the click passes no view, so an item scrolled out
        // of sight is picked too.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        settle();
    }

    private static List<AbsListView> lists(View view, List<AbsListView> out) {
        // isShown also needs every ancestor visible; children of hidden groups are still walked
        // but never added.
        if (view instanceof AbsListView && view.isShown()) out.add((AbsListView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Clicks the first visible view whose text contains the given text. */
    static void click(MainActivity activity, String text) {
        Dialog shown = dialog();
        View found = find(shown != null ? shown.getWindow().getDecorView() : activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("No \"" + text + "\" on screen:\n" + screen(activity));
        // Walking up from the matched text, the first ancestor that sits in a list gets an item
        // click, otherwise the first clickable one gets a click. The list check comes first at
        // each level; with neither, nothing is clicked, but the app still settles.
        for (View at = found; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                break;
            }
            if (at.isClickable()) { at.performClick(); break; }
        }
        settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Depth first, the first visible TextView whose text contains the string wins, so an empty
        // string matches the first visible TextView.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Types into the showing dialog's field and presses its OK button. */
    static void answer(String text) {
        // A showing AlertDialog with an EditText is required; the text goes into its first such
        // field before OK is clicked.
        AlertDialog shown = (AlertDialog) dialog();
        EditText field = (EditText) first(shown.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static View first(View view, Class<?> type) {
        // Checks the root itself first, then children depth first; unlike find, it ignores
        // visibility.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = first(group.getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
