/*
 * Handles PackageInstaller status broadcasts. When the user must confirm, it launches the supplied
 * confirmation intent. Failures are stored as a reason and detail in the "luma" preferences.
 * Success and abort store nothing.
 */
package app.cylevel.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // Needed because the activity is started from a receiver context, not an activity.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirmation);
                } catch (RuntimeException unavailable) {
                    // Records why confirmation could not start, using the exception class name as
                    // the detail.
                    remember(context, "CONFIRM_UNAVAILABLE", unavailable.getClass().getSimpleName());
                }
            } else {
                remember(context, "CONFIRM_MISSING", "");
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) return;
        String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) return;
        remember(context, "INSTALL_STATUS_" + status, detail == null ? "" : detail);
    }

    /**
     * Overwrites any earlier reason. A null detail becomes "", and longer details are cut to 500
     * chars.
     */
    static void remember(Context context, String reason, String detail) {
        context.getSharedPreferences("luma", Context.MODE_PRIVATE).edit()
                .putString("update_failed", reason)
                .putString("update_failed_detail", detail == null ? "" : detail.length() > 500 ?
                        detail.substring(0, 500) : detail)
                .apply();
    }
}
