/*
 * Captures an activity and a section name so that each typed query string reaches
 * MainActivity.applySectionQuery together with both.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class SectionQueryTyped implements Consumer<String> {
    public final MainActivity activity;
    public final String section;

    public SectionQueryTyped(MainActivity activity, String section) {
        this.activity = activity;
        this.section = section;
    }

    @Override
    public final void accept(String query) {
        // The section stays fixed for this instance, and only the query changes between calls.
        MainActivity.applySectionQuery(this.activity, this.section, query);
    }
}
