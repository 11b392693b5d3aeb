/*
 * Turns a string callback into a call to MainActivity.changeAdultPin, using the activity captured
 * at construction.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class NewAdultPinTyped implements Consumer<String> {
    public final MainActivity activity;

    public NewAdultPinTyped(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(String pin) {
        // The pin string is passed on unchanged, with no check here.
        MainActivity.changeAdultPin(this.activity, pin);
    }
}
