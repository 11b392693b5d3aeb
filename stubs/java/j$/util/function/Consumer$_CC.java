// Stand-in for the desugared-library class of this name: hands on to java.util.function.
package j$.util.function;

import java.util.function.Consumer;

public final class Consumer$_CC {
    private Consumer$_CC() {}

    /** The default Consumer.andThen for a class that overrides andThen with this call. */
    public static <T> Consumer<T> $default$andThen(Consumer<T> self, Consumer<? super T> after) {
        Consumer<T> plain = self::accept;
        return plain.andThen(after);
    }
}
