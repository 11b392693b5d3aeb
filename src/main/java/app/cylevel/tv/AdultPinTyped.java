/*
 * Passes a PIN typed in the unlock prompt to MainActivity, which runs the follow-up action only
 * when it matches the stored PIN.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class AdultPinTyped implements Consumer<String> {
    public final MainActivity activity;
    public final Runnable then;

    public AdultPinTyped(MainActivity activity, Runnable then) {
        this.activity = activity;
        this.then = then;
    }

    @Override
    public final void accept(String pin) {
        MainActivity.checkAdultPin(this.activity, this.then, pin);
    }
}
