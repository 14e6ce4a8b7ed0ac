package d2;

/**
 * Marker interface with no members; it only adds the q1.c_2 supertype.
 */
public interface f extends q1.c_2 {
}
