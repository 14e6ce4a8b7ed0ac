package d2;

import q1.c_2;

/**
 * Callback taking one argument of type P1 and returning R.
 */
public interface Function1<P1, R> extends c_2 {
    R invoke(P1 p1);
}
