// Stand-in for the desugared-library class of this name: hands on to java.util.Base64.
package j$.util;

public final class Base64 {
    private Base64() {}

    public static java.util.Base64.Decoder getDecoder() {
        return java.util.Base64.getDecoder();
    }
}
