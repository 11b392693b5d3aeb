package app.cylevel.tv;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Library-view callbacks that read or act on the owning activity's state, always for the
 * activity's current scope.
 */
class MainActivity$12 implements TVLibraryView.Host {
    final MainActivity this$0;

    MainActivity$12(final MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public List<PlaylistParser.Entry> recent(String str) {
        List<PlaylistParser.Entry> recent = this.this$0.history.recent(this.this$0.scope(), str);
        // Adult entries are dropped here whatever the unlock flag says. Kids-only mode then keeps
        // only kids groups.
        recent.removeIf(entry -> MainActivity.adult(entry));
        if (!this.this$0.catalog.kidsOnly) {
            return recent;
        }
        ArrayList arrayList = new ArrayList();
        for (PlaylistParser.Entry entry : recent) {
            if (PlaylistCatalog.isKids(entry.group)) {
                arrayList.add(entry);
            }
        }
        return arrayList;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public List<PlaylistParser.Entry> continueList(String str) {
        ArrayList arrayList = new ArrayList();
        // Filters by the requested type and, in kids-only mode, by kids group. Adult entries are
        // dropped whatever the unlock flag says, as in the recent list.
        for (WatchHistory.Progress progress : this.this$0.history.continueWatching(this.this$0.scope(), 60)) {
            if (progress.entry.type.equals(str) && !MainActivity.adult(progress.entry) && (!this.this$0.catalog.kidsOnly || PlaylistCatalog.isKids(progress.entry.group))) {
                arrayList.add(progress.entry);
            }
        }
        return arrayList;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public boolean saved(PlaylistParser.Entry entry) {
        // Saved state is keyed by URL, so two entries sharing a URL report the same state.
        return this.this$0.favourites.contains(entry.url);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public long recentCount(String str) {
        return this.this$0.history.recentCount(this.this$0.scope(), str);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public Map<String, Float> progress(List<String> list) {
        // Any failure reading progress yields an empty map, so callers never see the exception and
        // simply get no values.
        try {
            return this.this$0.history.progress(this.this$0.scope(), list);
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public Map<String, List<PlaylistParser.Entry>> charts(String str) {
        Map<String, List<PlaylistParser.Entry>> map = this.this$0.chartRows.get(str);
        // Unknown chart keys give an empty map, never null.
        return map == null ? Collections.emptyMap() : map;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public String chartLabel(String str) {
        return this.this$0.chartLabel(str);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void details(PlaylistParser.Entry entry) {
        this.this$0.showDetails(entry);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void fullscreen(PlaylistParser.Entry entry) {
        this.this$0.play(entry);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void favourite(PlaylistParser.Entry entry) {
        this.this$0.toggleFavourite(entry);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void openGuide(String str) {
        this.this$0.openGuide(str);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void search() {
        this.this$0.searchSection();
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void accounts() {
        // The flag must be set before render() so that render sees it.
        this.this$0.accountScreen = true;
        this.this$0.render();
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void clearSearch() {
        // Removing the current section's query before render() means render finds no query for
        // that section.
        this.this$0.sectionQueries.remove(this.this$0.section);
        this.this$0.render();
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void guide(PlaylistParser.Entry entry, Consumer<List<EpgStore.Programme>> consumer) {
        this.this$0.loadProviderGuide(entry, consumer);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void preview(PlaylistParser.Entry entry, PlayerView playerView) {
        this.this$0.previewEntry(entry, playerView);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void openProgramme(PlaylistParser.Entry entry) {
        this.this$0.openProgramme(entry);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public boolean adultUnlocked() {
        return this.this$0.adultUnlocked;
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void unlockAdult(Runnable runnable) {
        this.this$0.unlockAdult(runnable);
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void lockAdult() {
        this.this$0.lockAdult();
    }

    @Override // app.cylevel.tv.TVLibraryView.Host
    public void replay(PlaylistParser.Entry entry, EpgStore.Programme programme) {
        // Wraps a programme as a playable entry. The channel and programme titles are joined by a
        // middle dot, and it uses the programme's replay URL and description plus the literal
        // "Replay". All other fields come from the channel.
        this.this$0.play(new PlaylistParser.Entry(entry.title + " \u00b7 " + programme.title, programme.replayUrl, entry.group, "Replay", entry.epgId, entry.logo, programme.description, entry.number));
    }
}
