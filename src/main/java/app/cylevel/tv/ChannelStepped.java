/*
 * Plays the channel found by channel up or down, but only if playback is still full screen when it
 * arrives.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class ChannelStepped implements Consumer<PlaylistParser.Entry> {
    public final MainActivity activity;

    public ChannelStepped(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(PlaylistParser.Entry entry) {
        MainActivity.playSteppedChannel(this.activity, entry);
    }
}
