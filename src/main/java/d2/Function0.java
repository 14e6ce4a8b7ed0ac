package d2;

import q1.c_2;

/**
 * Callback with no arguments; invoke returns a value of type R.
 */
public interface Function0<R> extends c_2 {
    R invoke();
}
