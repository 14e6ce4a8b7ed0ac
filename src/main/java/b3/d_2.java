package b3;

/**
 * Supertype of d3.e_2; it declares no members of its own.
 */
public interface d_2 {
}
