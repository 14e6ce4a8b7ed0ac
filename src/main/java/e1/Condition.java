package e1;

/**
 * A condition; evaluate() tells whether it holds.
 */
public interface Condition {
    boolean evaluate();
}
