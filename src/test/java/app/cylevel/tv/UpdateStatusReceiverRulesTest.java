/*
 * Feeds package-installer status intents to UpdateStatusReceiver.onReceive under Robolectric and,
 * after each one, reads back the failure code and detail that the receiver keeps in the "luma"
 * preferences. All cases run in one method and share those preferences, so each assertion sees
 * whatever the earlier calls left behind.
 */
package app.cylevel.tv;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateStatusReceiverRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("luma", Context.MODE_PRIVATE);

    private String receive(Context context, Intent intent) {
        new UpdateStatusReceiver().onReceive(context, intent);
        // Absent keys read as "-", so an unset value can be told apart from the empty detail
        // written for CONFIRM_MISSING.
        return prefs.getString("update_failed", "-") + "|" + prefs.getString("update_failed_detail", "-");
    }

    private static Intent status(int status) { return new Intent().putExtra(EXTRA_STATUS, status); }

    @Test public void confirmationIsLaunchedAndFailuresRecorded() {
        Intent confirm = new Intent("confirm.INSTALL");
        assertEquals("-|-", receive(app, status(STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm)));
        // Robolectric records the activities that were started; this pops the confirmation the
        // receiver launched from EXTRA_INTENT.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("confirm.INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("-|-", receive(app, status(STATUS_SUCCESS)));
        assertEquals("-|-", receive(app, status(STATUS_FAILURE_ABORTED).putExtra(EXTRA_STATUS_MESSAGE, "m")));
        assertEquals("CONFIRM_MISSING|", receive(app, status(STATUS_PENDING_USER_ACTION)));
        // A context whose startActivity throws, which covers a confirmation screen that cannot be
        // opened.
        Context refusing = new ContextWrapper(app) {
            @Override public void startActivity(Intent intent) { throw new SecurityException(); }
        };
        assertEquals("CONFIRM_UNAVAILABLE|SecurityException", receive(refusing, status(STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm)));
        // With no EXTRA_STATUS at all, the code is INSTALL_STATUS_1, the value of
        // PackageInstaller.STATUS_FAILURE.
        assertEquals("INSTALL_STATUS_1|", receive(app, new Intent()));
        // A 600-character message is stored cut down to its first 500 characters.
        String detail = receive(app, status(STATUS_FAILURE_CONFLICT).putExtra(EXTRA_STATUS_MESSAGE, "x".repeat(600)));
        assertEquals("INSTALL_STATUS_5|" + "x".repeat(500), detail);
    }
}
