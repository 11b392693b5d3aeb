// Stand-in for the desugared-library class of this name: the java.util.concurrent map itself.
package j$.util.concurrent;

public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}
