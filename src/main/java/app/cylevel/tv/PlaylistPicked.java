/*
 * Turns a string callback into a call to MainActivity.activatePlaylist, using the activity
 * captured at construction.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class PlaylistPicked implements Consumer<String> {
    public final MainActivity activity;

    public PlaylistPicked(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(String url) {
        // The url is passed on exactly as received.
        MainActivity.activatePlaylist(this.activity, url);
    }
}
