/*
 * Runs the app interactively: it starts the stub server, opens MainActivity through Tv and reads
 * standard input until it ends. Each line is either typed into an edit field or turned into a key
 * press. The session then waits while a playlist loader is showing and starts a new activity if
 * the old one finished. show then writes the screen to a PNG and prints its texts; it also runs
 * once before the first command.
 */
package app.cylevel.tv;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start for a person (./start): reads remote-control commands from standard input, one
 * a line (a key name such as DPAD_DOWN, DPAD_CENTER, BACK, MENU, a digit, or "text …" typed into
 * the focused field), and after each writes the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteSession {
    @Test
    public void run() throws Exception {
        StubServer.start();
        System.out.println("Playlist: " + StubServer.playlistUrl() + "  (user " + StubServer.USER
                + ", password " + StubServer.PASSWORD + "; adult PIN 0000)");
        ActivityController<MainActivity> controller = Tv.start();
        show(controller.get());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            MainActivity activity = controller.get();
            // The target is the focused view of the showing dialog, else of the activity, or
            // failing that the first EditText in that window; with none the text is dropped, and
            // the cursor is put after the typed text.
            if (line.startsWith("text ")) {
                Dialog shown = Tv.dialog();
                View focus = (shown != null ? shown.getWindow() : activity.getWindow()).getDecorView().findFocus();
                if (!(focus instanceof EditText)) focus = Tv.first(shown != null ? shown.getWindow().getDecorView()
                        : activity.getWindow().getDecorView(), EditText.class);
                if (focus != null) {
                    ((EditText) focus).setText(line.substring(5));
                    ((EditText) focus).setSelection(line.length() - 5);
                }
                Tv.settle();
            } else {
                try {
                    // A name maps to a KeyEvent constant by reflection, so "dpad_down" becomes
                    // KEYCODE_DPAD_DOWN and "5" becomes KEYCODE_5; an unknown name prints a notice
                    // and skips the screen dump.
                    Tv.key(activity, KeyEvent.class.getField("KEYCODE_" + line.toUpperCase()).getInt(null));
                } catch (NoSuchFieldException unknown) {
                    System.out.println("Unknown key: " + line);
                    continue;
                }
            }
            // A playlist import settles when its loader goes.
            long end = System.currentTimeMillis() + 120_000;
            while (Tv.first(activity.getWindow().getDecorView(), BrandLoader.class) != null && System.currentTimeMillis() < end) Tv.settle();
            Tv.settle();
            // A language change restarts the app.
            if (activity.isFinishing()) {
                // The finished activity is taken down before a fresh one starts, and the loop uses
                // the new controller from then on.
                controller.pause().stop().destroy();
                controller = Tv.start();
            }
            show(controller.get());
        }
    }

    private static void show(MainActivity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out has zero size, which Bitmap.createBitmap refuses, hence the
        // floor of 1.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        root.draw(canvas);
        Dialog shown = Tv.dialog();
        if (shown != null) {
            View box = shown.getWindow().getDecorView();
            canvas.save();
            // A dialog has its own window, so it is drawn centred over the activity, pinned to the
            // top left when it is larger than the screen.
            canvas.translate(Math.max(0, (root.getWidth() - box.getWidth()) / 2f), Math.max(0, (root.getHeight() - box.getHeight()) / 2f));
            box.draw(canvas);
            canvas.restore();
        }
        // Each command overwrites the same file.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The focus line gives a TextView's text, any other view's class name, or none.
        View focus = (shown != null ? shown.getWindow() : activity.getWindow()).getDecorView().findFocus();
        System.out.println("----- screen (target/screen.png)" + (shown != null ? ", dialog showing" : "") + "; focus: "
                + (focus instanceof android.widget.TextView ? ((android.widget.TextView) focus).getText()
                : focus == null ? "none" : focus.getClass().getSimpleName()));
        System.out.println(Tv.screen(activity));
        System.out.flush();
    }
}
