package d3;

/**
 * What d3.e_2.m() returns; it declares no members of its own.
 */
public interface b_2 {
}
