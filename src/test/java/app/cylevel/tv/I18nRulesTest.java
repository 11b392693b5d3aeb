/*
 * Checks what I18n.use sets: the language code, display name, locale tag and translations from t.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import android.app.Application;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class I18nRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * I18n.use changes static state, so each test resets it to the first code.
     */
    @After public void reset() { I18n.use(app, I18n.CODES[0]); }

    private static String shown() {
        return I18n.lang() + "|" + I18n.name() + "|" + I18n.locale().toLanguageTag() + "|" + I18n.t("Откажи", "Cancel") + "|" + I18n.t("Нешто", "No such text");
    }

    @Test public void translationsFallBackToEnglishAndUnknownCodesToTheFirstLanguage() {
        I18n.use(app, "fr");
        // A text with no translation falls back to the English argument.
        assertEquals("fr|Français|fr|Annuler|No such text", shown());
        I18n.use(app, "sr");
        // Serbian uses the Latin-script locale tag.
        assertEquals("sr|Српски|sr-Latn|Otkaži|No such text", shown());
        I18n.use(app, "en");
        assertEquals("en|English|en|Cancel|No such text", shown());
        I18n.use(app, "xx");
        // An unknown code falls back to the first language, mk, where t returns its first
        // argument.
        assertEquals("mk|Македонски|mk|Откажи|Нешто", shown());
        assertTrue(I18n.macedonian());
        // null falls back the same way.
        I18n.use(app, null);
        assertEquals("mk", I18n.lang());
        assertEquals("Deutsch", I18n.NAMES[java.util.Arrays.asList(I18n.CODES).indexOf("de")]);
    }
}
