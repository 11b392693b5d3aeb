package app.cylevel.tv;

import android.os.Handler;

/**
 * Runs when digit entry ends. It consumes the typed number and looks up that channel.
 */
class MainActivity$2 implements Runnable {
    final MainActivity this$0;

    MainActivity$2(final MainActivity this$0) {
        this.this$0 = this$0;
    }

    // Shows a miss marker briefly, or switches to the found channel when in full screen.
    private void showJumpResult(String typed, PlaylistParser.Entry entry) {
        if (entry == null) {
            this.this$0.showDigits(typed + " \u2715");
            Handler progressHandler = this.this$0.progressHandler;
            MainActivity activity = this.this$0;
            // The miss marker clears itself after 1.2 seconds.
            progressHandler.postDelayed(() -> activity.hideDigits(), 1200L);
            return;
        }
        this.this$0.hideDigits();
        if (this.this$0.fullScreen) {
            this.this$0.play(entry);
        }
    }

    @Override
    public void run() {
        String typed = this.this$0.digits.toString();
        // The buffer is cleared before any outcome, so the next key press starts a fresh number.
        this.this$0.digits.setLength(0);
        if (typed.isEmpty()) {
            return;
        }
        // A lone "0" means the previous channel, not channel zero.
        if (typed.equals("0")) {
            this.this$0.hideDigits();
            this.this$0.goPreviousChannel();
            return;
        }
        // More digits than a long holds makes parseLong throw.
        long number = Long.parseLong(typed);
        if (this.this$0.browser == null) {
            this.this$0.showDigits("\u2014");
            return;
        }
        this.this$0.browser.jumpTo(number, entry -> showJumpResult(typed, entry));
    }
}
