package w1;

import java.util.AbstractList;

public final class b_2 {
    private b_2() {
    }

    /**
     * Wraps the array given, usually an enum's values(); the list reads through to it.
     */
    public static <E> a_2<E> a(final E[] entries) {
        return new Entries<>(entries);
    }

    private static final class Entries<E> extends AbstractList<E> implements a_2<E> {
        private final E[] entries;

        Entries(E[] entries) {
            this.entries = entries;
        }

        @Override
        public E get(int index) {
            return entries[index];
        }

        @Override
        public int size() {
            return entries.length;
        }
    }
}
