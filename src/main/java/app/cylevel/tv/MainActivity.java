package app.cylevel.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: the navigation bar over the section shown (home, library sections,
 * accounts, settings), the programme and guide screens, and full-screen playback.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MKD";
    private static final String[][] SECTIONS = {
        {"Home", "mark", "Почетна"}, {"Live TV", "tv", "ТВ во живо"}, {"Movies", "film", "Филмови"},
        {"Series", "series", "Серии"}, {"Favourites", "heart", "Омилени"}, {"Search", "search", "Пребарај"},
        {"Accounts", "accounts", "Сметки"}, {"Settings", "gear", "Поставки"}};

    WatchHistory history;
    PlaylistCatalog catalog;
    Set<String> favourites;
    final Map<String, Map<String, List<PlaylistParser.Entry>>> chartRows = new ConcurrentHashMap<>();
    boolean accountScreen;
    final Map<String, String> sectionQueries = new HashMap<>();
    String section = "Home";
    boolean adultUnlocked;
    final StringBuilder digits = new StringBuilder();
    final Handler progressHandler = new Handler(Looper.getMainLooper());
    boolean fullScreen;
    TVLibraryView browser;

    private SharedPreferences prefs;
    private EpgStore epg;
    private ServerSwitch servers;
    private AppUpdater updater;
    private PosterLoader posters;
    private ExecutorService worker;
    /** Writes resume points one after the other, so that a later position is never overwritten by an earlier one. */
    private ExecutorService saver;
    private final ProviderGuide providerGuide = new ProviderGuide();
    private final Screens screens = new Screens();
    private final Map<String, Runnable> reminders = new HashMap<>();

    private final Map<String, Button> navButtons = new HashMap<>();
    private FrameLayout content, stage;
    private PlayerView fullView, shownView;
    private TextView digitsView, stageInfo;
    private View screen;
    private boolean loading;

    private ExoPlayer player;
    private PlaylistParser.Entry current, previousChannel;
    private String original, address;
    private final Set<String> tried = new HashSet<>();
    private boolean started;
    private long startAt = -1;
    private Runnable digitJump;
    private final Runnable savePosition = new Runnable() {
        @Override public void run() {
            keepPosition();
            progressHandler.postDelayed(this, 5000);
        }
    };

    // ---- start ----------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(PhoneScale.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("luma", MODE_PRIVATE);
        I18n.use(this, prefs.getString("language", I18n.CODES[0]));
        StartBuffer.load(prefs, System.currentTimeMillis());
        catalog = new PlaylistCatalog(this);
        catalog.kidsOnly = prefs.getBoolean("kids_only", false);
        history = new WatchHistory(this);
        epg = new EpgStore(this);
        servers = new ServerSwitch(prefs);
        updater = new AppUpdater(this);
        posters = new PosterLoader();
        ThreadFactory daemons = task -> {
            Thread thread = new Thread(task, "worker");
            thread.setDaemon(true);
            return thread;
        };
        worker = Executors.newFixedThreadPool(3, daemons);
        saver = Executors.newSingleThreadExecutor(daemons);
        favourites = new HashSet<>(prefs.getStringSet("favourites", Collections.emptySet()));

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF101317);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(dp(24), dp(12), dp(24), dp(12));
        LinearLayout navigation = new LinearLayout(this);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        for (String[] item : SECTIONS) {
            Button button = button("  " + t(item[2], item[0]), () -> choose(item[0]));
            MacedoniaIcon icon = new MacedoniaIcon(item[1], 0xFFF4F5F7);
            icon.setBounds(0, 0, dp(20), dp(20));
            button.setCompoundDrawables(icon, null, null, null);
            button.setId(View.generateViewId());
            navButtons.put(item[0], button);
            button.setTextSize(13);
            button.setPadding(dp(9), 0, dp(9), 0);
            LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
            place.rightMargin = dp(5);
            navigation.addView(button, place);
        }
        main.addView(navigation);
        content = new FrameLayout(this);
        LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        body.topMargin = dp(12);
        main.addView(content, body);
        frame.addView(main);

        stage = new FrameLayout(this);
        stage.setBackgroundColor(0xFF000000);
        stage.setFocusable(true);
        stage.setVisibility(View.GONE);
        fullView = new PlayerView(this);
        stage.addView(fullView);
        stageInfo = text("", 18, 0xFFF4F5F7);
        stageInfo.setPadding(dp(24), dp(12), dp(24), dp(12));
        stageInfo.setBackgroundColor(0xAA101921);
        stage.addView(stageInfo, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        frame.addView(stage);
        digitsView = text("", 40, 0xFFF4F5F7);
        digitsView.setTypeface(null, Typeface.BOLD);
        digitsView.setPadding(dp(18), dp(6), dp(18), dp(6));
        digitsView.setBackground(rounded(0xCC101921, 0xFFE53B43));
        digitsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
        corner.setMargins(0, dp(24), dp(24), 0);
        frame.addView(digitsView, corner);
        setContentView(frame);

        render();
        navButtons.get(section).requestFocus();
        String active = scope();
        // A catalogue already stored for the active playlist is used as it is.
        if (!active.isEmpty() && catalog.cachedCount(active, "") == 0) importPlaylist(active);
        else worker.execute(this::refreshCharts);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.checkQuietly(new UpdateFound(this));
    }

    @Override
    protected void onPause() {
        keepPosition();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppUpdater.PERMISSION_REQUEST) updater.permissionReturned();
    }

    @Override
    protected void onDestroy() {
        progressHandler.removeCallbacksAndMessages(null);
        if (browser != null) browser.dispose();
        disposeScreen();
        if (player != null) player.release();
        updater.close();
        worker.shutdownNow();
        saver.shutdown();
        super.onDestroy();
    }

    // ---- what the other classes call ------------------------------------------------------

    /** The key of the active playlist: its address, or "" with none. */
    String scope() {
        return prefs.getString("active_playlist", "");
    }

    static boolean adult(PlaylistParser.Entry entry) {
        return PlaylistCatalog.isAdult(entry.group);
    }

    String t(String mk, String en) {
        return I18n.t(mk, en);
    }

    void report(String kind, String title, String detail, String code, String extra) {
        Log.w(TAG, kind + " · " + title + " · " + code + " · " + detail + (extra == null ? "" : " · " + extra));
    }

    boolean betaChannel() {
        return prefs.getBoolean("beta_updates", false);
    }

    String chartLabel(String key) {
        return key.equals("added") ? t("Последно додадени", "Recently added") : key;
    }

    void render() {
        if (browser != null) browser.dispose();
        browser = null;
        disposeScreen();
        content.removeAllViews();
        for (Map.Entry<String, Button> item : navButtons.entrySet()) {
            boolean chosen = accountScreen ? item.getKey().equals("Accounts") : item.getKey().equals(section);
            item.getValue().setSelected(chosen);
            paint(item.getValue(), item.getValue().hasFocus());
        }
        if (accountScreen) content.addView(accounts());
        else if (section.equals("Home")) content.addView(new CitySlideshow(this, !I18n.macedonian(),
                () -> choose("Live TV"), worker, true));
        else if (section.equals("Settings")) content.addView(settings());
        else {
            browser = new TVLibraryView(this, !I18n.macedonian(), section, sectionQueries.get(section), catalog, epg,
                    worker, posters, scope(), new LibraryHost(this));
            browser.setTopFocus(navButtons.get(section).getId());
            content.addView(browser);
        }
    }

    void searchSection() {
        prompt(t("Пребарај", "Search"), sectionQueries.get(section), InputType.TYPE_CLASS_TEXT,
                new SectionQueryTyped(this, section));
    }

    void toggleFavourite(PlaylistParser.Entry entry) {
        boolean on = !favourites.contains(entry.url);
        if (on) favourites.add(entry.url);
        else favourites.remove(entry.url);
        prefs.edit().putStringSet("favourites", new HashSet<>(favourites)).apply();
        worker.execute(() -> {
            catalog.favourite(entry.url, on);
            runOnUiThread(() -> { if (browser != null) browser.favouritesChanged(); });
        });
    }

    void unlockAdult(Runnable then) {
        prompt(t("Внеси PIN", "Enter PIN"), "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                new AdultPinTyped(this, then));
    }

    void lockAdult() {
        adultUnlocked = false;
        catalog.hideAdult = true;
    }

    void loadProviderGuide(PlaylistParser.Entry entry, Consumer<List<EpgStore.Programme>> rendered) {
        String playlist = scope();
        worker.execute(() -> {
            List<EpgStore.Programme> rows;
            try { rows = providerGuide.load(playlist, entry); }
            catch (Exception failed) { rows = Collections.emptyList(); }
            List<EpgStore.Programme> result = rows;
            runOnUiThread(() -> rendered.accept(result));
        });
    }

    void showDigits(String value) {
        digitsView.setText(value);
        digitsView.setVisibility(View.VISIBLE);
    }

    void hideDigits() {
        digitsView.setVisibility(View.GONE);
    }

    void goPreviousChannel() {
        if (previousChannel != null) play(previousChannel);
    }

    // ---- navigation -----------------------------------------------------------------------

    private void choose(String target) {
        if (target.equals("Accounts")) {
            accountScreen = true;
            render();
            return;
        }
        accountScreen = false;
        // Search asks for its query before it shows anything.
        if (target.equals("Search")) {
            prompt(t("Пребарај", "Search"), sectionQueries.get(target), InputType.TYPE_CLASS_TEXT,
                    new SectionQueryTyped(this, target));
            return;
        }
        section = target;
        render();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (fullScreen && fullScreenKey(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) fullScreenKeyDown(event.getKeyCode());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean fullScreenKey(int code) {
        return code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9 || code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN
                || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_MENU;
    }

    private void fullScreenKeyDown(int code) {
        if (code == KeyEvent.KEYCODE_BACK) {
            leaveFullScreen();
        } else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            digits.append((char) ('0' + code - KeyEvent.KEYCODE_0));
            showDigits(digits.toString());
            if (digitJump != null) progressHandler.removeCallbacks(digitJump);
            digitJump = new DigitJump(this);
            progressHandler.postDelayed(digitJump, 1500);
        } else if (code == KeyEvent.KEYCODE_MENU) {
            if (current != null && current.type.equals("Live TV") && browser != null)
                prompt(t("Нова позиција на каналот", "New channel position"), "", InputType.TYPE_CLASS_NUMBER,
                        new ChannelPositionTyped(this));
        } else if (current != null && browser != null) {
            int direction = code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1;
            browser.stepLive(current, direction, new ChannelStepped(this));
        }
    }

    @Override
    public void onBackPressed() {
        if (screen != null) screens.close();
        else if (accountScreen || !section.equals("Home")) {
            accountScreen = false;
            section = "Home";
            render();
            navButtons.get(section).requestFocus();
        } else super.onBackPressed();
    }

    // ---- playback -------------------------------------------------------------------------

    void previewEntry(PlaylistParser.Entry entry, PlayerView view) {
        start(entry, view);
    }

    void play(PlaylistParser.Entry entry) {
        if (entry.url.startsWith(PlaylistCatalog.SHOW_PREFIX)) {
            showDetails(entry);
            return;
        }
        fullScreen = true;
        stage.setVisibility(View.VISIBLE);
        stage.requestFocus();
        stageInfo.setText(entry.title);
        start(entry, fullView);
        if (vod(entry)) {
            progressHandler.removeCallbacks(savePosition);
            progressHandler.postDelayed(savePosition, 5000);
        }
    }

    private static boolean vod(PlaylistParser.Entry entry) {
        return entry.type.equals("Movies") || entry.type.equals("Series");
    }

    private void start(PlaylistParser.Entry entry, PlayerView view) {
        keepPosition();
        if (player == null) {
            player = PlayerTuning.apply(new ExoPlayer.Builder(this)).build();
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) { stateChanged(state); }
                @Override public void onPlayerError(PlaybackException error) { failed(error); }
            });
        }
        if (shownView != null && shownView != view) shownView.setPlayer(null);
        shownView = view;
        view.setPlayer(player);
        if (current != null && current.type.equals("Live TV") && entry.type.equals("Live TV")
                && !current.url.equals(entry.url)) previousChannel = current;
        current = entry;
        original = entry.url;
        tried.clear();
        started = false;
        open(servers.route(entry.url));
    }

    private void open(String streamAddress) {
        address = streamAddress;
        player.setMediaItem(MediaItem.fromUri(streamAddress));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void stateChanged(int state) {
        if (state == Player.STATE_READY && !started) {
            started = true;
            servers.worked(original, address);
            PlaylistParser.Entry entry = current;
            String playlist = scope();
            if (vod(entry)) {
                long at = startAt >= 0 ? startAt : history.resumeAt(playlist, entry.url);
                if (at > 0) player.seekTo(at);
            }
            startAt = -1;
            worker.execute(() -> history.watched(playlist, entry.type, entry));
        } else if (state == Player.STATE_BUFFERING && started) {
            StartBuffer.stalled(prefs, System.currentTimeMillis());
        }
    }

    private void failed(PlaybackException error) {
        report("playback", current == null ? "" : current.title, error.getMessage(), "PLAYBACK", address);
        String next = servers.alternative(address, tried);
        if (next != null) {
            open(next);
        } else if (fullScreen) {
            stageInfo.setText(t("Стримот не е достапен. Избери друг канал.", "Stream unavailable. Choose another channel."));
        } else if (browser != null) {
            browser.playbackError();
        }
    }

    /** Saves how far a movie or episode got. */
    private void keepPosition() {
        if (player == null || current == null || !started || !vod(current)) return;
        long position = player.getCurrentPosition(), duration = player.getDuration();
        PlaylistParser.Entry entry = current;
        String playlist = scope();
        // The Continue entry goes with the resume point; position() drops both when there is none.
        saver.execute(() -> {
            history.watched(playlist, "Continue", entry);
            history.position(playlist, entry.url, position, duration == C.TIME_UNSET ? 0 : duration);
        });
    }

    private void leaveFullScreen() {
        keepPosition();
        progressHandler.removeCallbacks(savePosition);
        if (player != null) player.stop();
        fullScreen = false;
        started = false;
        current = null;
        hideDigits();
        stage.setVisibility(View.GONE);
        if (browser != null) {
            browser.playbackStopped();
            browser.refreshCategories();
            if (screen == null) browser.focusChannels();
        }
    }

    // ---- details and series ---------------------------------------------------------------

    void showDetails(PlaylistParser.Entry entry) {
        if (entry.url.startsWith(PlaylistCatalog.SHOW_PREFIX)) {
            String playlist = scope();
            worker.execute(() -> {
                List<PlaylistParser.Entry> episodes;
                try { episodes = episodes(playlist, entry); }
                catch (Exception failed) { episodes = Collections.emptyList(); }
                List<PlaylistParser.Entry> result = episodes;
                runOnUiThread(() -> new EpisodesLoaded(this, entry).accept(result));
            });
            return;
        }
        if (!entry.type.equals("Movies")) {
            play(entry);
            return;
        }
        String playlist = scope();
        worker.execute(() -> {
            long[] resume = history.resumeInfo(playlist, entry.url);
            runOnUiThread(() -> {
                StringBuilder message = new StringBuilder(entry.group);
                if (entry.rating > 0) message.append("  ·  ★ ").append(TVLibraryView.score(entry.rating));
                if (!entry.description.isEmpty()) message.append("\n\n").append(entry.description);
                AlertDialog.Builder details = new AlertDialog.Builder(this).setTitle(entry.title).setMessage(message)
                        .setPositiveButton("▶ " + t("Гледај", "Play"), (dialog, which) -> { startAt = 0; play(entry); })
                        .setNegativeButton((favourites.contains(entry.url) ? "★ " : "♡ ") + t("Омилен", "Favourite"),
                                (dialog, which) -> toggleFavourite(entry));
                if (resume[0] > 0) details.setNeutralButton(t("Продолжи од ", "Resume from ") + WatchHistory.clock(resume[0]),
                        (dialog, which) -> { startAt = resume[0]; play(entry); });
                details.show();
            });
        });
    }

    /** A provider series' episodes; number holds season * 1000 + episode. */
    private List<PlaylistParser.Entry> episodes(String playlist, PlaylistParser.Entry series) throws Exception {
        ProviderGuide.Account account = ProviderGuide.account(playlist);
        if (account == null) return Collections.emptyList();
        String id = series.url.substring(PlaylistCatalog.SHOW_PREFIX.length());
        JSONObject seasons = new JSONObject(api(account, "get_series_info&series_id=" + ProviderGuide.encode(id)))
                .optJSONObject("episodes");
        List<PlaylistParser.Entry> out = new ArrayList<>();
        if (seasons == null) return out;
        for (Iterator<String> keys = seasons.keys(); keys.hasNext(); ) {
            JSONArray list = seasons.optJSONArray(keys.next());
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                int season = item.optInt("season"), number = item.optInt("episode_num");
                String url = stream(account, "series", item.getString("id"), item.optString("container_extension", "mp4"));
                out.add(new PlaylistParser.Entry(String.format(Locale.ROOT, "S%d E%d · %s", season, number,
                        item.optString("title")), url, series.group, "Series", "", series.logo, "", season * 1000L + number));
            }
        }
        out.sort((a, b) -> Long.compare(a.number, b.number));
        return out;
    }

    private void showEpisodes(PlaylistParser.Entry series, List<PlaylistParser.Entry> episodes) {
        if (episodes.isEmpty()) {
            notice(series.title, t("Нема епизоди.", "No episodes."));
            return;
        }
        String id = series.url.substring(PlaylistCatalog.SHOW_PREFIX.length());
        WatchHistory.Episode last = history.lastEpisode(scope(), id);
        List<PlaylistParser.Entry> ordered = new ArrayList<>(episodes);
        for (int i = 0; last != null && i < ordered.size(); i++) {
            if (ordered.get(i).url.equals(last.url)) ordered.add(0, ordered.remove(i));
        }
        String[] labels = new String[ordered.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = (last != null && ordered.get(i).url.equals(last.url) ? "▶ " : "") + ordered.get(i).title;
        new AlertDialog.Builder(this).setTitle(series.title + " · " + t("Епизоди", "Episodes"))
                .setItems(labels, (dialog, which) -> {
                    PlaylistParser.Entry episode = ordered.get(which);
                    history.episode(scope(), id, episode.url, episode.title, (int) (episode.number / 1000), (int) (episode.number % 1000));
                    play(episode);
                })
                .setNegativeButton(t("Откажи", "Cancel"), null).show();
    }

    // ---- playlists ------------------------------------------------------------------------

    private List<String> playlists() {
        List<String> out = new ArrayList<>();
        for (String line : prefs.getString("playlists", "").split("\n")) if (!line.isEmpty()) out.add(line);
        return out;
    }

    private void savePlaylists(List<String> list) {
        prefs.edit().putString("playlists", String.join("\n", list)).apply();
    }

    /** Loads a playlist; only once it loaded is it saved and made the active one. */
    private void importPlaylist(String url) {
        importPlaylist(url, null);
    }

    private void importPlaylist(String url, String replacing) {
        if (loading) return;
        loading = true;
        FrameLayout cover = new FrameLayout(this);
        cover.setBackgroundColor(0xEE101317);
        cover.setClickable(true);
        cover.addView(new BrandLoader(this, 0xFFE53B43));
        TextView counter = text(t("Се вчитува листата…", "Loading playlist…"), 16, 0xFFF4F5F7);
        counter.setGravity(Gravity.CENTER);
        cover.addView(counter, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        content.addView(cover);
        worker.execute(() -> {
            Exception failure = null;
            boolean keep = catalog.cachedCount(url, "") > 0;
            for (int attempt = 1; ; attempt++) {
                try {
                    catalog.replace(sink -> PlaylistLoader.loadInto(url, sink), new HashSet<>(favourites),
                            loaded -> runOnUiThread(() -> counter.setText(t("Се вчитува листата…", "Loading playlist…") + " " + loaded)),
                            url, keep);
                    failure = null;
                    break;
                } catch (Exception error) {
                    failure = error;
                    if (attempt >= 3 || !PlaylistLoader.transientFailure(error)) break;
                    try { Thread.sleep(1500L * attempt); } catch (InterruptedException stop) { break; }
                }
            }
            if (failure == null) {
                List<String> saved = playlists();
                if (replacing != null) saved.remove(replacing);
                if (!saved.contains(url)) saved.add(url);
                savePlaylists(saved);
                prefs.edit().putString("active_playlist", url).apply();
                afterImport(url);
            }
            Exception result = failure;
            runOnUiThread(() -> {
                loading = false;
                content.removeView(cover);
                if (result != null) {
                    report("playlist", "Import", result.getClass().getSimpleName() + ": " + result.getMessage(), "IMPORT", null);
                    notice(t("Листа", "Playlist"), PlaylistLoader.describe(result));
                    return;
                }
                accountScreen = false;
                section = "Live TV";
                render();
                browser.focusList();
            });
        });
    }

    /** The playlist's guide, the portal's channel order and a provider's library; failures are ignored. */
    private void afterImport(String url) {
        String guide = catalog.epgURL();
        if (!guide.isEmpty()) {
            try { epg.download(url, guide); } catch (Exception failed) { report("epg", "Download", String.valueOf(failed), "EPG", null); }
        }
        try {
            JSONObject order = ChannelOrderService.fetch(url);
            catalog.applyAdminOrder(url, order);
            servers.setServers(order.optJSONArray("servers"));
        } catch (Exception ignored) {
            // Without a portal order the playlist's own order stays.
        }
        ProviderGuide.Account account = ProviderGuide.account(url);
        if (account != null) {
            try {
                catalog.replaceProviderLibrary(url, movies(account), shows(account));
            } catch (Exception failed) {
                report("library", "Provider library", String.valueOf(failed), "LIBRARY", null);
            }
        }
        providerGuide.clear();
        refreshCharts();
    }

    private void refreshCharts() {
        Map<String, List<PlaylistParser.Entry>> rows = new LinkedHashMap<>();
        List<PlaylistParser.Entry> added = catalog.recentMovies(60);
        if (!added.isEmpty()) rows.put("added", added);
        chartRows.put("Movies", rows);
    }

    private static Map<String, String> categories(JSONArray list) {
        Map<String, String> names = new HashMap<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) names.put(item.optString("category_id"), item.optString("category_name"));
        }
        return names;
    }

    private static List<PlaylistCatalog.Vod> movies(ProviderGuide.Account account) throws Exception {
        Map<String, String> groups = categories(new JSONArray(api(account, "get_vod_categories")));
        JSONArray list = new JSONArray(api(account, "get_vod_streams"));
        List<PlaylistCatalog.Vod> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String id = item.optString("stream_id");
            out.add(new PlaylistCatalog.Vod(id, item.optString("name"), groups.getOrDefault(item.optString("category_id"), "Movies"),
                    stream(account, "movie", id, item.optString("container_extension", "mp4")),
                    item.optString("stream_icon"), item.optDouble("rating", 0), item.optLong("added", 0)));
        }
        return out;
    }

    private static List<PlaylistCatalog.Show> shows(ProviderGuide.Account account) throws Exception {
        Map<String, String> groups = categories(new JSONArray(api(account, "get_series_categories")));
        JSONArray list = new JSONArray(api(account, "get_series"));
        List<PlaylistCatalog.Show> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            out.add(new PlaylistCatalog.Show(item.optString("series_id"), item.optString("name"),
                    groups.getOrDefault(item.optString("category_id"), "Series"), item.optString("cover"),
                    item.optDouble("rating", 0), item.optString("plot"), item.optLong("last_modified", 0)));
        }
        return out;
    }

    /** The provider's address of a movie or episode file. */
    private static String stream(ProviderGuide.Account account, String kind, String id, String extension) {
        return account.root + "/" + kind + "/" + ProviderGuide.encode(account.user) + "/"
                + ProviderGuide.encode(account.password) + "/" + id + "." + extension;
    }

    /** One player_api.php answer of the provider, capped at 16 MiB and a minute of reading. */
    private static String api(ProviderGuide.Account account, String action) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(account.root + "/player_api.php?username="
                + ProviderGuide.encode(account.user) + "&password=" + ProviderGuide.encode(account.password)
                + "&action=" + action).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", PlaylistLoader.USER_AGENT);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = new PlaylistLoader.LimitedInputStream(connection.getInputStream(),
                    16 * 1024 * 1024, System.nanoTime() + 60_000_000_000L);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    // ---- accounts screen ------------------------------------------------------------------

    private String deviceId() {
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            byte[] bytes = new byte[6];
            new SecureRandom().nextBytes(bytes);
            StringBuilder value = new StringBuilder();
            for (byte part : bytes) value.append(value.length() > 0 ? ":" : "").append(String.format(Locale.ROOT, "%02X", part & 0xff));
            id = value.toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    private static String label(String url) {
        ProviderGuide.Account account = ProviderGuide.account(url);
        return account == null ? url : account.root + "  ·  " + account.user;
    }

    private View accounts() {
        LinearLayout page = new LinearLayout(this);
        LinearLayout list = column();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        list.addView(text(t("Листи", "Playlists"), 20, 0xFFF4F5F7));
        String active = scope();
        List<String> saved = playlists();
        for (String url : saved) {
            boolean on = url.equals(active);
            list.addView(button((on ? "● " : "○ ") + label(url) + (on ? "  ·  " + t("Активна", "Active") : ""),
                    () -> new PlaylistPicked(this).accept(url)), row());
        }
        list.addView(button("+ " + t("Додај URL на листа", "Add playlist URL"), () -> prompt(t("Додај URL на листа", "Add playlist URL"),
                "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, new PlaylistUrlTyped(this))), row());
        list.addView(button(t("Уреди сметка", "Edit account"), this::editAccount), row());
        if (!active.isEmpty()) list.addView(button(t("Освежи", "Refresh"), () -> importPlaylist(active)), row());
        if (!saved.isEmpty()) list.addView(button(t("Отстрани", "Remove"), () -> {
            String[] labels = new String[saved.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = label(saved.get(i));
            new AlertDialog.Builder(this).setTitle(t("Отстрани", "Remove")).setItems(labels,
                    (dialog, which) -> new PlaylistRemovalPicked(this).accept(saved.get(which)))
                    .setNegativeButton(t("Откажи", "Cancel"), null).show();
        }), row());

        LinearLayout pairing = column();
        pairing.setGravity(Gravity.CENTER_HORIZONTAL);
        String id = deviceId();
        ImageView code = new ImageView(this);
        try {
            code.setImageBitmap(PairingCode.bitmap(PairingCode.url(BuildConfig.PORTAL_BASE_URL, id), dp(200)));
        } catch (Exception failed) {
            report("other", "Pairing code", String.valueOf(failed), "PAIRING", null);
        }
        pairing.addView(code, new LinearLayout.LayoutParams(dp(200), dp(200)));
        TextView caption = text(t("ID на уредот: ", "Device ID: ") + id, 14, 0xFFA2A9B2);
        caption.setGravity(Gravity.CENTER);
        pairing.addView(caption);
        LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(dp(260), MATCH_PARENT);
        side.leftMargin = dp(20);
        page.addView(pairing, side);
        return page;
    }

    private void editAccount() {
        String active = scope();
        AccountForm form = AccountForm.split(active);
        LinearLayout fields = column();
        fields.setPadding(dp(20), dp(8), dp(20), 0);
        EditText server = field(fields, t("Сервер", "Server"), form == null ? "" : form.server, InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field(fields, t("Корисник", "User"), form == null ? "" : form.user, InputType.TYPE_CLASS_TEXT);
        EditText password = field(fields, t("Лозинка", "Password"), form == null ? "" : form.password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(t("Уреди сметка", "Edit account")).setView(fields)
                .setPositiveButton(t("Зачувај", "Save"), (dialog, which) -> importPlaylist(AccountForm.rebuild(active,
                        server.getText().toString(), user.getText().toString(), password.getText().toString()),
                        active.isEmpty() ? null : active))
                .setNegativeButton(t("Откажи", "Cancel"), null).show();
    }

    private EditText field(LinearLayout fields, String hint, String value, int type) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(value);
        input.setInputType(type == InputType.TYPE_TEXT_VARIATION_URI ? InputType.TYPE_CLASS_TEXT | type : type);
        input.setSingleLine(true);
        fields.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return input;
    }

    // ---- settings screen ------------------------------------------------------------------

    private View settings() {
        LinearLayout list = column();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        String on = t("Вклучено", "On"), off = t("Исклучено", "Off");
        list.addView(button(t("Јазик", "Language") + ":  " + I18n.name(), () -> new AlertDialog.Builder(this)
                .setTitle(t("Јазик", "Language")).setItems(I18n.NAMES,
                        (dialog, which) -> new LanguagePicked(this).accept(I18n.CODES[which]))
                .show()), row());
        list.addView(button(t("Само за деца", "Kids only") + ":  " + (catalog.kidsOnly ? on : off), () -> {
            catalog.kidsOnly = !catalog.kidsOnly;
            prefs.edit().putBoolean("kids_only", catalog.kidsOnly).apply();
            render();
        }), row());
        list.addView(button(t("Промени PIN за возрасни", "Change adult PIN"), () -> unlockAdult(() -> {
            lockAdult();
            prompt(t("Нов PIN", "New PIN"), "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                    new NewAdultPinTyped(this));
        })), row());
        list.addView(button(t("Бета надградби", "Beta updates") + ":  " + (betaChannel() ? on : off), () -> {
            prefs.edit().putBoolean("beta_updates", !betaChannel()).apply();
            render();
        }), row());
        list.addView(button(t("Провери за надградба", "Check for updates"), updater::check), row());
        list.addView(button(t("Освежи EPG", "Refresh EPG"), this::refreshGuide), row());
        list.addView(button(t("Избриши последно гледани", "Clear recently watched"), () -> {
            String playlist = scope();
            worker.execute(() -> {
                history.clearRecent(playlist);
                runOnUiThread(() -> notice(t("Последно гледани", "Recently watched"), t("Избришано.", "Cleared.")));
            });
        }), row());
        list.addView(button(t("Фотографии и извори", "Photos and sources"),
                () -> new CitySlideshow(this, !I18n.macedonian(), () -> {}, worker, false).showCredits()), row());
        list.addView(text(t("Верзија", "Version") + ":  " + BuildConfig.VERSION_NAME, 14, 0xFFA2A9B2));
        return scroll;
    }

    private void refreshGuide() {
        String playlist = scope();
        worker.execute(() -> {
            String message;
            try {
                String guide = catalog.epgURL();
                if (playlist.isEmpty() || guide.isEmpty()) message = t("Листата нема EPG.", "The playlist names no EPG.");
                else message = t("Програми: ", "Programmes: ") + epg.download(playlist, guide);
            } catch (Exception failed) {
                message = t("EPG не се освежи: ", "EPG refresh failed: ") + failed.getMessage();
            }
            String result = message;
            runOnUiThread(() -> notice("EPG", result));
        });
    }

    // ---- programme, guide and reminders ---------------------------------------------------

    void openProgramme(PlaylistParser.Entry entry) {
        show(new ProgrammeScreen(this, worker, entry, screens), entry, null);
    }

    void openGuide(String group) {
        show(new GuideGridView(this, catalog, worker, scope(), group.startsWith("\u0001") ? "All" : group, screens), null, group);
    }

    private PlaylistParser.Entry screenChannel;
    private String screenGroup;

    private void show(View next, PlaylistParser.Entry channel, String group) {
        disposeScreen();
        screen = next;
        screenChannel = channel;
        screenGroup = group;
        if (browser != null) browser.setVisibility(View.GONE);
        content.addView(next);
    }

    private void disposeScreen() {
        if (screen instanceof ProgrammeScreen) ((ProgrammeScreen) screen).dispose();
        if (screen instanceof GuideGridView) ((GuideGridView) screen).dispose();
        if (screen != null) content.removeView(screen);
        screen = null;
    }

    private static String reminder(PlaylistParser.Entry channel, EpgStore.Programme programme) {
        return channel.url + "\n" + programme.start;
    }

    /** The programme screen's and guide grid's calls. */
    private final class Screens implements ProgrammeScreen.Host, GuideGridView.Host {
        @Override public List<EpgStore.Programme> programmes(PlaylistParser.Entry channel) {
            List<EpgStore.Programme> rows;
            try { rows = providerGuide.load(scope(), channel); }
            catch (Exception failed) { rows = Collections.emptyList(); }
            return rows.isEmpty() ? epg.guide(scope(), channel, System.currentTimeMillis()) : rows;
        }

        @Override public void play(PlaylistParser.Entry channel) { MainActivity.this.play(channel); }

        @Override public void startOver(PlaylistParser.Entry channel, EpgStore.Programme programme) { replay(channel, programme); }

        @Override public void replay(PlaylistParser.Entry channel, EpgStore.Programme programme) {
            new LibraryHost(MainActivity.this).replay(channel, programme);
        }

        @Override public boolean reminded(PlaylistParser.Entry channel, EpgStore.Programme programme) {
            return reminders.containsKey(reminder(channel, programme));
        }

        @Override public void remind(PlaylistParser.Entry channel, EpgStore.Programme programme) {
            String key = reminder(channel, programme);
            Runnable set = reminders.remove(key);
            if (set != null) {
                progressHandler.removeCallbacks(set);
            } else {
                Runnable alarm = () -> {
                    reminders.remove(key);
                    new AlertDialog.Builder(MainActivity.this).setTitle("🔔 " + programme.title).setMessage(channel.title)
                            .setPositiveButton("▶ " + t("Гледај", "Play"), (dialog, which) -> MainActivity.this.play(channel))
                            .setNegativeButton(t("Откажи", "Cancel"), null).show();
                };
                reminders.put(key, alarm);
                progressHandler.postDelayed(alarm, Math.max(0, programme.start - System.currentTimeMillis()));
            }
            // Drawn again so that the bell shows or goes.
            if (screen instanceof ProgrammeScreen) openProgramme(screenChannel);
            else if (screen instanceof GuideGridView) MainActivity.this.openGuide(screenGroup);
        }

        @Override public void openGuide() {
            MainActivity.this.openGuide(browser == null ? "All" : browser.groupLabel());
        }

        @Override public void close() {
            disposeScreen();
            if (browser != null) {
                browser.setVisibility(View.VISIBLE);
                browser.focusChannels();
            }
        }
    }

    // ---- dialogs and views ----------------------------------------------------------------

    private void prompt(String title, String value, int type, Consumer<String> done) {
        EditText input = new EditText(this);
        input.setInputType(type);
        input.setSingleLine(true);
        if (value != null) input.setText(value);
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(t("Во ред", "OK"), (dialog, which) -> done.accept(input.getText().toString()))
                .setNegativeButton(t("Откажи", "Cancel"), null).show();
    }

    private void notice(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(t("Во ред", "OK"), null).show();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    private GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(7));
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    private TextView text(String value, int size, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout.LayoutParams row() {
        LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
        place.topMargin = dp(6);
        return place;
    }

    private void paint(Button button, boolean focused) {
        button.setBackground(rounded(focused ? 0xFFE53B43 : button.isSelected() ? 0xFF653039 : 0xFF20242A, 0xFF343A42));
    }

    private Button button(String label, Runnable click) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(0xFFF4F5F7);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        paint(button, false);
        button.setOnFocusChangeListener((view, focused) -> paint(button, focused));
        button.setOnClickListener(view -> click.run());
        return button;
    }

    // ---- the handlers the consumer classes call ------------------------------------------

    /** A search query typed for a section. */
    static void applySectionQuery(MainActivity activity, String section, String query) {
        String value = query.trim();
        if (value.isEmpty()) activity.sectionQueries.remove(section);
        else activity.sectionQueries.put(section, value);
        activity.accountScreen = false;
        activity.section = section;
        activity.render();
    }

    /** The quiet update check found a newer version. */
    static void offerUpdate(MainActivity activity, String version) {
        new AlertDialog.Builder(activity).setTitle(activity.t("Достапна е надградба", "Update available"))
                .setMessage(Brand.NAME + " " + version)
                .setPositiveButton(activity.t("Провери за надградба", "Check for updates"), (dialog, which) -> activity.updater.check())
                .setNegativeButton(activity.t("Подоцна", "Later"), null).show();
    }

    /** A language picked in Settings: saved, applied, and the app restarted. */
    static void switchLanguage(MainActivity activity, String code) {
        activity.prefs.edit().putString("language", code).commit();
        I18n.use(activity, code);
        activity.startActivity(new Intent(activity, RestartActivity.class)
                .putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid()));
        activity.finish();
    }

    /** A saved playlist picked for removal. */
    static void removePlaylist(MainActivity activity, String url) {
        List<String> saved = activity.playlists();
        saved.remove(url);
        activity.savePlaylists(saved);
        boolean active = url.equals(activity.scope());
        if (active) activity.prefs.edit().putString("active_playlist", saved.isEmpty() ? "" : saved.get(0)).apply();
        activity.render();
        if (active && !saved.isEmpty()) activity.importPlaylist(saved.get(0));
    }

    /** The channel that channel up or down found. */
    static void playSteppedChannel(MainActivity activity, PlaylistParser.Entry entry) {
        if (activity.fullScreen) activity.play(entry);
    }

    /** The PIN typed to unlock adult groups. */
    static void checkAdultPin(MainActivity activity, Runnable then, String pin) {
        if (!pin.equals(activity.prefs.getString("adult_pin", "0000"))) {
            activity.notice(activity.t("PIN", "PIN"), activity.t("Погрешен PIN", "Wrong PIN"));
            return;
        }
        activity.adultUnlocked = true;
        activity.catalog.hideAdult = false;
        then.run();
    }

    /** A provider series' episodes arrived. */
    static void openEpisodes(MainActivity activity, PlaylistParser.Entry series, List<PlaylistParser.Entry> episodes) {
        activity.showEpisodes(series, episodes);
    }

    /** A playlist address typed in Accounts. */
    static void addPlaylist(MainActivity activity, String url) {
        activity.importPlaylist(url.trim());
    }

    /** A new adult PIN typed in Settings. */
    static void changeAdultPin(MainActivity activity, String pin) {
        if (pin.trim().isEmpty()) {
            activity.notice(activity.t("PIN", "PIN"), activity.t("PIN-от не може да биде празен.", "The PIN cannot be empty."));
            return;
        }
        activity.prefs.edit().putString("adult_pin", pin.trim()).apply();
        activity.notice(activity.t("PIN", "PIN"), activity.t("PIN-от е сменет.", "The PIN was changed."));
    }

    /** A new position typed for the playing live channel. */
    static void moveCurrentChannel(MainActivity activity, String text) {
        PlaylistParser.Entry entry = activity.current;
        if (entry == null || activity.browser == null) return;
        int position;
        try { position = Integer.parseInt(text.trim()); } catch (NumberFormatException wrong) { return; }
        String playlist = activity.scope(), group = activity.browser.groupLabel();
        activity.worker.execute(() -> {
            String message;
            try {
                activity.catalog.moveChannel(playlist, group, entry.url, position);
                message = activity.t("Каналот е на позиција ", "Channel moved to position ") + position;
            } catch (IllegalStateException managed) {
                message = activity.t("Редоследот го задава администраторот во MKD /admin.", "Order is managed by your administrator in MKD /admin.");
            }
            String result = message;
            activity.runOnUiThread(() -> activity.notice(entry.title, result));
        });
    }

    /** A saved playlist picked to become the active one. */
    static void activatePlaylist(MainActivity activity, String url) {
        if (activity.catalog.cachedCount(url, "") > 0) {
            activity.prefs.edit().putString("active_playlist", url).apply();
            activity.accountScreen = false;
            activity.section = "Live TV";
            activity.render();
        } else {
            activity.importPlaylist(url);
        }
    }
}
