// Stand-in for the media3 library (not on Maven Central): only the members this app calls.
package androidx.media3.common;

public abstract class Timeline {
}
