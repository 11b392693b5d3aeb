/*
 * Holds the current UI language and translates strings. Callers pass both the Macedonian and the
 * English text, and t returns one of them or a dictionary lookup keyed by the English text. use
 * switches the language and loads a JSON dictionary from assets for any language other than mk and
 * en.
 */
package app.cylevel.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class I18n {
    /**
     * ALL_CODES and ALL_NAMES are parallel arrays, so the same index gives a code and its display
     * name.
     */
    static final String[] ALL_CODES = {"mk", "en", "fr", "de", "it", "sr", "hr"};
    static final String[] ALL_NAMES = {"Македонски", "English", "Français", "Deutsch", "Italiano", "Српски", "Hrvatski"};
    // The build (Brand.LANGUAGES) picks which languages this app offers; the English
    // text is the fallback when a translation is missing.
    static final String[] CODES = Brand.LANGUAGES;
    static final String[] NAMES = names(CODES);
    /**
     * Every code must appear in ALL_CODES, because an unknown code gives index -1.
     */
    private static String[] names(String[] codes) {
        String[] n = new String[codes.length];
        for (int i = 0; i < codes.length; i++) n[i] = ALL_NAMES[Arrays.asList(ALL_CODES).indexOf(codes[i])];
        return n;
    }
    /**
     * Both fields are static and volatile so that t can be called from the worker thread as well
     * as the UI thread.
     */
    private static volatile String lang = CODES[0];
    private static volatile Map<String, String> dict = Collections.emptyMap();
    private I18n() {}
    static void use(Context context, String code) {
        // An unsupported code falls back to the first language the build offers.
        if (Arrays.asList(CODES).indexOf(code) < 0) code = CODES[0];
        Map<String, String> loaded = Collections.emptyMap();
        if (!code.equals("mk") && !code.equals("en")) {
            try (InputStream in = context.getAssets().open("i18n/" + code + ".json");
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[16384]; int n; while ((n = in.read(b)) != -1) out.write(b, 0, n);
                JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                loaded = new HashMap<>(); Iterator<String> it = o.keys();
                // Each entry maps English text to its translation. A non-string value falls back
                // to the key itself.
                while (it.hasNext()) { String k = it.next(); loaded.put(k, o.optString(k, k)); }
            } catch (Exception ignored) {
                loaded = Collections.emptyMap();
            }
        }
        // dict is written before lang. A reader that sees the new lang therefore also sees its
        // dictionary.
        dict = loaded;
        lang = code;
    }
    static String lang() { return lang; }
    static Locale locale() { return switch (lang) { case "mk" -> new Locale("mk"); case "en" -> Locale.ENGLISH; case "sr" -> Locale.forLanguageTag("sr-Latn"); case "hr" -> Locale.forLanguageTag("hr"); default -> new Locale(lang); }; }
    /**
     * If lang is not in CODES, the first configured name is returned.
     */
    static String name() { return NAMES[Math.max(0, Arrays.asList(CODES).indexOf(lang))]; }
    static boolean macedonian() { return lang.equals("mk"); }
    /**
     * Macedonian text is returned as given. English and translated text are both passed through
     * Brand.name.
     */
    static String t(String mk, String en) { if (lang.equals("mk")) return mk; if (lang.equals("en")) return Brand.name(en); String tr = dict.get(en); return Brand.name(tr != null ? tr : en); }
}
