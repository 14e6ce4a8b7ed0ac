package e1;

/**
 * A condition; a() tells whether it holds.
 */
public interface b_2 {
    boolean a();
}
