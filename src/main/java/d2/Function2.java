package d2;

import q1.c_2;

/**
 * Callback taking two arguments, P1 and P2, in that order, returning R.
 */
public interface Function2<P1, P2, R> extends c_2 {

    R invoke(P1 p1, P2 p2);
}
