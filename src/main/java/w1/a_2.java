package w1;

import java.util.List;

/**
 * The constants of an enum as an unmodifiable list, in declaration order.
 */
public interface a_2<E> extends List<E> {
}
