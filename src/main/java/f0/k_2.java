package f0;

public final class k_2 {
    private k_2() {
    }

    /**
     * Returns the argument, or throws NullPointerException when it is null.
     */
    public static <T> T d(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }
}
