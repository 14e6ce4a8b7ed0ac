package d3;

import b3.f;
import b3.d_2;

/**
 * Combines b3.f and b3.d_2 and adds m(), which returns a b_2.
 */
public interface e_2 extends f, d_2 {
    b_2 m();
}
