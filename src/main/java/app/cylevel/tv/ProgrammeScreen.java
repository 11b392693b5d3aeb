/*
 * Builds a full-screen view of one channel's programmes, with header buttons, a caption, a
 * horizontal day strip, a scrolling list of programme rows and a detail panel. The constructor
 * lays out the views and calls load, which asks Host for the programmes on the worker executor and
 * posts the result to a main-looper handler. That handler stores the result in all, rebuilds the
 * day buttons and draws the selected day. The fields all, day and dayButtons are shared by every
 * redraw: day-button clicks and left/right keys on a row change day, then markDays restyles the
 * strip and drawDay rebuilds the rows. Focusing a row fills the detail panel, and clicks are
 * passed to Host.
 */
package app.cylevel.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The full-screen programme browser for <em>one</em> channel: a day strip
 * covering the last {@value #PAST_DAYS} days, today and the next two days, the
 * selected day's programmes and a detail panel.
 *
 * <p>Clicking a live programme that has an archive starts it over from its own
 * beginning, otherwise it plays the channel live; past ⟲ programmes are played
 * from the archive; future ones are passed to the reminder handler.
 * Selecting a programme shows its description in the right-hand panel.
 */
final class ProgrammeScreen extends LinearLayout {

    /** Days before today offered in the day strip. */
    private static final int PAST_DAYS = 7;

    /** What the owner provides: programme data, playback and guide navigation.
     *  {@link #programmes} runs on the background executor; the other calls on
     *  the UI thread. */
    interface Host {
        /**
         * If this throws, load catches the exception and treats it as an empty list, so the screen
         * shows its "no programme" message instead of staying on the loading text.
         */
        List<EpgStore.Programme> programmes(PlaylistParser.Entry channel);
        void play(PlaylistParser.Entry channel);
        /** Start the channel over from the opened (live) programme's own beginning. */
        void startOver(PlaylistParser.Entry channel, EpgStore.Programme current);
        void replay(PlaylistParser.Entry channel, EpgStore.Programme programme);
        /**
         * Queried for each row that has not ended and is not live, and again in showDetail, to
         * choose the bell marker and the hint wording.
         */
        boolean reminded(PlaylistParser.Entry channel, EpgStore.Programme programme);
        void remind(PlaylistParser.Entry channel, EpgStore.Programme programme);
        void openGuide();
        void close();
    }

    private final PlaylistParser.Entry channel;
    private final Host host;
    private final ExecutorService worker;
    /**
     * Bound to the main looper so that a result produced on the worker thread is applied to the
     * views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * days holds the day buttons inside the horizontal strip, and list holds the programme rows
     * inside scroll.
     */
    private final LinearLayout days, list;
    private final ScrollView scroll;
    private final TextView detailTitle, detailTime, detailText, detailHint, status;

    /**
     * Empty until load delivers, so hasDay and drawDay see no programmes before then; it is
     * replaced as a whole, never modified in place.
     */
    private List<EpgStore.Programme> all = Collections.emptyList();
    /**
     * Counted in days from today; drawDays only creates buttons for offsets -7 to 2.
     */
    private int day = 0; // selected offset; 0 = today
    /**
     * Kept in the same order as the children of days, which is ascending offset; each button's tag
     * holds its offset as an Integer.
     */
    private final List<Button> dayButtons = new ArrayList<>();
    /**
     * Read only inside the runnable posted to handler, so it is checked on the UI thread.
     */
    private boolean disposed;

    ProgrammeScreen(Context context, ExecutorService worker, PlaylistParser.Entry channel, Host host) {
        super(context);
        this.channel = channel;
        this.host = host;
        this.worker = worker;
        setOrientation(VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The number prefix appears only for positive channel numbers, e.g. number 5 gives "5  ·
        // " followed by the title; zero or below gives the bare title.
        String number = channel.number > 0 ? channel.number + "  ·  " : "";
        TextView title = text(number + channel.title, 24, 0xFFF4F5F7);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title whatever width the three buttons leave, and it
        // ellipsizes at the end when that is too short.
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button("▶  " + t("Гледај во живо", "Watch live"),
                () -> host.play(channel)), lp(LayoutParams.WRAP_CONTENT, dp(44), dp(10)));
        bar.addView(button("📅  " + t("ТВ-водич (сите канали)", "TV guide (all channels)"),
                host::openGuide), lp(LayoutParams.WRAP_CONTENT, dp(44), dp(10)));
        bar.addView(button(t("Назад", "Back"), host::close), lp(LayoutParams.WRAP_CONTENT, dp(44), dp(10)));
        addView(bar);

        TextView caption = text(t("Програма и архива  ·  ⟲ = може да се гледа од архива  ·  ● = во живо сега",
                "Programme & archive  ·  ⟲ = watch from the archive  ·  ● = live now"), 14, 0xFFA2A9B2);
        LayoutParams captionLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        captionLp.topMargin = dp(6);
        addView(caption, captionLp);

        HorizontalScrollView strip = new HorizontalScrollView(context);
        strip.setHorizontalScrollBarEnabled(false);
        days = new LinearLayout(context);
        strip.addView(days);
        LayoutParams stripLp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(54));
        stripLp.topMargin = dp(10);
        addView(strip, stripLp);

        LinearLayout body = new LinearLayout(context);
        LayoutParams bodyLp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        bodyLp.topMargin = dp(10);
        addView(body, bodyLp);

        scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        scroll.addView(list);
        // The weights 58 and 42 split the body width between the programme list and the detail
        // panel in those proportions.
        body.addView(scroll, new LayoutParams(0, LayoutParams.MATCH_PARENT, 58));

        LinearLayout detail = new LinearLayout(context);
        detail.setOrientation(VERTICAL);
        detail.setPadding(dp(22), dp(18), dp(22), dp(18));
        detail.setBackground(bg(0xFF171B20, 0));
        LayoutParams detailLp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 42);
        detailLp.leftMargin = dp(14);
        body.addView(detail, detailLp);
        detailTime = text("", 15, 0xFFA2A9B2);
        detail.addView(detailTime);
        detailTitle = text("", 22, 0xFFF4F5F7);
        detailTitle.setTypeface(null, Typeface.BOLD);
        LayoutParams detailTitleLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailTitleLp.topMargin = dp(6);
        detail.addView(detailTitle, detailTitleLp);
        detailHint = text("", 15, 0xFFF4F5F7);
        detailHint.setPadding(dp(12), dp(8), dp(12), dp(8));
        LayoutParams detailHintLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailHintLp.topMargin = dp(12);
        detail.addView(detailHint, detailHintLp);
        ScrollView detailScroll = new ScrollView(context);
        detailText = text("", 16, 0xFFC7CCD3);
        detailText.setLineSpacing(0, 1.2f);
        detailScroll.addView(detailText);
        // Zero height with weight 1 lets the description area take the height left under the time,
        // title and hint, and scroll when the text is longer.
        LayoutParams detailScrollLp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        detailScrollLp.topMargin = dp(14);
        detail.addView(detailScroll, detailScrollLp);

        status = text(t("Се вчитува програмата…", "Loading the programme…"), 16, 0xFFA2A9B2);
        // This placeholder stays in the list until drawDay clears the list on the first result.
        list.addView(status);
        load();
    }

    /**
     * Delegates to I18n.t, which picks between the Macedonian and English wording.
     */
    private String t(String mk, String en) { return I18n.t(mk, en); }

    /** Drops pending UI updates; results that arrive later are ignored. */
    void dispose() {
        disposed = true;
        // Passing null removes every pending runnable on this handler, including a posted result
        // that has not run yet; the flag covers a result posted after this call.
        handler.removeCallbacksAndMessages(null);
    }

    private void load() {
        try {
            worker.execute(() -> {
                List<EpgStore.Programme> loaded;
                try { loaded = host.programmes(channel); }
                catch (Exception e) { loaded = Collections.emptyList(); }
                // Copied into an effectively final local so the posted lambda can capture it.
                List<EpgStore.Programme> result = loaded;
                handler.post(() -> {
                    if (disposed) return;
                    all = result;
                    drawDays();
                    drawDay(true);
                });
            });
        } catch (java.util.concurrent.RejectedExecutionException e) { /* closing */ }
    }

    /** Local midnight {@code n} days away from today (DST-safe via Calendar). */
    private static long midnight(int n) {
        // Uses the default time zone; zeroing the time fields and then adding days lands on local
        // midnight even across a daylight-saving change, when a day is 23 or 25 hours long. For
        // example, midnight(-1) is the start of yesterday and midnight(1) the start of tomorrow.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTimeInMillis();
    }

    private boolean hasDay(int offset) {
        // The day is the half-open range from midnight(offset) up to, but not including,
        // midnight(offset + 1).
        long from = midnight(offset), to = midnight(offset + 1);
        // As in drawDay, a programme that started the day before counts only for today, so a day
        // with only an overnight show from the evening before gets no button.
        for (EpgStore.Programme p : all) if (p.start < to && p.stop > from && (offset == 0 || p.start >= from)) return true;
        return false;
    }

    private String dayName(int offset) {
        if (offset == 0) return t("Денес", "Today");
        if (offset == -1) return t("Вчера", "Yesterday");
        if (offset == 1) return t("Утре", "Tomorrow");
        // Offsets beyond ±1 get the short weekday name in the current locale, taken from that
        // day's midnight.
        return new SimpleDateFormat("EEE", I18n.locale()).format(new Date(midnight(offset)));
    }

    private void drawDays() {
        days.removeAllViews();
        dayButtons.clear();
        // The loop covers up to ten offsets; today always gets a button, and any other day only if
        // hasDay finds a programme for it.
        for (int offset = -PAST_DAYS; offset <= 2; offset++) {
            if (offset != 0 && !hasDay(offset)) continue;
            long from = midnight(offset), to = midnight(offset + 1);
            boolean hasReplay = false;
            for (EpgStore.Programme p : all) {
                // The archive marker looks only at programmes that start within the day, not at
                // ones that began before it.
                if (p.start >= from && p.start < to && !p.replayUrl.isEmpty()) { hasReplay = true; break; }
            }
            // Future days never get the ⟲ prefix even when an entry has a replay URL; for example,
            // yesterday with an archived show is labelled "⟲ Yesterday  dd.MM".
            String label = (hasReplay && offset <= 0 ? "⟲ " : "") + dayName(offset)
                    + "  " + new SimpleDateFormat("dd.MM", I18n.locale()).format(new Date(from));
            // Copies the loop variable into an effectively final local so the click lambda can
            // capture it.
            int selected = offset;
            Button b = button(label, () -> { day = selected; markDays(); drawDay(false); });
            // The offset is stored as the tag so markDays, dayIndex and the row key handler can
            // map a button back to its day.
            b.setTag(offset);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.rightMargin = dp(8);
            days.addView(b, lp);
            dayButtons.add(b);
        }
        markDays();
    }

    private void markDays() {
        for (Button b : dayButtons) {
            int offset = (int) b.getTag();
            // Setting selected first means that when this button later loses focus, the focus
            // listener from button picks the selected colours.
            b.setSelected(offset == day);
            // A focused button keeps the focus style drawn by its own listener; only unfocused
            // buttons are repainted here.
            if (!b.hasFocus()) {
                b.setBackground(bg(offset == day ? 0xFF3A2A2E : 0xFF20242A, offset == day ? 0xFFE53B43 : 0xFF343A42));
            }
        }
    }

    /**
     * focusFirstDay is true only for the first draw after loading; it moves focus to the first day
     * button when the day has no rows to focus.
     */
    private void drawDay(boolean focusFirstDay) {
        list.removeAllViews();
        long now = System.currentTimeMillis();
        long from = midnight(day), to = midnight(day + 1);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", I18n.locale());
        int shown = 0;
        LinearLayout firstRow = null, scrollTarget = null;
        for (EpgStore.Programme p : all) {
            // Keeps programmes that overlap the day. On days other than today, one that started
            // before midnight is skipped, so it is listed only under the day it starts and under
            // today if it runs into today.
            if (p.start >= to || p.stop <= from || (day != 0 && p.start < from)) continue;
            shown++;
            // Live, past and upcoming are judged once, at draw time, and stay as drawn until the
            // list is redrawn.
            boolean live = p.start <= now && p.stop > now;
            boolean past = p.stop <= now;
            boolean replayable = !p.replayUrl.isEmpty();

            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            row.setFocusable(true);
            row.setClickable(true);
            // rest is captured by the focus listener so the row returns to its live or normal
            // colour when focus leaves.
            int rest = live ? 0xFF26303B : 0xFF1B1F25;
            row.setBackground(bg(rest, 0));
            // Only programmes that have ended and have no archive are dimmed; archived past ones
            // keep the bright colour.
            row.addView(text(time.format(new Date(p.start)) + " – " + time.format(new Date(p.stop)),
                            16, (past && !replayable) ? 0xFFA2A9B2 : 0xFFF4F5F7),
                    new LinearLayout.LayoutParams(dp(130), LayoutParams.WRAP_CONTENT));
            TextView pTitle = text(p.title, 17, (past && !replayable) ? 0xFFA2A9B2 : 0xFFF4F5F7);
            pTitle.setSingleLine(true);
            pTitle.setEllipsize(TextUtils.TruncateAt.END);
            if (live) pTitle.setTypeface(null, Typeface.BOLD);
            row.addView(pTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // Live rows show the red live marker; ended rows show the archive marker only when
            // replayable; rows not yet started show the bell only if Host reports a reminder,
            // otherwise no marker is added.
            String state = live ? "●  " + t("ВО ЖИВО", "LIVE")
                    : past ? (replayable ? "⟲  " + t("АРХИВА", "ARCHIVE") : "")
                           : host.reminded(channel, p) ? "🔔" : "";
            if (!state.isEmpty()) {
                TextView st = text(state, 13, live ? 0xFFFF5A5F : 0xFF8FD0FF);
                st.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                stLp.leftMargin = dp(10);
                row.addView(st, stLp);
            }

            row.setOnFocusChangeListener((v, has) -> {
                v.setBackground(bg(has ? 0xFF653039 : rest, has ? 0xFFF4F5F7 : 0));
                if (has) showDetail(p);
            });
            row.setOnClickListener(v -> {
                if (live) { if (replayable) host.startOver(channel, p); else host.play(channel); }
                else if (past) { if (replayable) host.replay(channel, p); else showDetail(p); }
                else host.remind(channel, p);
            });
            // Left and right move to the neighbouring day button in strip order, skipping days
            // that have no button. At either end the key is still consumed, so focus does not move
            // sideways out of the list. Other keys fall through to normal handling.
            row.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int i = dayIndex() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    if (i >= 0 && i < dayButtons.size()) {
                        day = (int) dayButtons.get(i).getTag();
                        markDays();
                        drawDay(false);
                    }
                    return true;
                }
                return false;
            });

            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(5);
            list.addView(row, lp);
            if (firstRow == null) firstRow = row;
            // A live row always becomes the target, so the last live row wins. Otherwise, on
            // today, the first row that has not started yet is used.
            if (live || (scrollTarget == null && p.start > now && day == 0)) scrollTarget = row;
        }
        if (shown == 0) {
            list.addView(text(all.isEmpty()
                    ? t("Нема програма за овој канал. Може да го гледате во живо.",
                        "No programme for this channel. You can watch it live.")
                    : t("Нема програма за овој ден.", "No programme for this day."), 16, 0xFFA2A9B2));
            showDetail(null);
            if (focusFirstDay && !dayButtons.isEmpty()) dayButtons.get(0).requestFocus();
        } else {
            // On days other than today, and on today when nothing is live or upcoming, the view
            // starts at the first row.
            if (day != 0 || scrollTarget == null) scrollTarget = firstRow;
            if (scrollTarget != null) {
                final View target = scrollTarget;
                // Focusing the row also fires its focus listener, which fills the detail panel.
                target.requestFocus();
                // Posting waits for layout so getTop is set; subtracting 120dp keeps a few earlier
                // rows visible, and the result is clamped at 0.
                scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, target.getTop() - dp(120))));
            }
        }
    }

    private int dayIndex() {
        // Gives the position of the selected day in the strip, or -1 when no button carries that
        // offset.
        for (int i = 0; i < dayButtons.size(); i++) if ((int) dayButtons.get(i).getTag() == day) return i;
        return -1;
    }

    private void showDetail(EpgStore.Programme p) {
        // With no programme, the panel shows just the channel title and hides the hint.
        if (p == null) {
            detailTitle.setText(channel.title);
            detailTime.setText("");
            detailText.setText("");
            detailHint.setVisibility(GONE);
            return;
        }
        long now = System.currentTimeMillis();
        boolean live = p.start <= now && p.stop > now;
        // This also covers live programmes, but live is tested first, so the future branch below
        // only sees programmes that have not started.
        boolean future = p.stop > now;
        boolean replayable = !p.replayUrl.isEmpty();
        SimpleDateFormat full = new SimpleDateFormat("EEE dd.MM  ·  HH:mm", I18n.locale());
        SimpleDateFormat onlyTime = new SimpleDateFormat("HH:mm", I18n.locale());
        detailTime.setText(full.format(new Date(p.start)) + " – " + onlyTime.format(new Date(p.stop))
                + "  ·  " + Math.max(1, (p.stop - p.start) / 60000) + " " + t("мин", "min"));
        detailTitle.setText(p.title);
        detailText.setText(p.description.isEmpty()
                ? t("Нема опис.", "No description.") : p.description);
        String hint;
        if (live)
            hint = replayable ? t("OK — во живо или ⟲ од почеток", "OK — live or ⟲ from the start")
                              : t("OK — гледај во живо", "OK — watch live");
        else if (future)
            hint = host.reminded(channel, p)
                    ? t("OK — откажи потсетник", "OK — cancel reminder")
                    : t("OK — 🔔 потсети ме", "OK — 🔔 remind me");
        else
            hint = replayable
                    ? t("OK — ⟲ гледај од архива (◀ ▶ премотување)", "OK — ⟲ watch from the archive (◀ ▶ to wind)")
                    : t("Нема архива за оваа емисија", "No archive for this programme");
        detailHint.setText(hint);
        detailHint.setVisibility(VISIBLE);
        // The grey background marks the ended-without-archive case, where OK has no playback;
        // every other case gets the accent colour.
        detailHint.setBackground(bg(!future && !replayable ? 0xFF23272D : 0xFF3A2A2E, 0));
    }

    // --- view helpers ---

    private int dp(float value) {
        // Converts dp to pixels rounded to the nearest pixel; at density 1.5, dp(7) is 7 × 1.5 +
        // 0.5 = 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private GradientDrawable bg(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(7));
        // A stroke argument of 0 means no border is drawn.
        if (stroke != 0) shape.setStroke(dp(2), stroke);
        return shape;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        // The single-argument setTextSize takes the size in sp units.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button b = new Button(getContext());
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setSingleLine(true);
        b.setTextColor(0xFFF4F5F7);
        // Both minimum heights are cleared so the height comes from the layout params, 44dp in the
        // header or the strip height, instead of the theme's minimum.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(14), 0, dp(14), 0);
        b.setBackground(bg(0xFF20242A, 0xFF343A42));
        // The style depends on focus first and the selected flag second, so focus always shows the
        // red fill while an unfocused selected day keeps the red border.
        b.setOnFocusChangeListener((v, has) -> b.setBackground(bg(
                has ? 0xFFE53B43 : (b.isSelected() ? 0xFF3A2A2E : 0xFF20242A),
                has ? 0xFFF4F5F7 : (b.isSelected() ? 0xFFE53B43 : 0xFF343A42))));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Used for the header buttons, which are spaced by a left margin.
     */
    private LayoutParams lp(int width, int height, int leftMargin) {
        LayoutParams p = new LayoutParams(width, height);
        p.leftMargin = leftMargin;
        return p;
    }
}
