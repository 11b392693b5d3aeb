/*
 * Holds fixed brand constants and two helpers whose output depends on the CH switch.
 */
package app.cylevel.tv;

final class Brand {
    static final boolean CH = false;
    static final String APK_PATH = "/app.apk";
    static final String TIME_ZONE = "Europe/Skopje";
    static final String NAME = "MKD";
    static final String[] LANGUAGES = {"mk", "en", "fr", "de", "it", "sr", "hr"};

    private Brand() {
    }

    /**
     * With CH false the version is returned unchanged; with CH true "1.0" becomes "ch-1.0".
     */
    static String release(String version) { return CH ? "ch-" + version : version; }

    static String name(String source) {
        return CH && source != null ? source.replace("MKD", NAME) : source;
    }
}
