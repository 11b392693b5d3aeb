/*
 * Builds a TV panel that cycles through cities read from a bundled JSON asset. For each city it
 * shows a photo, a name, a saying and a weather forecast, with a focusable Live TV card laid over
 * them. The constructor builds every view and shows the first city. Attaching and resume start a
 * 15-second slide timer and a one-minute weather refresh on the main-thread handler; stop and
 * detach cancel both. Forecasts come from a process-wide cache or a background fetch on the
 * supplied executor, and a shared request counter lets stale fetch results be dropped.
 */
package app.cylevel.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class CitySlideshow extends FrameLayout {
    /**
     * Shared by every instance, keyed by city id; the executor thread writes it and the main
     * thread reads it, and entries are only replaced, never removed.
     */
    private static final Map<String, Weather> cache = new ConcurrentHashMap<>();

    /**
     * A fetched forecast payload with its expiry time; it is reused only while it has not expired
     * and while its date field equals today's date.
     */
    private static class Weather {
        JSONObject data;
        long until;

        Weather(JSONObject value) {
            data = value;
            // Expires 30 minutes after creation: 30 * 60_000 = 1,800,000 ms, with the long literal
            // keeping the arithmetic in long.
            until = System.currentTimeMillis() + 30 * 60_000L;
        }
    }

    private final JSONArray cities;
    private final ImageView photo;
    private final TextView cityLabel;
    private final TextView dateLabel;
    private final TextView weatherLabel;
    private final TextView quote;
    private final Button pause;
    private final FrameLayout live;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private final boolean english;
    private final ExecutorService network;
    private final boolean networkEnabled;
    /**
     * paused is kept in preferences across instances, attached follows window attachment, and
     * active is set by resume and cleared by stop; timers and fetches need both attached and
     * active.
     */
    private boolean paused, attached, active;
    private int index;
    /**
     * Incremented by each loadWeather and by stop; a posted result is applied only if its captured
     * id still equals this value, so any later load or stop invalidates it.
     */
    private long request;
    /**
     * The latest weather fetch, cancelled with interruption when a new load starts or the view
     * stops.
     */
    private Future<?> pending;

    CitySlideshow(Context context, boolean english, Runnable watchLiveTv,
                  ExecutorService network, boolean networkEnabled) {
        super(context);
        this.english = english;
        this.network = network;
        this.networkEnabled = networkEnabled;
        prefs = context.getSharedPreferences("luma", Context.MODE_PRIVATE);
        // The paused choice is read back from the "luma" preferences, so a pause set with the
        // pause control carries over to new instances.
        paused = prefs.getBoolean("slideshow_paused", false);
        // Reads the whole cities.json asset in 4 KB chunks and parses it as a JSON array; any
        // failure, including malformed JSON, becomes an IllegalStateException, so construction
        // fails instead of leaving cities unset.
        try (InputStream input = context.getAssets().open("cities.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            cities = new JSONArray(output.toString("UTF-8"));
        } catch (Exception error) { throw new IllegalStateException("Missing city assets", error); }
        setBackground(roundedBackground(0xFF20242A, 0));
        // Together with the rounded background, clips the photo and all overlays to the 8 dp
        // rounded corners.
        setClipToOutline(true);
        photo = new ImageView(context);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photo, new LayoutParams(-1, -1));
        View shade = new View(context);
        // A left-to-right gradient darkens the left of the photo behind the Live TV card and fades
        // toward the right.
        shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE607121A, 0x700D151B, 0x40101C26}));
        addView(shade, new LayoutParams(-1, -1));
        live = new FrameLayout(context);
        live.setFocusable(true); live.setClickable(true);
        live.setContentDescription(localize("Отвори ТВ во живо", "Open Live TV"));
        live.setOnClickListener(v -> watchLiveTv.run());
        // A white rounded outline is drawn as the foreground only while the card has focus; a fill
        // and stroke of 0 give a transparent, unstroked shape otherwise.
        live.setOnFocusChangeListener((v, focused) ->
                live.setForeground(roundedBackground(0, focused ? 0xFFF4F5F7 : 0)));
        // Full width and 174 dp tall at the top, with a 48 dp left margin.
        addView(live, frameParams(-1, 174, Gravity.TOP, 48, 0, 0, 0));
        TextView liveLabel = text(10, 0xFFD5DDE4);
        liveLabel.setText(localize(Brand.CH ? "НИЗ ШВАЈЦАРИЈА" : "НИЗ МАКЕДОНИЈА",
                Brand.CH ? "ACROSS SWITZERLAND" : "ACROSS MACEDONIA"));
        live.addView(liveLabel, frameParams(220, 20, Gravity.LEFT | Gravity.TOP, 22, 17, 0, 0));
        TextView liveTitle = text(34, 0xFFF4F5F7); liveTitle.setTypeface(null, Typeface.BOLD);
        liveTitle.setText(localize("ТВ во живо", "Live TV"));
        live.addView(liveTitle, frameParams(245, 46, Gravity.LEFT | Gravity.TOP, 22, 60, 0, 0));
        TextView openLive = text(14, 0xFFF4F5F7);
        openLive.setText(localize("▶   Отвори ТВ", "▶   Open live TV"));
        openLive.setGravity(Gravity.CENTER); openLive.setBackground(roundedBackground(0xFFE53B43, 0));
        live.addView(openLive, frameParams(136, 37, Gravity.LEFT | Gravity.TOP, 22, 115, 0, 0));
        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL); info.setGravity(Gravity.END);
        info.setPadding(dpToPx(12), dpToPx(9), dpToPx(12), dpToPx(9));
        info.setBackground(roundedBackground(0xCC101921, 0x40445566));
        cityLabel = text(18, 0xFFF4F5F7); cityLabel.setTypeface(null, Typeface.BOLD);
        dateLabel = text(11, 0xFFC1CCD6);
        weatherLabel = text(14, 0xFFF4F5F7); weatherLabel.setGravity(Gravity.END);
        info.addView(cityLabel); info.addView(dateLabel); info.addView(weatherLabel);
        // -2 is WRAP_CONTENT, which frameParams passes through unscaled.
        addView(info, frameParams(170, -2, Gravity.TOP | Gravity.RIGHT, 0, 14, 15, 0));
        LinearLayout dock = new LinearLayout(context);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        dock.setPadding(dpToPx(15), dpToPx(5), dpToPx(10), dpToPx(5));
        dock.setBackgroundColor(0xE6101921);
        LinearLayout proverb = new LinearLayout(context);
        proverb.setOrientation(LinearLayout.VERTICAL);
        TextView provLabel = text(9, 0xFF9CAEBB);
        provLabel.setText(localize(Brand.CH ? "НАРОДНА МУДРОСТ" : "НАРОДНА ПОГОВОРКА",
                Brand.CH ? "SWISS SAYING" : "MACEDONIAN PROVERB"));
        proverb.addView(provLabel);
        quote = text(14, 0xFFF1F3F5); proverb.addView(quote);
        dock.addView(proverb, new LinearLayout.LayoutParams(0, -2, 1));
        dock.addView(control("‹", localize("Претходен град", "Previous city"),
                () -> advance(-1)), new LinearLayout.LayoutParams(dpToPx(28), dpToPx(32)));
        // Toggling flips paused, saves it asynchronously with apply, refreshes the symbol and
        // description, then reschedules, so the slide timer stops on pause and restarts on resume.
        pause = control(paused ? "▶" : "Ⅱ",
                localize("Паузирај слајдшоу", "Pause slideshow"), () -> {
                    paused = !paused; prefs.edit().putBoolean("slideshow_paused", paused).apply();
                    updatePause(); schedule();
                });
        dock.addView(pause, new LinearLayout.LayoutParams(dpToPx(28), dpToPx(32)));
        dock.addView(control("›", localize("Следен град", "Next city"),
                () -> advance(1)), new LinearLayout.LayoutParams(dpToPx(28), dpToPx(32)));
        addView(dock, frameParams(-1, 53, Gravity.BOTTOM, 0, 0, 0, 0));
        // updatePause must run after pause is assigned. showCity paints the first city, and
        // because active is still false its weather step only uses the cache or shows the loading
        // text.
        updatePause(); showCity();
    }

    /**
     * Focus navigation is set by id, so a target with no id first gets a generated one.
     */
    void setFocusDown(View target) {
        if (target.getId() == View.NO_ID) target.setId(View.generateViewId());
        live.setNextFocusDownId(target.getId());
    }

    private String localize(String macedonian, String englishText) {
        return I18n.t(macedonian, englishText);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel by adding .5 before truncating: 15 dp at density 1.5 gives
        // 22.5 + .5 = 23.
        return (int)(dp * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * A stroke of 0 means no border, and any other stroke color draws a 1 dp outline; a fill of 0
     * gives a transparent body.
     */
    private GradientDrawable roundedBackground(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill); shape.setCornerRadius(dpToPx(8));
        if (stroke != 0) shape.setStroke(dpToPx(1), stroke);
        return shape;
    }

    private TextView text(int size, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(size); view.setTextColor(color); return view;
    }

    private FrameLayout.LayoutParams frameParams(int width, int height, int gravity,
                                                  int left, int top, int right, int bottom) {
        // Negative sizes are taken as MATCH_PARENT (-1) or WRAP_CONTENT (-2) and passed unchanged;
        // every other size and every margin is a dp value converted to pixels.
        LayoutParams params = new LayoutParams(width < 0 ? width : dpToPx(width),
                height < 0 ? height : dpToPx(height), gravity);
        params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
        return params;
    }

    /**
     * Builds a compact dock button whose zero minimum sizes let the 28 by 32 dp layout params set
     * its size; on focus the fill turns red with a white outline. The button starts not focusable
     * and GONE.
     */
    private Button control(String symbol, String description, Runnable action) {
        Button button = new Button(getContext());
        button.setText(symbol); button.setTextSize(16); button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0);
        button.setMinimumHeight(0); button.setTextColor(0xFFF4F5F7);
        button.setBackground(roundedBackground(0xFF29333E, 0));
        button.setContentDescription(description);
        button.setOnFocusChangeListener((v, focused) -> button.setBackground(
                roundedBackground(focused ? 0xFFE53B43 : 0xFF29333E, focused ? 0xFFF4F5F7 : 0)));
        button.setOnClickListener(view -> action.run());
        button.setFocusable(false); button.setVisibility(View.GONE); return button;
    }

    private void updatePause() {
        pause.setText(paused ? "▶" : "Ⅱ");
        pause.setContentDescription(localize(paused ? "Продолжи слајдшоу" : "Паузирај слајдшоу",
                paused ? "Resume slideshow" : "Pause slideshow"));
    }

    private String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Uses Brand.TIME_ZONE rather than the device zone, so the result matches the date field
        // checked on cached and fetched forecasts.
        format.setTimeZone(TimeZone.getTimeZone(Brand.TIME_ZONE)); return format.format(new Date());
    }

    /**
     * Removing weatherTick before posting it keeps repeated resume calls from stacking a second
     * one-minute loop, and the post runs it right away.
     */
    void resume() { active = true; schedule(); handler.removeCallbacks(weatherTick); handler.post(weatherTick); }

    void stop() {
        // Bumping request invalidates any result already posted, and removing all callbacks drops
        // both timers and any queued result posts.
        active = false; request++; handler.removeCallbacksAndMessages(null);
        if (pending != null) pending.cancel(true);
    }

    private void schedule() {
        // Always clears the pending tick first, so each call restarts the full 15 seconds; it
        // reposts only when active, attached and not paused.
        handler.removeCallbacks(slideTick); if (active && attached && !paused) handler.postDelayed(slideTick, 15_000);
    }

    void advance(int offset) {
        // Adding cities.length() before the modulo keeps the index non-negative when stepping
        // back: with 5 cities, index 0 and offset -1 give (0 - 1 + 5) % 5 = 4. Rescheduling after
        // a manual step makes the next automatic step wait a full interval.
        index = (index + offset + cities.length()) % cities.length(); showCity(); schedule();
    }

    int currentIndex() { return index; }

    static String cityName(JSONObject city) {
        String language = I18n.lang();
        // A name stored under the current language key is used when present, unless that language
        // is mk; otherwise the mk and en names are passed to I18n.t.
        return city.has(language) && !language.equals("mk") ? city.optString(language) : I18n.t(city.optString("mk"), city.optString("en"));
    }

    static String cityQuote(JSONObject city) {
        JSONObject quotes = city.optJSONObject("quotes");
        // Prefers the quotes entry for the current language and falls back to the top-level quote
        // field, which optString turns into an empty string if it is absent.
        return quotes != null && quotes.has(I18n.lang()) ? quotes.optString(I18n.lang()) : city.optString("quote");
    }

    private void showCity() {
        JSONObject city = cities.optJSONObject(index);
        // Loads <id>.jpg from assets; if the file is missing or unreadable the photo is cleared,
        // so the previous city's image does not stay on screen.
        try (InputStream image = getContext().getAssets().open(city.optString("id") + ".jpg")) {
            photo.setImageDrawable(Drawable.createFromStream(image, null));
        } catch (IOException error) { photo.setImageDrawable(null); }
        cityLabel.setText(cityName(city));
        // Every city change reloads the weather, which also cancels the previous city's fetch.
        quote.setText("„" + cityQuote(city) + "“"); loadWeather();
    }

    private void paintWeather(JSONObject data) {
        try {
            // Parses forecastTime as UTC and shows it as HH:mm in the brand time zone: 12:00Z in a
            // zone two hours ahead shows as 14:00.
            SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            from.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat hour = new SimpleDateFormat("HH:mm", Locale.US);
            hour.setTimeZone(TimeZone.getTimeZone(Brand.TIME_ZONE));
            // A missing field or an unparsable time replaces the whole label with the unavailable
            // message rather than showing a partial line.
            weatherLabel.setText(data.getInt("temperature") + "°C · "
                    + localize(data.getString("conditionMk"), data.getString("conditionEn")) + "\n"
                    + localize("Прогноза за ", "Forecast for ") + hour.format(from.parse(data.getString("forecastTime"))));
        } catch (Exception error) { weatherLabel.setText(localize("Прогнозата не е достапна", "Forecast unavailable")); }
    }

    /**
     * Each tick moves forward one city, and advance schedules the next tick.
     */
    private final Runnable slideTick = () -> advance(1);

    private final Runnable weatherTick = new Runnable() {
        @Override public void run() {
            // Reposts itself every minute while active and attached; most refreshes are served
            // from the cache, whose entries last 30 minutes.
            if (!active || !attached) return; loadWeather(); handler.postDelayed(this, 60_000);
        }
    };

    private void loadWeather() {
        // Each load takes a new request id and cancels the previous fetch, so only the latest
        // city's result can be painted.
        long requestId = ++request; if (pending != null) pending.cancel(true);
        dateLabel.setText(localize("Денес · ", "Today · ") + today());
        String id = cities.optJSONObject(index).optString("id");
        Weather cached = cache.get(id);
        // A cache hit needs an unexpired entry whose date is today, so a forecast from before
        // midnight in the brand zone is fetched again even if it is under 30 minutes old.
        if (cached != null && cached.until > System.currentTimeMillis() && today().equals(cached.data.optString("date"))) {
            paintWeather(cached.data); return;
        }
        weatherLabel.setText(localize("Се вчитува прогнозата…", "Loading forecast…"));
        // When the network is disabled, or the view is inactive or detached, the loading text
        // stays until a later load.
        if (!active || !attached || !networkEnabled) return;
        pending = network.submit(() -> {
            JSONObject data = null; HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://weather.example/api/weather?city="
                        + id).openConnection();
                // Connect and read timeouts are 10 s and 12 s, and any status other than 200
                // counts as a failure.
                connection.setConnectTimeout(10000); connection.setReadTimeout(12000);
                if (connection.getResponseCode() != 200) throw new IOException();
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Rejects bodies over 16 KB, checked before each chunk is written.
                        if (output.size() + read > 16 * 1024) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                    JSONObject payload = new JSONObject(output.toString("UTF-8"));
                    // The payload is cached and used only if its city matches the requested id,
                    // its date is today and its temperature is a finite number.
                    if (!id.equals(payload.getString("city")) || !today().equals(payload.getString("date"))
                            || !Double.isFinite(payload.getDouble("temperature"))) throw new IOException();
                    cache.put(id, new Weather(payload)); data = payload;
                }
            } catch (Exception ignored) {} finally { if (connection != null) connection.disconnect(); }
            // The result is handed back to the main thread through the handler, because the views
            // may only be changed there.
            JSONObject result = data; handler.post(() -> {
                // Ignore results superseded by a newer request or arriving after the view stopped.
                if (requestId != request || !active || !attached) return;
                if (result != null) paintWeather(result);
                else weatherLabel.setText(localize("Прогнозата не е достапна", "Forecast unavailable"));
            });
        });
    }

    void showCredits() {
        StringBuilder credits = new StringBuilder();
        // Adds one block per city from its author, license, licenseUrl and source fields, then
        // appends fixed attributions.
        for (int i = 0; i < cities.length(); i++) { JSONObject city = cities.optJSONObject(i);
            credits.append(cityName(city)).append(" — ").append(city.optString("author")).append("\n")
                    .append(city.optString("license")).append("\n").append(city.optString("licenseUrl")).append("\n")
                    .append(city.optString("source")).append("\n\n"); }
        credits.append(localize("Фотографиите се намалени и приспособени за екранот.\n\nВреме: ",
                "Photos resized and cropped for display.\n\nWeather: "))
                .append("MET Norway · https://www.met.no/\nCC BY 4.0 · https://creativecommons.org/licenses/by/4.0/\n")
                .append(localize(Brand.CH ? "Температурата е заокружена; описите се преведени.\nПоговорки: народни изреки од швајцарските јазични региони." : "Температурата е заокружена; описите се преведени.\nПоговорки: македонско народно творештво.",
                        Brand.CH ? "Temperatures rounded; descriptions translated.\nSayings: traditional proverbs from the Swiss language regions." : "Temperatures rounded; descriptions translated.\nProverbs: traditional Macedonian folklore."))
                .append("\n\n").append(localize("Податоци за филмови и серии (оценки, описи, актери, трејлери): TMDB · https://www.themoviedb.org/", "Movie and series data (ratings, overviews, cast, trailers): TMDB · https://www.themoviedb.org/"))
                .append("\nThis product uses the TMDB API but is not endorsed or certified by TMDB.");
        // The dialog uses this view's context, and its OK button closes it with no further action.
        new AlertDialog.Builder(getContext()).setTitle(localize("Фотографии и извори", "Photos and sources")).setMessage(credits.toString())
                .setPositiveButton(localize("Во ред", "OK"), null).show();
    }

    /**
     * attached is set before resume, so schedule and the weather tick see it as true; resume also
     * marks the view active.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; resume(); }

    /**
     * Clears attached and calls stop, which cancels the timers and the pending fetch, before the
     * superclass handles the detach.
     */
    @Override protected void onDetachedFromWindow() { attached = false; stop(); super.onDetachedFromWindow(); }
}
