/*
 * Checks how CitySlideshow picks a city's name and saying for the language set through I18n.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import android.app.Application;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CitySlideshowRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * I18n.use sets static state, so each test restores the first code.
     */
    @After public void reset() { I18n.use(app, I18n.CODES[0]); }

    @Test public void cityNamesAndSayingsFollowTheLanguage() throws Exception {
        JSONObject city = new JSONObject("{\"id\":\"x\",\"mk\":\"Скопје\",\"en\":\"Skopje\",\"fr\":\"Skopié\",\"quote\":\"Без мака\",\"quotes\":{\"en\":\"No toil\",\"de\":\"Ohne Mühe\",\"mk\":\"Q\"}}");
        StringBuilder seen = new StringBuilder();
        for (String code : new String[]{"mk", "en", "fr", "de"}) {
            I18n.use(app, code);
            seen.append(CitySlideshow.cityName(city)).append('/').append(CitySlideshow.cityQuote(city)).append(' ');
        }
        // mk and en use their own keys; fr has no saying and falls back to the quote field; de has
        // no name and falls back to en.
        assertEquals("Скопје/Q Skopje/No toil Skopié/Без мака Skopje/Ohne Mühe ", seen.toString());
        I18n.use(app, "en");
        // A city with no saying at all gives an empty string.
        assertEquals("", CitySlideshow.cityQuote(new JSONObject()));
        assertEquals("Ohrid", CitySlideshow.cityName(new JSONObject("{\"mk\":\"Охрид\",\"en\":\"Ohrid\"}")));
    }
}
