package app.cylevel.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Kills the given process, relaunches MainActivity in a fresh task and ends its own process. */
public final class RestartActivity extends Activity {
    static final String EXTRA_PID = "mkd_pid";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int pid = getIntent().getIntExtra(EXTRA_PID, 0);
        // 0 means no pid was passed. The own pid is skipped so the relaunch below still runs.
        if (pid > 0 && pid != android.os.Process.myPid()) {
            android.os.Process.killProcess(pid);
        }
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        // Killing this process after the start request makes MainActivity come up in a fresh
        // process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
