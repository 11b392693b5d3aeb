/*
 * Runnable that turns the channel digits typed so far into a jump. It drains the activity's digit
 * buffer and treats a lone "0" as a return to the previous channel. Any other number goes to the
 * browser, whose callback either shows a miss marker or plays the found entry.
 */
package app.cylevel.tv;

class DigitJump implements Runnable {
    final MainActivity activity;

    DigitJump(final MainActivity activity) {
        this.activity = activity;
    }

    // Shows a miss marker briefly, or switches to the found channel when in full screen.
    private void showJumpResult(String typed, PlaylistParser.Entry entry) {
        if (entry == null) {
            activity.showDigits(typed + " \u2715");
            activity.progressHandler.postDelayed(() -> activity.hideDigits(), 1200L);
            return;
        }
        activity.hideDigits();
        if (activity.fullScreen) {
            activity.play(entry);
        }
    }

    @Override
    public void run() {
        String typed = activity.digits.toString();
        // The buffer is cleared before any early return, so the next key press always starts a new
        // number.
        activity.digits.setLength(0);
        if (typed.isEmpty()) {
            return;
        }
        if (typed.equals("0")) {
            activity.hideDigits();
            activity.goPreviousChannel();
            return;
        }
        long number = Long.parseLong(typed);
        // With no browser to search, a dash replaces the digits and stays on screen.
        if (activity.browser == null) {
            activity.showDigits("\u2014");
            return;
        }
        activity.browser.jumpTo(number, entry -> showJumpResult(typed, entry));
    }
}
