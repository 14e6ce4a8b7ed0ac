package d2;

/**
 * Marker interface with no members; it only adds the kotlin.Function supertype.
 */
public interface i_2 extends kotlin.Function<Object> {
}
