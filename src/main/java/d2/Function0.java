/*
 * Kotlin function type with no parameters and a result R.
 */
package d2;

public interface Function0<R> extends kotlin.Function<R> {
    R invoke();
}
