/*
 * Adapter that answers the library view's queries from MainActivity's history, favourites, catalog
 * and chart rows, and passes its actions back to the activity. The recent and continue lists
 * always drop adult entries, and in kids-only mode they keep only kids-group entries. Actions that
 * change the screen set activity state, such as the account flag or the section query map, and
 * then call render so the change shows.
 */
package app.cylevel.tv;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

class LibraryHost implements TVLibraryView.Host {
    final MainActivity activity;

    LibraryHost(final MainActivity activity) {
        this.activity = activity;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public List<PlaylistParser.Entry> recent(String type) {
        // removeIf changes the list that history returned, in place, before any kids filtering.
        List<PlaylistParser.Entry> recent = activity.history.recent(activity.scope(), type);
        recent.removeIf(entry -> MainActivity.adult(entry));
        if (!activity.catalog.kidsOnly) {
            return recent;
        }
        // Kids-only mode copies matching entries into a new list; otherwise the adult-filtered
        // list is returned as is.
        List<PlaylistParser.Entry> entries = new ArrayList<>();
        for (PlaylistParser.Entry entry : recent) {
            if (PlaylistCatalog.isKids(entry.group)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public List<PlaylistParser.Entry> continueList(String type) {
        List<PlaylistParser.Entry> entries = new ArrayList<>();
        // Filters by the requested type and, in kids-only mode, by kids group. Adult entries are
        // dropped whatever the unlock flag says, as in the recent list.
        for (WatchHistory.Progress progress : activity.history.continueWatching(activity.scope(), 60)) {
            if (progress.entry.type.equals(type) && !MainActivity.adult(progress.entry) && (!activity.catalog.kidsOnly || PlaylistCatalog.isKids(progress.entry.group))) {
                entries.add(progress.entry);
            }
        }
        return entries;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public boolean saved(PlaylistParser.Entry entry) {
        return activity.favourites.contains(entry.url);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public long recentCount(String type) {
        return activity.history.recentCount(activity.scope(), type);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public Map<String, Float> progress(List<String> list) {
        // Any failure while reading progress yields an empty map, so the view gets no values
        // instead of an exception.
        try {
            return activity.history.progress(activity.scope(), list);
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public Map<String, List<PlaylistParser.Entry>> charts(String section) {
        // A section with no chart rows gives an empty map, never null.
        Map<String, List<PlaylistParser.Entry>> map = activity.chartRows.get(section);
        return map == null ? Collections.emptyMap() : map;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public String chartLabel(String key) {
        return activity.chartLabel(key);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void details(PlaylistParser.Entry entry) {
        activity.showDetails(entry);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void fullscreen(PlaylistParser.Entry entry) {
        activity.play(entry);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void favourite(PlaylistParser.Entry entry) {
        activity.toggleFavourite(entry);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void openGuide(String group) {
        activity.openGuide(group);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void search() {
        activity.searchSection();
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void accounts() {
        // The flag must be set before render, since render reads it to choose the account screen.
        activity.accountScreen = true;
        activity.render();
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void clearSearch() {
        // Only the query stored for the current section is dropped; other sections keep their
        // searches.
        activity.sectionQueries.remove(activity.section);
        activity.render();
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void guide(PlaylistParser.Entry entry, Consumer<List<EpgStore.Programme>> consumer) {
        activity.loadProviderGuide(entry, consumer);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void preview(PlaylistParser.Entry entry, PlayerView playerView) {
        activity.previewEntry(entry, playerView);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void openProgramme(PlaylistParser.Entry entry) {
        activity.openProgramme(entry);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public boolean adultUnlocked() {
        return activity.adultUnlocked;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void unlockAdult(Runnable runnable) {
        activity.unlockAdult(runnable);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void lockAdult() {
        activity.lockAdult();
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void replay(PlaylistParser.Entry entry, EpgStore.Programme programme) {
        // Builds a one-off entry for the programme's replay URL and keeps the channel's group,
        // guide id, logo and number. The title joins both names, so channel "News" and programme
        // "Evening" give "News · Evening". The programme's description is used, and a fixed
        // "Replay" value takes the slot after the group.
        activity.play(new PlaylistParser.Entry(entry.title + " \u00b7 " + programme.title, programme.replayUrl, entry.group, "Replay", entry.epgId, entry.logo, programme.description, entry.number));
    }
}
