package q1;

/**
 * Marker supertype of the function interfaces in d2.
 */
public interface c_2 {
}
