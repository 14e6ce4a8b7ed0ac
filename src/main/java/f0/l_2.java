package f0;

import java.util.ArrayDeque;
import java.util.Queue;

public final class l_2 {
    private l_2() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean e(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * An empty queue with room for size elements before it grows.
     */
    public static <T> Queue<T> g(int size) {
        return new ArrayDeque<>(size);
    }

    /**
     * Mixes the object's hash (0 for null) into the accumulator: accumulator * 31 + hash.
     */
    public static int p(Object object, int accumulator) {
        return accumulator * 31 + (object == null ? 0 : object.hashCode());
    }
}
