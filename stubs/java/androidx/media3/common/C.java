// Stand-in for the media3 library (not on Maven Central): only the members this app calls.
package androidx.media3.common;

public final class C {
    /** An unset time or duration. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
