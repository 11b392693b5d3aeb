/*
 * Carries the series whose episodes were loaded on a worker thread, so that MainActivity can show
 * them once they reach the UI thread.
 */
package app.cylevel.tv;

import java.util.List;
import java.util.function.Consumer;

public final class EpisodesLoaded implements Consumer<List<PlaylistParser.Entry>> {
    public final MainActivity activity;
    public final PlaylistParser.Entry series;

    public EpisodesLoaded(MainActivity activity, PlaylistParser.Entry series) {
        this.activity = activity;
        this.series = series;
    }

    @Override
    public final void accept(List<PlaylistParser.Entry> episodes) {
        // An empty list only shows a notice; otherwise an episode picker opens.
        MainActivity.openEpisodes(this.activity, this.series, episodes);
    }
}
