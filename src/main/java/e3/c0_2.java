package e3;

public abstract class c0_2 {
    private static final String[] a;
    private static final byte[] b;

    /**
     * Turns the low 4 bits into a lowercase hex digit: 0-9 add 48, 10-15 add 87. For example, 10
     * becomes 97, 'a'.
     */
    private static final char c(int value) {
        char digit = (char) (value & 15);
        byte offset;
        if (digit < '\n') {
            offset = 48;
        } else {
            offset = 87;
        }

        return (char) (offset + digit);
    }

    public static final byte[] a() {
        return b;
    }

    public static final String[] b() {
        return a;
    }

    // Escape sequences for control characters, the quote and the backslash
    static {
        String[] strings = new String[93];
        for (int i = 0; i < 32; i++) {
            strings[i] = "\\u" + c(i >> 12) + c(i >> 8) + c(i >> 4) + c(i);
        }

        strings[34] = "\\\"";
        strings[92] = "\\\\";
        strings[9] = "\\t";
        strings[8] = "\\b";
        strings[10] = "\\n";
        strings[13] = "\\r";
        strings[12] = "\\f";
        a = strings;
        byte[] flags = new byte[93];
        for (int i = 0; i < 32; i++) {
            flags[i] = 1;
        }

        flags[34] = 34;
        flags[92] = 92;
        flags[9] = 116;
        flags[8] = 98;
        flags[10] = 110;
        flags[13] = 114;
        flags[12] = 102;
        b = flags;
    }
}
