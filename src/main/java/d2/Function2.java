/*
 * Kotlin function type with two parameters and a result R.
 */
package d2;

public interface Function2<P1, P2, R> extends kotlin.Function<R> {

    R invoke(P1 p1, P2 p2);
}
