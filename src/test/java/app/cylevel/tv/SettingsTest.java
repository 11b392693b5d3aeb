/*
 * Drives the settings screen through Tv against the stub servers, with the app's labels in
 * Macedonian. The tests cover a language change that restarts the app, the update check with and
 * without beta releases, the quiet check at start and the kids-only filter on Live TV. settings
 * starts the app and opens the settings screen that most tests begin from.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SettingsTest {
    /**
     * The stub servers start once for the class and serve a copy of the stub data, so the update
     * test may alter the served apk.
     */
    @BeforeClass public static void servers() throws Exception { Tv.standIns(); }

    private static MainActivity settings() {
        MainActivity activity = Tv.start().get();
        Tv.click(activity, "Поставки");
        return activity;
    }

    @Test public void pickingFrenchRestartsTheAppInFrench() {
        MainActivity activity = settings();
        Tv.click(activity, "Јазик:  Македонски");
        Tv.click(activity, "Français");
        // Picking the language starts RestartActivity with this process id; that activity in turn
        // starts MainActivity, which is built by hand here before the French labels are checked.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), restart.getIntExtra(RestartActivity.EXTRA_PID, 0));
        RestartActivity restarted = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        Intent main = shadowOf(restarted).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Tv.settle();
        String screen = Tv.screen(again);
        assertTrue(screen, screen.contains("Accueil") && screen.contains("TV en direct") && screen.contains("Paramètres"));
    }

    @Test public void aNewerBetaIsOfferedAndOnlyAVerifiedDownloadGoesOnToInstall() throws Exception {
        MainActivity activity = settings();
        Tv.click(activity, "Бета надградби:  Исклучено");
        Tv.click(activity, "Провери за надградба");
        Tv.until(activity, "the offer", () -> Tv.screen(activity).contains("Преземи и инсталирај"));
        assertTrue(Tv.screen(activity).contains("MKD 0.42.0-preview"));
        // The offered apk lies in the copied stub data; XOR with 0xff changes the byte at offset
        // 100, and the original is written back inside the try.
        File apk = Tv.DATA.resolve("mkd-0.42.0-preview.apk").toFile();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.seek(100);
            int value = file.read();
            file.seek(100);
            file.write(value ^ 0xff);
            Tv.click(activity, "Преземи и инсталирај");
            Tv.until(activity, "the refusal", () -> Tv.screen(activity).contains("Надградбата не е преземена"));
            // The refused download leaves a Hash mismatch line logged under the MKD tag.
            assertTrue(ShadowLog.getLogsForTag("MKD").stream().anyMatch(log -> log.msg.contains("Hash mismatch")));
            file.seek(100);
            file.write(value);
        }
        Tv.click(activity, "OK");
        // For the second try the package manager reports the downloaded part file as this package
        // at version 58, signed like the installed package, and the flow then reaches the prompt
        // to allow installs.
        PackageInfo update = new PackageInfo();
        update.packageName = activity.getPackageName();
        update.versionCode = 58;
        update.signatures = new Signature[]{new Signature("0a1b")};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                new File(activity.getCacheDir(), "updates/update.part").getAbsolutePath(), update);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("0a1b")};
        Tv.click(activity, "Провери за надградба");
        Tv.until(activity, "the offer", () -> Tv.screen(activity).contains("Преземи и инсталирај"));
        Tv.click(activity, "Преземи и инсталирај");
        Tv.until(activity, "the install", () -> Tv.screen(activity).contains("Дозволи надградби од MKD"));
    }

    /**
     * With beta updates left off, the check reports the current 0.41.8-preview as the newest.
     */
    @Test public void withoutANewerReleaseTheCheckSaysUpToDate() {
        MainActivity activity = settings();
        Tv.click(activity, "Провери за надградба");
        Tv.until(activity, "the answer", () -> Tv.screen(activity).contains("Ја имаш најновата верзија: 0.41.8-preview"));
    }

    @Test public void theQuietCheckOffersTheBetaOnResume() {
        // The flag is stored before the app starts, so the offer appears without opening settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("luma", Context.MODE_PRIVATE).edit()
                .putBoolean("beta_updates", true).commit();
        MainActivity activity = Tv.start().get();
        Tv.until(activity, "the offer", () -> Tv.screen(activity).contains("Достапна е надградба"));
        assertTrue(Tv.screen(activity).contains("MKD 0.42.0-preview"));
    }

    @Test public void kidsOnlyLeavesOnlyKidsGroupsInLiveTv() {
        MainActivity activity = Tv.start().get();
        Tv.playlist(activity);
        Tv.click(activity, "Поставки");
        Tv.click(activity, "Само за деца:  Исклучено");
        Tv.click(activity, "ТВ во живо");
        // The header counts three channels once only kids groups are left.
        Tv.until(activity, "kids channels", () -> Tv.screen(activity).contains("КАНАЛИ · 3 · 1/1"));
        String screen = Tv.screen(activity);
        assertTrue(screen, screen.contains("Kids Corner") && screen.contains("Cartoon Valley") && !screen.contains("News"));
    }
}
