/*
 * Draws a TV programme grid: a header bar, a time ruler and up to ROWS channel rows, each laid out
 * across a 150-minute window at pxMin pixels per minute. load runs on the worker executor to fetch
 * one screen of Live TV channels from the catalog, then posts back to the main thread to build the
 * rows. fill then fetches each channel's programmes through Host and replaces that row's
 * placeholder cell. The request counter goes up on every load and on dispose, so background
 * results from an older request are dropped. Buttons and D-pad edge keys move the window in time
 * or page through channels, and cell clicks are passed to Host.
 */
package app.cylevel.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

final class GuideGridView extends LinearLayout {

    /**
     * Width of the visible time window in minutes. This gives five SLOT_MIN columns on the ruler.
     */
    static final int WINDOW_MIN = 150;
    /**
     * Used both to round the window start down to a half hour and as the spacing between ruler
     * labels.
     */
    static final int SLOT_MIN = 30;
    /**
     * Channel rows shown per screen, which is also the step that page moves offset by.
     */
    static final int ROWS = 8;

    /**
     * Everything the grid cannot do itself: playback, closing, programme lookup, reminders and
     * archive playback.
     */
    interface Host { void play(PlaylistParser.Entry e); void close(); List<EpgStore.Programme> programmes(PlaylistParser.Entry e); void startOver(PlaylistParser.Entry e, EpgStore.Programme p); void replay(PlaylistParser.Entry e, EpgStore.Programme p); void remind(PlaylistParser.Entry e, EpgStore.Programme p); boolean reminded(PlaylistParser.Entry e, EpgStore.Programme p); }

    private final PlaylistCatalog catalog;
    private final ExecutorService worker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView title, range;
    private final LinearLayout rows;
    private final String source, group;
    private final Host host;
    /**
     * Pixels per minute of programme time. It is at least 2 even on very low-density screens.
     */
    private final int pxMin;
    /**
     * Epoch milliseconds of the window's left edge, always on a whole or half hour unless shift
     * moved it.
     */
    private long windowStart;
    /**
     * request is a generation counter that background tasks compare against their captured id.
     * offset is the catalog index of the first row on screen.
     */
    private int request, offset;
    /**
     * Catalog entry count from the last successful load. It sets the upper bound for paging down.
     */
    private long total;
    private boolean disposed;

    GuideGridView(Context context, PlaylistCatalog catalog, ExecutorService worker, String source, String group, Host host) {
        super(context); setOrientation(VERTICAL); this.catalog = catalog; this.worker = worker;
        this.source = source; this.group = group; this.host = host; pxMin = Math.max(2, dp(3.4f));
        // Rounds down to the current half hour. For example, 14:47 gives 14:30 and 14:12 gives
        // 14:00.
        Calendar c = Calendar.getInstance(); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) < SLOT_MIN ? 0 : SLOT_MIN); windowStart = c.getTimeInMillis();
        LinearLayout bar = new LinearLayout(context); bar.setGravity(Gravity.CENTER_VERTICAL);
        title = text(t("ТВ-водич", "TV guide") + " · " + (group.equals("All") ? t("Сите", "All") : group), 20, 0xfff4f5f7); title.setTypeface(null, Typeface.BOLD); bar.addView(title, new LayoutParams(0, -2, 1)); range = text("", 13, 0xffa2a9b2); bar.addView(range);
        // The header buttons jump two hours at a time, while the left and right edge keys in a row
        // move one hour.
        bar.addView(button("‹ " + t("Претходно", "Earlier"), () -> shift(-2)), lp(dp(130), dp(34), dp(10))); bar.addView(button(t("Сега", "Now"), this::now), lp(dp(80), dp(34), dp(6))); bar.addView(button(t("Подоцна", "Later") + " ›", () -> shift(2)), lp(dp(130), dp(34), dp(6))); bar.addView(button(t("Назад", "Back"), host::close), lp(dp(90), dp(34), dp(6))); addView(bar);
        // Weight 1 with zero height lets the channel rows take all the height left under the bar.
        rows = new LinearLayout(context); rows.setOrientation(VERTICAL); addView(rows, new LayoutParams(-1, 0, 1)); load();
    }
    private String t(String mk, String en) { return I18n.t(mk, en); }
    /**
     * Converts dp to pixels, rounding to nearest. For example, 3.4 dp at density 1.5 gives 5 px.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private android.graphics.drawable.GradientDrawable bg(int c, int stroke) { android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(5)); if (stroke != 0) d.setStroke(dp(1), stroke); return d; }
    private TextView text(String s, int sp, int color) { TextView t = new TextView(getContext()); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    /**
     * The background turns red while the button has focus and goes back to dark grey when focus
     * leaves.
     */
    private Button button(String s, Runnable r) { Button b = new Button(getContext()); b.setText(s); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xfff4f5f7); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(10), 0, dp(10), 0); b.setBackground(bg(0xff20242a, 0xff343a42)); b.setOnFocusChangeListener((v, focus) -> b.setBackground(bg(focus ? 0xffe53b43 : 0xff20242a, 0xff343a42))); b.setOnClickListener(v -> r.run()); return b; }
    private LayoutParams lp(int w, int h, int m) { LayoutParams l = new LayoutParams(w, h); l.leftMargin = m; return l; }

    /**
     * Bumping request makes every queued worker task and posted runnable see a stale id and
     * return. Removing callbacks drops runnables that have not run yet.
     */
    void dispose() { disposed = true; request++; handler.removeCallbacksAndMessages(null); }
    /**
     * Same half-hour rounding as the constructor, then a reload. The channel offset is kept.
     */
    private void now() { Calendar c = Calendar.getInstance(); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) < SLOT_MIN ? 0 : SLOT_MIN); windowStart = c.getTimeInMillis(); load(); }
    /**
     * Moves the window by whole hours. For example, shift(-2) from 14:30 gives 12:30, and all rows
     * are rebuilt.
     */
    private void shift(int hours) { windowStart += hours * 3_600_000L; load(); }
    /**
     * direction is -1 or 1 and moves one screen of ROWS. Nothing happens before the first entry or at
     * total or beyond. total is 0 until a load succeeds, so paging does nothing until then.
     */
    private void page(int direction) { long next = offset + direction * (long) ROWS; if (next < 0 || next >= total) return; offset = (int) next; load(); }

    /**
     * On the main thread this updates the range label and clears the rows down to a fresh ruler.
     * The channel fetch then runs on the worker. The results are posted back to build rows, but
     * only if this is still the newest request. If the catalog throws, total becomes 0, so paging
     * is disabled until a later load succeeds. If the executor rejects the task, the grid just
     * stays with only the ruler.
     */
    private void load() {
        // Taking the new id before any work means a load started later replaces this one, even if
        // this one finishes last.
        int requestId = ++request; SimpleDateFormat time = new SimpleDateFormat("HH:mm", I18n.locale());
        range.setText(new SimpleDateFormat("EEE dd.MM", I18n.locale()).format(new Date(windowStart)) + "  " + time.format(new Date(windowStart)) + " – " + time.format(new Date(windowStart + WINDOW_MIN * 60_000L)) + "   ");
        // The ruler is always child 0, so channel rows start at index 1. offset and group are
        // copied into locals for the background task.
        rows.removeAllViews(); rows.addView(ruler()); int first = offset; String group = this.group;
        // The catalog is paged in blocks of 60 entries; a screen of rows may span two blocks.
        try { worker.execute(() -> { if (disposed) return; List<PlaylistParser.Entry> entries = new ArrayList<>(); PlaylistCatalog.Page firstPage; try { int catalogPage = first / PlaylistCatalog.PAGE_SIZE; firstPage = catalog.page("Live TV", group, "", catalogPage, source); for (int i = first % PlaylistCatalog.PAGE_SIZE; i < firstPage.entries.size() && entries.size() < ROWS; i++) entries.add(firstPage.entries.get(i)); if (entries.size() < ROWS && (catalogPage + 1L) * PlaylistCatalog.PAGE_SIZE < firstPage.total) { PlaylistCatalog.Page nextPage = catalog.page("Live TV", group, "", catalogPage + 1, source); for (int i = 0; i < nextPage.entries.size() && entries.size() < ROWS; i++) entries.add(nextPage.entries.get(i)); } } catch (Exception e) { firstPage = null; } PlaylistCatalog.Page result = firstPage; handler.post(() -> { if (disposed || requestId != request) return; total = result == null ? 0 : result.total; if (entries.isEmpty()) { rows.addView(text(t("Нема канали во оваа категорија.", "No channels in this category."), 15, 0xffa2a9b2)); return; } for (int i = 0; i < entries.size(); i++) { PlaylistParser.Entry entry = entries.get(i); LinearLayout row = row(entry, i == 0, i == entries.size() - 1); rows.addView(row, new LayoutParams(-1, 0, 1)); fill(row, entry, requestId); } }); }); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * A 190 dp spacer matches the 186 dp name label plus the 4 dp gap, so each time label lines up
     * over its 30-minute column.
     */
    private View ruler() { LinearLayout r = new LinearLayout(getContext()); View sp = new View(getContext()); r.addView(sp, new LayoutParams(dp(190), dp(22))); SimpleDateFormat f = new SimpleDateFormat("HH:mm", I18n.locale()); for (int m = 0; m < WINDOW_MIN; m += SLOT_MIN) r.addView(text(f.format(new Date(windowStart + m * 60_000L)), 12, 0xffa2a9b2), new LayoutParams(pxMin * SLOT_MIN, dp(22))); return r; }

    /**
     * Cells sit in a container tagged "cells" so fill can find them later. Until the guide
     * arrives, the row holds a single full-width Loading cell, which also keeps the row focusable.
     */
    private LinearLayout row(PlaylistParser.Entry e, boolean first, boolean last) { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(2), 0, dp(2)); TextView name = text(String.format(java.util.Locale.US, "%03d", e.number) + "  " + e.title, 13, 0xfff4f5f7); name.setMaxLines(2); name.setPadding(dp(6), 0, dp(6), 0); name.setBackground(bg(0xff171b20, 0)); row.addView(name, new LayoutParams(dp(186), -1)); row.addView(new View(getContext()), new LayoutParams(dp(4), 1)); LinearLayout cells = new LinearLayout(getContext()); cells.setTag("cells"); row.addView(cells, new LayoutParams(WINDOW_MIN * pxMin, -1)); cells.addView(cell(e, null, WINDOW_MIN, first, last, text(t("Се вчитува…", "Loading…"), 12, 0xffa2a9b2))); return row; }

    /**
     * A null programme is treated as live. Clicks go as follows: live starts over when there is an
     * archive URL and otherwise plays the channel; past replays only with an archive and otherwise
     * does nothing; future sets a reminder. Up on the first row and down on the last row page
     * through channels. Left on the first cell and right on the last child shift the window by an
     * hour. Cells are at least 18 dp wide so short programmes stay selectable.
     */
    private View cell(PlaylistParser.Entry e, EpgStore.Programme p, int minutes, boolean first, boolean last, TextView replacement) { long now = System.currentTimeMillis(); boolean live = p == null || p.start <= now && p.stop > now; boolean past = p != null && p.stop <= now; FrameLayout cell = new FrameLayout(getContext()); cell.setFocusable(true); cell.setClickable(true); cell.setPadding(dp(6), dp(3), dp(6), dp(3)); int normal = live ? 0xff26303b : past ? 0xff15181c : 0xff1d2127; cell.setBackground(bg(normal, 0xff2c333c)); TextView label = replacement; if (label == null) { SimpleDateFormat f = new SimpleDateFormat("HH:mm", I18n.locale()); boolean hasArchive = !p.replayUrl.isEmpty(); label = text((host.reminded(e, p) ? "🔔 " : "") + (past && hasArchive ? "⟲ " : "") + p.title + "\n" + f.format(new Date(p.start)), 12, past && !hasArchive ? 0xffa2a9b2 : 0xfff4f5f7); label.setMaxLines(2); } cell.addView(label, new FrameLayout.LayoutParams(-1, -1)); cell.setOnFocusChangeListener((v, focused) -> v.setBackground(bg(focused ? 0xff653039 : normal, focused ? 0xfff4f5f7 : 0xff2c333c))); cell.setOnClickListener(v -> { if (p == null) host.play(e); else if (live) { if (p.replayUrl.isEmpty()) host.play(e); else host.startOver(e, p); } else if (past) { if (!p.replayUrl.isEmpty()) host.replay(e, p); } else host.remind(e, p); }); cell.setOnKeyListener((v, code, ev) -> { if (ev.getAction() != KeyEvent.ACTION_DOWN) return false; if (code == KeyEvent.KEYCODE_DPAD_UP && first) { page(-1); return true; } if (code == KeyEvent.KEYCODE_DPAD_DOWN && last) { page(1); return true; } ViewGroup g = (ViewGroup) v.getParent(); if (g != null) { int i = g.indexOfChild(v); if (code == KeyEvent.KEYCODE_DPAD_LEFT && i == firstFocusable(g)) { shift(-1); return true; } if (code == KeyEvent.KEYCODE_DPAD_RIGHT && i == g.getChildCount() - 1) { shift(1); return true; } } return false; }); cell.setLayoutParams(new LayoutParams(Math.max(dp(18), minutes * pxMin), -1)); return cell; }

    /**
     * Gap views are plain non-focusable Views, so this skips them. It returns -1 when no child is
     * focusable.
     */
    private static int firstFocusable(ViewGroup g) { for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).isFocusable()) return i; return -1; }

    /**
     * Both window ends are captured now, so a later shift cannot mix windows. Index 0 is the ruler, so
     * index 1 is the first channel. Programmes are clipped to the window, and a gap view fills any
     * hole after the previous one. Example: in a 14:30–17:00 window, a 14:00–15:15 programme
     * becomes a 45-minute cell, and anything under a minute gets 1. Focus moves only when nothing
     * in the grid holds it.
     */
    private void fill(LinearLayout row, PlaylistParser.Entry e, int requestId) { long windowFrom = windowStart, windowTo = windowFrom + WINDOW_MIN * 60_000L; boolean firstRow = rows.indexOfChild(row) == 1; try { worker.execute(() -> { if (disposed || requestId != request) return; List<EpgStore.Programme> items; try { items = host.programmes(e); } catch (Exception ignored) { items = Collections.emptyList(); } final List<EpgStore.Programme> matches = items; handler.post(() -> { if (disposed || requestId != request) return; LinearLayout cells = row.findViewWithTag("cells"); if (cells == null) return; boolean first = rows.indexOfChild(row) == 1; boolean last = rows.indexOfChild(row) == rows.getChildCount() - 1; cells.removeAllViews(); long cursor = windowFrom; for (EpgStore.Programme p : matches) { if (p.stop <= windowFrom || p.start >= windowTo) continue; long from = Math.max(p.start, windowFrom), to = Math.min(p.stop, windowTo); if (from > cursor) { int gap = (int) ((from - cursor) / 60_000L); if (gap > 0) cells.addView(new View(getContext()), new LayoutParams(gap * pxMin, -1)); } cells.addView(cell(e, p, (int) Math.max(1, (to - from) / 60_000L), first, last, null)); cursor = to; } if (cells.getChildCount() == 0) cells.addView(cell(e, null, WINDOW_MIN, first, last, text(t("Нема програма — OK за гледање", "No guide — OK to watch"), 12, 0xffa2a9b2))); if (firstRow && !hasFocus()) cells.getChildAt(firstFocusable(cells)).requestFocus(); }); }); } catch (RejectedExecutionException ignored) {} }
}
