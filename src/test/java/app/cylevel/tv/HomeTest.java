/*
 * Starts the activity and checks that the home screen shows every navigation label, the
 * slideshow's saying heading and the weather forecast once it has loaded.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class HomeTest {
    @BeforeClass public static void servers() throws Exception { Tv.standIns(); }

    @Test public void startShowsNavigationOverTheSlideshowWithWeather() {
        MainActivity activity = Tv.start().get();
        // The forecast arrives asynchronously, so the test polls for its heading before reading
        // the screen once.
        Tv.until(activity, "the forecast", () -> Tv.screen(activity).contains("Прогноза за "));
        String screen = Tv.screen(activity);
        for (String label : new String[]{"Почетна", "ТВ во живо", "Филмови", "Серии", "Омилени", "Пребарај", "Сметки", "Поставки",
                "Отвори ТВ", "НАРОДНА ПОГОВОРКА", "Денес · ", "°C"})
            assertTrue(label + " in\n" + screen, screen.contains(label));
    }
}
