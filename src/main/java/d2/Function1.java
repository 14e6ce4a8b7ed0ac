/*
 * Kotlin function type with one parameter and a result R.
 */
package d2;

public interface Function1<P1, R> extends kotlin.Function<R> {
    R invoke(P1 p1);
}
