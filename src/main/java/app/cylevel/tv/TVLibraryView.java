package app.cylevel.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

final class TVLibraryView extends LinearLayout {
 static final int RATING = 0xFF2F7DE1;
 // Pseudo-category keys; the leading \u0001 keeps them apart from real group names.
 static final String RECENT = "\u0001recent";
 static final String CONTINUE = "\u0001continue";
 static final String CHART = "\u0001chart:";
 interface Host {
 void preview(PlaylistParser.Entry entry, PlayerView player);
 void fullscreen(PlaylistParser.Entry entry);
 default void details(PlaylistParser.Entry entry) { fullscreen(entry); }
 default List<PlaylistParser.Entry> recent(String section) { return Collections.emptyList(); }
 default List<PlaylistParser.Entry> continueList(String section) { return Collections.emptyList(); }
 default java.util.Map<String, List<PlaylistParser.Entry>> charts(String section) { return Collections.emptyMap(); }
 default String chartLabel(String key) { return key; }
 default long recentCount(String section) { return 0; }
 default void unlockAdult(Runnable then) { then.run(); }
 default boolean adultUnlocked() { return true; }
 default void lockAdult() {}
 default java.util.Map<String, Float> progress(List<String> urls) { return Collections.emptyMap(); }
 void favourite(PlaylistParser.Entry entry);
 boolean saved(PlaylistParser.Entry entry);
 void replay(PlaylistParser.Entry entry, EpgStore.Programme programme);
 void accounts();
 default void search() {}
 default void clearSearch() {}
 default void openGuide(String group) {}
 default void openProgramme(PlaylistParser.Entry entry) {}
 void guide(PlaylistParser.Entry entry, Consumer<List<EpgStore.Programme>> rendered);
 }
 private final String section, source;
 private String query;
 private final boolean live;
 private final PlaylistCatalog catalog;
 private final EpgStore epg;
 private final ExecutorService worker;
 private final Handler handler = new Handler(Looper.getMainLooper());
 private final PosterLoader images;
 private final Host host;
 private final Rows rows = new Rows();
 private final Groups groups = new Groups();
 private final List<Button> sortButtons = new ArrayList<>();
 private final ListView categories;
 private final GridView posters;
 private final ListView channels;
 private final TextView count;
 private final boolean english;
 private PlayerView preview;
 private TextView caption, status;
 private LinearLayout programme, leftColumn;
 private TextView categoriesLabel;
 private Button open, favourite, replay, guideButton, findButton;
 private int topFocusId = View.NO_ID;
 private List<PlaylistCatalog.Category> visibleGroups = new ArrayList<>();
 private List<PlaylistParser.Entry> entries = new ArrayList<>();
 private String group = "All";
 private PlaylistParser.Entry playing, focused;
 private int page, request, guideRequest, selectAfterLoad;
 private boolean focusListAfterLoad;
 private boolean pageLoading;
 private long total;
 private boolean attached;
 private final Runnable selectGroup = new Runnable() { @Override public void run(){
  chooseGroup(categories.getSelectedItemPosition());
 }};
 private final Runnable guideTick = new Runnable() { @Override public void run() {
  if (attached) {
   if (programme == null || !programme.hasFocus()) refreshGuide();
   handler.postDelayed(this, 60_000);
  }
 }};
 private boolean disposed;
 private boolean stepPending;
 private volatile java.util.Map<String, Float> progressCache = java.util.Collections.emptyMap();
 TVLibraryView(Context context, boolean english, String section, PlaylistCatalog catalog,
 EpgStore epg, ExecutorService worker, PosterLoader images, String source, Host host) {
 this(context, english, section, "", catalog, epg, worker, images, source, host);
 }
 TVLibraryView(Context context, boolean english, String section, String query, PlaylistCatalog catalog,
 EpgStore epg, ExecutorService worker, PosterLoader images, String source, Host host) {
 super(context);
 this.english = english;
 this.section = section;
 this.query = query == null ? "" : query.trim();
 live = section.equals("Live TV") || section.equals("Favourites") || section.equals("Search");
 this.catalog = catalog; this.epg = epg; this.worker = worker; this.images = images;
 this.source = source; this.host = host;
 setOrientation(HORIZONTAL);
 LinearLayout catalogPane = column();
 leftColumn = catalogPane;
 catalogPane.setPadding(0, 0, dp(10), 0);
 addView(catalogPane, new LayoutParams(0, MATCH_PARENT, live ? 0.22f : 0.20f));
 catalogPane.addView(categoriesLabel = text(section.equals("Search")
  ? translate("РЕЗУЛТАТИ: ", "RESULTS: ") + this.query
  : this.query.isEmpty() ? translate("КАТЕГОРИИ", "CATEGORIES")
  : translate("ПРЕБАРУВАЊЕ: ", "SEARCH: ") + this.query, 11, 0xFFA2A9B2));
 catalogPane.addView(findButton = button(this.query.isEmpty() ? translate("⌕  Пребарај", "⌕  Search") : "✕  " + this.query,
  () -> { if (this.query.isEmpty()) host.search(); else host.clearSearch(); }), new LayoutParams(MATCH_PARENT, dp(34)));
 categories = new ListView(context);
 categories.setId(View.generateViewId());
 categories.setDrawSelectorOnTop(true);
 categories.setDividerHeight(dp(3));
 categories.setAdapter(groups);
 categories.setSelector(cursor());
 categories.setItemsCanFocus(false);
 catalogPane.addView(categories, new LayoutParams(MATCH_PARENT, 0, 1));
 categories.setOnItemClickListener((parent, view, position, id) -> openGroup(position));
 categories.setOnKeyListener((view, keyCode, event) -> {
  if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
  int current = categories.getSelectedItemPosition();
  if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { focusList(); return true; }
  if (keyCode == KeyEvent.KEYCODE_DPAD_UP && current <= 0) return focusTop();
  if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
  int next = current + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
  if (next >= 0 && next < visibleGroups.size()) centre(categories, next);
  return true;
 });
 LinearLayout grid = column();
 addView(grid, new LayoutParams(0, MATCH_PARENT, live ? 0.30f : 0.80f));
 grid.setPadding(0, 0, dp(live ? 10 : 0), 0);
 count = text(translate("Се вчитува…", "Loading…"), 11, 0xFFA2A9B2); grid.addView(count);
 channels = new ListView(context);
 channels.setId(View.generateViewId());
 channels.setDrawSelectorOnTop(true);
 channels.setDividerHeight(dp(3));
 channels.setAdapter(rows);
 channels.setSelector(cursor());
 posters = new GridView(context);
 posters.setId(View.generateViewId());
 posters.setDrawSelectorOnTop(true);
 posters.setNumColumns(5);
 posters.setHorizontalSpacing(dp(10));
 posters.setVerticalSpacing(dp(10));
 posters.setAdapter(rows);
 posters.setSelector(cursor());
 if (!live) grid.addView(sortBar(), new LayoutParams(MATCH_PARENT, dp(34)));
 AbsListView gridView = live ? channels : posters;
 grid.addView(gridView, new LayoutParams(MATCH_PARENT, 0, 1));
 gridView.setOnItemClickListener((parent, view, position, id) -> {
  if (position >= entries.size()) return;
  PlaylistParser.Entry entry = entries.get(position);
  focus(entry);
  activate(entry);
  rows.notifyDataSetChanged();
 });
 gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
  @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
   if (position < entries.size()) focus(entries.get(position));
  }
  @Override public void onNothingSelected(AdapterView<?> parent) { }
 });
 gridView.setOnKeyListener((view, keyCode, event) -> {
  if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
  int position = gridView.getSelectedItemPosition();
  int columns = live ? 1 : posters.getNumColumns();
  if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (live || position < 0 || position % columns == 0)) {
   focusCategories();
   return true;
  }
  if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && live && open != null) {
   PlaylistParser.Entry selected = position >= 0 && position < entries.size() ? entries.get(position) : focused;
   if (selected != null && selected.type.equals("Live TV")
    && (playing == null || !playing.url.equals(selected.url))) {
    playing = selected;
    host.preview(selected, preview);
    rows.notifyDataSetChanged();
   }
   open.requestFocus();
   return true;
  }
  if (pageLoading) return false;
  if (((keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position >= entries.size() - columns)
   || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) && (page + 1L) * PlaylistCatalog.PAGE_SIZE < total) {
   selectAfterLoad = Math.max(0, position % columns);
   page++;
   loadPage();
   return true;
  }
  if (((keyCode == KeyEvent.KEYCODE_DPAD_UP && position >= 0 && position < columns)
   || keyCode == KeyEvent.KEYCODE_PAGE_UP) && page > 0) {
   selectAfterLoad = PlaylistCatalog.PAGE_SIZE - columns + Math.max(0, position);
   page--;
   loadPage();
   return true;
  }
  if (live && keyCode == KeyEvent.KEYCODE_DPAD_UP && position <= 0 && page == 0) {
   return focusTop();
  }
  if (live && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
   int next = position + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
   if (next >= 0 && next < entries.size()) { centre(channels, next); return true; }
  }
  return false;
 });
 gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
  @Override public void onScrollStateChanged(AbsListView view, int state) {
   if (state == SCROLL_STATE_IDLE && !pageLoading
    && view.getFirstVisiblePosition() > 0
    && view.getLastVisiblePosition() == entries.size() - 1
    && (page + 1L) * PlaylistCatalog.PAGE_SIZE < total) {
    page++; selectAfterLoad = 0; loadPage();
   }
  }
  @Override public void onScroll(AbsListView view, int first, int visible, int total) { }
 });
 categories.setNextFocusRightId(gridView.getId());
 gridView.setNextFocusLeftId(categories.getId());
 categories.setOnFocusChangeListener((view, focused) -> markColumns());
 gridView.setOnFocusChangeListener((view, focused) -> markColumns());
 if (live) {
 LinearLayout side = column(); addView(side, new LayoutParams(0, MATCH_PARENT, .48f));
 preview = (PlayerView) LayoutInflater.from(context).inflate(R.layout.preview_player, null, false);
 preview.setUseController(false); preview.setFocusable(false); preview.setKeepScreenOn(true);
 side.addView(preview, new LayoutParams(MATCH_PARENT, dp(174)));
 caption = text(translate("Избери канал", "Choose a channel"), 18, 0xFFF4F5F7);
 caption.setTypeface(null, Typeface.BOLD); caption.setMaxLines(2); side.addView(caption);
 status = text(translate(
  "OK: преглед · OK пак: цел екран · ▶: копчиња",
  "OK: preview · OK again: full screen · ▶: buttons"), 11, 0xFFA2A9B2);
 side.addView(status);
 LinearLayout actions = new LinearLayout(context);
 LayoutParams row = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); row.topMargin = dp(6);
 open = button(translate("▶ Цел екран", "▶ Full screen"), () -> {
  if (focused != null) activateFull(focused);
 });
 favourite = button("♡ " + translate("Омилен", "Favourite"), () -> {
  if (focused != null) host.favourite(focused);
 });
 favourite.setContentDescription(translate(
  "Додај или отстрани омилен", "Toggle favourite"));
 replay = button("⟲ " + translate("Архива", "Archive"), () -> {
  if (focused != null) host.openProgramme(focused);
 });
 guideButton = button("📅 " + translate("Водич", "Guide"), () -> host.openGuide(group));
 Button[] liveActions = { open, favourite, replay, guideButton };
 float[] weights = { 1.3f, 1.15f, 1f, 1f };
 for (int i = 0; i < liveActions.length; i++) {
  Button action = liveActions[i];
  action.setSingleLine(true); action.setId(View.generateViewId());
  LayoutParams params = new LayoutParams(0, dp(38), weights[i]);
  if (i > 0) params.leftMargin = dp(6);
  actions.addView(action, params);
  int actionIndex = i;
  action.setOnKeyListener((view, code, event) -> {
   if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) return true;
   if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
   if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
    for (int j = actionIndex - 1; j >= 0; j--) if (liveActions[j].getVisibility() == View.VISIBLE
     && liveActions[j].isEnabled()) { liveActions[j].requestFocus(); return true; }
    channels.requestFocus(); return true;
   }
   if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
    for (int j = actionIndex + 1; j < liveActions.length; j++)
     if (liveActions[j].getVisibility() == View.VISIBLE && liveActions[j].isEnabled()) {
     liveActions[j].requestFocus(); return true; }
    return true;
   }
   return false;
  });
 }
 side.addView(actions, row);
 programme = column(); ScrollView guide = new ScrollView(context); guide.addView(programme);
 side.addView(guide, new LayoutParams(MATCH_PARENT, 0, 1));
 }
 loadCategories(); loadPage();
 }
 private boolean locked(int index) {
  return index >= 0 && index < visibleGroups.size()
   && PlaylistCatalog.isAdult(visibleGroups.get(index).name)
   && !host.adultUnlocked();
 }
 private void chooseGroup(int index) {
  if (locked(index) || index < 0 || index >= visibleGroups.size()
   || visibleGroups.get(index).name.equals(group)) return;
  boolean leavingAdult = PlaylistCatalog.isAdult(group)
   && !PlaylistCatalog.isAdult(visibleGroups.get(index).name);
  group = visibleGroups.get(index).name;
  if (leavingAdult) {
   host.lockAdult();
   loadCategories();
  }
  page = 0; groups.notifyDataSetChanged(); loadPage();
 }
 private void openGroup(int index) {
  handler.removeCallbacks(selectGroup);
  if (locked(index)) {
   host.unlockAdult(() -> {
    if (disposed) return;
    loadCategories();
    groups.notifyDataSetChanged();
    chooseGroup(index);
    focusList();
   });
  } else { chooseGroup(index); focusList(); }
 }
 private String recentKind() {
  return section.equals("Live TV") || section.equals("Movies") || section.equals("Series")
   ? section : null;
 }
 private void loadCategories() {
  enqueue(() -> {
   final List<PlaylistCatalog.Category> categoryList =
    new ArrayList<>(catalog.categories(section, query));
   String kind = recentKind();
   if (kind != null && query.isEmpty()) {
    long watched = host.recentCount(kind);
    if (watched > 0) categoryList.add(Math.min(1, categoryList.size()),
     new PlaylistCatalog.Category(RECENT, watched));
    if (!kind.equals("Live TV")) {
     int pending = host.continueList(kind).size();
     if (pending > 0) categoryList.add(Math.min(1, categoryList.size()),
      new PlaylistCatalog.Category(CONTINUE, pending));
     int chartRow = Math.min(1, categoryList.size());
     for (java.util.Map.Entry<String, List<PlaylistParser.Entry>> chart
      : host.charts(kind).entrySet()) {
      int required = chart.getKey().equals("trending") ? 1 : 3;
      if (chart.getValue().size() >= required) categoryList.add(chartRow++,
       new PlaylistCatalog.Category(CHART + chart.getKey(), chart.getValue().size()));
     }
    }
   }
   handler.post(() -> {
    if (disposed) return;
    visibleGroups = categoryList;
    groups.notifyDataSetChanged();
   });
  });
 }
 private Button button(String label, Runnable click) {
  Button button = new Button(getContext()); button.setText(label); button.setAllCaps(false);
  button.setTextSize(13); button.setTextColor(0xFFF4F5F7);
  button.setPadding(dp(9), 0, dp(9), 0); button.setMinHeight(0); button.setMinimumHeight(0);
  button.setBackground(rounded(0xFF20242A, 0xFF343A42));
  button.setOnFocusChangeListener((view, focused) ->
   button.setBackground(rounded(focused ? 0xFFE53B43 : 0xFF20242A, 0xFF343A42)));
  button.setOnClickListener(view -> click.run()); return button;
 }
 private GradientDrawable rounded(int fill, int stroke) {
  GradientDrawable shape = new GradientDrawable(); shape.setColor(fill);
  shape.setCornerRadius(dp(7)); if (stroke != 0) shape.setStroke(dp(1), stroke); return shape;
 }
 private LinearLayout column() {
  LinearLayout layout = new LinearLayout(getContext()); layout.setOrientation(VERTICAL);
  return layout;
 }
 private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
 private String translate(String macedonian, String english) { return I18n.t(macedonian, english); }
 private TextView text(String value, int size, int color) {
  TextView text = new TextView(getContext()); text.setText(value); text.setTextSize(size); text.setTextColor(color); return text;
 }
 private final class Groups extends BaseAdapter {
  @Override public int getCount() { return visibleGroups.size(); }
  @Override public Object getItem(int position) { return visibleGroups.get(position); }
  @Override public long getItemId(int position) { return position; }
  @Override public View getView(int position, View old, ViewGroup parent) {
   PlaylistCatalog.Category category = visibleGroups.get(position); LinearLayout row = new LinearLayout(getContext());
   row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(9), dp(9), dp(9), dp(9));
   boolean selected = group.equals(category.name); row.setBackground(rounded(selected ? 0xFF653039 : 0xFF20242A, 0));
   String label = category.name.equals("All") ? translate("Сите", "All") :
    category.name.equals(RECENT) ? "🕘 " + translate("Последно гледани", "Recently watched") :
    category.name.equals(CONTINUE) ? "▶ " + translate("Продолжи со гледање", "Continue watching") :
    category.name.startsWith(CHART) ? host.chartLabel(category.name.substring(CHART.length())) :
    (PlaylistCatalog.isAdult(category.name) && !host.adultUnlocked() ? "🔒 " : "") + category.name;
   TextView name = text(label, 13, 0xFFF4F5F7); name.setMaxLines(2);
   row.addView(name, new LayoutParams(0, WRAP_CONTENT, 1)); row.addView(text(String.valueOf(category.count),
    12, selected ? 0xFFF4F5F7 : 0xFFA2A9B2)); return row;
  }
 }
 private final class Rows extends BaseAdapter {
  @Override public int getCount() { return entries.size(); }
  @Override public Object getItem(int position) { return entries.get(position); }
  @Override public long getItemId(int position) { return position >= 0 && position < entries.size()
   ? entries.get(position).number : position; }
  @Override public View getView(int position, View old, ViewGroup parent) {
   PlaylistParser.Entry entry = entries.get(position);
   if (live) {
   boolean current = playing != null && playing.url.equals(entry.url);
   LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL);
   row.setPadding(0, dp(3), dp(7), dp(3));
   row.setBackground(rounded(current ? 0xFF653039 : 0xFF20242A,
    current ? 0xFFE53B43 : 0xFF343A42));
   View marker = new View(getContext()); marker.setBackgroundColor(current ? 0xFFE53B43 : 0);
   LayoutParams mark = new LayoutParams(dp(4), MATCH_PARENT); mark.rightMargin = dp(5);
   row.addView(marker, mark);
   row.addView(text(section.equals("Search")
    ? (entry.type.equals("Live TV") ? "TV" :
      entry.type.equals("Movies") ? "🎬" : "▣")
    : String.format(Locale.US, "%03d", entry.number), 10, 0xFFA2A9B2), new LayoutParams(dp(28), WRAP_CONTENT));
   ImageView logo = new ImageView(getContext()); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
   logo.setBackgroundColor(0xFF15191E); row.addView(logo, new LayoutParams(dp(30), dp(22)));
   images.show(logo, entry.logo); if (entry.logo.isEmpty())
    logo.setImageDrawable(new MacedoniaIcon(entry.type.equals("Live TV") ? "tv" : "film", 0xFF708091));
   TextView title = text((current ? "▶ " : "") + (host.saved(entry) ? "★ " : "")
    + entry.title, 12, 0xFFF4F5F7);
   if (current) title.setTypeface(null, Typeface.BOLD);
   title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(7), 0, 0, 0);
   row.addView(title, new LayoutParams(0, WRAP_CONTENT, 1));
   row.setContentDescription(entry.number + " · " + entry.title); row.setMinimumHeight(dp(34));
   return row;
   }
   LinearLayout card = column();
   card.setPadding(dp(4), dp(4), dp(4), dp(6));
   card.setBackground(rounded(0xFF20242A, 0xFF343A42));
   FrameLayout poster = new FrameLayout(getContext());
   ImageView art = new ImageView(getContext());
   art.setScaleType(ImageView.ScaleType.CENTER_CROP);
   art.setBackgroundColor(0xFF15191E);
   poster.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
   images.show(art, entry.logo);
   if (entry.logo.isEmpty()) {
    art.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    art.setImageDrawable(new MacedoniaIcon("film", 0xFF708091));
   }
   if (entry.rating > 0) {
    TextView rating = text(score(entry.rating), 11, 0xFFFFFFFF);
    rating.setTypeface(null, Typeface.BOLD);
    rating.setPadding(dp(5), dp(1), dp(5), dp(1));
    GradientDrawable stars = new GradientDrawable();
    stars.setColor(RATING);
    stars.setCornerRadius(dp(4));
    rating.setBackground(stars);
    FrameLayout.LayoutParams place =
     new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
      Gravity.TOP | Gravity.START);
    place.setMargins(dp(5), dp(5), 0, 0);
    poster.addView(rating, place);
   }
   Float fraction = progressCache.get(entry.url);
   if (fraction != null && fraction > 0) {
    View track = new View(getContext());
    track.setBackgroundColor(0x99000000);
    poster.addView(track, new FrameLayout.LayoutParams(
     MATCH_PARENT, dp(5), Gravity.BOTTOM));
    View bar = new View(getContext());
    bar.setBackgroundColor(0xFFE53B43);
    poster.addView(bar, new FrameLayout.LayoutParams(
     0, dp(5), Gravity.BOTTOM | Gravity.START));
    final float share = fraction;
    bar.post(() -> {
     ViewGroup.LayoutParams size = bar.getLayoutParams();
     size.width = (int) (poster.getWidth() * share);
     bar.setLayoutParams(size);
    });
    if (fraction >= 1f) {
     TextView seen = text("✓", 13, 0xFFFFFFFF);
     seen.setTypeface(null, Typeface.BOLD);
     seen.setGravity(Gravity.CENTER);
     GradientDrawable done = new GradientDrawable();
     done.setShape(GradientDrawable.OVAL);
     done.setColor(0xFF2E9E58);
     seen.setBackground(done);
     FrameLayout.LayoutParams tick = new FrameLayout.LayoutParams(dp(22), dp(22),
      Gravity.TOP | Gravity.END);
     tick.setMargins(0, dp(5), dp(5), 0);
     poster.addView(seen, tick);
    }
   }
   card.addView(poster, new LayoutParams(MATCH_PARENT, dp(162)));
   TextView title = text((host.saved(entry) ? "★ " : "") + entry.title, 12,
    0xFFF4F5F7);
   title.setMaxLines(2);
   title.setEllipsize(TextUtils.TruncateAt.END);
   title.setGravity(Gravity.CENTER_HORIZONTAL);
   title.setPadding(dp(2), dp(5), dp(2), 0);
   card.addView(title, new LayoutParams(MATCH_PARENT, dp(36)));
   card.setContentDescription(entry.title + (entry.rating > 0 ? " · " + score(entry.rating) : ""));
   return card;
  }
 }
 static String score(double value) {
  return String.format(Locale.US, "%.1f", value);
 }
 void setQuery(String text) {
  String value = text == null ? "" : text.trim();
  if (value.equals(query) || disposed) return; query = value; group = "All"; page = 0; selectAfterLoad = 0;
  if (categoriesLabel != null) categoriesLabel.setText(value.isEmpty()
   ? translate("КАТЕГОРИИ", "CATEGORIES")
   : translate("ПРЕБАРУВАЊЕ: ", "SEARCH: ") + query);
  if (findButton != null) findButton.setText(query.isEmpty()
   ? translate("⌕  Пребарај", "⌕  Search") : "✕  " + query);
  loadCategories(); loadPage();
 }
 private String favLabel(PlaylistParser.Entry entry) {
  return (host.saved(entry) ? "★ " : "♡ ")
   + translate("Омилен", "Favourite");
 }
 void setTopFocus(int viewId) { topFocusId = viewId; }
 private boolean focusTop() {
  if (topFocusId == View.NO_ID) return false;
  View top = getRootView().findViewById(topFocusId);
  if (top == null) return false;
  top.requestFocus(); return true;
 }
 private int listKeys;
 private void centre(ListView view, int position) {
  listKeys++; placeCentred(view, position);
 }
 private void placeCentred(ListView view, int position) {
  View row = view.getSelectedView();
  if (row == null && view.getChildCount() > 0) row = view.getChildAt(0);
  int height = row != null && row.getHeight() > 0 ? row.getHeight() : dp(46);
  int pixels = Math.min(Math.max(0, (view.getHeight() - height) / 2),
   (height + view.getDividerHeight()) * position);
  view.setSelectionFromTop(position, pixels);
 }
 void focusList() {
  if (pageLoading) { focusListAfterLoad = true; return; }
  (live ? channels : posters).requestFocus();
 }
 private void focusCategories() {
  int target = -1;
  for (int i = 0; i < visibleGroups.size(); i++)
   if (visibleGroups.get(i).name.equals(group)) { target = i; break; }
  if (target < 0) { categories.requestFocus(); return; }
  int keys = listKeys; placeCentred(categories, target); categories.requestFocus();
  placeCentred(categories, target);
  final int destination = target;
  categories.post(() -> {
   if (listKeys == keys && categories.getSelectedItemPosition() != destination)
    placeCentred(categories, destination);
  });
  categories.postDelayed(() -> {
   if (listKeys == keys && categories.hasFocus()
    && categories.getSelectedItemPosition() != destination)
    placeCentred(categories, destination);
  }, 300);
 }
 private void activate(PlaylistParser.Entry entry) {
 if (entry.type.equals("Live TV") && live) {
 if (playing != null && playing.url.equals(entry.url)) {
  host.fullscreen(entry); return; }
 playing = entry; host.preview(entry, preview);
 status.setText(translate("OK повторно: цел екран",
  "OK again: full screen"));
 return; }
 activateFull(entry);
}
 private void activateFull(PlaylistParser.Entry entry) {
 if (entry.type.equals("Movies") || entry.url.startsWith(PlaylistCatalog.SHOW_PREFIX))
  host.details(entry); else host.fullscreen(entry);
}
 private void enqueue(Runnable task) {
  if (disposed || worker.isShutdown()) return;
  try {
   worker.execute(() -> {
    if (disposed) return;
    try { task.run(); }
    catch (Exception e) { handler.post(() -> { if (!disposed && status != null)
     status.setText(translate(
      "ADMIN_ORDER".equals(e.getMessage())
       ? "Редоследот го задава администраторот во MKD /admin."
       : "Операцијата не успеа. Обиди се повторно.",
      "ADMIN_ORDER".equals(e.getMessage())
       ? "Order is managed by your administrator in MKD /admin."
       : "Operation failed. Please retry.")); }); }
   });
  } catch (RejectedExecutionException ignored) { }
 }
 private String heading() { return section.equals("Series") ? translate("СЕРИИ", "SERIES") :
  section.equals("Movies") ? translate("ФИЛМОВИ", "MOVIES") :
  section.equals("Search") ? translate("НАСЛОВИ", "TITLES") :
  translate("КАНАЛИ", "CHANNELS"); }
 private void loadPage() {
 pageLoading = true;
 final int requestId = ++request; final String requestGroup = group; final int requestPage = page;
 handler.postDelayed(() -> {
 if (requestId != request || worker.isShutdown()) return;
 enqueue(() -> {
  try {
   PlaylistCatalog.Page result;
   if (requestGroup.equals(RECENT)) {
    List<PlaylistParser.Entry> recent = host.recent(recentKind());
    result = new PlaylistCatalog.Page(recent, recent.size(), 0);
   } else if (requestGroup.equals(CONTINUE)) {
    List<PlaylistParser.Entry> pending = host.continueList(recentKind());
    result = new PlaylistCatalog.Page(pending, pending.size(), 0);
   } else if (requestGroup.startsWith(CHART)) {
    List<PlaylistParser.Entry> chart = host.charts(recentKind())
     .get(requestGroup.substring(CHART.length()));
    result = chart == null
     ? new PlaylistCatalog.Page(Collections.emptyList(), 0, 0)
     : new PlaylistCatalog.Page(chart, chart.size(), 0);
   } else result = catalog.page(section, requestGroup, query, requestPage, source,
    sort());
   final java.util.Map<String, Float> marks = live
    ? Collections.emptyMap()
    : host.progress(urls(result.entries));
   handler.post(() -> {
   if (requestId != request) return;
   progressCache = marks;
   entries = result.entries; page = result.index; total = result.total;
   count.setText(heading() + " · " + total + " · " + (page + 1)
    + "/" + Math.max(1, (total + PlaylistCatalog.PAGE_SIZE - 1) / PlaylistCatalog.PAGE_SIZE));
   rows.notifyDataSetChanged(); pageLoading = false;
   int selection = Math.min(Math.max(0, entries.size() - 1), selectAfterLoad);
   if (!entries.isEmpty()) (live ? channels : posters).setSelection(selection);
   selectAfterLoad = 0;
   if (focusListAfterLoad) { focusListAfterLoad = false;
    (live ? channels : posters).requestFocus(); }
   if (!entries.isEmpty()) focus(entries.get(selection));
   else { focused = null; if (live) {
   caption.setText(translate("Нема наслови", "No titles"));
   programme.removeAllViews(); programme.addView(text(translate(
    "Избери друга категорија или освежи ја листата.",
    "Choose another category or refresh your playlist."),
    14, 0xFFA2A9B2)); open.setEnabled(false); favourite.setEnabled(false); } }
  });
  } catch (Exception error) {
   handler.post(() -> { pageLoading = false;
    (status != null ? status : count).setText(translate("Освежи ја листата од Мои сметки.",
     "Refresh your playlist in Accounts.")); });
 }});
 }, 180);
}
 private static List<String> urls(List<PlaylistParser.Entry> entries) {
  List<String> values = new ArrayList<>(entries.size());
  for (PlaylistParser.Entry entry : entries) values.add(entry.url); return values;
 }
 List<PlaylistParser.Entry> channelsSnapshot() { return new ArrayList<>(entries); }
 String groupLabel() { return group; }
 private void focus(PlaylistParser.Entry entry) {
 focused = entry;
 if (!live) return;
 open.setEnabled(true); favourite.setEnabled(true); caption.setText(entry.title);
 favourite.setText(favLabel(entry));
 boolean channel = entry.type.equals("Live TV"); replay.setVisibility(channel ? View.VISIBLE : View.GONE);
 if (guideButton != null) guideButton.setVisibility(channel ? View.VISIBLE : View.GONE);
 open.setText(translate(channel ? "▶ Цел екран" : entry.type.equals("Movies") ? "ℹ Детали" : "▶ Гледај",
  channel ? "▶ Full screen" : entry.type.equals("Movies") ? "ℹ Details" : "▶ Play"));
 if (!channel) { programme.removeAllViews(); programme.addView(text((entry.type.equals("Movies")
  ? translate("Филм · ", "Movie · ") : translate("Серија · ", "Series · ")) + entry.group, 13, 0xFFA2A9B2));
  return; } refreshGuide();
}
 void refreshGuide() {
final PlaylistParser.Entry channel = focused;
if (channel == null || !live || !channel.type.equals("Live TV") || worker.isShutdown()) return;
final int requestId = ++guideRequest;
enqueue(() -> {
 List<EpgStore.Programme> programmes;
 try { programmes = epg.guide(source, channel, System.currentTimeMillis()); }
 catch (Exception ignored) { programmes = Collections.emptyList(); }
 final List<EpgStore.Programme> local = programmes;
 handler.post(() -> {
  if (disposed || focused != channel || requestId != guideRequest) return;
  guideRows = local; drawGuide();
  handler.postDelayed(() -> {
   if (disposed || focused != channel || requestId != guideRequest) return;
   host.guide(channel, more -> {
    if (disposed || focused != channel || requestId != guideRequest) return;
    if (!more.isEmpty()) guideRows = more;
    drawGuide();
   });
  }, 350);
 });
});
 }
 private void drawGuide() {
 if (disposed || programme == null) return;
 programme.removeAllViews();
 long now = System.currentTimeMillis();
 SimpleDateFormat formatter = new SimpleDateFormat(
  history ? "dd.MM HH:mm" : "HH:mm", I18n.locale());
 Calendar day = Calendar.getInstance();
 day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0);
 day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
 day.add(Calendar.DATE, -historyDay);
 long from = day.getTimeInMillis();
 day.add(Calendar.DATE, 1);
 long to = day.getTimeInMillis();
 if (history) {
 LinearLayout pager = new LinearLayout(getContext());
 Button older = button("‹ " + translate("Претходен ден", "Previous day"), () -> {
  historyDay++; drawGuide(); });
 older.setEnabled(historyDay < 30);
 Button newer = button(translate("Следен ден", "Next day") + " ›", () -> {
  historyDay--; drawGuide(); });
 newer.setEnabled(historyDay > 0);
 pager.addView(older, new LayoutParams(0, dp(32), 1));
 pager.addView(newer, new LayoutParams(0, dp(32), 1));
 programme.addView(pager);
 programme.addView(text(new SimpleDateFormat("dd.MM.yyyy", I18n.locale()).format(new Date(from)),
  13, 0xFFA2A9B2));
 }
 int drawn = 0;
 for (EpgStore.Programme item : guideRows) {
 boolean finished = item.stop <= now; if (history
  ? !finished || item.start < from || item.start >= to : finished) continue;
 if (!history && drawn >= 40) break; drawn++;
 String when = finished ? translate("ПРЕТХОДНО  ", "PAST  ")
  : item.start <= now ? translate("СЕГА  ", "NOW  ")
  : translate("СЛЕДУВА  ", "NEXT  ");
 TextView title = text(when + formatter.format(new Date(item.start)) + " – "
  + formatter.format(new Date(item.stop)) + "  " + item.title, 14, 0xFFF4F5F7);
 LinearLayout row = column();
 row.setFocusable(false); row.setPadding(dp(6), dp(6), dp(6), dp(6));
 title.setPadding(0, 0, 0, dp(3));
 row.addView(title);
 TextView detail = text(item.description, 12, 0xFFA2A9B2);
 detail.setMaxLines(2); detail.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
 row.addView(detail);
 row.setOnFocusChangeListener((view, focused) -> {
  view.setBackground(focused ? rounded(0x22FFFFFF, 0xFFF4F5F7) : null);
  detail.setMaxLines(focused ? 40 : 2);
 });
 row.setOnKeyListener((view, code, event) -> {
  if (event.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_LEFT) {
   channels.requestFocus(); return true; } return false;
 });
 programme.addView(row);
 if (history && !item.replayUrl.isEmpty()) { final PlaylistParser.Entry channel = focused;
  programme.addView(button(translate("↶ Гледај од почеток", "↶ Play from start"),
   () -> host.replay(channel, item)), new LayoutParams(MATCH_PARENT, dp(34))); }
 } if (drawn == 0) programme.addView(text(history
 ? translate("Нема претходни емисии од провајдерот.", "No past programmes supplied by the provider.")
 : translate("Се проверува програмската шема. Ако остане празна, освежи EPG во Поставки.",
  "Checking programme guide. If it stays empty, refresh EPG in Settings."),
 14, 0xFFA2A9B2));
 if (history) programme.addView(text(translate(
 "Replay се појавува само кога провајдерот ја означува емисијата како достапна во архива.",
 "Replay appears when the provider marks a programme as available in its archive."),
 12, 0xFFA2A9B2));
}
 private boolean history;
 private int historyDay;
 private List<EpgStore.Programme> guideRows = Collections.emptyList();
 @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
  super.onSizeChanged(width, height, oldWidth, oldHeight);
  if (live && preview != null) {
   ViewGroup.LayoutParams place = preview.getLayoutParams();
   place.height = Math.min((int) (height * .52f), (int) (width * .48f * 9 / 16));
   preview.setLayoutParams(place);
  } else if (posters != null)
   posters.setNumColumns(Math.max(3, Math.min(7,
    (int) (width * .80f / dp(128)))));
 }
 void stepLive(PlaylistParser.Entry anchor, int direction, Consumer<PlaylistParser.Entry> found) {
  if (disposed || stepPending || pageLoading || !live || !anchor.type.equals("Live TV")) return;
  stepPending = true; final int startPage = page; final String startGroup = group, startQuery = query;
  final List<PlaylistParser.Entry> local = new ArrayList<>(entries);
  enqueue(() -> {
   int currentPage = startPage; List<PlaylistParser.Entry> visible = local;
   int index = -1;
   for (int i = 0; i < visible.size(); i++) if (visible.get(i).url.equals(anchor.url)) index = i;
   PlaylistParser.Entry target = null; PlaylistCatalog.Page moved = null;
   if (index >= 0) {
    int next = index + direction;
    while (true) {
     if (next >= 0 && next < visible.size()) {
      PlaylistParser.Entry candidate = visible.get(next);
      if (candidate.type.equals("Live TV")) { target = candidate; break; } next += direction; continue;
     }
     currentPage += direction;
     if (currentPage < 0 || currentPage * PlaylistCatalog.PAGE_SIZE >= total) break;
     try { moved = catalog.page(section, startGroup, startQuery, currentPage, source); }
     catch (RuntimeException error) { handler.post(() -> stepPending = false); throw error; }
     currentPage = moved.index; visible = moved.entries;
     next = direction > 0 ? 0 : visible.size() - 1;
     if (visible.isEmpty()) break;
    }
   }
   final PlaylistParser.Entry result = target; final PlaylistCatalog.Page movedPage = moved;
   handler.post(() -> { stepPending = false; if (disposed || result == null) return;
    if (movedPage != null) { entries = movedPage.entries; page = movedPage.index; total = movedPage.total; }
    playing = result; focus(result); rows.notifyDataSetChanged();
    for (int i = 0; i < entries.size(); i++) if (entries.get(i).url.equals(result.url))
     channels.setSelection(i);
    found.accept(result); });
  });
 }
 void jumpTo(long number, Consumer<PlaylistParser.Entry> done) {
  if (disposed || !live || number < 1) { done.accept(null); return; }
  final String currentGroup = group;
  enqueue(() -> {
   PlaylistParser.Entry result;
   try {
   if (currentGroup.equals("All") || currentGroup.equals(RECENT) || currentGroup.equals(CONTINUE)
    || section.equals("Search") || section.equals("Favourites"))
    result = catalog.liveByNumber(number);
   else {
    long index = number - 1L; int atPage = (int)(index / PlaylistCatalog.PAGE_SIZE), atEntry = (int)(index % PlaylistCatalog.PAGE_SIZE);
    PlaylistCatalog.Page jumped = catalog.page(section, currentGroup, query, atPage, source);
    result = jumped.index == atPage && atEntry < jumped.entries.size()
     ? jumped.entries.get(atEntry) : null;
   }
   } catch (RuntimeException error) { handler.post(() -> { if (!disposed) done.accept(null); }); throw error; }
   handler.post(() -> { if (!disposed) done.accept(result); });
  });
 }
 void refreshCategories() { if (!disposed && !live) loadCategories(); }
 void playbackError() { if (status != null) status.setText(translate(
  "Стримот не е достапен. Избери друг канал.",
  "Stream unavailable. Choose another channel."));
  playing = null; }
 PlayerView playerView() { return preview; }
 void focusChannels() { (live ? channels : posters).requestFocus(); }
 void favouritesChanged() {
  if (focused != null && favourite != null) favourite.setText(favLabel(focused));
  rows.notifyDataSetChanged();
  if (section.equals("Favourites")) { loadPage(); loadCategories(); }
 }
 void playbackStopped() { playing = null; rows.notifyDataSetChanged(); }
 private String sort() {
  if (live) return "default";
  return sorts.getOrDefault(section, "added");
 }
 private static final java.util.Map<String, String> sorts = new java.util.HashMap<>();
 private LinearLayout sortBar() {
  LinearLayout bar = new LinearLayout(getContext());
  bar.setPadding(0, dp(2), 0, dp(6));
  String[][] options = { { "default", translate("Стандардно", "Default") },
   { "added", translate("Последно додадени", "Recently added") },
   { "rating", translate("Најдобро оценети", "Top rated") },
   { "title", "A – Z" } };
  for (String[] option : options) {
   Button button = button(option[1], () -> {
    if (option[0].equals(sort())) return;
    sorts.put(section, option[0]);
    page = 0; markSort(); loadPage();
   });
   button.setTag(option[0]);
   button.setNextFocusDownId(posters.getId());
   LayoutParams place = new LayoutParams(0, MATCH_PARENT, 1);
   place.rightMargin = dp(6); bar.addView(button, place); sortButtons.add(button);
  }
  markSort(); return bar;
 }
 private void markSort() {
  for (Button button : sortButtons) {
   boolean active = button.getTag().equals(sort());
   button.setTextColor(active ? 0xFFF4F5F7 : 0xFFA2A9B2);
   button.setOnFocusChangeListener((view, focused) ->
    view.setBackground(rounded(focused ? 0xFFE53B43
     : active ? 0xFF653039 : 0xFF20242A, 0xFF343A42)));
   button.setBackground(rounded(button.hasFocus() ? 0xFFE53B43
    : active ? 0xFF653039 : 0xFF20242A, 0xFF343A42));
  }
 }
 private GradientDrawable cursor() {
  GradientDrawable shape = new GradientDrawable();
  shape.setColor(0x40FFC83D);
  shape.setCornerRadius(dp(7));
  shape.setStroke(dp(3), 0xFFFFC83D);
  return shape;
 }
 private void markColumns() {
  boolean listFocused = (live ? channels : posters).hasFocus();
  boolean categoriesFocused = categories.hasFocus();
  if (leftColumn != null) leftColumn.setAlpha(listFocused ? .55f : 1f);
  count.setTextColor(listFocused ? 0xFFF4F5F7 : 0xFFA2A9B2);
  count.setTypeface(null, listFocused ? Typeface.BOLD : Typeface.NORMAL);
  if (categoriesLabel != null) {
   categoriesLabel.setTextColor(categoriesFocused ? 0xFFF4F5F7 : 0xFFA2A9B2);
   categoriesLabel.setTypeface(null, categoriesFocused ? Typeface.BOLD : Typeface.NORMAL);
  }
 }
 @Override protected void onAttachedToWindow() {
  super.onAttachedToWindow(); attached = true;
  handler.postDelayed(guideTick, 60_000);
 }
 @Override protected void onDetachedFromWindow() {
  attached = false; handler.removeCallbacks(guideTick);
  super.onDetachedFromWindow();
 }
 void dispose() {
  if (PlaylistCatalog.isAdult(group)) host.lockAdult();
  disposed = true; request++; handler.removeCallbacksAndMessages(null);
 }
}
