/*
 * Reduces a media title to a comparison key. clean strips leading tags such as "EN | " or "UK-XX:
 * ", a year, bracketed text and quality words. norm lowercases, turns & into "and", drops accents
 * and keeps only letters and digits. key chains both, so differently decorated titles compare
 * equal.
 */
package app.cylevel.tv;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TitleMatch {
    private static final Pattern PREFIX = Pattern.compile("^(?:\\|?\\s*[A-Z]{2,3}(?:-[A-Z]{2})?(?:\\s*\\|\\s*|\\s*[-–:]\\s+))+");
    private static final Pattern YEAR = Pattern.compile("[(\\[]\\s*((?:19|20)\\d{2})\\s*[)\\]]"),
            TAIL_YEAR = Pattern.compile("\\s[-–]\\s*((?:19|20)\\d{2})\\s*$"),
            QUALITY = Pattern.compile("(?i)(?:^|[\\s._\\-|\\[(])(?:4k|8k|uhd|fhd|hd|sd|hevc|h\\.?26[45]|x26[45]|" +
                    "\\d{3,4}p|hdr(?:10)?\\+?|dolby\\s*vision|remux|blu-?ray|web-?dl|webrip|multi[\\s-]?sub|subbed|dubbed|3d)" +
                    "(?=$|[\\s._\\-|\\])])");

    private TitleMatch() {}

    /**
     * A null title becomes "". Example: "EN | Movie (1999) [4K]" loses the prefix, then the year,
     * then "[4K]", leaving "Movie".
     */
    static String clean(String title) {
        String value = title == null ? "" : title.trim();
        value = PREFIX.matcher(value).replaceFirst("");
        Matcher match = YEAR.matcher(value);
        int start = -1, end = -1;
        // Only the last bracketed year is removed.
        while (match.find()) {
            start = match.start();
            end = match.end();
        }
        if (start >= 0) value = value.substring(0, start) + " " + value.substring(end);
        value = value.replaceAll("\\[[^\\]]*\\]", " ");
        value = QUALITY.matcher(value).replaceAll(" ");
        // A trailing " - 2020" style year is cut only when no bracketed year was found, so "Show -
        // 2020" becomes "Show".
        if (start < 0) {
            match = TAIL_YEAR.matcher(value);
            if (match.find()) value = value.substring(0, match.start());
        }
        return value.replaceAll("\\s+", " ").replaceAll("^[\\s\\-–|:.]+|[\\s\\-–|:.]+$", "").trim();
    }

    /**
     * NFKD splits accented letters, so removing marks turns "é" into "e". A null value throws.
     */
    static String norm(String value) {
        String folded = Normalizer.normalize(value.toLowerCase(Locale.ROOT)
                .replace("&", "and"), Normalizer.Form.NFKD).replaceAll("\\p{M}+", "");
        StringBuilder out = new StringBuilder(folded.length());
        for (int i = 0; i < folded.length();) {
            int cp = folded.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) out.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return out.toString();
    }

    static String key(String title) {
        return norm(clean(title));
    }
}
