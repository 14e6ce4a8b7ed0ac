package d3;

public enum a_2 {
    NONE,
    ALL_JSON_OBJECTS,
    POLYMORPHIC;

    /**
     * Built from values() in declaration order, so reordering the constants changes it.
     */
    private static final w1.a_2 e = w1.b_2.a(values());

}
